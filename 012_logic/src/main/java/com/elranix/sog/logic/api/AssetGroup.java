package com.elranix.sog.logic.api;

import com.elranix.sog.logic.api.ICommonEnums.eEntryType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Bound to XML by field, so the element names below are fixed by the annotations and a field
 * rename leaves the XML unchanged; getters and setters play no part in binding.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AssetGroup")
public class AssetGroup extends AssetGroupBase
{
	/**
	 * Wrapper types let an absent element stay null, which a primitive would turn into zero or
	 * false.
	 */
	@XmlElement(name = "groupId")	
	private Integer groupId;
	@XmlElement(name = "schemaId")	
	private Integer schemaId;
	@XmlElement(name = "name")	
	private String name;
	@XmlElement(name = "abbreviation")	
	private String abbreviation;
	@XmlElement(name = "enterName")	
	private String enterName;
	@XmlElement(name = "exitName")	
	private String exitName;
	/**
	 * The enter and exit assets are held as nested elements, not as ids, so each carries its own
	 * full SchemaAsset content.
	 */
	@XmlElement(name = "enterAsset")	
	private SchemaAsset enterAsset;
	@XmlElement(name = "exitAsset")	
	private SchemaAsset exitAsset;
	@XmlElement(name = "groupType")	
	private eGroupType groupType;
	@XmlElement(name = "entryType")	
	private eEntryType entryType;
	/**
	 * Boolean rather than boolean keeps "not given" (null) apart from false.
	 */
	@XmlElement(name = "clearingDevice")	
	private Boolean clearingDevice;

	/**
	 * @return the groupId
	 */
	public Integer getGroupId()
	{
		return groupId;
	}
	/**
	 * @param groupId the groupId to set
	 */
	public void setGroupId(Integer groupId)
	{
		this.groupId = groupId;
	}
	/**
	 * @return the schemaId
	 */
	public Integer getSchemaId()
	{
		return schemaId;
	}
	/**
	 * @param schemaId the schemaId to set
	 */
	public void setSchemaId(Integer schemaId)
	{
		this.schemaId = schemaId;
	}
	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	/**
	 * @return the abbreviation
	 */
	public String getAbbreviation()
	{
		return abbreviation;
	}
	/**
	 * @param abbreviation the abbreviation to set
	 */
	public void setAbbreviation(String abbreviation)
	{
		this.abbreviation = abbreviation;
	}
	/**
	 * @return the enterName
	 */
	public String getEnterName()
	{
		return enterName;
	}
	/**
	 * @param enterName the enterName to set
	 */
	public void setEnterName(String enterName)
	{
		this.enterName = enterName;
	}
	/**
	 * @return the exitName
	 */
	public String getExitName()
	{
		return exitName;
	}
	/**
	 * @param exitName the exitName to set
	 */
	public void setExitName(String exitName)
	{
		this.exitName = exitName;
	}
	/**
	 * @return the enterAsset
	 */
	public SchemaAsset getEnterAsset()
	{
		return enterAsset;
	}
	/**
	 * @param enterAsset the enterAsset to set
	 */
	public void setEnterAsset(SchemaAsset enterAsset)
	{
		this.enterAsset = enterAsset;
	}
	/**
	 * @return the exitAsset
	 */
	public SchemaAsset getExitAsset()
	{
		return exitAsset;
	}
	/**
	 * @param exitAsset the exitAsset to set
	 */
	public void setExitAsset(SchemaAsset exitAsset)
	{
		this.exitAsset = exitAsset;
	}
	/**
	 * @return the groupType
	 */
	public eGroupType getGroupType()
	{
		return groupType;
	}
	/**
	 * @param groupType the groupType to set
	 */
	public void setGroupType(eGroupType groupType)
	{
		this.groupType = groupType;
	}
	/**
	 * @return the entryType
	 */
	public eEntryType getEntryType()
	{
		return entryType;
	}
	/**
	 * @param entryType the entryType to set
	 */
	public void setEntryType(eEntryType entryType)
	{
		this.entryType = entryType;
	}
	/**
	 * @return the clearingDevice
	 */
	public Boolean getClearingDevice()
	{
		return clearingDevice;
	}
	/**
	 * @param clearingDevice the clearingDevice to set
	 */
	public void setClearingDevice(Boolean clearingDevice)
	{
		this.clearingDevice = clearingDevice;
	}
}

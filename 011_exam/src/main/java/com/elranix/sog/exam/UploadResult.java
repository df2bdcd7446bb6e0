package com.elranix.sog.exam;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Result summary of an upload, bound to XML by field through JAXB, so each element name below is
 * part of the wire format and renaming a field leaves the XML unchanged.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UploadResult")
public class UploadResult
{
	/**
	 * JAXB needs a public no-argument constructor to build this on unmarshalling.
	 */
	public UploadResult()
	{	
	}
		
	@XmlElement(name = "uploadTotal")
	private int uploadTotal;

	@XmlElement(name = "uploadSuccess")
	private int uploadSuccess;

	@XmlElement(name = "uploadFailed")
	private int uploadFailed;
	
	@XmlElement(name = "uploadedFile")
	private String uploadedFile;	
	
	/**
	 * Boxed Boolean, so it can be null as well as true or false; callers unboxing it must handle
	 * null.
	 */
	@XmlElement(name = "isPreview")
	private Boolean isPreview;	

	/**
	 * Starts as an empty list rather than null, so getReqColumns returns a list that can be added
	 * to until setReqColumns replaces it.
	 */
	@XmlElement(name = "reqColumns")
	private List<String> reqColumns = new ArrayList<>();
	
	
	/**
	 * @return the uploadTotal
	 */
	public int getUploadTotal()
	{
		return uploadTotal;
	}

	/**
	 * @param uploadTotal the uploadTotal to set
	 */
	public void setUploadTotal(final int uploadTotal)
	{
		this.uploadTotal = uploadTotal;
	}

	/**
	 * @return the uploadSuccess
	 */
	public int getUploadSuccess()
	{
		return uploadSuccess;
	}

	/**
	 * @param uploadSuccess the uploadSuccess to set
	 */
	public void setUploadSuccess(final int uploadSuccess)
	{
		this.uploadSuccess = uploadSuccess;
	}

	/**
	 * @return the uploadFailed
	 */
	public int getUploadFailed()
	{
		return uploadFailed;
	}

	/**
	 * @param uploadFailed the uploadFailed to set
	 */
	public void setUploadFailed(final int uploadFailed)
	{
		this.uploadFailed = uploadFailed;
	}

	/**
	 * @return the uploadedFile
	 */
	public String getUploadedFile()
	{
		return uploadedFile;
	}

	/**
	 * @param uploadedFile the uploadedFile to set
	 */
	public void setUploadedFile(final String uploadedFile)
	{
		this.uploadedFile = uploadedFile;
	}

	/**
	 * @return the isPreview
	 */
	public Boolean getIsPreview()
	{
		return isPreview;
	}

	/**
	 * @param isPreview the isPreview to set
	 */
	public void setIsPreview(final Boolean isPreview)
	{
		this.isPreview = isPreview;
	}

	/**
	 * @return the reqColumns
	 */
	public List<String> getReqColumns()
	{
		return reqColumns;
	}

	/**
	 * @param reqColumns the reqColumns to set
	 */
	public void setReqColumns(final List<String> reqColumns)
	{
		// Stores the given list itself, so later changes by the caller show here; passing null
		// makes getReqColumns return null.
		this.reqColumns = reqColumns;
	}
}

package com.elranix.glam.rsm.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Jackson skips JSON properties that have no matching field, so a payload carrying extra site
 * attributes still deserialises instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlType(name = "RsmSite")
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RsmSite implements Serializable
{
	/**
	 * Numeric columns are typed as Number, not a boxed primitive, so callers must not assume
	 * Integer or Long and should convert with intValue() or longValue(); a missing element leaves
	 * the field null.
	 */
	@XmlElement(name = "site_id")
	private Number site_id;

	@XmlElement(name = "site_ip_address")
	private String site_ip_address;

	@XmlElement(name = "site_mac_address")
	private String site_mac_address;

	@XmlElement(name = "site_name")
	private String site_name;

	@XmlElement(name = "site_description")
	private String site_description;

	@XmlElement(name = "site_location")
	private Number site_location;

	@XmlElement(name = "site_mode")
	private String site_mode;

	/**
	 * Dates and poll times are carried as plain strings, so no parsing or time zone handling
	 * happens in this class and the format is whatever the producer sent.
	 */
	@XmlElement(name = "site_discovered")
	private String site_discovered;

	@XmlElement(name = "site_status")
	private String site_status;

	@XmlElement(name = "site_nms_address")
	private String site_nms_address;

	/**
	 * The event sequence pairs (last and current) are stored as sent; this class does not check
	 * that one is ahead of the other.
	 */
	@XmlElement(name = "site_event_seq_last")
	private Number site_event_seq_last;

	@XmlElement(name = "site_event_seq_cur")
	private Number site_event_seq_cur;

	@XmlElement(name = "site_alarm_count")
	private Number site_alarm_count;

	@XmlElement(name = "site_poll")
	private String site_poll;

	@XmlElement(name = "site_last_poll")
	private String site_last_poll;

	@XmlElement(name = "site_poll_method")
	private String site_poll_method;

	@XmlElement(name = "site_poll_interval")
	private Number site_poll_interval;

	@XmlElement(name = "site_polling_state")
	private String site_polling_state;

	@XmlElement(name = "site_last_poll_state_change")
	private String site_last_poll_state_change;

	@XmlElement(name = "site_evt_last_change")
	private Number site_evt_last_change;

	@XmlElement(name = "site_trend_evt_seq_last")
	private Number site_trend_evt_seq_last;

	@XmlElement(name = "site_trend_evt_seq_cur")
	private Number site_trend_evt_seq_cur;

	@XmlElement(name = "site_version")
	private Number site_version;

	@XmlElement(name = "site_type")
	private String site_type;

	@XmlElement(name = "site_alarm_group_id")
	private Number site_alarm_group_id;

	@XmlElement(name = "site_monitor_status")
	private String site_monitor_status;

	/**
	 * The XML name region_id has no site_ prefix, unlike every other element, and a client
	 * matching on the prefix would miss it.
	 */
	@XmlElement(name = "region_id")
	private Number region_id;

	/**
	 * @return Returns the site_alarm_count.
	 */
	public Number getSite_alarm_count()
	{
		return site_alarm_count;
	}

	/**
	 * @param site_alarm_count
	 *            The site_alarm_count to set.
	 */
	public void setSite_alarm_count(Number site_alarm_count)
	{
		this.site_alarm_count = site_alarm_count;
	}

	/**
	 * @return Returns the site_alarm_group_id.
	 */
	public Number getSite_alarm_group_id()
	{
		return site_alarm_group_id;
	}

	/**
	 * @param site_alarm_group_id
	 *            The site_alarm_group_id to set.
	 */
	public void setSite_alarm_group_id(Number site_alarm_group_id)
	{
		this.site_alarm_group_id = site_alarm_group_id;
	}

	/**
	 * @return Returns the site_description.
	 */
	public String getSite_description()
	{
		return site_description;
	}

	/**
	 * @param site_description
	 *            The site_description to set.
	 */
	public void setSite_description(String site_description)
	{
		this.site_description = site_description;
	}

	/**
	 * @return Returns the site_discovered.
	 */
	public String getSite_discovered()
	{
		return site_discovered;
	}

	/**
	 * @param site_discovered
	 *            The site_discovered to set.
	 */
	public void setSite_discovered(String site_discovered)
	{
		this.site_discovered = site_discovered;
	}

	/**
	 * @return Returns the site_event_seq_cur.
	 */
	public Number getSite_event_seq_cur()
	{
		return site_event_seq_cur;
	}

	/**
	 * @param site_event_seq_cur
	 *            The site_event_seq_cur to set.
	 */
	public void setSite_event_seq_cur(Number site_event_seq_cur)
	{
		this.site_event_seq_cur = site_event_seq_cur;
	}

	/**
	 * @return Returns the site_event_seq_last.
	 */
	public Number getSite_event_seq_last()
	{
		return site_event_seq_last;
	}

	/**
	 * @param site_event_seq_last
	 *            The site_event_seq_last to set.
	 */
	public void setSite_event_seq_last(Number site_event_seq_last)
	{
		this.site_event_seq_last = site_event_seq_last;
	}

	/**
	 * @return Returns the site_evt_last_change.
	 */
	public Number getSite_evt_last_change()
	{
		return site_evt_last_change;
	}

	/**
	 * @param site_evt_last_change
	 *            The site_evt_last_change to set.
	 */
	public void setSite_evt_last_change(Number site_evt_last_change)
	{
		this.site_evt_last_change = site_evt_last_change;
	}

	/**
	 * @return Returns the site_id.
	 */
	public Number getSite_id()
	{
		return site_id;
	}

	/**
	 * @param site_id
	 *            The site_id to set.
	 */
	public void setSite_id(Number site_id)
	{
		this.site_id = site_id;
	}

	/**
	 * @return Returns the site_ip_address.
	 */
	public String getSite_ip_address()
	{
		return site_ip_address;
	}

	/**
	 * @param site_ip_address
	 *            The site_ip_address to set.
	 */
	public void setSite_ip_address(String site_ip_address)
	{
		this.site_ip_address = site_ip_address;
	}

	/**
	 * @return Returns the site_last_poll.
	 */
	public String getSite_last_poll()
	{
		return site_last_poll;
	}

	/**
	 * @param site_last_poll
	 *            The site_last_poll to set.
	 */
	public void setSite_last_poll(String site_last_poll)
	{
		this.site_last_poll = site_last_poll;
	}

	/**
	 * @return Returns the site_last_poll_state_change.
	 */
	public String getSite_last_poll_state_change()
	{
		return site_last_poll_state_change;
	}

	/**
	 * @param site_last_poll_state_change
	 *            The site_last_poll_state_change to set.
	 */
	public void setSite_last_poll_state_change(String site_last_poll_state_change)
	{
		this.site_last_poll_state_change = site_last_poll_state_change;
	}

	/**
	 * @return Returns the site_location.
	 */
	public Number getSite_location()
	{
		return site_location;
	}

	/**
	 * @param site_location
	 *            The site_location to set.
	 */
	public void setSite_location(Number site_location)
	{
		this.site_location = site_location;
	}

	/**
	 * @return Returns the site_mac_address.
	 */
	public String getSite_mac_address()
	{
		return site_mac_address;
	}

	/**
	 * @param site_mac_address
	 *            The site_mac_address to set.
	 */
	public void setSite_mac_address(String site_mac_address)
	{
		this.site_mac_address = site_mac_address;
	}

	/**
	 * @return Returns the site_mode.
	 */
	public String getSite_mode()
	{
		return site_mode;
	}

	/**
	 * @param site_mode
	 *            The site_mode to set.
	 */
	public void setSite_mode(String site_mode)
	{
		this.site_mode = site_mode;
	}

	/**
	 * @return Returns the site_monitor_status.
	 */
	public String getSite_monitor_status()
	{
		return site_monitor_status;
	}

	/**
	 * @param site_monitor_status
	 *            The site_monitor_status to set.
	 */
	public void setSite_monitor_status(String site_monitor_status)
	{
		this.site_monitor_status = site_monitor_status;
	}

	/**
	 * @return Returns the site_name.
	 */
	public String getSite_name()
	{
		return site_name;
	}

	/**
	 * @param site_name
	 *            The site_name to set.
	 */
	public void setSite_name(String site_name)
	{
		this.site_name = site_name;
	}

	/**
	 * @return Returns the site_nms_address.
	 */
	public String getSite_nms_address()
	{
		return site_nms_address;
	}

	/**
	 * @param site_nms_address
	 *            The site_nms_address to set.
	 */
	public void setSite_nms_address(String site_nms_address)
	{
		this.site_nms_address = site_nms_address;
	}

	/**
	 * @return Returns the site_poll.
	 */
	public String getSite_poll()
	{
		return site_poll;
	}

	/**
	 * @param site_poll
	 *            The site_poll to set.
	 */
	public void setSite_poll(String site_poll)
	{
		this.site_poll = site_poll;
	}

	/**
	 * @return Returns the site_poll_interval.
	 */
	public Number getSite_poll_interval()
	{
		return site_poll_interval;
	}

	/**
	 * @param site_poll_interval
	 *            The site_poll_interval to set.
	 */
	public void setSite_poll_interval(Number site_poll_interval)
	{
		this.site_poll_interval = site_poll_interval;
	}

	/**
	 * @return Returns the site_poll_method.
	 */
	public String getSite_poll_method()
	{
		return site_poll_method;
	}

	/**
	 * @param site_poll_method
	 *            The site_poll_method to set.
	 */
	public void setSite_poll_method(String site_poll_method)
	{
		this.site_poll_method = site_poll_method;
	}

	/**
	 * @return Returns the site_polling_state.
	 */
	public String getSite_polling_state()
	{
		return site_polling_state;
	}

	/**
	 * @param site_polling_state
	 *            The site_polling_state to set.
	 */
	public void setSite_polling_state(String site_polling_state)
	{
		this.site_polling_state = site_polling_state;
	}

	/**
	 * @return Returns the site_status.
	 */
	public String getSite_status()
	{
		return site_status;
	}

	/**
	 * @param site_status
	 *            The site_status to set.
	 */
	public void setSite_status(String site_status)
	{
		this.site_status = site_status;
	}

	/**
	 * @return Returns the site_trend_evt_seq_cur.
	 */
	public Number getSite_trend_evt_seq_cur()
	{
		return site_trend_evt_seq_cur;
	}

	/**
	 * @param site_trend_evt_seq_cur
	 *            The site_trend_evt_seq_cur to set.
	 */
	public void setSite_trend_evt_seq_cur(Number site_trend_evt_seq_cur)
	{
		this.site_trend_evt_seq_cur = site_trend_evt_seq_cur;
	}

	/**
	 * @return Returns the site_trend_evt_seq_last.
	 */
	public Number getSite_trend_evt_seq_last()
	{
		return site_trend_evt_seq_last;
	}

	/**
	 * @param site_trend_evt_seq_last
	 *            The site_trend_evt_seq_last to set.
	 */
	public void setSite_trend_evt_seq_last(Number site_trend_evt_seq_last)
	{
		this.site_trend_evt_seq_last = site_trend_evt_seq_last;
	}

	/**
	 * @return Returns the site_type.
	 */
	public String getSite_type()
	{
		return site_type;
	}

	/**
	 * @param site_type
	 *            The site_type to set.
	 */
	public void setSite_type(String site_type)
	{
		this.site_type = site_type;
	}

	/**
	 * @return Returns the site_version.
	 */
	public Number getSite_version()
	{
		return site_version;
	}

	/**
	 * @param site_version
	 *            The site_version to set.
	 */
	public void setSite_version(Number site_version)
	{
		this.site_version = site_version;
	}

	/**
	 * @return the region_id
	 */
	public Number getRegion_id()
	{
		return region_id;
	}

	/**
	 * @param region_id
	 *            the region_id to set
	 */
	public void setRegion_id(Number region_id)
	{
		this.region_id = region_id;
	}
}

/*
 * Groups the trend values reported for one key under that key's minimal description. Callers
 * either append trends one at a time with addTrend or replace the whole list with setTrends.
 */
package com.elranix.glam.api;

import com.elranix.glam.api.minimal.KeyMinimal;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The telemetry of one key: the key and its trended values.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyTelemetry")
public class KeyTelemetry {
	@XmlElement(name = "key") private KeyMinimal key;
	/**
	 * Starts as an empty ArrayList, so addTrend works on a freshly built object without any setup.
	 */
	@XmlElement(name = "trends") private List<TrendMinimal> trends = new ArrayList<TrendMinimal>();

	/**
	 * Appends to whatever list is held at the moment; if setTrends was given null, this call
	 * throws NullPointerException.
	 */
	public void addTrend(TrendMinimal trend) {
		this.trends.add(trend);
	}

	public KeyMinimal getKey() {
		return key;
	}

	public void setKey(KeyMinimal key) {
		this.key = key;
	}

	public List<TrendMinimal> getTrends() {
		return trends;
	}

	/**
	 * Stores the given list itself rather than a copy, so later changes the caller makes to that
	 * list show up here.
	 */
	public void setTrends(List<TrendMinimal> trends) {
		this.trends = trends;
	}
}

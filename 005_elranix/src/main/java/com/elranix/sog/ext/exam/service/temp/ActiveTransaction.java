package com.elranix.sog.ext.exam.service.temp;

import java.util.ArrayList;
import java.util.List;

/**
 * The transactions of one group that share a start and end time (one sitting of a subject), with
 * one Info per access point and key holder scheduled in it.
 */
public class ActiveTransaction {
	private int start;
	private int end;
	private String groupId;
	private String groupName;
	/**
	 * Starts empty rather than null. The add method appends without checking for duplicates, so
	 * the same Info can appear twice.
	 */
	private List<Info> infos = new ArrayList<Info>();

	public int getStart() {
		return start;
	}
	public void setStart(int start) {
		this.start = start;
	}
	public int getEnd() {
		return end;
	}
	public void setEnd(int end) {
		this.end = end;
	}
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public List<Info> getInfos() {
		return infos;
	}
	public void setInfos(List<Info> infos) {
		// The given list replaces the current one by reference. Passing null makes a later add
		// throw.
		this.infos = infos;
	}
	public void add(Info info) {
		this.infos.add(info);
	}
}

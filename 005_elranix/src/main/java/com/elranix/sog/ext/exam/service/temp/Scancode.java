/*
 * Holds a regular expression for splitting a scanned code, plus the capture-group numbers at which
 * its consignment, session and centrum parts are found; no matching is done here.
 */
package com.elranix.sog.ext.exam.service.temp;

public class Scancode{
	/**
	 * A leading word, then three dash-separated groups: for A-B C-D-E, group 1 is "B C", group 2
	 * is "D" and group 3 is "E".
	 */
	private String regex = "\\w*-(\\w*\\s*\\w*)-(\\w*)-(\\w*)";
	/**
	 * Defaults 1 to 3 match the default pattern's groups; after setRegex or the four-argument
	 * constructor, each index must name a group that exists in the new pattern.
	 */
	private int groupConsignment = 1;
	private int groupSession = 2;
	private int groupCentrum = 3;

	public Scancode() {}
	
	public Scancode(String regex, int consignment, int session, int centrum)
	{
		super();
		this.regex = regex;
		this.groupConsignment = consignment;
		this.groupSession = session;
		this.groupCentrum = centrum;
	}

	

	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

	public int getGroupConsignment() {
		return groupConsignment;
	}

	public void setGroupConsignment(int groupConsignment) {
		this.groupConsignment = groupConsignment;
	}

	public int getGroupSession() {
		return groupSession;
	}

	public void setGroupSession(int groupSession) {
		this.groupSession = groupSession;
	}

	public int getGroupCentrum() {
		return groupCentrum;
	}

	public void setGroupCentrum(int groupCentrum) {
		this.groupCentrum = groupCentrum;
	}

	


}

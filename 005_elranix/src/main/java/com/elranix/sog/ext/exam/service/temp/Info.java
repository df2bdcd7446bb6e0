/*
 * Carries one result record as plain mutable state: identifiers and descriptions, opened and
 * closed states with their times, GPS results for the opening and the closing step, and a set of
 * yes/no flags. It has no logic; every field is read and written only through its matching getter
 * and setter, so the record can be filled in any order. Every field starts as null, which keeps
 * "not yet set" apart from false, zero or an UNKNOWN state.
 */
package com.elranix.sog.ext.exam.service.temp;

public class Info {
	private String apId;
	private String apDescription;
	private String ohId;
	private String ohFullName;
	/**
	 * Nested in this class, so it is a distinct type from the same-named enum in ScheduleProgress
	 * even though the constants are spelled the same; copying a value across needs a mapping such
	 * as valueOf(name()).
	 */
	public enum eOpenedState {
		UNKNOWN, DID_NOT_OPEN, OPENED_BEFORE_EXAM_STARTED, OPENED_AFTER_EXAM_STARTED, POSSIBLE_OPEN
	}
	
	/**
	 * As with eOpenedState, the constants match ScheduleProgress.eClosedState one for one, but the
	 * two types are separate and not assignable to each other.
	 */
	public enum eClosedState {
		UNKNOWN, DID_NOT_CLOSE, CLOSED_BEFORE_EXAM_END, CLOSED_IN_EXAM_GRACE, CLOSED_LATE, POSSIBLE_CLOSE
	}
	
	/**
	 * Shared by gpsOpening and gpsClosing; unlike the two state enums, it has no counterpart in
	 * ScheduleProgress.
	 */
	public enum eGpsProblems {
		UNKNOWN, GPS_GOOD, NO_SIGNAL, NOT_IN_LOCATION, ALL
	}
	/**
	 * Each Boolean flag has three states: null until set, then true or false. Code that unboxes
	 * one directly, as in if (getKeyLoggedIn()), throws NullPointerException while it is still
	 * null.
	 */
	private Boolean keyLoggedIn = null;
	private Boolean keyLoggedInAfter = null;
	private Boolean openBeforeStart = null;
	private Boolean openAfterStart = null;
	private Boolean openedLock = null;
	private Boolean hastyClosing = null;
	private Boolean flaggedUnsafe = null;
	/**
	 * The opened state and openedTime are independent fields; setting one neither sets nor clears
	 * the other, so a caller that sets a state must also set its time if both are to agree.
	 */
	private eOpenedState opened= null;
	private Integer openedTime = null;
	private eClosedState closed= null;
	private Integer closedTime = null;
	private Boolean openingProblems = null;
	private Boolean closingProblems = null;
	/**
	 * Set separately for the opening and the closing step, each holding one eGpsProblems value or
	 * null.
	 */
	private eGpsProblems gpsOpening = null;
	private eGpsProblems gpsClosing = null;
	private Boolean closedLock = null;
	private Boolean unsafeClosedLock = null;
	/**
	 * A Long wrapper, null until set, so an id of zero stays distinguishable from no id at all.
	 */
	private Long apRfId = null;
	private Boolean attemptOpenBefore = null;
	private Boolean gpsIssues = null;
	private Boolean operationIssues = null;

	
	

	public String getApId() {
		return apId;
	}
	
	public void setApId(String apId) {
		this.apId = apId;
	}

	public String getApDescription() {
		return apDescription;
	}

	public void setApDescription(String apDescription) {
		this.apDescription = apDescription;
	}

	public String getOhId() {
		return ohId;
	}

	public void setOhId(String ohId) {
		this.ohId = ohId;
	}
	
	
	public Boolean getKeyLoggedIn() {
		return keyLoggedIn;
	}

	public void setKeyLoggedIn(Boolean keyLoggedIn) {
		this.keyLoggedIn = keyLoggedIn;
	}


	public Boolean getOpenedLock() {
		return openedLock;
	}

	public void setOpenedLock(Boolean openedLock) {
		this.openedLock = openedLock;
	}

	public Boolean getClosedLock() {
		return closedLock;
	}

	public void setClosedLock(Boolean closedLock) {
		this.closedLock = closedLock;
	}

	public Boolean getUnsafeClosedLock() {
		return unsafeClosedLock;
	}

	public void setUnsafeClosedLock(Boolean unsafeClosedLock) {
		this.unsafeClosedLock = unsafeClosedLock;
	}

	public Boolean getOpenBeforeStart() {
		return openBeforeStart;
	}

	public void setOpenBeforeStart(Boolean openBeforeStart) {
		this.openBeforeStart = openBeforeStart;
	}

	public Boolean getOpenAfterStart() {
		return openAfterStart;
	}

	public void setOpenAfterStart(Boolean openAfterStart) {
		this.openAfterStart = openAfterStart;
	}
	

	public Boolean getAttemptOpenBefore() {
		return attemptOpenBefore;
	}

	public void setAttemptOpenBefore(Boolean attemptOpenBefore) {
		this.attemptOpenBefore = attemptOpenBefore;
	}

	public Boolean getGpsIssues() {
		return gpsIssues;
	}

	public void setGpsIssues(Boolean gpsIssues) {
		this.gpsIssues = gpsIssues;
	}

	public Boolean getOperationIssues() {
		return operationIssues;
	}

	public void setOperationIssues(Boolean operationIssues) {
		this.operationIssues = operationIssues;
	}


	/**
	 * Returns null rather than UNKNOWN when never set; a switch on that result throws
	 * NullPointerException.
	 */
	public eOpenedState getOpened() {
		return opened;
	}

	public void setOpened(eOpenedState opened) {
		this.opened = opened;
	}

	public eClosedState getClosed() {
		return closed;
	}

	public void setClosed(eClosedState closed) {
		this.closed = closed;
	}

	public Boolean getOpeningProblems() {
		return openingProblems;
	}

	public void setOpeningProblems(Boolean openingProblems) {
		this.openingProblems = openingProblems;
	}

	public Boolean getClosingProblems() {
		return closingProblems;
	}

	public void setClosingProblems(Boolean closingProblems) {
		this.closingProblems = closingProblems;
	}

	public Long getApRfId() {
		return apRfId;
	}

	public void setApRfId(Long apRfId) {
		this.apRfId = apRfId;
	}

	public eGpsProblems getGpsOpening() {
		return gpsOpening;
	}

	public void setGpsOpening(eGpsProblems gpsOpening) {
		this.gpsOpening = gpsOpening;
	}

	public eGpsProblems getGpsClosing() {
		return gpsClosing;
	}

	public void setGpsClosing(eGpsProblems gpsClosing) {
		this.gpsClosing = gpsClosing;
	}

	public Boolean getKeyLoggedInAfter() {
		return keyLoggedInAfter;
	}

	public void setKeyLoggedInAfter(Boolean keyLoggedInAfter) {
		this.keyLoggedInAfter = keyLoggedInAfter;
	}

	public String getOhFullName() {
		return ohFullName;
	}

	public void setOhFullName(String ohFullName) {
		this.ohFullName = ohFullName;
	}

	public Boolean getHastyClosing() {
		return hastyClosing;
	}

	public void setHastyClosing(Boolean hastyClosing) {
		this.hastyClosing = hastyClosing;
	}

	public Boolean getFlaggedUnsafe() {
		return flaggedUnsafe;
	}

	public void setFlaggedUnsafe(Boolean flaggedUnsafe) {
		this.flaggedUnsafe = flaggedUnsafe;
	}

	/**
	 * An Integer wrapper: null means no time was recorded. The unit and reference point are
	 * whatever the caller passes to setOpenedTime.
	 */
	public Integer getOpenedTime() {
		return openedTime;
	}

	public void setOpenedTime(Integer openedTime) {
		this.openedTime = openedTime;
	}

	/**
	 * Same rules as openedTime; nothing here checks that it comes after the opened time.
	 */
	public Integer getClosedTime() {
		return closedTime;
	}

	public void setClosedTime(Integer closedTime) {
		this.closedTime = closedTime;
	}
	
	
}

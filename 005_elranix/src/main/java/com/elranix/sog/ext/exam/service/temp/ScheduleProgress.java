/*
 * Holds one schedule progress row: identity strings, opened and closed states with their times and
 * expected-state levels, key counters and a late-locking flag. Other code fills the row through
 * setters, and passFilter then decides whether it passes a caller's filters. It reads
 * apDescription, ohFullName, the expected and actual states and the key counters. Filters passed
 * as null or empty are skipped, but the strings and counters read by any filter that is supplied
 * must be non-null.
 */
package com.elranix.sog.ext.exam.service.temp;

public class ScheduleProgress {
	private String apId;
	private String apDescription;
	private String ohId;
	private String ohFullName;
	public enum eOpenedState {
		UNKNOWN, DID_NOT_OPEN, OPENED_BEFORE_EXAM_STARTED, OPENED_AFTER_EXAM_STARTED, POSSIBLE_OPEN
	}
	
	/**
	 * Graded levels held by expectOpened and expectClosed; they are also the values a caller lists
	 * in passFilter's expectedStates.
	 */
	public enum eExpectedStateLevel {
		NONE, GRACE, WARN, CRITICAL
	}
	
	public enum eClosedState {
		UNKNOWN, DID_NOT_CLOSE, CLOSED_BEFORE_EXAM_END, CLOSED_IN_EXAM_GRACE, CLOSED_LATE, POSSIBLE_CLOSE
	}
	
	/**
	 * Picks which level passFilter compares: OPEN uses expectOpened, CLOSED uses expectClosed, and
	 * NONE uses neither.
	 */
	public enum eExpectedState {
		NONE, OPEN, CLOSED
	}
	
	/**
	 * Chooses the key-counter test in passFilter; ALL passes any row whose keyUpdated is set.
	 */
	public enum eKeyUpdateStatus {
		ALL, PENDING, UPDATED, SYNC
	}
	
	
	private Long apRfId = null;
	private Integer start;
	private Integer end;
	
	private eOpenedState opened= null;
	/**
	 * Starts at NONE rather than null, as do expectClosed and expectedState, so a fresh row
	 * already compares equal to a NONE level.
	 */
	private eExpectedStateLevel expectOpened = eExpectedStateLevel.NONE;
	private Integer openedTime = null;
	private eClosedState closed= null;
	private eExpectedStateLevel expectClosed = eExpectedStateLevel.NONE;	
	private Integer closedTime = null;
	private eExpectedState expectedState = eExpectedState.NONE;
	/**
	 * Null until set; passFilter reads keyUpdated and keyOutSync and treats values above zero as
	 * present.
	 */
	private Integer keyAssigned;
	private Integer keyUpdated;
	private Integer keyOutSync;
	private Boolean lateLockingSchedule;
	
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

	public eOpenedState getOpened() {
		return opened;
	}

	public void setOpened(eOpenedState opened) {
		this.opened = opened;
	}

	public Integer getOpenedTime() {
		return openedTime;
	}

	public void setOpenedTime(Integer openedTime) {
		this.openedTime = openedTime;
	}

	public eClosedState getClosed() {
		return closed;
	}

	public void setClosed(eClosedState closed) {
		this.closed = closed;
	}

	public Integer getClosedTime() {
		return closedTime;
	}

	public void setClosedTime(Integer closedTime) {
		this.closedTime = closedTime;
	}

	public eExpectedStateLevel getExpectOpened() {
		return expectOpened;
	}

	public void setExpectOpened(eExpectedStateLevel expectOpened) {
		this.expectOpened = expectOpened;
	}

	public eExpectedStateLevel getExpectClosed() {
		return expectClosed;
	}

	public void setExpectClosed(eExpectedStateLevel expectClosed) {
		this.expectClosed = expectClosed;
	}

	public Integer getStart() {
		return start;
	}

	public void setStart(Integer start) {
		this.start = start;
	}

	public Integer getEnd() {
		return end;
	}

	public void setEnd(Integer end) {
		this.end = end;
	}
	
	public Long getApRfId() {
		return apRfId;
	}

	public void setApRfId(Long apRfId) {
		this.apRfId = apRfId;
	}

	// Returns true when no filter is given; otherwise every given filter must match.
	public boolean passFilter(String subject, String filterSubjectAbbreviation, String center, String centerAbbreviation, 
			eExpectedStateLevel[] expectedStates, eKeyUpdateStatus keyUpdatedStatus)
	{
		// fr turns true once any supplied filter passes, and nothing stays true only while no
		// filter has been supplied. A failing filter returns false at once, so the later filters
		// are never checked.
		boolean fr = false;
		boolean nothing = true;

		
		// Case-sensitive substring match; apDescription must be non-null here, or contains throws
		// NullPointerException.
		if(!(filterSubjectAbbreviation == null || filterSubjectAbbreviation.isEmpty())) {
			nothing = false;
			if(apDescription.contains(filterSubjectAbbreviation))
				fr = true;
			else return false;
		}
		// Both center and centerAbbreviation test ohFullName by substring, so when both are given
		// the name must contain each of them.
		if(!(center == null || center.isEmpty())){
			nothing = false;
			if(ohFullName.contains(center))
				fr = true;
			else return false;
		}
		if(!(centerAbbreviation == null || centerAbbreviation.isEmpty())){
			nothing = false;
			if(ohFullName.contains(centerAbbreviation))
				fr = true;
			else return false;
		}
		   

		// Looks for a listed level that fits the row. For OPEN the row must still be DID_NOT_OPEN
		// with expectOpened equal to that level; for CLOSED it must be DID_NOT_CLOSE or UNKNOWN
		// with expectClosed equal to it. Example: OPEN, DID_NOT_OPEN, expectOpened WARN and levels
		// [GRACE, WARN] match on the second entry.
		if(expectedStates != null && expectedStates.length > 0){
			nothing = false;
			boolean matched = false;
			for(eExpectedStateLevel e : expectedStates) {
				if(expectedState == eExpectedState.OPEN) {
					if(opened == eOpenedState.DID_NOT_OPEN && expectOpened == e) {							
						matched = true;
						break;
					}
				} else if(expectedState == eExpectedState.CLOSED) {
					if((closed == eClosedState.DID_NOT_CLOSE || closed == eClosedState.UNKNOWN) && 
							expectClosed == e) {
						matched = true;
						break;
					}
				}
				
			}
			// A row whose expectedState is NONE or null never matches but is not rejected here; it
			// passes only if another filter set fr. With [WARN] as the only filter it returns
			// false, and with a matching subject abbreviation as well it returns true.
			if(matched)
				fr = true;
			else if(expectedState == eExpectedState.OPEN || expectedState == eExpectedState.CLOSED)
				return false;
		} 

	   // keyUpdated and the status argument both gate this block. keyOutSync must then be
	   // non-null for PENDING and SYNC, or unboxing fails.
	   if(keyUpdated != null && keyUpdatedStatus != null)
       {
		   nothing = false;
           // PENDING keeps rows where keyUpdated and keyOutSync are both zero or below, UPDATED
           // needs keyUpdated of 1 or more, and SYNC needs keyOutSync of 1 or more. Example:
           // keyUpdated 0 and keyOutSync 2 fail PENDING but pass SYNC.
           switch(keyUpdatedStatus) {
           case ALL:
           	fr = true;
           	break;
           case PENDING:
               if (keyUpdated > 0 || keyOutSync > 0) return false;
               fr = true;
               break;
           case UPDATED:
               if(keyUpdated < 1) return false;
               fr = true;
               break;
           case SYNC:
               if(keyOutSync < 1) return false;
               fr = true;
               break;
            default:
           		break;
           }
       }
       // Every failing test has already returned, so fr can be false here only when the
       // expected-state filter found no match for a row that is neither OPEN nor CLOSED.
       if(nothing)return true;
       else return fr;
	}

	public eExpectedState getExpectedState() {
		return expectedState;
	}

	public void setExpectedState(eExpectedState expectedState) {
		this.expectedState = expectedState;
	}

	public String getOhFullName() {
		return ohFullName;
	}

	public void setOhFullName(String ohFullName) {
		this.ohFullName = ohFullName;
	}

	public Integer getKeyAssigned() {
		return keyAssigned;
	}

	public void setKeyAssigned(Integer keyAssigned) {
		this.keyAssigned = keyAssigned;
	}

	public Integer getKeyUpdated() {
		return keyUpdated;
	}

	public void setKeyUpdated(Integer keyUpdated) {
		this.keyUpdated = keyUpdated;
	}

	public Integer getKeyOutSync() {
		return keyOutSync;
	}

	public void setKeyOutSync(Integer keyOutSync) {
		this.keyOutSync = keyOutSync;
	}

	public Boolean getLateLockingSchedule() {
		return lateLockingSchedule;
	}

	public void setLateLockingSchedule(Boolean lateLockingSchedule) {
		this.lateLockingSchedule = lateLockingSchedule;
	}

	
	
}

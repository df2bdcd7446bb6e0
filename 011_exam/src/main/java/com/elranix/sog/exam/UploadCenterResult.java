/*
 * Extends UploadResult with a list of UploadCenterFailure entries for XML transfer.
 */
package com.elranix.sog.exam;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UploadCenterResult")
public class UploadCenterResult extends UploadResult {
	

    
    /**
     * Marshalled as batchFailures wrapping batchFailureItem elements, the same names
     * BatchPackingResult uses. The constructor starts it as an empty list, and setFailures may
     * replace it with any list, null included.
     */
    @XmlElementWrapper(name = "batchFailures")
    @XmlElement(name = "batchFailureItem")
	private List<UploadCenterFailure> failures;


	public UploadCenterResult() {
		failures = new ArrayList<UploadCenterFailure>();
	}

	
	public List<UploadCenterFailure> getFailures() {
		return failures;
	}


	public void setFailures(List<UploadCenterFailure> failures) {
		this.failures = failures;
	}
	
	
}

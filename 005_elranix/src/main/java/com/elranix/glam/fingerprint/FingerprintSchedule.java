package com.elranix.glam.fingerprint;

import com.elranix.glam.api.daemon.DSchedule;
import com.elranix.krest.base.PaginationList;
import com.elranix.sog.logic.api.Fingerprint;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * What a key gets when a keyholder identifies with a fingerprint: the keyholder's schedules and
 * the keyholder's fingerprints, so the key can check the print itself next time.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FingerprintSchedule")
public class FingerprintSchedule {
	/**
	 * There is no explicit constructor; the implicit no-argument one is what JAXB uses.
	 */
	@XmlElement(name = "schedules") private PaginationList<DSchedule> schedules;
	/**
	 * The array is stored and returned as it is, not copied, so changing its elements changes this
	 * object.
	 */
	@XmlElement(name = "fingerprints") private Fingerprint[] fingerprints;

	public PaginationList<DSchedule> getSchedules() {
		return schedules;
	}

	public void setSchedules(PaginationList<DSchedule> schedules) {
		this.schedules = schedules;
	}

	public Fingerprint[] getFingerprints() {
		return fingerprints;
	}

	public void setFingerprints(Fingerprint[] fingerprints) {
		this.fingerprints = fingerprints;
	}
}

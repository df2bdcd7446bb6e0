package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Enums of over-the-air updates of keys (firmware, certificate, private key and CA); stored by
 * name. The states follow an update from creation through the transfer to the key: CREATED and
 * QUEUED are waiting, INITIATED to DOWNLOADED are busy, UPDATED and FAILED are done.
 */
public interface OtaScheduleShared {
	
	@XmlType(name="eOutcome")
	@XmlEnum
	public enum eOutcome
	{
		PENDING,
		SUCCEEDED,
		CANCELED_USER,
		CANCELED_SYSTEM;
	}
	
	@XmlType(name="OtaScheduleShared.eState")
	@XmlEnum
	public enum eState
	{
		/**
		 * The order follows an update's course; isBusy() names only CREATED and QUEUED, so a new
		 * waiting state must be added there too.
		 */
		CREATED,
		QUEUED,
		INITIATED,
		DOWNLOADING,
		DOWNLOADED,
		UPDATED,
		FAILED;
		
		/**
		 * True once the key has started on the update (any state but CREATED and QUEUED); such an
		 * update may no longer be changed or deleted unless forced.
		 */
		public boolean isBusy()
		{
			return this != CREATED && this != QUEUED;
		}
	}
	
	@XmlType(name="eUpdateType")
	@XmlEnum
	public enum eUpdateType
	{
		FIRMWARE,
		CERTIFICATE,
		KEY,
		CA;
		
		/**
		 * The name under which the update is handed to the key: the constant name in lower case.
		 */
		public String toFileName()
		{
			// CERTIFICATE gives certificate and CA gives ca; toLowerCase() here follows the
			// default locale.
			return name().toLowerCase();
		}
	}
}

/*
 * Defines a message publisher's lifecycle and the messages it carries. Each message wraps a
 * payload and gets its routing key in its constructor; populate(Session) attaches linked database
 * records through Hibernate criteria lookups, and toBody() turns the result into bytes, mostly
 * JSON written by Jackson. populate should run before toBody, because the event and lock-feature
 * bodies read or serialize what populate attached and come out with fewer details without it.
 * Times are written as UTC text in the yyyy-MM-dd'T'HH:mm:ssZ form.
 */
package com.elranix.glam.message;

import com.elranix.glam.api.EventLogStaticLock;
import com.elranix.glam.api.iot.workflow.Workflow;
import com.elranix.glam.api.minimal.KeyMinimal;
import com.elranix.glam.api.minimal.LockMinimal;
import com.elranix.glam.api.minimal.SiteMinimal;
import com.elranix.glam.api.minimal.UserMinimal;
import com.elranix.glam.converter.ConverterELStaticLock;
import com.elranix.glam.converter.ConverterLock;
import com.elranix.glam.converter.iot.ConverterAlarmLog;
import com.elranix.glam.dbo.BaseUserOnly;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.dbo.iot.AlarmLog;
import com.elranix.glam.dbo.iot.Device;
import com.elranix.sog.logic.mq.LockLogicFeature;
import com.elranix.sog.logic.mq.LockLogicFeatureMessage;
import com.mysql.jdbc.StringUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

public interface IMessageService {

	void init();

	/**
	 * Sets the service up on its own, with the broker at the given URL, for programs that have no
	 * application context to set it up (the daemons); the server's context calls init().
	 */
	void init(String configPath) throws MessageServiceSetupException;

	/**
	 * The boolean tells the caller whether the service accepted the message.
	 */
	boolean publish(GlamMessage msg);

	void destroy();

	/**
	 * Base of every message: a typed payload plus the routing key it is published under, with
	 * shared lookup helpers for subclasses' populate.
	 */
	public static abstract class GlamMessage<T> {

		/**
		 * Set only by subclass constructors; with no setter it stays fixed once the message is
		 * built.
		 */
		protected String routingKey;
		protected T message;

		protected GlamMessage(T object) {
			this.message = object;
		}

		public String getRoutingKey() {
			return routingKey;
		}

		public T getMessage() {
			return message;
		}

		public void setMessage(T message) {
			this.message = message;
		}

		/**
		 * Each finder matches one column against the given id; uniqueResult gives null when no row
		 * matches and throws when more than one does.
		 */
		public GlamAccessPoint findLock(Session s, String accessPointId) {
			return (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class)
					.add(Expression.eq("accessPointId", accessPointId)).uniqueResult();
		}

		public BaseUserOnly findUser(Session s, String userId) {
			return (BaseUserOnly) s.createCriteria(BaseUserOnly.class)
					.add(Expression.eq("usrId", userId)).uniqueResult();
		}

		public GlamAccessObjectKey findKey(Session s, String keyId) {
			return (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class)
					.add(Expression.eq("accessObjectId", keyId)).uniqueResult();
		}

		public GlamPoint findSite(Session s, String pointId) {
			return (GlamPoint) s.createCriteria(GlamPoint.class)
					.add(Expression.eq("pointId", pointId)).uniqueResult();
		}

		/**
		 * Attaches related records looked up through the given session; it must run while that
		 * session is open.
		 */
		public abstract void populate(Session s);

		/**
		 * Returns the bytes to publish, or null when a subclass has no body or conversion fails.
		 */
		public abstract byte[] toBody();

		protected static String ConvertTime(int unixTime) {
			// Widening to long first matters: in int arithmetic, seconds times 1000 overflows for
			// any time past about 24.8 days after the epoch.
			long unixLong = unixTime;
			Date date = new Date(unixLong * 1000L); // *1000 is to convert seconds to milliseconds
			// A new formatter per call avoids sharing one between threads, as SimpleDateFormat is
			// not thread-safe; with UTC set, 0 seconds formats as 1970-01-01T00:00:00+0000.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"); // the format of your date
			sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // give a timezone reference for formatting
			return sdf.format(date);
		}

		protected static String ConvertTime(Date date) {
			// A missing date is stamped with the current time instead of failing.
			if (date == null) {
				date = Calendar.getInstance().getTime();
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"); // the format of your date
			sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // give a timezone reference for formatting
			return sdf.format(date);
		}

	}

	/**
	 * An access point log entry published under a routing key built from its notification id.
	 */
	public static class GlamEventMessage extends GlamMessage<GlamAccessPointLog> {

		private static final Logger logger = LogManager.getLogger(GlamEventMessage.class);

		public GlamEventMessage(GlamAccessPointLog log) {
			super(log);
			// For a notification id of 5 the key is "event.5"; the log must carry a notification
			// or this line throws.
			this.routingKey = String.format("event.%d", log.getLogNotificationId().getNotificationId());
		}

		@Override
		public void populate(Session s) {
			GlamAccessPointLog log = this.getMessage();

			// Each link is looked up only when its id is present and the link is not already
			// attached, so already-loaded records are not queried again.
			if (!StringUtils.isNullOrEmpty(log.getAccessPointId()) && (log.getGlamAccessPoint() == null)) {
				// Linked lock
				GlamAccessPoint glamLock = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class)
						.add(Expression.eq("accessPointId", log.getAccessPointId())).uniqueResult();
				log.setGlamAccessPoint(glamLock);
			}

			if (!StringUtils.isNullOrEmpty(log.getAccessObjectId()) && (log.getGlamAccessObjectKey() == null)) {
				// Linked key
				GlamAccessObjectKey glamKey = (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class)
						.add(Expression.eq("accessObjectId", log.getAccessObjectId())).uniqueResult();
				log.setGlamAccessObjectKey(glamKey);
			}

			// The keyholder is matched on the user id column of the object holder table.
			if (!StringUtils.isNullOrEmpty(log.getKeyholderId()) && (log.getGlamObjHolder() == null)) {
				// Keyholder
				GlamObjholder glamKeyholder = (GlamObjholder) s.createCriteria(GlamObjholder.class)
						.add(Expression.eq("usrId", log.getKeyholderId())).uniqueResult();
				log.setGlamObjHolder(glamKeyholder);
			}

		}

		@Override
		public byte[] toBody() {

			// Fresh converter and mapper per call, so nothing is shared between messages.
			ConverterELStaticLock converter = new ConverterELStaticLock();
			ObjectMapper mapper = new ObjectMapper();

			try {
				EventLogMessage evtMessage = new EventLogMessage();
				// Copies the log's fields into the API event form, which adds the formatted date
				// before serializing.
				converter.toAPIInstance(this.message, evtMessage);

				// Add the log time as formatted date
				evtMessage.setDate(ConvertTime(this.message.getKeyLogTime()));
				String jsonBody = mapper.writeValueAsString(evtMessage);
				return jsonBody.getBytes();
			} catch (IOException ex) {
				// When JSON fails, a slash-separated text body is built instead so the event is
				// still published.
				logger.error("Could not convert message to JSON. " + ex.getMessage());

				String date = ConvertTime(this.message.getKeyLogTime());
				String notification = this.message.getLogNotificationId().getNotificationDesc();
				String keyholderId = this.message.getKeyholderId();
				String accessPointId = this.message.getAccessPointId();
				String accessObjectId = this.message.getAccessObjectId();
				// Unlike the notification field above, the event text falls back to "Unknown
				// event" when the description is null.
				String evtMessage = (this.message.getLogNotificationId().getNotificationDesc() == null ? "Unknown event"
						: this.message.getLogNotificationId().getNotificationDesc());
				// The raw log time in seconds, alongside the formatted date in the first field.
				String time = this.message.getKeyLogTime() + "";
				String keyboxNo = "";

				GlamAccessObjectKey glamKey = this.message.getGlamAccessObjectKey();
				if (glamKey != null) {
					keyboxNo = glamKey.getKeyBoxNo();
				}
				
				// The lock is described by its RF id as text; it stays empty when no lock is
				// attached.
				String lockDesc = "";
				if (this.message.getAccessPointId() != null) {
					GlamAccessPoint glamLock = this.message.getGlamAccessPoint();
					if (glamLock != null) {
						lockDesc = glamLock.getAccessPointRfId() + "";
					}
				}
				String keyholderFullName = "";
				if (this.message.getKeyholderId() != null) {
					GlamObjholder objHolder = this.message.getGlamObjHolder();
					if (objHolder != null) {
						// Written as first name, a comma and a space, then last name.
						keyholderFullName = objHolder.getUsrFirstname() + ", " + objHolder.getUsrLastname();
					}

				}
				// Ten fields in fixed order; a null id appears as the text "null", while a missing
				// key box, lock or keyholder name leaves an empty field between slashes.
				String body = date + "/"
						+ notification + "/"
						+ accessPointId + "/"
						+ keyholderId + "/"
						+ accessObjectId + "/"
						+ evtMessage + "/"
						+ time + "/"
						+ keyboxNo + "/"
						+ lockDesc + "/"
						+ keyholderFullName;
				return body.getBytes();
			}
		}

	}

	/**
	 * A lock logic feature event; its lock, user, site and key are resolved to minimal API objects
	 * before publishing.
	 */
	public static class GlamLockLogicFeatureMessage extends GlamMessage<LockLogicFeature> {

		private static final Logger logger = LogManager.getLogger(GlamLockLogicFeatureMessage.class);
		/**
		 * The JSON payload: filled from the feature in the constructor, extended by populate,
		 * serialized by toBody.
		 */
		private final LockLogicFeatureMessage outgoing = new LockLogicFeatureMessage();

		public GlamLockLogicFeatureMessage(LockLogicFeature log) {
			super(log);
			// The feature type's text in lower case, so a type printing as ABC goes out under
			// "logic.feature.abc".
			this.routingKey = String.format("logic.feature.%s", log.getFeatureType().toString().toLowerCase());
			this.outgoing.setDurationSeconds(log.getDurationSeconds());
			// A null start or expiry time is formatted as the current time, because ConvertTime
			// replaces null dates.
			this.outgoing.setStartedOn(ConvertTime(log.getStartedOn()));
			this.outgoing.setExpireOn(ConvertTime(log.getExpireOn()));
			this.outgoing.setFeatureType(log.getFeatureType());
			this.outgoing.setState(log.getState());
			// Stamped when the message is built, not when it is published.
			this.outgoing.setDate(ConvertTime(new Date(System.currentTimeMillis())));
		}

		@Override
		public void populate(Session s) {

			// Each of the four parts is filled only when its id is non-empty and a matching row
			// exists; otherwise that part stays unset in the JSON.
			if (!StringUtils.isNullOrEmpty(this.message.getLockId())) {
				GlamAccessPoint glamLock = findLock(s, this.message.getLockId());
				if (glamLock != null) {
					LockMinimal minLock = new LockMinimal();
					minLock.setLockId(glamLock.getAccessPointId());
					minLock.setDescription(glamLock.getAccessPointDescription());
					minLock.setCommissionState(glamLock.getAccessPointComStatus());
					minLock.setState(glamLock.getAccessPointStatus());
					this.outgoing.setLock(minLock);
				}
			}

			if (!StringUtils.isNullOrEmpty(this.message.getUserId())) {
				BaseUserOnly glamBaseUser = findUser(s, this.message.getUserId());
				if (glamBaseUser != null) {
					UserMinimal minUser = new UserMinimal();
					minUser.setUserId(glamBaseUser.getUsrId());
					minUser.setFirstName(glamBaseUser.getUsrFirstname());
					minUser.setLastName(glamBaseUser.getUsrLastname());
					this.outgoing.setUser(minUser);
				}
			}

			if (!StringUtils.isNullOrEmpty(this.message.getPointId())) {
				GlamPoint glamSite = findSite(s, this.message.getPointId());
				if (glamSite != null) {
					SiteMinimal minSite = new SiteMinimal();
					minSite.setSiteId(glamSite.getPointId());
					minSite.setName(glamSite.getPointDesc());
					this.outgoing.setSite(minSite);
				}
			}

			if (!StringUtils.isNullOrEmpty(this.message.getKeyId())) {
				GlamAccessObjectKey glamKey = findKey(s, this.message.getKeyId());
				if (glamKey != null) {
					KeyMinimal minKey = new KeyMinimal();
					minKey.setKeyId(glamKey.getAccessObjectId());
					minKey.setKeyBoxNo(glamKey.getKeyBoxNo());
					this.outgoing.setKey(minKey);
				}
			}

		}

		@Override
		public byte[] toBody() {
			ObjectMapper mapper = new ObjectMapper();

			try {
				String jsonBody = mapper.writeValueAsString(this.outgoing);
				return jsonBody.getBytes();
			} catch (IOException ex) {
				logger.error("Could not convert message to JSON. " + ex.getMessage());
			}

			// A failed conversion yields a null body after logging.
			return null;
		}

	}

	/**
	 * The API event log form plus a formatted date field, serialized as the event message body.
	 */
	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "EventLogMessage")
	public static class EventLogMessage extends EventLogStaticLock {

		@XmlElement(name = "date")
		String date;

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

	}

	public static class GlamLockMessage extends GlamMessage<GlamAccessPoint> {

		public GlamLockMessage(GlamAccessPoint log) {
			super(log);
			this.routingKey = "lock";
		}

		@Override
		public void populate(Session s) {

		}

		@Override
		public byte[] toBody() {
			return null;
		}

	}

	/**
	 * An IoT alarm raised or cleared, published as JSON of its API form with the lock or asset it
	 * concerns and its parsed message text.
	 */
	public static class GlamIoTAlarmMessage extends GlamMessage<AlarmLog> {

		private static final Logger logger = LogManager.getLogger(GlamIoTAlarmMessage.class);

		public GlamIoTAlarmMessage(AlarmLog alarm) {
			super(alarm);
			// For example a node alarm goes out under "iot.alarm.node".
			this.routingKey = alarm.getAlarmLogAlarmCategory() == null ? "iot.alarm"
					: String.format("iot.alarm.%s", alarm.getAlarmLogAlarmCategory().toString().toLowerCase());
		}

		@Override
		public void populate(Session s) {
			// The device is loaded by the alarm's device id only when not already attached.
			if (this.message.getAlarmDevice() == null) {
				Device glamDevice = (Device) s.createCriteria(Device.class)
						.add(Expression.eq("deviceId", this.message.getAlarmLogDeviceId())).uniqueResult();
				this.message.setAlarmDevice(glamDevice);
			}
			if (!StringUtils.isNullOrEmpty(this.message.getAccessPointId()) && this.message.getGlamAccessPoint() == null) {
				this.message.setGlamAccessPoint(findLock(s, this.message.getAccessPointId()));
			}
		}

		@Override
		public byte[] toBody() {
			// Converts the alarm to its API form, then overlays the minimal lock when one is
			// attached.
			com.elranix.glam.api.iot.AlarmLog api = new ConverterAlarmLog().toAPIInstance(this.message, null);
			if (this.message.getGlamAccessPoint() != null) {
				api.setAlarmLock(new ConverterLock().toMinimalAPIInstance(this.message.getGlamAccessPoint(), null));
			}
			// Replaces any message text the converter set with the alarm's own message.
			api.setAlarmLogMessage(this.message.getAlarmMessage());
			try {
				return new ObjectMapper().writeValueAsString(api).getBytes();
			} catch (IOException ex) {
				logger.error("Could not convert alarm to JSON. " + ex.getMessage());
			}
			return null;
		}
	}

	/**
	 * Publishes its payload as JSON under a fixed routing key; the IoT messages below differ only in
	 * payload and key. Nothing needs looking up before sending.
	 */
	public static abstract class GlamJsonMessage<T> extends GlamMessage<T> {

		private static final Logger logger = LogManager.getLogger(GlamJsonMessage.class);

		protected GlamJsonMessage(T object, String routingKey) {
			super(object);
			this.routingKey = routingKey;
		}

		@Override
		public void populate(Session s) {
		}

		@Override
		public byte[] toBody() {
			try {
				// The payload object itself is serialized, so its fields decide the JSON.
				return new ObjectMapper().writeValueAsString(this.message).getBytes();
			} catch (IOException ex) {
				// The routing key in the log line tells which message type failed.
				logger.error("Could not convert " + this.routingKey + " message to JSON. " + ex.getMessage());
			}
			return null;
		}
	}

	/**
	 * A device report with its current nodes, for devices attached to a lock or an asset.
	 */
	public static class GlamIoTDeviceUpdateMessage extends GlamJsonMessage<com.elranix.glam.api.iot.Device> {

		public GlamIoTDeviceUpdateMessage(com.elranix.glam.api.iot.Device device) {
			super(device, "iot.device.update");
		}
	}

	/**
	 * A device update handed to the device type's scripted alarm logic instead of the built-in alarm
	 * handling.
	 */
	public static class GlamIoTDeviceAlarmLogicMessage extends GlamJsonMessage<Workflow> {

		public GlamIoTDeviceAlarmLogicMessage(Workflow workflow) {
			super(workflow, "iot.device.alarm.logic");
		}
	}

	/**
	 * A device update whose lock alarm is held back by the lock's delay, for the scripted handling to
	 * evaluate later.
	 */
	public static class GlamIoTLockDelayAlarmMessage extends GlamJsonMessage<Workflow> {

		public GlamIoTLockDelayAlarmMessage(Workflow workflow) {
			super(workflow, "iot.lock.delay");
		}
	}

	/**
	 * Put on a service's own work queue to stop its dispatch thread; never sent.
	 */
	public static class GlamQuitMessage extends GlamMessage<Boolean> {

		public GlamQuitMessage(Boolean quit) {
			super(quit);
			this.routingKey = "quit";
		}

		@Override
		public void populate(Session s) {
		}

		@Override
		public byte[] toBody() {
			return null;
		}
	}

}

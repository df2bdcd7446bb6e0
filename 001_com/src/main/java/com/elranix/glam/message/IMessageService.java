/*
 * Defines a message publishing service and the messages it carries. Each message wraps a database
 * object or logic feature and sets a routing key in its constructor. It fills in related records
 * through a Hibernate session in populate, and turns itself into bytes in toBody. GlamMessage
 * supplies the shared lookups and UTC timestamp formatting that the subclasses use. populate reads
 * from the session it is given, so it must run while that session is open.
 */
package com.elranix.glam.message;

import com.elranix.glam.api.minimal.KeyMinimal;
import com.elranix.glam.api.minimal.LockMinimal;
import com.elranix.glam.api.minimal.SiteMinimal;
import com.elranix.glam.api.minimal.UserMinimal;
import com.elranix.glam.converter.ConverterELStaticLock;
import com.elranix.glam.dbo.BaseUserOnly;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.mq.EventLogMessage;
import com.elranix.sog.logic.mq.LockLogicFeature;
import com.elranix.sog.logic.mq.LockLogicFeatureMessage;
import com.mysql.jdbc.StringUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface IMessageService {
	/**
	 * Setup failures are reported as MessageServiceSetupException, a checked exception that
	 * callers must handle.
	 */
	public void init(String configPath) throws MessageServiceSetupException;
	
	public void publish(GlamMessage message);
	
	public void destroy();
	
	/**
	 * Base for each published message: it holds the wrapped object and the routing key that each
	 * subclass constructor assigns.
	 */
	abstract public static class GlamMessage<T> {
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
		 * The four find helpers each query one entity by one property; Hibernate's uniqueResult
		 * gives null when no row matches and throws when several rows match.
		 */
		public GlamAccessPoint findLock(Session s, String accessPointId) {
			return (GlamAccessPoint)s.createCriteria(GlamAccessPoint.class).add(Expression.eq("accessPointId", accessPointId)).uniqueResult();
		}
		
		public BaseUserOnly findUser(Session s, String userId) {
			return (BaseUserOnly) s.createCriteria(BaseUserOnly.class).add(Expression.eq("usrId", userId)).uniqueResult();
		}
		
		public GlamAccessObjectKey findKey(Session s, String keyId) {
			return (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class).add(Expression.eq("accessObjectId", keyId)).uniqueResult();
		}
		
		public GlamPoint findSite(Session s, String pointId) {
			return (GlamPoint) s.createCriteria(GlamPoint.class).add(Expression.eq("pointId", pointId)).uniqueResult();
		}
		
		/**
		 * Subclasses resolve related records here using the caller's open session; toBody then
		 * turns the message into the bytes that get published.
		 */
		abstract public void populate(Session s);
		
		abstract public byte[] toBody();
		
		/**
		 * Converts seconds since the epoch to UTC text; 0 gives 1970-01-01T00:00:00+0000.
		 */
		protected static String ConvertTime(int unixTime) {
		    long unixLong = unixTime;
		    // The int is widened to long before the multiply, so large second counts do not
		    // overflow.
		    Date date = new Date(unixLong*1000L); // *1000 is to convert seconds to milliseconds

		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"); // the format of your date
		    // Without the UTC zone, the text would follow the server's default time zone.
		    sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // give a timezone reference for formatting
		    String formattedDate = sdf.format(date);
		    
		    return formattedDate;
		}
		
		/**
		 * Uses the same format for a Date; null is replaced by the current time, so a formatted
		 * string is always returned.
		 */
		protected static String ConvertTime(Date date) {
			if (date == null) {
				date = Calendar.getInstance().getTime();
			}
			
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"); // the format of your date
		    sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // give a timezone reference for formatting
		    String formattedDate = sdf.format(date);
		    
		    return formattedDate;
		}
	}
	
	/**
	 * Publishes an access point log entry, routed by its notification id.
	 */
	public static class GlamEventMessage extends GlamMessage<GlamAccessPointLog> {
		private static final Logger logger = LoggerFactory.getLogger(GlamEventMessage.class);

		public GlamEventMessage(GlamAccessPointLog log) {
			super(log);
			// The log must carry a notification object; a notification id of 7 gives the key
			// event.7.
			routingKey = String.format("event.%d", log.getLogNotificationId().getNotificationId());
		}
		
		/**
		 * Each association is looked up only when its id is set and the association is still
		 * empty, so a repeat call makes no new queries; an id with no matching row leaves the
		 * association null.
		 */
		@Override
		public void populate(Session s) {
			GlamAccessPointLog log = message;
			
			if (!StringUtils.isNullOrEmpty(log.getAccessPointId()) && log.getGlamAccessPoint() == null) {
				GlamAccessPoint glamLock = (GlamAccessPoint)s.createCriteria(GlamAccessPoint.class).add(Expression.eq("accessPointId", log.getAccessPointId())).uniqueResult();
				log.setGlamAccessPoint(glamLock);
			}
			
			if (!StringUtils.isNullOrEmpty(log.getAccessObjectId()) && log.getGlamAccessObjectKey() == null) {
				GlamAccessObjectKey glamKey = (GlamAccessObjectKey)s.createCriteria(GlamAccessObjectKey.class).add(Expression.eq("accessObjectId", log.getAccessObjectId())).uniqueResult();
				log.setGlamAccessObjectKey(glamKey);
			}
			
			// The keyholder id is matched against the usrId of GlamObjholder.
			if (!StringUtils.isNullOrEmpty(log.getKeyholderId()) && log.getGlamObjHolder() == null) {
				GlamObjholder glamKeyholder = (GlamObjholder)s.createCriteria(GlamObjholder.class).add(Expression.eq("usrId", log.getKeyholderId())).uniqueResult();
				log.setGlamObjHolder(glamKeyholder);
			}
			
			if (!StringUtils.isNullOrEmpty(log.getPointId()) && log.getGlamPoint() == null) {
				GlamPoint glamPoint = (GlamPoint)s.createCriteria(GlamPoint.class).add(Expression.eq("pointId", log.getPointId())).uniqueResult();
				log.setGlamPoint(glamPoint);
			}
		}
		
		/**
		 * Fills an EventLogMessage from the log through the converter, sets its date to the log
		 * time in UTC, and writes it as JSON; getBytes uses the platform default charset.
		 */
		@Override
		public byte[] toBody() {
			ConverterELStaticLock converter = new ConverterELStaticLock();
			ObjectMapper mapper = new ObjectMapper();
			
			try {
				EventLogMessage evtMessage = new EventLogMessage();
				converter.toAPIInstance(message, evtMessage);
				evtMessage.setDate(ConvertTime(message.getKeyLogTime()));
				
				String jsonBody = mapper.writeValueAsString(evtMessage);
				return jsonBody.getBytes();
			} catch (IOException ex) {
				// If JSON writing fails, the body falls back to plain text fields joined by
				// slashes.
				logger.error("Could not convert message to JSON. " + ex.getMessage());
				
				String date = ConvertTime(message.getKeyLogTime());
				String notification = message.getLogNotificationId().getNotificationDesc();
				String keyholderId = message.getKeyholderId();
				String accessPointId = message.getAccessPointId();
				String accessObjectId = message.getAccessObjectId();
				// The order is date, notification description, access point, keyholder, access
				// object; a missing id prints as null.
				String body = date +"/" + notification + "/" + accessPointId + "/" + keyholderId +"/" + accessObjectId;
				return body.getBytes();
			}
		}
	}
	
	/**
	 * Publishes a lock logic feature event; its outgoing body is built in the constructor and
	 * extended by populate.
	 */
	public static class GlamLockLogicFeatureMessage extends GlamMessage<LockLogicFeature> {
		private static final Logger logger = LoggerFactory.getLogger(GlamLockLogicFeatureMessage.class);
		/**
		 * This is the object that toBody serialises; the wrapped feature itself is never written.
		 */
		private final LockLogicFeatureMessage outgoing = new LockLogicFeatureMessage();

		public GlamLockLogicFeatureMessage(LockLogicFeature log) {
			super(log);
			// A feature type that prints as ABC gives the key logic.feature.abc.
			routingKey = String.format("logic.feature.%s", log.getFeatureType().toString().toLowerCase());

			outgoing.setDurationSeconds(log.getDurationSeconds());
			outgoing.setStartedOn(ConvertTime(log.getStartedOn()));
			outgoing.setExpireOn(ConvertTime(log.getExpireOn()));
			outgoing.setFeatureType(log.getFeatureType());
			outgoing.setState(log.getState());

			// The message date is the construction time, not the feature's start time.
			outgoing.setDate(ConvertTime(new Date(System.currentTimeMillis())));
		}

		/**
		 * Adds lock, user, site and key summaries for each id that is set and found; an empty id
		 * or a missing row leaves that part unset in the body.
		 */
		@Override
		public void populate(Session s) {
			if (!StringUtils.isNullOrEmpty(message.getLockId())) {
				GlamAccessPoint glamLock = findLock(s, message.getLockId());
				if (glamLock != null) {
					LockMinimal minLock = new LockMinimal();
					minLock.setLockId(glamLock.getAccessPointId());
					minLock.setDescription(glamLock.getAccessPointDescription());
					minLock.setCommissionState(glamLock.getAccessPointComStatus());
					minLock.setState(glamLock.getAccessPointStatus());
					outgoing.setLock(minLock);
				}
			}

			if (!StringUtils.isNullOrEmpty(message.getUserId())) {
				BaseUserOnly glamBaseUser = findUser(s, message.getUserId());
				if (glamBaseUser != null) {
					UserMinimal minUser = new UserMinimal();
					minUser.setUserId(glamBaseUser.getUsrId());
					minUser.setFirstName(glamBaseUser.getUsrFirstname());
					minUser.setLastName(glamBaseUser.getUsrLastname());
					outgoing.setUser(minUser);
				}
			}

			if (!StringUtils.isNullOrEmpty(message.getPointId())) {
				GlamPoint glamSite = findSite(s, message.getPointId());
				if (glamSite != null) {
					SiteMinimal minSite = new SiteMinimal();
					minSite.setSiteId(glamSite.getPointId());
					minSite.setName(glamSite.getPointDesc());
					outgoing.setSite(minSite);
				}
			}

			if (!StringUtils.isNullOrEmpty(message.getKeyId())) {
				GlamAccessObjectKey glamKey = findKey(s, message.getKeyId());
				if (glamKey != null) {
					KeyMinimal minKey = new KeyMinimal();
					minKey.setKeyId(glamKey.getAccessObjectId());
					minKey.setKeyBoxNo(glamKey.getKeyBoxNo());
					outgoing.setKey(minKey);
				}
			}

		}

		/**
		 * Serialises only the outgoing object, so summaries appear only if populate ran first; a
		 * JSON failure is logged and null is returned.
		 */
		@Override
		public byte[] toBody() {
			ObjectMapper mapper = new ObjectMapper();
			try {
				String jsonBody = mapper.writeValueAsString(outgoing);
				return jsonBody.getBytes();
			} catch (IOException ex) {
				logger.error("Could not convert message to JSON. " + ex.getMessage());
				return null;
			}
		}
	}

	/**
	 * Routes access point messages under the fixed key lock.
	 */
	public static class GlamLockMessage extends GlamMessage<GlamAccessPoint> {
		
		public GlamLockMessage(GlamAccessPoint log) {
			super(log);
			routingKey = "lock";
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

/*
 * Builds the current time-delay and cooldown notifications for one user. find reads that user's
 * TIME_DELAY and COOLDOWN lock feature rows inside one transactOnce call. It turns each row into a
 * LockLogicFeatureMessage, with getStateData parsing the row's JSON state into a typed object. The
 * lock, user, site and key ids on each row are looked up in the same session and attached in
 * reduced form where found.
 */
package com.elranix.sog.logic.workflow;

import com.elranix.glam.api.minimal.KeyMinimal;
import com.elranix.glam.api.minimal.LockMinimal;
import com.elranix.glam.api.minimal.SiteMinimal;
import com.elranix.glam.api.minimal.UserMinimal;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dbo.BaseUserOnly;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.message.IMessageService;
import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.dbo.GlamLockLogicFeature;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.sog.logic.feature.CooldownState;
import com.elranix.sog.logic.feature.TimeDelayState;
import com.elranix.sog.logic.mq.LockLogicFeatureMessage;
import com.mysql.jdbc.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;

public class NotificationWorkflow extends BaseWorkflow {
	private static final Logger logger = LogManager.getLogger(NotificationWorkflow.class);
	private final ObjectMapper objectMapper;
	
	public NotificationWorkflow(SessionFactory sessionFactory, IMessageService messageService, ObjectMapper objectMapper) {
		super(sessionFactory, messageService);
		this.objectMapper = objectMapper;
	}

	/**
	 * Parses the stored JSON state into TimeDelayState or CooldownState, chosen by the feature
	 * type. Other types, and JSON that fails to parse (logged), yield null, so the notification is
	 * still sent with no state.
	 */
	protected Object getStateData(LogicFeature.eLogicFeatureType type, String state) {
		try {
			switch (type) {
			case TIME_DELAY:
				return objectMapper.readValue(state, TimeDelayState.class);
			case COOLDOWN:
				return objectMapper.readValue(state, CooldownState.class);
			default:
				return null;
			}
		} catch (IOException ex) {
			logger.error("Failed to convert state from " + state);
			return null;
		}
	}

	/**
	 * Returns an empty list when the user has no TIME_DELAY or COOLDOWN rows. Each row yields
	 * exactly one notification, even when some of its lookups fail.
	 */
	public List<LockLogicFeatureMessage> find(final String userId) throws GlamException {
		final Date now = new Date(System.currentTimeMillis());

		return DatabaseHandler.create(sessionFactory).transactOnce((s, tx) -> {
			Disjunction dis = Expression.disjunction();
			// The two equality terms are ORed, so rows of either feature type match.
			dis.add(Expression.eq("glamLockLogicFeaturePK.featureType", LogicFeature.eLogicFeatureType.TIME_DELAY));
			dis.add(Expression.eq("glamLockLogicFeaturePK.featureType", LogicFeature.eLogicFeatureType.COOLDOWN));

			List<LockLogicFeatureMessage> notifications = new ArrayList<LockLogicFeatureMessage>();

			List<GlamLockLogicFeature> glamActiveFeatures = s.createCriteria(GlamLockLogicFeature.class)
					.add(Expression.eq("userId", userId))
					.add(dis)
					.list();
			if (glamActiveFeatures == null || glamActiveFeatures.isEmpty()) {
				return notifications;
			}
			
			for (GlamLockLogicFeature glamActiveFeature : glamActiveFeatures) {
				LockLogicFeatureMessage notification = new LockLogicFeatureMessage();
				notification.setDurationSeconds(glamActiveFeature.getDurationSeconds());
				notification.setFeatureType(glamActiveFeature.getGlamLockLogicFeaturePK().getFeatureType());
				notification.setState(getStateData(glamActiveFeature.getGlamLockLogicFeaturePK().getFeatureType(),glamActiveFeature.getFeatureState()));
				// startedOn comes from the row's last change time, while the date field is stamped
				// with the time each notification is built.
				notification.setStartedOn(ConvertTime(glamActiveFeature.getLastChangedOn()));
				notification.setExpireOn(ConvertTime(glamActiveFeature.getExpireOn()));
				notification.setDate(ConvertTime(new Date(System.currentTimeMillis())));
				// A GlamException from findLock makes the loop delete the feature row through
				// session s. The notification is still added, only without a lock.
				if (!StringUtils.isNullOrEmpty(glamActiveFeature.getLockId())) {
					try {
						GlamAccessPoint glamLock = findLock(s, glamActiveFeature.getLockId());
						LockMinimal minLock = new LockMinimal();
						minLock.setLockId(glamLock.getAccessPointId());
						minLock.setDescription(glamLock.getAccessPointDescription());
						minLock.setCommissionState(glamLock.getAccessPointComStatus());
						minLock.setState(glamLock.getAccessPointStatus());
						notification.setLock(minLock);
					} catch (GlamException ex) {
						// No lock or not assigned
						s.delete(glamActiveFeature);
					}
				}
				// A failed user lookup is ignored, leaving the notification without a user.
				if (!StringUtils.isNullOrEmpty(glamActiveFeature.getUserId())) {
					try {
						BaseUserOnly glamBaseUser = findKeyholder(s, glamActiveFeature.getUserId());
						UserMinimal minUser = new UserMinimal();
						minUser.setUserId(glamBaseUser.getUsrId());
						minUser.setFirstName(glamBaseUser.getUsrFirstname());
						minUser.setLastName(glamBaseUser.getUsrLastname());
						notification.setUser(minUser);
					} catch (GlamException ex) {
						// no matching user or suspended
					}

				}
				// Site and key are attached only when their lookups return non-null; no exception
				// is caught here.
				if (!StringUtils.isNullOrEmpty(glamActiveFeature.getPointId())) {
					GlamPoint glamSite = findSite(s, glamActiveFeature.getPointId());
					if(glamSite!=null) {
						SiteMinimal minSite = new SiteMinimal();
						minSite.setSiteId(glamSite.getPointId());
						minSite.setName(glamSite.getPointDesc());
						notification.setSite(minSite);
					}
				}
				if (!StringUtils.isNullOrEmpty(glamActiveFeature.getKeyId())) {
					GlamAccessObjectKey glamKey = findKey(s, glamActiveFeature.getKeyId());
					if(glamKey!=null) {
						KeyMinimal minKey = new KeyMinimal();
						minKey.setKeyId(glamKey.getAccessObjectId());
						minKey.setKeyBoxNo(glamKey.getKeyBoxNo());
						notification.setKey(minKey);
					}
				}
				notifications.add(notification);
			}

			return notifications;
		});
	}
}

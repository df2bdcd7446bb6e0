/*
 * Works out which actions a keyholder may take on each lock in a comma-separated list of lock RF
 * ids. findLockInfo loads the matching access points in one session. For each lock it calls
 * canDuress (commissioned locks only) and allowActivation, and each of these opens its own
 * session. Both read the lock's site asset, the layout features for the site and lock, and any
 * per-asset override features, in that order. Unlock and lock are offered on every lock returned;
 * duress and activate/deactivate depend on those feature checks.
 */
package com.elranix.sog.logic.workflow;

import com.elranix.glam.api.Lock;
import com.elranix.glam.api.LockInfo;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamDomainObjholder;
import com.elranix.glam.dbo.GlamDomainObjholderPK;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.dbo.GlamLogicFeatureActivation;
import com.elranix.sog.logic.dbo.GlamLogicFeatureTimeDelay;
import com.elranix.sog.logic.dbo.GlamSchemaAssetFeature;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;
import com.elranix.sog.logic.dbo.GlamSiteApAssetFeature;
import com.elranix.sog.logic.exception.GlamException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.tool.hbm2x.StringUtils;

public class LockInfoRetrieval extends BaseWorkflow {

	/**
	 * Action names copied into LockInfo.actions; a lock's list is built as unlock, lock, then
	 * duress, activate and deactivate when the feature checks allow them.
	 */
	private static final String LOCK = "lock";
	private static final String UNLOCK = "unlock";
	private static final String DURESS = "duress";
	private static final String ACTIVATE = "activate";
	private static final String DEACTIVATE = "deactivate";
	
	private static final Logger logger = LogManager.getLogger(LockInfoRetrieval.class);

	public LockInfoRetrieval(SessionFactory sessionFactory, IMessageService messageService) {
		super(sessionFactory, messageService);
	}

	/**
	 * Returns true only if the lock's site asset exists, its site has a domain, the keyholder is a
	 * holder in that domain and an ACTIVATION layout feature exists for the site and lock. If
	 * ACTIVATION overrides exist for the site asset, at least one must also be enabled.
	 */
	private boolean allowActivation(GlamAccessPoint glamLock, String keyholderId) throws GlamException {
		
		
		Boolean isBranchManager = DatabaseHandler.create(sessionFactory).session((s) -> {
			boolean manager = false;

			// uniqueResult makes Hibernate throw if more than one site asset row shares this
			// access point id; zero rows give null.
			GlamSiteApAsset glamSiteAsset = (GlamSiteApAsset)s.createCriteria(GlamSiteApAsset.class).add(Expression.eq("accessPointId", glamLock.getAccessPointId())).uniqueResult();
			if(glamSiteAsset==null) {
				return false;
			}
			GlamSite glamSite = glamSiteAsset.getGlamSite();
			// Domain membership is what grants activation, so a site with no domain refuses it
			// outright.
			if(glamSite.getGlamPoint().getGlamDomain() == null) {
				return false;
			}
			int domainId = glamSite.getGlamPoint().getGlamDomain().getDomainId();
			
			// The composite key (domainId, keyholderId) matches the keyholder's row for this
			// domain, if there is one.
			GlamDomainObjholder check = (GlamDomainObjholder) s.createCriteria(GlamDomainObjholder.class)
					.add(Expression.eq("glamDomainObjholderPK", new GlamDomainObjholderPK(domainId, keyholderId)))
					.uniqueResult();
			if (check == null) {
				return false; // No domain no permission
			}
			List<GlamSchemaAssetFeature> lockFeatures = findFeaturesFor(s, glamSite.getSitePointId(), glamLock.getAccessPointId(),
					LogicFeature.eLogicFeatureType.ACTIVATION);
			// No ACTIVATION layout feature means activation is never offered, whatever overrides
			// exist.
			if (lockFeatures != null && !lockFeatures.isEmpty()) {
				List<GlamSiteApAssetFeature> lockActivationFeatures = findSiteAssetFeatures(s, glamSite.getSitePointId(),
						glamSiteAsset.getGlamSiteApAssetPK().getAssetId(), LogicFeature.eLogicFeatureType.ACTIVATION);
				
				// There is an override we need to check this
				if(lockActivationFeatures!=null && !lockActivationFeatures.isEmpty()) {
					
					boolean enabled = false;
					// Any one enabled override is enough. An enabled value of null counts as
					// disabled, and overrides whose feature object is not an activation feature
					// are logged and skipped.
					for( GlamSiteApAssetFeature siteAssetFeature : lockActivationFeatures) {
						if(siteAssetFeature.getGlamLogicFeature() != null && siteAssetFeature.getGlamLogicFeature().getFeatureType() == LogicFeature.eLogicFeatureType.ACTIVATION) {

							if(siteAssetFeature.getLogicFeature() instanceof GlamLogicFeatureActivation == false) {
								logger.error("Feature is not of type GlamLogicFeatureActivation");
								continue;
							}
							
							GlamLogicFeatureActivation overrideFeature = (GlamLogicFeatureActivation) siteAssetFeature.getLogicFeature();
							enabled = (overrideFeature.getEnabled()!=null && overrideFeature.getEnabled());
							if(enabled)
								break;
						}
					}
					// Check to see if the final value of the features is enabled.
					return enabled;

				}

			} else {
				return false;
			}
			// Reached when a layout feature exists and there are no overrides, so the layout alone
			// allows activation.
			return true;
		});
		return isBranchManager;

	}

	/**
	 * Decides the duress action from TIME_DELAY features: with no site asset or no TIME_DELAY
	 * layout feature the answer is false. Otherwise any layout feature with duress enabled gives
	 * true, unless overrides exist and replace that answer.
	 */
	private boolean canDuress(GlamAccessPoint glamLock, String keyholderId) throws GlamException {
		return DatabaseHandler.create(sessionFactory).session((s) -> {
			boolean manager = false;
			
			GlamSiteApAsset glamSiteAsset = (GlamSiteApAsset)s.createCriteria(GlamSiteApAsset.class).add(Expression.eq("accessPointId", glamLock.getAccessPointId())).uniqueResult();
			if(glamSiteAsset==null) {
				return Boolean.FALSE;
			}
			GlamSite glamSite = glamSiteAsset.getGlamSite();
	
			List<GlamSchemaAssetFeature> layoutFeatures = findFeaturesFor(s, glamSite.getSitePointId(), glamLock.getAccessPointId(),
					LogicFeature.eLogicFeatureType.TIME_DELAY);
			if (layoutFeatures != null && !layoutFeatures.isEmpty()) {
				
				boolean enabled = false;
				// Layout features whose logic feature is not a time-delay object are skipped; a
				// duressEnabled of null counts as off.
				for( GlamSchemaAssetFeature layoutFeature : layoutFeatures) {
					if(layoutFeature.getGlamLogicFeature() instanceof GlamLogicFeatureTimeDelay == false) {
						continue;
					}
					GlamLogicFeatureTimeDelay td = (GlamLogicFeatureTimeDelay)layoutFeature.getGlamLogicFeature();
					if(td.getDuressEnabled()!=null && td.getDuressEnabled()) {
						enabled = true;
						break;
					}
				}
				List<GlamSiteApAssetFeature> lockActivationFeatures = findSiteAssetFeatures(s, glamSite.getSitePointId(),
						glamSiteAsset.getGlamSiteApAssetPK().getAssetId(), LogicFeature.eLogicFeatureType.TIME_DELAY);
				
				// There is an override we need to check this 
				// Overrides replace the layout result: only an override that is not disabled
				// and has duress enabled allows duress
				if(lockActivationFeatures!=null && !lockActivationFeatures.isEmpty()) {
					enabled = false;
					for( GlamSiteApAssetFeature siteAssetFeature : lockActivationFeatures) {
						if(siteAssetFeature.getGlamLogicFeature() != null && siteAssetFeature.getGlamLogicFeature().getFeatureType() == LogicFeature.eLogicFeatureType.TIME_DELAY) {

							if(siteAssetFeature.getLogicFeature() instanceof GlamLogicFeatureTimeDelay == false) {
								logger.error("Feature is not of type GlamLogicFeatureActivation");
								continue;
							}
							
							GlamLogicFeatureTimeDelay overrideFeature = (GlamLogicFeatureTimeDelay) siteAssetFeature.getLogicFeature();
							
							// Only an explicit false counts as disabled: an override with enabled
							// null and duressEnabled true still allows duress.
							boolean disabled = (overrideFeature.getEnabled()!=null && overrideFeature.getEnabled() == false);

							if(!disabled && (overrideFeature.getDuressEnabled()!=null && overrideFeature.getDuressEnabled()==true)) { 
								enabled = true;
								break;
							}
							
						}
					}
				}
				return enabled;
			} else {
				return false;
			}
		});
	}
	/**
	 * Returns one LockInfo per access point whose RF id matches a parsed entry in rfIds. An empty
	 * list comes back when nothing matches or no entry parses.
	 */
	public List<LockInfo> findLockInfo(String keyholderId, String rfIds) throws GlamException {

		List<LockInfo> infoList = new ArrayList<LockInfo>();

		// Search the database for the locks
		String[] ids = rfIds.split(",");
		List<GlamAccessPoint> glamLocks = DatabaseHandler.create(sessionFactory).session((Session s) -> {
			List<GlamAccessPoint> dboLocks = null;
			int counter = 0;
			Disjunction or = Expression.disjunction();

			// Each entry is parsed as a decimal long with no trimming, so "12, 13" parses 12 but
			// logs and drops " 13".
			for (String id : ids) {
				try {
					or.add(Expression.eq("accessPointRfId", Long.parseLong(id)));
					counter++;
				} catch (NumberFormatException ex) {
					logger.error("Failed to convert " + id + " to long.");
				}
			}

			// The OR criterion is only queried when it holds at least one term; otherwise null is
			// returned and the loop below is skipped.
			if (counter >= 1) {
				dboLocks = s.createCriteria(GlamAccessPoint.class).add(or).list();
				return dboLocks;
			}
			return null;
		});

		// Iterate the locks and findout what  *can* be done with the locks for this keyholder
		if (GeneralUtils.isNotNullOrEmpty(glamLocks)) {

			for (GlamAccessPoint glamLock : glamLocks) {

				List<String> actions = new ArrayList<String>();
				LockInfo info = new LockInfo();
				info.setLockId(glamLock.getAccessPointId());
				// RF ids are reported as uppercase hex, so a lock queried as "255" comes back with
				// rfId "FF".
				info.setRfId(String.format("%X", glamLock.getAccessPointRfId()));
				info.setComStatus(glamLock.getAccessPointComStatus().toString());
				// An empty description falls back to the hex RF id.
				if (StringUtils.isEmpty(glamLock.getAccessPointDescription())) {
					info.setDescription(info.getRfId());
				} else {
					info.setDescription(glamLock.getAccessPointDescription());
				}

				// Add possible Actions

				if (glamLock.getAccessPointComStatus() != Lock.eLockCommissionState.COMMISSIONED) {
					actions.add(UNLOCK);
					actions.add(LOCK);
				} else {
					actions.add(UNLOCK);
					actions.add(LOCK);
					Boolean canDuress = canDuress(glamLock, keyholderId);
					if(logger.isDebugEnabled()) {
						logger.debug("Duress enabled: " + canDuress);
					}
					if (canDuress) {
						actions.add(DURESS);
					}
				}
				// if the keyholder is a manager then they can activate/deactivate
				if (allowActivation(glamLock, keyholderId)) {
					actions.add(ACTIVATE);
					actions.add(DEACTIVATE);
				}

				info.setActions(actions.toArray(new String[0]));
				infoList.add(info);
			}
		}
		return infoList;
	}

}

/*
 * Converts sites between the persistence object GlamSite, whose location and domain data sit on
 * its GlamPoint, and the API object Site. fromDbo merges point fields with site fields and turns
 * missing flags and counts into defaults. toDbo builds only the site-level part of a new record
 * and leaves point, validation and deletion data unset.
 */
package com.elranix.sog.logic.converter;

import com.elranix.glam.dbo.GlamPoint;
import com.elranix.sog.logic.api.Site;
import com.elranix.sog.logic.dbo.GlamSite;

public class ConverterSite {

	public static Site fromDbo(GlamSite dboSite)
	{
		// The site must have a point, since its fields are read here before any null check.
		GlamPoint dboPoint = dboSite.getGlamPoint();
		Site dso = new Site();

		if (dboPoint.getGlamDomain() != null)
			dso.setDomainId(dboPoint.getGlamDomain().getDomainId());
		dso.setGracePeriodEnd(dboPoint.getGracePeriodEnd());
		dso.setGracePeriodStart(dboPoint.getGracePeriodStart());
		dso.setGsmCoverage(dboPoint.getGsmCoverage());
		if (dboPoint.getPointLocation() != null) {
			// The point's x coordinate is the longitude and y the latitude. With no location, both
			// stay unset.
			dso.setLongitude(dboPoint.getPointLocation().getX());
			dso.setLatitude(dboPoint.getPointLocation().getY());
		}
		dso.setLocationRequired(dboPoint.isLocationRequired());
		dso.setPointDescription(dboPoint.getPointDesc());
		dso.setPointId(dboPoint.getPointId());
		// The radius is passed on as a double, and a missing radius stays null rather than
		// becoming zero.
		if(dboPoint.getPointRadius() == null){
			dso.setPointRadius(null);
		}else{
			dso.setPointRadius(dboPoint.getPointRadius().doubleValue());
		}

		// A null deletion flag reads as not deleted.
		dso.setDeleted(dboSite.getIsDeleted() == null ? false : dboSite.getIsDeleted());

		dso.setIsValidated(dboSite.getSiteValid());
		dso.setIsUnsafe(dboSite.getSiteUnsafe());
		dso.setAbbreviation(dboSite.getSiteAbbreviation());
		dso.setMaxAllowedTime(dboSite.getSiteMaxAllowedTime());
		dso.setSiteNumber(dboSite.getSiteNumber());
		
		if(dboSite.getGlamPoint() != null && dboSite.getGlamPoint().getGlamDomain() != null) {
			dso.setDomainId(dboSite.getGlamPoint().getGlamDomain().getDomainId());
		}
		
		dso.setMinAllowedTime(dboSite.getSiteMinAllowedTime());
		
		dso.setMode(dboSite.getSiteMode());
		dso.setBranchCode(dboSite.getSiteBranchCode());
		dso.setType(dboSite.getSiteType());
		dso.setKeyPowerDownTime(dboSite.getSiteKeyPowerDownTime());

		// A missing access count reads as 0.
		dso.setSiteAccessCount(dboSite.getSiteAccessCount() == null ? 0 : dboSite.getSiteAccessCount());
		dso.setInDisasterMode(dboSite.getInDisasterMode());

		return dso;
	}
	
	public static GlamSite toDbo(Site apiObject)
	{
		GlamSite dbo = new GlamSite();

		// A missing maximum allowed time becomes 60, and a missing minimum below becomes 0. The
		// remaining optional fields are copied only when present, so whatever the new GlamSite
		// already holds for them is kept.
		if(apiObject.getMaxAllowedTime() == null) {
			dbo.setSiteMaxAllowedTime(60);
		} else {
			dbo.setSiteMaxAllowedTime(apiObject.getMaxAllowedTime());
		}

		if(apiObject.getSiteNumber() != null)
			dbo.setSiteNumber(apiObject.getSiteNumber());

		if(apiObject.getMinAllowedTime() == null) {
			dbo.setSiteMinAllowedTime(0);
		} else {
			dbo.setSiteMinAllowedTime(apiObject.getMinAllowedTime());
		}

		if (apiObject.getBranchCode() != null)
			dbo.setSiteBranchCode(apiObject.getBranchCode());

		if (apiObject.getType() != null)
			dbo.setSiteType(apiObject.getType());

		if (apiObject.getKeyPowerDownTime() != null)
			dbo.setSiteKeyPowerDownTime(apiObject.getKeyPowerDownTime());

		if (apiObject.getSiteAccessCount() != null)
			dbo.setSiteAccessCount(apiObject.getSiteAccessCount());
		
		return dbo;
	}
	
}

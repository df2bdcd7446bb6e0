/*
 * Maps exam centers between the stored ExamCenter, with its GlamPoint, and the API
 * ExaminationCenter, and from ExaminationCenter on to RoutePoint, a new ExamCenter or a GlamPoint.
 * toAPIInstance fills either a new object or a supplied one from both the center and its point.
 * toExamCenter builds a fresh entity, while updateExamCenter overwrites only non-null fields apart
 * from timezone, which it always copies. toGlamPoint hands point conversion to
 * ConverterMobilePoint.
 */
package com.elranix.sog.ext.exam.converter;

import com.elranix.glam.converter.ConverterMobilePoint;
import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.mobile.api.RoutePoint;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.sog.exam.ExaminationCenter;
import com.elranix.sog.exam.dbo.ExamCenter;

/**
 * Converter between exam center objects.
 * 
 *
 */
public class ConverterExamCenter {

	/**
	 * 
	 * @param examCenter The source ExamCenter object
	 * @param base The object to update, or null to create a new one
	 * @return A new ExaminationCenter object if the base parameter is null<br>
	 * else the base parameter with the updated attributes passed by the examCenter parameter.
	 */
	public ExaminationCenter toAPIInstance(final ExamCenter examCenter, ExaminationCenter base) {

		// A supplied base is changed in place and returned, so any fields not set below keep
		// base's values.
		ExaminationCenter point = null;
		if (base == null) {
			point = new ExaminationCenter();
		}
		else {
			point = base;
		}

		// Without a point, the id, radius, location, domain and grace fields are left as they
		// were.
		if (examCenter.getGlamPoint() != null) {
			final GlamPoint glamPoint = examCenter.getGlamPoint();
			point.setPointId(glamPoint.getPointId());
			point.setPointDescription(glamPoint.getPointDesc());
			// A null radius defaults to 50.0; otherwise the value passes through float, so
			// precision beyond a float is rounded away.
			point.setPointRadius(glamPoint.getPointRadius() == null ? 50.0 : (double) glamPoint.getPointRadius().floatValue());
			if (glamPoint.getPointLocation() != null) {
				// The location's X is stored as longitude and its Y as latitude.
				point.setLongitude(glamPoint.getPointLocation().getX());
				point.setLatitude(glamPoint.getPointLocation().getY());
			}

			if (glamPoint.getGlamDomain() != null) {
				point.setDomainId(glamPoint.getGlamDomain().getDomainId());
			}

			point.setGracePeriodStart(glamPoint.getGracePeriodStart());
			point.setGracePeriodEnd(glamPoint.getGracePeriodEnd());
			point.setGsmCoverage(glamPoint.getGsmCoverage());
			point.setLocationRequired(glamPoint.isLocationRequired());
		}

		// Each line break becomes a backslash followed by n, so the address stays on one line.
		// Null or empty addresses are copied as they are.
		if (GeneralUtils.isNotNullOrEmpty(examCenter.getCenterAddress()) && examCenter.getCenterAddress().contains("\n")) {
			point.setCenterAddress(examCenter.getCenterAddress().replace("\n", "\\n"));
		}
		else {
			point.setCenterAddress(examCenter.getCenterAddress());
		}
		point.setCenterPhoneNumber(examCenter.getCenterTel());
		point.setCenterAbbreviation(examCenter.getCenterAbbreviation());

		// A null or empty timezone leaves the existing value, which is base's when updating.
		if (examCenter.getCenterTimezone() != null && !examCenter.getCenterTimezone().isEmpty()) {
			point.setTimezone(examCenter.getCenterTimezone());
		}

		return point;
	}

	/**
	 * Copies only point and route fields, including routeSeqNum; address, phone, abbreviation and
	 * timezone are not carried over.
	 */
	public RoutePoint toRoutePoint(final ExaminationCenter center) {
		final RoutePoint rp = new RoutePoint();

		rp.setDomainId(center.getDomainId());
		rp.setGracePeriodEnd(center.getGracePeriodEnd());
		rp.setGracePeriodStart(center.getGracePeriodStart());
		rp.setGsmCoverage(center.getGsmCoverage());
		rp.setLatitude(center.getLatitude());
		rp.setLongitude(center.getLongitude());
		rp.setLocationRequired(center.getLocationRequired());
		rp.setPointDescription(center.getPointDescription());
		rp.setPointId(center.getPointId());
		rp.setPointRadius(center.getPointRadius());
		rp.setRouteSeqNum(center.getRouteSeqNum());

		return rp;
	}

	public ExamCenter toExamCenter(final ExaminationCenter center) {

		// Point data is not set here; toGlamPoint produces it separately. The address is copied
		// verbatim, without reversing the escaping done by toAPIInstance.
		ExamCenter examCenter = new ExamCenter(center.getPointId());

		examCenter.setCenterAbbreviation(center.getCenterAbbreviation());
		examCenter.setCenterAddress(center.getCenterAddress());
		examCenter.setCenterTel(center.getCenterPhoneNumber());
		examCenter.setCenterTimezone(center.getTimezone());

		return examCenter;
	}

	public void updateExamCenter(final ExamCenter glamCenter, final ExaminationCenter center) {
		if (center.getCenterAbbreviation() != null) {
			glamCenter.setCenterAbbreviation(center.getCenterAbbreviation());
		}

		if (center.getCenterAddress() != null) {
			glamCenter.setCenterAddress(center.getCenterAddress());
		}

		if (center.getCenterPhoneNumber() != null) {
			glamCenter.setCenterTel(center.getCenterPhoneNumber());
		}
		// Timezone is copied even when null, so a request without one clears the stored timezone.
		glamCenter.setCenterTimezone(center.getTimezone());

	}

	public GlamPoint toGlamPoint(final ExaminationCenter center) {
		final ConverterMobilePoint conv = new ConverterMobilePoint();
		return conv.toDBOInstance(center);
	}
}

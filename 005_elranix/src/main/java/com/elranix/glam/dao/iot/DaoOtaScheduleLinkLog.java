/*
 * Pages through OTA update history rows with the same filters as current links, returning a total
 * count plus one page ordered newest hisId first. It reuses the base criteria, so the history
 * entity must expose the same property paths, such as deviceId, updateOutcome and glamDevice. The
 * count is read with a distinct-id projection; the projection is then cleared and the root-entity
 * transformer restored before the page is listed. For example, offset 0 and limit 25 return the 25
 * newest matching history rows.
 */
package com.elranix.glam.dao.iot;

import com.elranix.glam.converter.OtaScheduleLinkConverter;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dao.iot.dto.OtaScheduleLink;
import com.elranix.glam.dbo.iot.GlamDeviceOtaUpdateHistory;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.sog.ext.exam.result.CenterResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

public class DaoOtaScheduleLinkLog extends DaoOtaScheduleLinkBase {
    
    private Logger logger = Logger.getLogger(DaoOtaSchedule.class);

    public DaoOtaScheduleLinkLog(SessionFactory sessionFactory, String userId) {
        super(sessionFactory, userId);
    }
    
    public CenterResult<OtaScheduleLink> fetchAll(int offset, int limit, String deviceId, String scheduleId, String firmwareId, String outcome, String state, String euid, String deviceName) throws GlamException {
        DatabaseHandler handler = new DatabaseHandler(sessionFactory);

        return handler.session(session -> {
            CenterResult<OtaScheduleLink> result = new CenterResult<>();
            List<OtaScheduleLink> profiles = new ArrayList<>();
            result.setList(profiles);
            
            Criteria crit = session.createCriteria(GlamDeviceOtaUpdateHistory.class);
            crit = create(crit, deviceId, scheduleId, firmwareId, outcome, state, euid, deviceName);
            Number num = (Number) crit.setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();

            if (num != null) {
                result.setCount(num.intValue());
                // Without clearing the count projection and resetting the transformer, list()
                // would return the count instead of history entities.
                crit.setProjection(null);
                crit.setResultTransformer(Criteria.ROOT_ENTITY);

                List<GlamDeviceOtaUpdateHistory> dboItems = crit.setFirstResult(offset).setMaxResults(limit).addOrder(Order.desc("hisId")) .list();
                for (GlamDeviceOtaUpdateHistory dboItem : dboItems) {
                    profiles.add(OtaScheduleLinkConverter.toFullApi(dboItem));
                }
            }

            return result;
        });
    }
}

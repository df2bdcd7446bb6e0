/*
 * Lists, creates, updates, enables and disables key OTA schedules. Each call builds a
 * DaoAccessObjectOtaSchedule from the inherited session factory and the current changer, and
 * ConverterOtaSchedule maps between the API OtaSchedule and its database object in both
 * directions.
 */
package com.elranix.glam.services;

import com.elranix.glam.api.OtaSchedule;
import com.elranix.glam.converter.ConverterOtaSchedule;
import com.elranix.glam.dao.DaoAccessObjectOtaSchedule;
import com.elranix.glam.dbo.GlamAccessObjectOtaSchedule;
import com.elranix.glam.domain.Pagination;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.exception.GlamException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class KeyOtaScheduleService extends BaseUserService {
    private static final Logger logger = LogManager.getLogger(KeyOtaScheduleService.class);

    public KeyOtaScheduleService() {
        super();
    }

    /**
     * Name, description and enabled are passed to the DAO as text filters for the listing.
     */
    public CenterResult<OtaSchedule> all(Pagination pagination, String name, String description, String enabled) {
        DaoAccessObjectOtaSchedule daoAccessObjectOtaSchedule = new DaoAccessObjectOtaSchedule(sessionFactory, getLastChangedBy());
        CenterResult<GlamAccessObjectOtaSchedule> glamAccessObjectOtaScheduleList = daoAccessObjectOtaSchedule.list(pagination, name, description, enabled);

        CenterResult<OtaSchedule> otaResult = new CenterResult<>();
        List<OtaSchedule> dtoList = new ArrayList<>();
        // The count is the DAO's total, which can exceed the size of this page.
        otaResult.setCount(glamAccessObjectOtaScheduleList.getCount());
        otaResult.setList(dtoList);

        for (GlamAccessObjectOtaSchedule dbo : glamAccessObjectOtaScheduleList.getList()) {
            dtoList.add(ConverterOtaSchedule.toApi(dbo));
        }

        return otaResult;
    }

    public OtaSchedule create(OtaSchedule dto) throws GlamException {
        DaoAccessObjectOtaSchedule daoAccessObjectOtaSchedule = new DaoAccessObjectOtaSchedule(sessionFactory, getLastChangedBy());
        GlamAccessObjectOtaSchedule dbo = ConverterOtaSchedule.toDbo(dto);

        daoAccessObjectOtaSchedule.createOtaSchedule(dbo);
        // The reply is the caller's own object, not one converted back from the saved record.
        return dto;
    }

    public OtaSchedule update(OtaSchedule dto) throws GlamException {
        DaoAccessObjectOtaSchedule daoAccessObjectOtaSchedule = new DaoAccessObjectOtaSchedule(sessionFactory, getLastChangedBy());
        GlamAccessObjectOtaSchedule dbo = ConverterOtaSchedule.toDbo(dto);

        daoAccessObjectOtaSchedule.updateOtaSchedule(dbo);
        // Like create, it returns the input object rather than the stored record.
        return dto;
    }

    /**
     * Shared by enable and disable; the DAO sets the flag on the schedule with the given id and
     * returns the record, which is converted for the reply.
     */
    protected OtaSchedule enableOrDisable(Integer id, boolean enabled) throws GlamException {
        DaoAccessObjectOtaSchedule daoAccessObjectOtaSchedule = new DaoAccessObjectOtaSchedule(sessionFactory, getLastChangedBy());
        GlamAccessObjectOtaSchedule dbo = daoAccessObjectOtaSchedule.enableOrDisable(id, enabled);

        return ConverterOtaSchedule.toApi(dbo);
    }

    public OtaSchedule enable(Integer id) throws GlamException {
        return enableOrDisable(id, true);
    }

    public OtaSchedule disable(Integer id) throws GlamException {
        return enableOrDisable(id, false);
    }

}

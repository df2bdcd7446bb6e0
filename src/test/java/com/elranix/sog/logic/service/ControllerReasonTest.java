/*
 * Exercises ControllerReason's create, delete and all against a TestDb database holding
 * GlamGenericReason. One test covers the whole cycle: three distinct reasons are created, a
 * repeated one is merged into the stored reason, and one is deleted. The listing is then checked
 * with no filters and with a text and type filter.
 */
package com.elranix.sog.logic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.elranix.glam.api.IReasonShared;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.logic.api.GenericReason;
import com.elranix.sog.logic.dbo.GlamGenericReason;
import com.elranix.test.TestDb;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The /reason resource on a real database.
 */
public class ControllerReasonTest {

    @ClassRule
    public static final TestDb DB = new TestDb("controller_reason_test", GlamGenericReason.class);

    private static GenericReason reason(String text) {
        GenericReason reason = new GenericReason();
        reason.setText(text);
        return reason;
    }

    @Test
    public void createdReasonsAreListedOnceAndDeletedOnesAreHidden() {
        // The database is not cleared here, so every count below depends on this being the only
        // test writing to it.
        ControllerReason resource = new ControllerReason();
        resource.sessionFactory = DB.sessionFactory();

        ServiceResult<GenericReason, ServiceErrorList> cash = resource.create(reason("Cash delivery"));
        assertEquals(StatusCode.OK.getStatusCode(), cash.getResultCode());
        Integer cashId = cash.getResult().getId();
        assertNotNull(cashId);
        // the same text and type again is not stored twice: the stored reason's id comes back
        assertEquals(cashId, resource.create(reason("Cash delivery")).getResult().getId());
        Integer atmId = resource.create(reason("ATM service")).getResult().getId();
        resource.create(reason("Alarm test"));

        assertEquals(StatusCode.OK.getStatusCode(), resource.delete(atmId).getResultCode());

        // Page size 25 from offset 0, sorted by name ascending. Compared with the call below, the
        // last two strings filter by text and type, and empty strings leave them unfiltered.
        Result<PaginationList<GenericReason>> all = resource.all(25, 0, "name", "ASC", "false", "", "", "");
        // Three distinct texts are stored, the repeated Cash delivery adds no row, and ATM service
        // is deleted, which leaves 2.
        assertEquals(2, all.getResult().getTotRowCount());
        assertEquals("Alarm test", all.getResult().getList().get(0).getText());
        assertEquals("Cash delivery", all.getResult().getList().get(1).getText());
        // The type was never set when creating, yet the stored reason comes back as REASON.
        assertEquals(IReasonShared.eReasonType.REASON, all.getResult().getList().get(1).getType());

        Result<PaginationList<GenericReason>> cashOnly = resource.all(25, 0, "name", "ASC", "false", "", "Cash", "REASON");
        assertEquals(1, cashOnly.getResult().getTotRowCount());
        assertEquals(cashId, cashOnly.getResult().getList().get(0).getId());
    }
}

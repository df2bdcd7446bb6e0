/*
 * Calls ServiceLdap's update and all directly against a TestDb database holding GlamSystemLdap.
 * The test submits incomplete settings and checks they are rejected without storing anything. It
 * then stores complete settings and sends a partial change, which must update the same row. No
 * directory server is contacted, so only validation and storage are covered.
 */
package com.elranix.sog.logic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elranix.krest.base.LdapSettings;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.dbo.GlamSystemLdap;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.logic.converter.ConverterLdap.ExtendedLdapSettings;
import com.elranix.test.TestDb;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The LDAP settings of the /ldap resource, on a real database. No directory server is contacted.
 */
public class ServiceLdapTest {

    @ClassRule
    public static final TestDb DB = new TestDb("service_ldap_test", GlamSystemLdap.class);

    @Test
    public void settingsAreValidatedStoredOnceAndUpdatedInPlace() {
        ServiceLdap resource = new ServiceLdap();
        // The session factory is set on the field directly; no other wiring is done.
        resource.sessionFactory = DB.sessionFactory();

        ExtendedLdapSettings incomplete = new ExtendedLdapSettings();
        incomplete.setServer("127.0.0.1");
        // With only the server set, the update is refused with five validation errors.
        ServiceResult<ExtendedLdapSettings, ServiceErrorList> refused = resource.update(incomplete);
        assertEquals(StatusCode.NOT_ACCEPTABLE.getStatusCode(), refused.getResultCode());
        assertEquals(5, refused.getServiceResult().size());
        // Nothing was stored, so the single settings record returned has no server.
        assertNull(resource.all(25, 0).getResult().getServer());

        ExtendedLdapSettings settings = new ExtendedLdapSettings();
        settings.setServer("127.0.0.1");
        settings.setPort(389);
        settings.setServerDn("CN=svc,DC=corp,DC=local");
        settings.setServerPwd("secret");
        settings.setAttrUserId("sAMAccountName");
        settings.setAttrUserMail("mail");
        settings.setBaseDn("DC=corp,DC=local");
        // This first complete update creates the stored row that the next update changes.
        assertEquals(StatusCode.OK.getStatusCode(), resource.update(settings).getResultCode());

        ExtendedLdapSettings change = new ExtendedLdapSettings();
        change.setServer("localhost");
        change.setPort(636);
        change.setServerDn("CN=svc,DC=corp,DC=local");
        change.setServerPwd("secret");
        change.setAttrUserId("uid");
        change.setAttrUserMail("mail");
        // The change leaves out baseDn and sets neither encryption nor authentication.
        ServiceResult<ExtendedLdapSettings, ServiceErrorList> updated = resource.update(change);
        assertEquals(StatusCode.OK.getStatusCode(), updated.getResultCode());
        // unset encryption and authentication are stored as NONE and SIMPLE
        assertEquals(LdapSettings.eLdapEncryption.NONE, updated.getResult().getEncryption());
        assertEquals(LdapSettings.eLdapAuthentication.SIMPLE, updated.getResult().getAuthenticationType());

        // Reads the settings back through the same resource, page size 25 from offset 0, to check
        // what was actually stored.
        Result<ExtendedLdapSettings> stored = resource.all(25, 0);
        assertEquals("localhost", stored.getResult().getServer());
        assertEquals(Integer.valueOf(636), stored.getResult().getPort());
        assertEquals("uid", stored.getResult().getAttrUserId());
        // a value left out of the update keeps the stored one, and the first row is the only row
        assertEquals("DC=corp,DC=local", stored.getResult().getBaseDn());
        assertEquals(updated.getResult().getId(), stored.getResult().getId());
    }
}

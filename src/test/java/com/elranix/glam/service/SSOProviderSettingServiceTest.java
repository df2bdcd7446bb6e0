/*
 * Tests the /sso administration resource, using provider rows written straight to the database by
 * provider and deleted by removeProvider; SAMLServiceTest calls both helpers too. Each test
 * creates an SSOT4 provider with the helper. The tests list it through the name, type and enabled
 * filters, and edit it through PUT /sso, where callback URLs are either built from a base URL or
 * stored as given. They also read and rename its role mapping through /sso/role. A user with the
 * operator role is refused with 403.
 */
package com.elranix.glam.service;

import static com.elranix.test.TestServer.json;
import static com.elranix.test.TestServer.result;
import static org.junit.Assert.assertEquals;

import com.elranix.glam.api.sso.ISSOEnums;
import com.elranix.glam.dbo.sso.GlamSSOProvider;
import com.elranix.glam.dbo.sso.GlamSSOProviderRole;
import com.elranix.glam.dbo.sso.GlamSSOProviderSetting;
import com.elranix.test.TestServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /sso in the running web service: the administrator reads and edits the settings of a single
 * sign-on provider (the callback URLs are made from the base URL) and the mapping of its roles.
 */
public class SSOProviderSettingServiceTest {

    private static final String ADMIN = "SSOProviderSettingServiceTest";
    private static final String NAME = "SSOProviderSettingServiceTest";

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.user(ADMIN, "GLAM_ADMIN");
    }

    /** A SAML provider with its settings and, when a role id is given, one mapped role; returns the setting id. */
    static int provider(String abbreviation, String name, String applicationUrl, String appRoleId) throws Exception {
        GlamSSOProvider provider = new GlamSSOProvider();
        provider.setProviderType(ISSOEnums.eSSOProvider.SAML);
        provider.setProviderAbbreviation(abbreviation);
        GlamSSOProviderSetting setting = new GlamSSOProviderSetting();
        setting.setProviderName(name);
        setting.setProviderEnabled(true);
        setting.setProviderRealm("realm-" + abbreviation);
        setting.setProviderApplicationURL(applicationUrl);
        // The provider is saved first because the setting needs the id the provider is given, and
        // the role in turn needs the setting's psId.
        TestServer.save(provider);
        setting.setProviderId(provider.getProviderId());
        TestServer.save(setting);
        if (appRoleId != null) {
            GlamSSOProviderRole role = new GlamSSOProviderRole();
            role.setPsId(setting.getPsId());
            role.setAppRoleId(appRoleId);
            role.setMapRole("administrators");
            TestServer.save(role);
        }
        return setting.getPsId();
    }

    static void removeProvider(String abbreviation) throws Exception {
        // Each statement holds one placeholder for the abbreviation. Roles go first, then
        // settings, then the provider, so no deleted row is still pointed at by one that remains.
        String providers = "(select provider_id from glam_sso_provider where provider_abbreviation = ?)";
        TestServer.sql(abbreviation, "delete from glam_sso_provider_role where ps_id in "
                + "(select ps_id from glam_sso_provider_setting where provider_id in " + providers + ")",
                "delete from glam_sso_provider_setting where provider_id in " + providers,
                "delete from glam_sso_provider where provider_abbreviation = ?");
    }

    /**
     * Runs both before and after each test, so rows from an aborted run cannot upset the count of
     * 1, and none are left behind.
     */
    @Before
    @After
    public void remove() throws Exception {
        removeProvider("SSOT4");
    }

    @Test
    public void settingsAreListedAndTheCallbackUrlsMadeFromTheBaseUrl() throws Exception {
        int psId = provider("SSOT4", NAME, "https://app.example/", null);

        // Name, type SAML and enabled=true find exactly the one provider. The same name with
        // enabled=false finds none until the edit below disables it.
        Map<?, ?> page = result(json("GET", "/sso/?name=" + NAME + "&type=SAML&enabled=true", ADMIN, null));
        assertEquals(1, page.get("totRowCount"));
        assertEquals("realm-SSOT4", ((Map<?, ?>) ((List<?>) page.get("list")).get(0)).get("realm"));
        assertEquals(0, ((Map<?, ?>) result(json("GET", "/sso/?name=" + NAME + "&enabled=false", ADMIN, null))).get("totRowCount"));

        Map<String, Object> edit = new HashMap<String, Object>();
        edit.put("id", psId);
        edit.put("enabled", false);
        edit.put("baseUrl", "https://glam.example");
        Map<?, ?> updated = result(json("PUT", "/sso/", ADMIN, edit));
        assertEquals("https://glam.example/glamservice/saml/SSOT4/login/response", updated.get("loginUrlResponse"));
        assertEquals("https://glam.example/glamservice/saml/SSOT4/logout/response", updated.get("logoutUrlResponse"));
        assertEquals(NAME, updated.get("name"));
        assertEquals(1, ((Map<?, ?>) result(json("GET", "/sso/?name=" + NAME + "&enabled=false", ADMIN, null))).get("totRowCount"));

        // settings are for administrators only
        TestServer.user(ADMIN + "-operator", "GLAM_OPERATOR");
        assertEquals(403, TestServer.call("GET", "/sso/", ADMIN + "-operator", null).status);
    }

    @Test
    public void providerRolesAreMappedToGlamRoles() throws Exception {
        int psId = provider("SSOT4", NAME, "https://app.example/", "glam-role-admin");

        Map<?, ?> role = (Map<?, ?>) ((List<?>) ((Map<?, ?>) result(json("GET", "/sso/role?psId=" + psId, ADMIN, null))).get("list")).get(0);
        assertEquals("administrators", role.get("roleName"));
        // The application role id glam-role-admin comes back as the GLAM role GLAM_ADMIN, while
        // roleName shows the provider-side name saved as mapRole.
        assertEquals("GLAM_ADMIN", role.get("glamRole"));

        Map<String, Object> edit = new HashMap<String, Object>();
        edit.put("id", role.get("id"));
        edit.put("roleName", "glam-admins");
        // The role update takes a list of edits, each with only id and the new roleName; the
        // reread below must show the new name.
        assertEquals(200, json("PUT", "/sso/role", ADMIN, Collections.singletonList(edit)).get("resultCode"));
        role = (Map<?, ?>) ((List<?>) ((Map<?, ?>) result(json("GET", "/sso/role?psId=" + psId, ADMIN, null))).get("list")).get(0);
        assertEquals("glam-admins", role.get("roleName"));
    }

    @Test
    public void callbackUrlsGivenWithoutABaseUrlAreStored() throws Exception {
        Map<String, Object> edit = new HashMap<String, Object>();
        // No baseUrl is sent, so the two callback URLs given here must be stored and returned
        // unchanged.
        edit.put("id", provider("SSOT4", NAME, "https://app.example/", null));
        edit.put("loginUrlResponse", "https://glam.example/login/response");
        edit.put("logoutUrlResponse", "https://glam.example/logout/response");
        Map<?, ?> updated = result(json("PUT", "/sso/", ADMIN, edit));
        assertEquals("https://glam.example/login/response", updated.get("loginUrlResponse"));
        assertEquals("https://glam.example/logout/response", updated.get("logoutUrlResponse"));
    }
}

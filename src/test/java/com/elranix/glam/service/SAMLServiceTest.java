package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elranix.test.TestServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * /saml in the running web service. A real login needs an identity provider and a SAML
 * configuration (keystore, provider file), neither of which this build has; what runs without
 * them is the refusal: a login with a provider that has settings but no SAML configuration sends
 * the browser back to the provider's application page with the error in the fragment.
 */
public class SAMLServiceTest {

    @Before
    @After
    public void remove() throws Exception {
        SSOProviderSettingServiceTest.removeProvider("SAMLT4");
    }

    @Test
    public void loginWithAnUnconfiguredProviderReturnsToTheApplicationWithTheError() throws Exception {
        SSOProviderSettingServiceTest.provider("SAMLT4", "SAMLServiceTest", "https://app.example", null);

        TestServer.Reply reply = TestServer.call("GET", "/saml/SAMLT4/login?client=kiosk", null, null);
        assertEquals(303, reply.status);
        String location = reply.header("Location");
        assertTrue(location, location.startsWith("https://app.example/kiosk/#ex,"));
        String json = new String(Base64.getDecoder().decode(location.substring(location.indexOf(",") + 1)), StandardCharsets.UTF_8);
        Map<?, ?> error = new ObjectMapper().readValue(json, Map.class);
        assertEquals(Boolean.FALSE, error.get("result"));
        assertEquals("SAML Provider not supported", error.get("resultMessage"));
    }
}

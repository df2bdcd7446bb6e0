/*
 * Holds SAML settings keyed by a string name; the map starts empty and the setter replaces it
 * wholesale.
 */
package com.elranix.glam.config;

import java.util.HashMap;
import java.util.Map;

public class SSOConfig {

	private Map<String, SamlConfig> samlConfigMap = new HashMap<>();

	public Map<String, SamlConfig> getSamlConfigMap() {
		return samlConfigMap;
	}

	public void setSamlConfigMap(Map<String, SamlConfig> samlConfigMap) {
		this.samlConfigMap = samlConfigMap;
	}

}

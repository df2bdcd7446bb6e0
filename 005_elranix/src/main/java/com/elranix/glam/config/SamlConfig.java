/*
 * Pairs a SAML configuration file reference with its keystore settings; the constructor sets both,
 * setters can replace either later, and neither value is checked.
 */
package com.elranix.glam.config;

public class SamlConfig {

	private KeystoreConfig keystoreConfig;

	private String samlConfigFile;

	public SamlConfig(String samlConfigFile, KeystoreConfig keystoreConfig) {
		this.keystoreConfig = keystoreConfig;
		this.samlConfigFile = samlConfigFile;
	}

	public KeystoreConfig getKeystoreConfig() {
		return keystoreConfig;
	}

	public void setKeystoreConfig(KeystoreConfig keystoreConfig) {
		this.keystoreConfig = keystoreConfig;
	}

	public String getSamlConfigFile() {
		return samlConfigFile;
	}

	public void setSamlConfigFile(String samlConfigFile) {
		this.samlConfigFile = samlConfigFile;
	}

}

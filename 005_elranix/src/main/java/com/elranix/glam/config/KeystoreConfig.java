package com.elranix.glam.config;

/**
 * Where the keystore of an SSO provider is and how to open it: the file (empty for the keystore
 * packed with the application), the keystore type, its password, and the alias of the service
 * provider's key, which uses the same password.
 */
public class KeystoreConfig {

	/**
	 * All fields are final and set only in the constructor, so a config cannot change after it is
	 * built.
	 */
	private final String file;
	private final String type;
	private final String password;
	private final String alias;

	public KeystoreConfig(String file, String type, String password, String alias) {
		this.file = file;
		this.type = type;
		this.password = password;
		this.alias = alias;
	}

	public String getFile() {
		return file;
	}

	public String getType() {
		return type;
	}

	public String getPassword() {
		return password;
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * The settings for a log line, with the password masked.
	 */
	public String debug() {
		// A null password prints as null and any other as ****, so its content never reaches the
		// log.
		return "KeystoreConfig [file=" + file + ", type=" + type + ", alias=" + alias
				+ ", password=" + (password == null ? "null" : "****") + "]";
	}
}

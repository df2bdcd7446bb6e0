package com.elranix.interlock.sms.core;

/**
 * A message to send: the number it goes to and its text.
 */
public class SendSms {

	private String phoneNumber;
	private String message;

	/**
	 * Country calling code put in front of national numbers (those starting with a single 0);
	 * null leaves national numbers as they are.
	 */
	private static volatile String localCountryCode;

	public SendSms(String phoneNumber, String message) {
		this.phoneNumber = phoneNumber;
		this.message = message;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getMessage() {
		return message;
	}

	public static void setLocalCountryCode(String countryCode) {
		localCountryCode = countryCode;
	}

	/**
	 * Writes a phone number in international form, so that numbers written in different ways
	 * compare equal: spaces, dashes, dots and brackets are dropped, a leading 00 becomes +, and
	 * plain digits get a +. A national number (leading 0) gets the local country code when one is
	 * set. For example "+27 82 123-4567", "0027821234567" and "27821234567" all give
	 * "+27821234567". Null gives "".
	 */
	public static String convertPhoneNumberToGlobal(String number) {
		if (number == null) {
			return "";
		}
		// Drops whitespace, dashes, dots, brackets and slashes, so "(012) 345-6789" becomes
		// "0123456789".
		String n = number.trim().replaceAll("[\\s\\-.()/]", "");
		// A number made only of separators gives "".
		if (n.isEmpty()) {
			return n;
		}
		if (n.startsWith("+")) {
			return n;
		}
		// Checked before the single leading 0, so "0044…" is read as international, not national.
		if (n.startsWith("00")) {
			return "+" + n.substring(2);
		}
		if (n.startsWith("0")) {
			// Read once into a local so a concurrent change cannot slip in between the check and
			// the use.
			String cc = localCountryCode;
			if (cc == null || cc.isEmpty()) {
				return n;
			}
			// Any + in the code is dropped, so "+27" and "27" both give "+27821234567" for
			// "0821234567".
			return "+" + cc.replace("+", "") + n.substring(1);
		}
		return "+" + n;
	}
}

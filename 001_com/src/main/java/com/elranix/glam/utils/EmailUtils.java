/*
 * Reports whether text parses as an internet address; a parse failure gives false rather than an
 * exception.
 */
package com.elranix.glam.utils;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class EmailUtils {
	public static boolean addressValid(String email) {
		try {
			new InternetAddress(email);
			return true;
		} catch (AddressException e) {
			return false;
		}
	}
}

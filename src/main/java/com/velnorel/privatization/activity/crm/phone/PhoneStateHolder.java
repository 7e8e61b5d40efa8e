/*
 * Keeps one phone number in a static field; each setPhoneNumber call replaces it.
 */
package com.velnorel.privatization.activity.crm.phone;

public class PhoneStateHolder {

	private static String phoneNumber = null;

	public static void setPhoneNumber(String phoneNumber) {
		PhoneStateHolder.phoneNumber = phoneNumber;
	}

}

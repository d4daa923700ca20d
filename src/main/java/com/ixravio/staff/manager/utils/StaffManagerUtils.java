package com.ixravio.staff.manager.utils;

import com.ixravio.staff.manager.application.StaffManagerApplication;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Generic utility class that provides methods for shared used
 */
public class StaffManagerUtils {

	private StaffManagerUtils(){
	}

	/**
	 * Check if the google play services are enabled in the device
	 * @return integer value by checking availability of google play services
	 */
	//CHECKSTYLE:OFF
	@SuppressWarnings("unused")
	public static int playServicesAvailability() {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
				StaffManagerApplication.getInstance());
	}
	//CHECKSTYLE:ON
	/**
	 * Appends the encodedPath of the base URL of the logged in session to the terminate session request
	 * @param baseUrl URL of the logged in session
	 * @param encodedPath Orion Logout API
	 * @return new URL
	 */
	public static String appendToBaseUrl(String baseUrl, String encodedPath) {
		StringBuilder builder = new StringBuilder(baseUrl);
		// The builder adjusts the slash between base and path, so the path follows the base path.
		if (!baseUrl.endsWith("/") && !encodedPath.startsWith("/")) {
			builder.append('/');
		} else if (baseUrl.endsWith("/") && encodedPath.startsWith("/")) {
			builder.deleteCharAt(builder.length() - 1);
		}
		return builder.append(encodedPath).toString();
	}

}

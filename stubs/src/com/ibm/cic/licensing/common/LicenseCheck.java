/*
 * Stand-in for the licensing client, whose licence server can't be had here. It always refuses:
 * no key, setting or date makes it grant.
 */
package com.ibm.cic.licensing.common;

import org.eclipse.core.runtime.Plugin;

public class LicenseCheck {

	/**
	 * @return always false: the licence is refused
	 */
	public static boolean requestLicense(Plugin requester, String featureId, String featureVersion, boolean prompt) {
		return false;
	}
}

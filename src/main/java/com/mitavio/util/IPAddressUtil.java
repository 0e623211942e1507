package com.mitavio.util;

import jakarta.servlet.http.HttpServletRequest;

public final class IPAddressUtil {

	private IPAddressUtil() {
	}

	/**
	 * The address of the caller of this request.
	 */
	public static String getRemoteIP(HttpServletRequest request) {
		// Behind a proxy this is the proxy's address, not the original caller's.
		return request.getRemoteAddr();
	}
}

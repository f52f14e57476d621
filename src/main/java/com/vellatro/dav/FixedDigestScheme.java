/*
 * Digest scheme that reports an "algorithm" value of md5, in any case, as "MD5"; other parameters
 * pass through unchanged.
 */
package com.vellatro.dav;

import org.apache.http.impl.auth.DigestScheme;

public class FixedDigestScheme extends DigestScheme {

	@Override
	public String getParameter(String name) {
		String paramValue = super.getParameter(name);
		if ("algorithm".equals(name)) {
			if ("MD5".equalsIgnoreCase(paramValue))
				paramValue = "MD5";
		}

		return paramValue;
	}

}

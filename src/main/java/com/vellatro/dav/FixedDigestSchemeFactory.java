/*
 * Creates a new FixedDigestScheme on each call; Dav registers this factory under "Digest".
 */
package com.vellatro.dav;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

public class FixedDigestSchemeFactory implements AuthSchemeFactory {	

	@Override
	public AuthScheme newInstance(HttpParams params) {
		return new FixedDigestScheme();
	}

}

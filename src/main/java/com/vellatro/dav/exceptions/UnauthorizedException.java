/*
 * Checked exception with no message, cause or fields; its type alone is the signal.
 */
package com.vellatro.dav.exceptions;

public class UnauthorizedException extends Exception {

	private static final long serialVersionUID = 4614135979770483182L;

}

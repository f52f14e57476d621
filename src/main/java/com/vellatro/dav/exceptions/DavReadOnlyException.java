/*
 * Checked exception that carries only a caller-supplied message and no cause.
 */
package com.vellatro.dav.exceptions;

public class DavReadOnlyException extends Exception {

	private static final long serialVersionUID = 6435105362373074325L;

	public DavReadOnlyException(String msg){
		super(msg);
	}
}

package com.vellatro.vcard.exception;

/**
 * The class representing the exception because of unexcepted vCard version.
 * The vCard has the different version from what the parser expected.
 * 
 */
public class VCardVersionException extends VCardException {
    /**
     * Subclass of VCardException, caught by any VCardException handler.
     */
    public VCardVersionException() {
        super();
    }

    public VCardVersionException(final String message) {
        super(message);
    }
}

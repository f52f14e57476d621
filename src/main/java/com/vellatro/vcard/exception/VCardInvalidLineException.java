package com.vellatro.vcard.exception;

/**
 * The class representing exceptions obviously thrown when the vCard has invalid (unexcepted) 
 * line.
 * 
 */
public class VCardInvalidLineException extends VCardException {

    /**
     * Subclass of VCardException for a line the parser cannot accept.
     */
    public VCardInvalidLineException() {
        super();
    }

    public VCardInvalidLineException(final String message) {
        super(message);
    }
}

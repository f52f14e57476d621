package com.vellatro.vcard.exception;

/**
 * This exception should be thrown when the translator is not able to accept the input vCard 
 * due to some reason. The vCard may be valid (correctly formatted), but we cannot process it 
 * anyway.
 * 
 */
public class VCardNotSupportedException extends VCardException {
    /**
     * Base of VCardAgentNotSupportedException; catching it also catches that subclass.
     */
    public VCardNotSupportedException() {
        super();
    }

    public VCardNotSupportedException(final String message) {
        super(message);
    }
}

package com.vellatro.vcard.exception;

/**
 * This exception will be thrown if agent (<code>agent</code>) exists and the translator is not 
 * aware of the parameter.
 */
public class VCardAgentNotSupportedException extends VCardNotSupportedException {
    /**
     * A VCardNotSupportedException, so catching that type or VCardException also catches this one.
     */
    public VCardAgentNotSupportedException() {
        super();
    }

    public VCardAgentNotSupportedException(final String message) {
        super(message);
    }
}

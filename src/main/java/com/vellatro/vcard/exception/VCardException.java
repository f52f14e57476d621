package com.vellatro.vcard.exception;

/**
 * <p>
 * The class representing a generic exception for VCard import/export,
 * which is able to be used during parsing vCard as well.
 * </p>
 *
 */
public class VCardException extends Exception {

    /**
     * Root of the vCard exceptions here; catching it covers all subclasses.
     */
    public VCardException() {
        super();
    }

    public VCardException(String message) {
        super(message);
    }

}

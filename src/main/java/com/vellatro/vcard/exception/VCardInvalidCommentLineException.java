package com.vellatro.vcard.exception;

/**
 * The class representing exceptions obviously thrown when the vCard seems to be 
 * correct but the line is just a comment line.
 * 
 */
public class VCardInvalidCommentLineException extends VCardInvalidLineException {
    /**
     * A VCardInvalidLineException, so handlers for invalid lines also catch comment lines.
     */
    public VCardInvalidCommentLineException() {
        super();
    }

    public VCardInvalidCommentLineException(final String message) {
        super(message);
    }
}

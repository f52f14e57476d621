/*
 * Checked exception with a message, declared by XML node open, close and namespace-registry
 * methods.
 */
package com.vellatro.xmlserializer;

public class InvalidValueException extends Exception {

    private static final long serialVersionUID = -5010007452383282830L;

    public InvalidValueException(String string) {
        super(string);
    }
}

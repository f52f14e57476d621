/*
 * Checked exception with a message, declared by the XML node open and close methods.
 */
package com.vellatro.xmlserializer;

public class InvalidStateException extends Exception {

    private static final long serialVersionUID = -4152120295503634884L;

    public InvalidStateException(String string) {
        super(string);
    }
}

package com.vellatro.vcard;

import com.vellatro.vcard.exception.VCardException;

import java.io.IOException;
import java.io.InputStream;

/**
 * SHELL: to be filled (issue 5).
 */
public abstract class VCardParser {
    public abstract void parse(InputStream is, VCardInterpreter interpreter) throws IOException, VCardException;
}

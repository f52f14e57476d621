package com.vellatro.vcard;

import com.vellatro.vcard.exception.VCardException;

import java.io.IOException;
import java.io.InputStream;

/**
 * SHELL: to be filled (issue 5).
 */
public class VCardParser_V30 extends VCardParser {
    @Override
    public void parse(InputStream is, VCardInterpreter interpreter) throws IOException, VCardException {
        throw new UnsupportedOperationException();
    }
}

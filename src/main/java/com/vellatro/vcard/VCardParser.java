package com.vellatro.vcard;

import com.vellatro.vcard.exception.VCardException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads vCard text and reports it to a VCardInterpreter: onVCardStarted, then for each card
 * onEntryStarted, onPropertyCreated per content line and onEntryEnded, and last onVCardEnded.
 */
public abstract class VCardParser {
    /**
     * Parses the whole stream, which is left open. A VCardException stops parsing; the card it
     * occurred in is not ended, so it reaches no handler.
     */
    public abstract void parse(InputStream is, VCardInterpreter interpreter) throws IOException, VCardException;
}

/*
 * Receives each parsed VCardEntry, between a start and an end callback.
 */
package com.vellatro.vcard;

public interface VCardEntryHandler {
    public void onStart();
    public void onEntryCreated(VCardEntry vcardEntry);
    public void onEnd();
}

package com.vellatro.vcard;

import android.accounts.Account;

/**
 * SHELL: to be filled (issue 5).
 */
public class VCardEntryConstructor implements VCardInterpreter {
    public VCardEntryConstructor(int vcardType, Account account) {
    }

    public void addEntryHandler(VCardEntryHandler handler) {
    }

    @Override
    public void onVCardStarted() {
    }

    @Override
    public void onVCardEnded() {
    }

    @Override
    public void onEntryStarted() {
    }

    @Override
    public void onEntryEnded() {
    }

    @Override
    public void onPropertyCreated(VCardProperty property) {
    }
}

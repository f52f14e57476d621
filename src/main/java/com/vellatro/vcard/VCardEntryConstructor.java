/*
 * Turns the parser's callbacks into VCardEntry objects. Each card's properties are collected into
 * one entry built with the constructor's account. When the card ends, that entry goes to the
 * registered handlers in the order they were added. Handlers must be added before parsing, since
 * the start and end callbacks reach only those already in the list.
 */
package com.vellatro.vcard;

import android.accounts.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one VCardEntry per parsed card and hands it to every registered VCardEntryHandler.
 */
public class VCardEntryConstructor implements VCardInterpreter {
    private final Account mAccount;
    private final List<VCardEntryHandler> mHandlers = new ArrayList<VCardEntryHandler>();
    private VCardEntry mCurrentEntry;

    /**
     * The vcardType is accepted for the callers' sake; only vCard 3.0 is handled.
     */
    public VCardEntryConstructor(int vcardType, Account account) {
        mAccount = account;
    }

    public void addEntryHandler(VCardEntryHandler handler) {
        mHandlers.add(handler);
    }

    @Override
    public void onVCardStarted() {
        for (VCardEntryHandler handler : mHandlers) {
            handler.onStart();
        }
    }

    @Override
    public void onVCardEnded() {
        for (VCardEntryHandler handler : mHandlers) {
            handler.onEnd();
        }
    }

    @Override
    public void onEntryStarted() {
        mCurrentEntry = new VCardEntry(mAccount);
    }

    @Override
    public void onEntryEnded() {
        if (mCurrentEntry == null) {
            return;
        }
        for (VCardEntryHandler handler : mHandlers) {
            handler.onEntryCreated(mCurrentEntry);
        }
        // Clearing the entry means a second END, or properties that arrive outside a card, have no
        // effect until the next entry starts.
        mCurrentEntry = null;
    }

    @Override
    public void onPropertyCreated(VCardProperty property) {
        if (mCurrentEntry != null) {
            mCurrentEntry.addProperty(property);
        }
    }
}

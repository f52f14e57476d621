package com.vellatro.vcard;

/**
 * An interface to obtain translated String from the original, which coming from
 * VCardInterpreter.
 * Interpretation of the original String may be needed before insertion to ContentProvider.
 */
public interface VCardPhoneNumberTranslationCallback {
    /**
     * Recommends "translating" the given parameters into another String, which fits the given
     * values of type and label parameters of vCard.
     */
    public String onValueReceived(String rawValue, int type, String label, boolean isLikelyPhoneNumber);
}

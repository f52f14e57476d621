package com.vellatro.vcard;

/**
 * Interprets each vCard data.
 * For detailed how vCard parser works, refer to VCardParser class.
 */
public interface VCardInterpreter {
	/**
	 * Callbacks the parser makes while reading vCard data.
	 */
	public void onVCardStarted();
    public void onVCardEnded();
    public void onEntryStarted();
    public void onEntryEnded();
    public void onPropertyCreated(VCardProperty property);
}

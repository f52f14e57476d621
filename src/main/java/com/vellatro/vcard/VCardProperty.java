package com.vellatro.vcard;

/**
 * SHELL: to be filled (issue 5).
 */
public class VCardProperty {
}

/*
 * Maps each namespace URI to a prefix, n followed by the count of namespaces registered before it.
 * Insertion order is kept, so declarations come out in that order.
 */
package com.vellatro.xmlserializer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gives each namespace of a document its prefix, in the order the namespaces were first seen.
 */
public class XmlNamespaceRegistry {

    private final Map<String, String> mPrefixes = new LinkedHashMap<String, String>();

    public void register(String namespace) throws InvalidValueException {
        if (namespace == null || namespace.length() == 0) {
            throw new InvalidValueException("empty namespace");
        }
        if (!mPrefixes.containsKey(namespace)) {
            // Registering again keeps the first prefix: a, b, a gives a=n0 and b=n1.
            mPrefixes.put(namespace, "n" + mPrefixes.size());
        }
    }

    public String getPrefix(String namespace) throws InvalidValueException {
        String prefix = mPrefixes.get(namespace);
        if (prefix == null) {
            throw new InvalidValueException("namespace not registered: " + namespace);
        }
        return prefix;
    }

    Map<String, String> getPrefixes() {
        // The map itself is returned, not a copy.
        return mPrefixes;
    }
}

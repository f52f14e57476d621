package com.vellatro.vcard;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One content line of a vCard as the parser hands it to VCardInterpreter.onPropertyCreated: the
 * name without group prefix, upper case; the parameters; the unescaped value and its
 * ;-separated parts.
 */
public class VCardProperty {
    private final String mName;
    private final Map<String, Set<String>> mParameters;
    private final String mValue;
    private final List<String> mValues;

    VCardProperty(String name, Map<String, Set<String>> parameters, String value,
            List<String> values) {
        mName = name;
        mParameters = parameters;
        mValue = value;
        mValues = values;
    }

    /** The property name in upper case, for example "TEL" for "item1.tel". */
    public String getName() {
        return mName;
    }

    /**
     * The upper-case values of one parameter, never null. Bare parameters such as "PREF" count
     * as TYPE values, and repeated parameters are merged.
     */
    public Set<String> getParameters(String name) {
        Set<String> values = mParameters.get(name);
        return values != null ? values : Collections.<String>emptySet();
    }

    /** The whole value, unescaped. */
    public String getValue() {
        return mValue;
    }

    /** The value split at unescaped semicolons, each part unescaped; N and ADR use these. */
    public List<String> getValues() {
        return mValues;
    }
}

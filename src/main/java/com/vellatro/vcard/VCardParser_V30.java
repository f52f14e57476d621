/*
 * Reads the whole stream into unfolded lines, then walks them once. Each non-blank line is split
 * into a VCardProperty while tracking whether it lies between BEGIN:VCARD and END:VCARD. Only
 * properties inside a card reach the interpreter. The helpers share no state: unfold joins lines,
 * parseLine cuts out name, parameters and value, split cuts at separators and unescape resolves
 * escapes.
 */
package com.vellatro.vcard;

import com.vellatro.vcard.exception.VCardException;
import com.vellatro.vcard.exception.VCardInvalidLineException;
import com.vellatro.vcard.exception.VCardVersionException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Parser for UTF-8 vCard 3.0 text (RFC 2426). Lines outside BEGIN:VCARD..END:VCARD and blank
 * lines are ignored; the final line may lack its line end.
 */
public class VCardParser_V30 extends VCardParser {

    /**
     * Throws VCardVersionException for a VERSION other than 3.0 and VCardInvalidLineException
     * for a content line without a colon.
     */
    @Override
    public void parse(InputStream is, VCardInterpreter interpreter) throws IOException, VCardException {
        List<String> lines = unfold(new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)));
        interpreter.onVCardStarted();
        boolean inCard = false;
        for (String line : lines) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // Every non-blank line is split before the BEGIN, END or card check, so a line without
            // a colon throws even outside a card.
            VCardProperty property = parseLine(line);
            String name = property.getName();
            boolean isVCard = "VCARD".equalsIgnoreCase(property.getValue().trim());
            if (name.equals("BEGIN") && isVCard) {
                inCard = true;
                interpreter.onEntryStarted();
            } else if (name.equals("END") && isVCard) {
                if (inCard) {
                    interpreter.onEntryEnded();
                }
                inCard = false;
            } else if (inCard) {
                // Only the trimmed value "3.0" passes; "3.00" or "2.1" throws before the VERSION
                // property reaches the interpreter.
                if (name.equals("VERSION") && !property.getValue().trim().equals("3.0")) {
                    throw new VCardVersionException("vCard version " + property.getValue()
                            + " is not 3.0");
                }
                interpreter.onPropertyCreated(property);
            }
        }
        interpreter.onVCardEnded();
    }

    /** Reads all lines, joining each line that starts with a space or tab to the one before. */
    private static List<String> unfold(BufferedReader reader) throws IOException {
        List<String> lines = new ArrayList<String>();
        String line;
        while ((line = reader.readLine()) != null) {
            // A byte order mark can only lead the first line read, so it is stripped there alone.
            // Left in place, it would make the first name differ from "BEGIN".
            if (lines.isEmpty() && line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            // Exactly one leading space or tab is removed, so "NOTE:ab" followed by " cd" becomes
            // "NOTE:abcd". A continuation as the very first line is kept as a line of its own.
            boolean continuation = line.startsWith(" ") || line.startsWith("\t");
            if (continuation && !lines.isEmpty()) {
                int last = lines.size() - 1;
                lines.set(last, lines.get(last) + line.substring(1));
            } else {
                lines.add(line);
            }
        }
        return lines;
    }

    /** Splits one unfolded line into name, parameters and value. */
    private static VCardProperty parseLine(String line) throws VCardInvalidLineException {
        int colon = -1;
        boolean quoted = false;
        // The loop stops at the first colon outside double quotes, so a colon in a quoted
        // parameter does not end the name. For TEL;X="a:b":+1 the value is +1.
        for (int i = 0; i < line.length() && colon < 0; i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ':' && !quoted) {
                colon = i;
            }
        }
        if (colon < 0) {
            throw new VCardInvalidLineException("No colon in line: " + line);
        }
        List<String> head = split(line.substring(0, colon), ';', true);
        String name = head.get(0).trim();
        // A group prefix such as "item1." is dropped.
        name = name.substring(name.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT);

        Map<String, Set<String>> parameters = new LinkedHashMap<String, Set<String>>();
        for (String parameter : head.subList(1, head.size())) {
            int equals = parameter.indexOf('=');
            // A parameter without = gets key TYPE. Since equals is then -1, the substring below
            // starts at 0 and takes the whole parameter. For example,
            // item1.tel;type=HOME,voice;PREF gives TYPE = {HOME, VOICE, PREF}.
            String key = equals < 0 ? "TYPE" : parameter.substring(0, equals).trim().toUpperCase(Locale.ROOT);
            Set<String> values = parameters.get(key);
            if (values == null) {
                values = new LinkedHashSet<String>();
                parameters.put(key, values);
            }
            for (String value : split(parameter.substring(equals + 1), ',', true)) {
                values.add(value.replace("\"", "").trim().toUpperCase(Locale.ROOT));
            }
        }

        String raw = line.substring(colon + 1);
        List<String> values = new ArrayList<String>();
        // Unlike String.split, trailing empty parts are kept: Doe;John;;; gives five parts, the
        // last three empty.
        for (String part : split(raw, ';', false)) {
            values.add(unescape(part));
        }
        // The whole value is unescaped apart from the parts, so an escaped semicolon shows as ; in
        // getValue and does not split getValues.
        return new VCardProperty(name, parameters, unescape(raw), values);
    }

    /**
     * Splits at sep, which does not count inside double quotes (in the head) or after a
     * backslash (in the value).
     */
    private static List<String> split(String s, char sep, boolean inHead) {
        List<String> parts = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inHead && c == '"') {
                quoted = !quoted;
            } else if (!inHead && c == '\\') {
                // In a value, a backslash skips the next character, so \; stays inside its part
                // for unescape to resolve. In the head, a backslash is an ordinary character.
                i++;
            } else if (c == sep && !quoted) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }

    /** Turns \n and \N into a line break and \, \; \\ into the character itself. */
    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash as the last character is kept as is. Any other escaped character, such
            // as \x, becomes the character alone.
            if (c == '\\' && i + 1 < s.length()) {
                char next = s.charAt(++i);
                sb.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}

package com.vellatro.utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Small string helpers shared by the Dav client and the sync adapter.
 */
public class StringUtils {

    public static Set<String> makeSet(String[] values) {
        return new HashSet<String>(Arrays.asList(values));
    }

    /**
     * Removes one pair of surrounding double quotes; any other value is returned as it is.
     */
    public static String unquote(String value) {
        if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    public static String bigJoin(List<String> chunks) {
        StringBuilder sb = new StringBuilder();
        for (String chunk : chunks) {
            sb.append(chunk);
        }
        return sb.toString();
    }

    /**
     * Reads a PEM (or DER) encoded certificate.
     */
    public static X509Certificate x509CertificateFromString(String cert) throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(cert.trim().getBytes(StandardCharsets.US_ASCII)));
    }
}

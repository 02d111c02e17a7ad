/*
 * Checks that the leaf certificate of a TLS session names the host being connected to. An IP
 * literal is compared against the certificate's IP address entries and any other host against its
 * DNS name entries, with wildcards allowed only as a whole leftmost label. Both paths read subject
 * alternative names through one filtering helper, and a session without peer certificates or an
 * unparsable name extension yields false rather than an exception.
 */
package app.security;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import okhttp3.internal.Util;

public final class OkHostnameVerifier implements HostnameVerifier {
    public static final OkHostnameVerifier INSTANCE = new OkHostnameVerifier();

    private OkHostnameVerifier() {
        //use singleton instance directly
    }

    public static List allSubjectAltNames(X509Certificate certificate) {
        // subject alternative name types: 7 = IP address, 2 = DNS name
        List<String> altIpAddresses = subjectAltNamesOfType(certificate, 7);
        List<String> altDns = subjectAltNamesOfType(certificate, 2);
        // IP address entries come before DNS names in the returned list.
        List<String> result = new ArrayList<>(altIpAddresses.size() + altDns.size());
        result.addAll(altIpAddresses);
        result.addAll(altDns);
        return result;
    }

    private static List subjectAltNamesOfType(X509Certificate certificate, int type) {
        List<String> result = new ArrayList<>();
        try {
            Collection<?> subjectAltNames = certificate.getSubjectAlternativeNames();
            if (subjectAltNames == null) {
                // A certificate without the extension, or one that fails to parse, gives an empty
                // immutable list; otherwise a new mutable list is returned.
                return Collections.emptyList();
            }
            for (Object subjectAltName : subjectAltNames) {
                List entry = (List) subjectAltName;
                if (entry != null) {
                    // Each entry holds the numeric name type and then the value; shorter entries
                    // and null items are skipped.
                    if (entry.size() >= 2) {
                        Integer altNameType = (Integer) entry.get(0);
                        if (altNameType != null) {
                            if (altNameType == type) {
                                String altName = (String) entry.get(1);
                                if (altName != null) {
                                    result.add(altName);
                                }
                            }
                        }
                    }
                }
            }
            return result;
        } catch (CertificateParsingException e) {
            return Collections.emptyList();
        }
    }

    private boolean verifyDns(String hostname, X509Certificate certificate) {
        // Lowercased with Locale.US so the result does not depend on the device locale;
        // matchHostname relies on this because it lowercases only the pattern.
        String normalizedHost = hostname.toLowerCase(Locale.US);
        List<String> result = subjectAltNamesOfType(certificate, 2);
        for (String subjectAltName : result) {
            if (matchHostname(normalizedHost, subjectAltName)) {
                return true;
            }
        }
        return false;
    }

    private boolean verifyIp(String ipAddress, X509Certificate certificate) {
        List<String> subjectAltNames = subjectAltNamesOfType(certificate, 7);
        for (int i = 0, size = subjectAltNames.size(); i < size; i++) {
            // Compared ignoring case, so hexadecimal IPv6 text in either case matches.
            if (ipAddress.equalsIgnoreCase(subjectAltNames.get(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean verifyHostname(String host, X509Certificate certificate) {
        return Util.verifyAsIpAddress(host) ? verifyIp(host, certificate) : verifyDns(host, certificate);
    }

    public boolean matchHostname(String host, String pattern) {
        if (host != null) {
            if (!host.isEmpty()) {
                // A host or pattern that is null, empty, starts with a dot or ends with two dots
                // never matches.
                if (!host.startsWith(".")) {
                    if (!host.endsWith("..")) {
                        if (pattern != null) {
                            if (!pattern.isEmpty()) {
                                if (!pattern.startsWith(".")) {
                                    if (!pattern.endsWith("..")) {
                                        if (!host.endsWith(".")) {
                                            // A trailing dot is added to both so absolute and
                                            // relative forms compare equal: a.b and a.b. both
                                            // become a.b.
                                            host = host + '.';
                                        }
                                        if (!pattern.endsWith(".")) {
                                            pattern = pattern + '.';
                                        }

                                        pattern = pattern.toLowerCase(Locale.US);

                                        if (!pattern.contains("*")) {
                                            return host.equals(pattern);
                                        }

                                        // A wildcard is allowed only as the whole first label and
                                        // only once; *.a.b is accepted, w*.a.b and *.*.b are not.
                                        if (!pattern.startsWith("*.") || pattern.indexOf('*', 1) != -1) {
                                            return false;
                                        }

                                        if (host.length() < pattern.length()) {
                                            return false;
                                        }

                                        // A bare wildcard pattern is rejected outright.
                                        if ("*.".equals(pattern)) {
                                            return false;
                                        }

                                        // Drops the star but keeps the leading dot, so the host
                                        // must end with a dot followed by the pattern's remaining
                                        // labels.
                                        pattern = pattern.substring(1);
                                        if (!host.endsWith(pattern)) {
                                            return false;
                                        }

                                        int suffixStartIndexInHost = host.length() - pattern.length();

                                        return suffixStartIndexInHost <= 0
                                                || host.lastIndexOf('.', suffixStartIndexInHost - 1) == -1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        try {
            Certificate[] peerCertificates = sslSession.getPeerCertificates();
            // Only the first peer certificate, the server's own, is checked.
            return verifyHostname(hostname, (X509Certificate) peerCertificates[0]);
        } catch (SSLException e) {
            return false;
        }
    }
}

/*
 * Checks OkHostnameVerifier.verifyHostname against one certificate read from the class path.
 * Listed names match regardless of case and a final dot, and a wildcard covers exactly one label.
 * The CN and unlisted names or addresses are refused.
 */
package app.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class OkHostnameVerifierTest {

    /** The certificate names *.shop.test, api.coupons.test and 127.0.0.1 (CN not.used.test). */
    private static X509Certificate certificate() throws Exception {
        // The resource is resolved next to this class's package, so host.pem sits in the
        // app/security resources; the stream closes when the block ends.
        try (InputStream in = OkHostnameVerifierTest.class.getResourceAsStream("host.pem")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Test
    public void acceptsTheNamesOfTheCertificateAndRefusesOthers() throws Exception {
        X509Certificate certificate = certificate();
        OkHostnameVerifier verifier = OkHostnameVerifier.INSTANCE;
        assertTrue(verifier.verifyHostname("api.coupons.test", certificate));
        // Upper case and a trailing dot still match the listed name.
        assertTrue(verifier.verifyHostname("API.Coupons.Test.", certificate));
        assertTrue(verifier.verifyHostname("www.shop.test", certificate));
        assertTrue(verifier.verifyHostname("127.0.0.1", certificate));

        assertFalse(verifier.verifyHostname("evil.coupons.test", certificate));
        // The wildcard stands for exactly one label, so two labels fail, and so does none in the
        // next case.
        assertFalse(verifier.verifyHostname("a.b.shop.test", certificate));
        assertFalse(verifier.verifyHostname("shop.test", certificate));
        // The subject CN is not used for matching, only the listed names.
        assertFalse(verifier.verifyHostname("not.used.test", certificate));
        assertFalse(verifier.verifyHostname("127.0.0.2", certificate));
    }
}

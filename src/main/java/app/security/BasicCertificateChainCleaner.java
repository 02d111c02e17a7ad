/*
 * Rebuilds a server's certificate list into an ordered path from the leaf to a trusted
 * certificate, dropping certificates that play no part in it. Each step either finds a trust root
 * that issued the last certificate or pulls that certificate's signer out of the remaining
 * presented ones.
 */
package app.security;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.internal.tls.TrustRootIndex;

public final class BasicCertificateChainCleaner extends CertificateChainCleaner {
    /**
     * Caps the loop at 9 steps; each step adds at most one certificate.
     */
    private static final int MAX_SIGNERS = 9;
    private final TrustRootIndex trustRootIndex;

    public BasicCertificateChainCleaner(TrustRootIndex trustRootIndex) {
        this.trustRootIndex = trustRootIndex;
    }

    /**
     * Needs a matching issuer and subject name and a signature that verifies with the signer's
     * public key; any verification error counts as not signed.
     */
    private boolean signedBy(X509Certificate certificate, X509Certificate signingCertificate) {
        if (!certificate.getIssuerDN().equals(signingCertificate.getSubjectDN())) {
            return false;
        }
        try {
            certificate.verify(signingCertificate.getPublicKey());
            return true;
        } catch (GeneralSecurityException verifyFailed) {
            return false;
        }
    }

    @Override
    public List clean(List chain, String hostname) throws SSLPeerUnverifiedException {

        Deque<Certificate> queue = new ArrayDeque<>(chain);
        List<Certificate> result = new ArrayList<>();
        // The first entry is taken as the leaf; an empty list makes removeFirst throw.
        result.add(queue.removeFirst());
        boolean foundTrustedCertificate = false;
        int i = 0;
        while (i < MAX_SIGNERS) {
            X509Certificate toVerify = (X509Certificate) result.get(result.size() - 1);
            X509Certificate trustedCert = trustRootIndex.findByIssuerAndSignature(toVerify);
            if (trustedCert != null) {
                // A leaf that is itself the trusted certificate is not added twice.
                if (result.size() > 1 || !toVerify.equals(trustedCert)) {
                    result.add(trustedCert);
                }
                // A self-signed trust root ends the path; otherwise the loop keeps climbing from
                // it.
                if (signedBy(trustedCert, trustedCert)) {
                    return result;
                }
                foundTrustedCertificate = true;
                i++;
            } else {
                Iterator<Certificate> it = queue.iterator();
                boolean signerFound = false;
                while (it.hasNext()) {
                    X509Certificate signingCert = (X509Certificate) it.next();
                    if (signedBy(toVerify, signingCert)) {
                        // Removed so one presented certificate is used at most once.
                        it.remove();
                        result.add(signingCert);
                        signerFound = true;
                        break;
                    }
                }
                if (!signerFound) {
                    // Running out of signers is accepted only after a trusted certificate was
                    // reached. Example: for leaf, intermediate and an unrelated certificate, with
                    // a trusted self-signed root that signed the intermediate, the result is leaf,
                    // intermediate, root, and the unrelated one is dropped.
                    if (!foundTrustedCertificate) {
                        throw new SSLPeerUnverifiedException(
                                new StringBuilder(40)
                                        .append("Failed to find a trusted cert that signed ")
                                        .append(toVerify).toString());
                    }
                    return result;
                }
                i++;
            }
        }
        throw new SSLPeerUnverifiedException(
                new StringBuilder(25).append("Certificate chain too long: ").append(result).toString());

    }

    @Override
    public boolean equals(Object other) {
        if (other != this) {
            return (other instanceof BasicCertificateChainCleaner) && ((BasicCertificateChainCleaner) other).trustRootIndex.equals(this.trustRootIndex);
        }
        return true;
    }

    @Override
    public int hashCode() {
        return this.trustRootIndex.hashCode();
    }
}

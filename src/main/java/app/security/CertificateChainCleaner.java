/*
 * Defines how a presented certificate chain is cleaned; get builds the basic cleaner, indexing the
 * issuers the trust manager accepts as trust roots.
 */
package app.security;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.tls.BasicTrustRootIndex;

public abstract class CertificateChainCleaner {

    public static CertificateChainCleaner get(X509TrustManager trustManager) {
        return new BasicCertificateChainCleaner(new BasicTrustRootIndex(trustManager.getAcceptedIssuers()));
    }

    public abstract List clean(List chain, String hostname) throws SSLPeerUnverifiedException;
}

package app.security;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import platform.Platform;

/**
 * Rebuilds a peer chain into a signed path ending at a trusted certificate. The platform chooses
 * the implementation.
 */
public abstract class CertificateChainCleaner {

    public static CertificateChainCleaner get(X509TrustManager trustManager) {
        return Platform.get().buildCertificateChainCleaner(trustManager);
    }

    public abstract List clean(List chain, String hostname) throws SSLPeerUnverifiedException;
}

/* Stand-in for the IKEv2 VPN engine's manager of trusted CA certificates: once loaded, connections may
 * trust the certificates that LocalCertificateStore keeps, those added later included. */
package org.strongswan.android.logic;

import org.strongswan.android.security.LocalCertificateStore;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;

public class TrustedCertificateManager {
    private static final TrustedCertificateManager INSTANCE = new TrustedCertificateManager();
    private volatile Map<String, X509Certificate> mCACerts = Collections.emptyMap();

    public static TrustedCertificateManager getInstance() {
        return INSTANCE;
    }

    public TrustedCertificateManager load() {
        // Reads only the local store, not the system or user CA certificates the engine's manager
        // also loads.
        mCACerts = LocalCertificateStore.getCertificates();
        return this;
    }

    public X509Certificate getCACertificateFromAlias(String alias) {
        return alias == null ? null : mCACerts.get(alias);
    }
}

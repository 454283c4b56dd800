/* Stand-in for the IKEv2 VPN engine's store of CA certificates that the user adds: it keeps them in
 * memory for the app's run, each under an alias made from the certificate's contents. */
package org.strongswan.android.security;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalCertificateStore {
    private static final Map<String, X509Certificate> CERTIFICATES = new ConcurrentHashMap<>();

    public boolean addCertificate(X509Certificate cert) {
        String alias = aliasOf(cert);
        if (alias == null) {
            return false;
        }
        CERTIFICATES.put(alias, cert);
        return true;
    }

    public String getCertificateAlias(X509Certificate cert) {
        String alias = aliasOf(cert);
        return alias != null && CERTIFICATES.containsKey(alias) ? alias : null;
    }

    public static Map<String, X509Certificate> getCertificates() {
        return Collections.unmodifiableMap(CERTIFICATES);
    }

    private static String aliasOf(X509Certificate cert) {
        if (cert == null) {
            return null;
        }
        try {
            return "local:" + new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())).toString(16);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}

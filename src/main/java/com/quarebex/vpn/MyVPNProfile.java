/*
 * Holds connection data shared across screens in static fields: the chosen location index, the
 * resolved server address and an open stream to the server's CA certificate. Callers must run
 * load_ip, then load_stream, then getMyVPNProfile, since each reads what the previous one stored.
 * The first two block and retry every second, so they belong on a worker thread.
 */
package com.quarebex.vpn;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.security.LocalCertificateStore;

public class MyVPNProfile {

    /**
     * Same order as the adapter's flag and country arrays, so index choose picks the host for the
     * row the user tapped.
     */
    private static String[] Domain_list = {"us.server-pool.example",
            "uk.server-pool.example",
            "ger.server-pool.example",
            "nl.server-pool.example",
            "sig.server-pool.example"};
    public static int choose = 0;
    public static String ip = null;
    public static InputStream Cert_stream = null;


    public static void load_ip(){
        // Retries without limit: an UnknownHostException waits one second and resolves again,
        // reading choose afresh on each try.
        while (true) {
            try{
                ip = InetAddress.getByName(Domain_list[choose]).getHostAddress();
                System.out.println("123123123");
                return;
            } catch (UnknownHostException e){
                System.out.println("eeeeeeee");
                LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(1));
            }
        }
    }
    public static void load_stream(){
        while (true) {
            try {
                // Builds a plain http URL on the address stored by load_ip.
                URL urlObject = new URL("http://" + ip + "/ca.cert.pem");
                System.out.println("JBJBJBJBJB");
                Cert_stream = urlObject.openConnection().getInputStream();
                return;

            } catch (MalformedURLException e) {
                System.out.println("eeeeeeee");

            } catch (IOException e) {
                System.out.println("eeeeeeee2222");
            }
            // Both failure cases fall through to this one-second pause before the next attempt;
            // success returns before reaching it.
            LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(1));
        }

    }


    /**
     * Builds an IKEv2 EAP profile for the resolved gateway, then parses the downloaded certificate
     * and adds it to the local certificate store. The alias the store reports for that certificate
     * becomes the profile's CA certificate.
     */
    public static VpnProfile getMyVPNProfile(){
        VpnProfile vpnProfile = new VpnProfile();
        vpnProfile.setVpnType(VpnType.IKEV2_EAP);
        vpnProfile.setGateway(ip);
        vpnProfile.setUsername("test");
        vpnProfile.setPassword("YOUR_VPN_PASSWORD");
        X509Certificate cert = parseCertificate(Cert_stream);
        LocalCertificateStore lc = new LocalCertificateStore();
        lc.addCertificate(cert);
        String alias = lc.getCertificateAlias(cert);
        vpnProfile.setCertificateAlias(alias);
        return vpnProfile;
    }
    /**
     * Returns null when the stream does not hold a valid X.509 certificate.
     */
    private static X509Certificate parseCertificate(InputStream inputStream) {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return (X509Certificate)factory.generateCertificate(inputStream);
        } catch (CertificateException e) { }
        return null;
    }
}

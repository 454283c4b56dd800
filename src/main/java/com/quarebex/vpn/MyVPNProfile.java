package com.quarebex.vpn;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.security.LocalCertificateStore;

public class MyVPNProfile {

    private static String[] Domain_list = {"us.server-pool.example",
            "uk.server-pool.example",
            "ger.server-pool.example",
            "nl.server-pool.example",
            "sig.server-pool.example"};
    public static int choose = 0;
    public static String ip = null;
    public static InputStream Cert_stream = null;


    public static void load_ip(){
        try{
            ip = InetAddress.getByName(Domain_list[choose]).getHostAddress();
            System.out.println("123123123");
        } catch (UnknownHostException e){
            System.out.println("eeeeeeee");
            load_ip();
        }
    }
    public static void load_stream(){
        try {
            String mURL = "http://" + ip + "/ca.cert.pem";
            URL urlObject = new URL(mURL);
            System.out.println("JBJBJBJBJB");
            URLConnection uc = urlObject.openConnection();
            InputStream in = uc.getInputStream();
            Cert_stream = in;

        } catch (MalformedURLException e) {
            System.out.println("eeeeeeee");
            load_stream();

        } catch (IOException e) {
            System.out.println("eeeeeeee2222");
            load_stream();
        }

    }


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
    private static X509Certificate parseCertificate(InputStream inputStream) {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return (X509Certificate)factory.generateCertificate(inputStream);
        } catch (CertificateException e) { }
        return null;
    }
}

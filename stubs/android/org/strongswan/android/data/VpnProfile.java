/* Stand-in for the IKEv2 VPN engine's VPN profile: the fields that the app sets and reads. */
package org.strongswan.android.data;

/**
 * Plain fields hold type, gateway, credentials and certificate alias, each stored and returned
 * unchanged by its accessors.
 */
public class VpnProfile {
    private VpnType mVpnType;
    private String mGateway, mUsername, mPassword, mCertificate;

    public VpnType getVpnType() {
        return mVpnType;
    }

    public void setVpnType(VpnType type) {
        mVpnType = type;
    }

    public String getGateway() {
        return mGateway;
    }

    public void setGateway(String gateway) {
        mGateway = gateway;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getCertificateAlias() {
        return mCertificate;
    }

    public void setCertificateAlias(String alias) {
        mCertificate = alias;
    }
}

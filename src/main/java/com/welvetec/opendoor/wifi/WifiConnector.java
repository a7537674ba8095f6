/*
 * Builds a Wi-Fi network configuration from an SSID, a password and an auth type, then asks the
 * WifiManager to join that network. WEP, WPA and WPA2 each fill in their own key and cipher
 * settings. Any other type, OPEN included, leaves the configuration null, and connect returns
 * false without calling the manager. Before adding a network, it looks for a saved one with the
 * same quoted SSID and reuses its network id, so repeated calls do not add duplicate entries.
 */
package com.welvetec.opendoor.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.welvetec.opendoor.Logger;

import java.util.Iterator;
import java.util.List;

public final class WifiConnector {
    /**
     * Set once in the constructor; every manager call in connect and findConfiguredNetwork goes
     * through it.
     */
    WifiManager wifiManager;

    public WifiConnector(WifiManager wifiManager) {
        super();
        this.wifiManager = wifiManager;
    }

    /**
     * Returns the result of enableNetwork, or of reconnect when enabling fails. For WEP and WPA2
     * the password must not be null, because matches is called on it.
     */
    public final boolean connect(String ssid, String password, int authtype) {
        WifiConfiguration config = null;

        config = new WifiConfiguration();
        // Clearing the bit sets means only the bits set in the matching branch below are allowed.
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();

        // The SSID is wrapped in double quotes; an unquoted one would be read as hex.
        config.SSID = "\"" + ssid + "\"";


        if (authtype == AuthType.WEP) {
            // 10, 26 or 58 hex digits are taken as a raw key and passed unquoted. Any other text is
            // quoted as an ASCII key.
            if (password.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}|[0-9A-Fa-f]{58}")) {
                // For example, "0123456789" (10 hex digits) is stored as is, while "secret"
                // becomes "\"secret\"".
                config.wepKeys[0] = password;
            } else {
                config.wepKeys[0] = '\"' + password + '\"';
            }
            config.allowedKeyManagement.set(0);
            config.wepTxKeyIndex = 0;
        } else if (authtype == AuthType.WPA) {
            config.preSharedKey = "\"" + password + '\"';
            config.hiddenSSID = true;
            config.allowedAuthAlgorithms.set(1);
            config.allowedGroupCiphers.set(3);
            config.allowedGroupCiphers.set(2);
            config.allowedGroupCiphers.set(0);
            config.allowedGroupCiphers.set(1);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.wepTxKeyIndex = 0;
        } else if (authtype == AuthType.WPA2) {
            // A 64-hex-digit string is used as a raw pre-shared key; any other text is quoted as a
            // passphrase.
            if (password.matches("[0-9A-Fa-f]{64}")) {
                config.preSharedKey = password;
            } else {
                config.preSharedKey = '\"' + password + '\"';
            }

            config.hiddenSSID = true;
            config.allowedAuthAlgorithms.set(0);
            config.allowedGroupCiphers.set(2);
            config.allowedKeyManagement.set(1);
            config.allowedPairwiseCiphers.set(1);
            config.status = WifiConfiguration.Status.ENABLED;
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

            config.priority = 1000;
        } else {
            // A null config makes the block below skip the manager entirely, so status stays
            // false.
            config = null;
        }


        boolean status = false;

        if (config != null) {
            // 已经连接过直接连这个配置
            WifiConfiguration configuredNetwork = findConfiguredNetwork(ssid);
            int newId;

            // The match is by SSID alone, so a saved entry is enabled with its stored key and
            // settings, not with the config just built.
            if (configuredNetwork != null) {
                newId = configuredNetwork.networkId;
            } else {
                newId = this.wifiManager.addNetwork(config);
                this.wifiManager.saveConfiguration();
            }

            status = this.wifiManager.enableNetwork(newId, true);
            if (!status) {
                // The result of reconnect replaces the failed enable result as the returned
                // status.
                status = this.wifiManager.reconnect();
            }

            Logger.log("QC202/WifiConnect", " Connect manager:" + status + " SSID:" + ssid);
        }

        return status;
    }


    /**
     * Walks the saved networks and compares each SSID with the quoted form that connect stores,
     * returning the first match or null. A null list, or an entry with a null SSID, throws inside
     * the try and also ends in null.
     */
    private WifiConfiguration findConfiguredNetwork(String SSID) {
        List<WifiConfiguration> wifiConfigurations = this.wifiManager.getConfiguredNetworks();

        try{
            Iterator wifiConfiguration = wifiConfigurations.iterator();
            WifiConfiguration configuration;

            do {
                if (!wifiConfiguration.hasNext()) {
                    return null;
                }

                configuration = (WifiConfiguration) wifiConfiguration.next();
            } while (!configuration.SSID.equals("\"" + SSID + "\""));

            return configuration;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Plain int constants passed to connect as authtype; only WPA, WPA2 and WEP produce a
     * configuration there.
     */
    public static final class AuthType {
        public static final int WPA = 1;
        public static final int WPA2 = 2;
        public static final int WEP = 3;
        public static final int OPEN = 4;
        private static final int[] VALUES = new int[]{1, 2, 3, 4};

        protected AuthType() {
        }
    }
}

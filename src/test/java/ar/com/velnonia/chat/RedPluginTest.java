/*
 * Checks Red.estado against network state set on the Robolectric shadows. The active network is
 * validated with 900 kbps downlink, its link properties carry one IPv4 address, one link-local
 * IPv6 address and a DNS server, and the operator is roaming. The helper returns the requested
 * keys of the result, joined by spaces. Red.instalador is checked against the reported installer
 * package.
 */
package ar.com.velnonia.chat;

import static android.net.NetworkCapabilities.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.*;
import android.net.wifi.*;
import android.telephony.*;

import com.getcapacitor.JSObject;

import java.net.InetAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

public class RedPluginTest extends AppTest {

    private final TelephonyManager tm = a.getSystemService(TelephonyManager.class);

    /** Red.estado con esa red activa: las claves pedidas. */
    private String estado(int transporte, String claves) throws Exception {
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), new NetworkCapabilities.Builder()
                .addTransportType(transporte).addCapability(NET_CAPABILITY_VALIDATED)
                .setLinkDownstreamBandwidthKbps(900).build());
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("wlan0");
        lp.addLinkAddress(new LinkAddress("192.0.2.10/24"));
        lp.addLinkAddress(new LinkAddress("fe80::1/64"));
        lp.addDnsServer(InetAddress.getByName("192.0.2.1"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        shadowOf(tm).setNetworkOperatorName("Movistar");
        shadowOf(tm).setIsNetworkRoaming(true);
        JSObject r = llamar("Red", "estado", "{}").getResultado();
        String s = "";
        // A missing key prints as null, which the hidden SSID case relies on.
        for (String k : claves.split(" ")) s += " " + r.opt(k);
        return s.trim().replace('"', '\'');
    }

    @Test
    public void estadoEnWifi() throws Exception {
        WifiInfo wi = ShadowWifiInfo.newInstance();
        shadowOf(wi).setSSID("Casa");
        shadowOf(wi).setRssi(-50);
        shadowOf(wi).setFrequency(5180);
        wi.setWifiStandard(ScanResult.WIFI_STANDARD_11AX);
        WifiManager wm = a.getApplicationContext().getSystemService(WifiManager.class);
        shadowOf(wm).setConnectionInfo(wi);
        // The link-local IPv6 address is not listed; -50 dBm maps to level 4, 11ax to WiFi 6 and
        // 5180 MHz to 5 GHz.
        assertEquals("wifi false true true 900 wlan0 ['192.0.2.10'] ['192.0.2.1'] Movistar true -50 4 WiFi 6 5 GHz Casa",
                estado(TRANSPORT_WIFI, "tipo vpn validada medida bajadaKbps interfaz ipsLocales"
                        + " dns operador roaming senalDbm senalNivel tecnologia wifiNombre"));
        // SSID oculto: sin nombre; una sección que falla da su error.
        shadowOf(wi).setSSID("<unknown ssid>");
        assertEquals("null", estado(TRANSPORT_WIFI, "wifiNombre"));
        // Without the wifi permission, the wifi section fails with a security exception in
        // errorWifi while the operator still shows.
        shadowOf(wm).setAccessWifiStatePermission(false);
        assertTrue(estado(TRANSPORT_WIFI, "operador errorWifi").startsWith("Movistar java.lang.Sec"));
    }

    @Test
    public void estadoEnCelular() throws Exception {
        shadowOf(tm).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(),
                new CellSignalStrengthGsm(-80, 0, 1), new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
                new CellSignalStrengthLte(-60, -95, -10, 10, 0, 15, 1), new CellSignalStrengthNr()));
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        // Without READ_PHONE_STATE, the technology comes from the signal reading, here 4G, even
        // though the data type is NR.
        assertEquals("celular 4G -95", estado(TRANSPORT_CELLULAR, "tipo tecnologia senalDbm"));
        // Con READ_PHONE_STATE gana la red de datos si no es de menor rango.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("5G", estado(TRANSPORT_CELLULAR, "tecnologia"));
    }

    @Test
    public void instaladorPlay() {
        // The store installer package is reported and recognized, giving play true.
        shadowOf(a.getPackageManager()).setInstallSourceInfo(a.getPackageName(), null, "com.android.vending");
        assertEquals("{'instalador':'com.android.vending','play':true}", respuesta("Red", "instalador", "{}"));
    }
}

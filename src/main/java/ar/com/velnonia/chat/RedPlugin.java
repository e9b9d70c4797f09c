/*
 * Builds snapshots of the device's network state and of its install source for the JavaScript
 * side. `estado` runs three stages in order: active-network capabilities and link properties, then
 * Wi-Fi details, then telephony. The `tipo` found in the first stage decides whether the Wi-Fi and
 * cellular-signal stages run. Each stage has its own try block, so a failure adds an `error…` key
 * and the later stages still run. Later stages may overwrite `senalDbm`, `senalNivel` and
 * `tecnologia` set earlier. `rango` and `tecnologiaDe` let the cellular stage pick the
 * highest-ranked technology. `instalador` reports which package installed the app.
 */
package ar.com.velnonia.chat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.InetAddress;

/**
 * Radiografía de la red vista desde la app nativa: tipo de conexión, señal (si la API la deja
 * ver), ancho de banda estimado del enlace, si la red está VALIDADA por el SO, si hay VPN,
 * direcciones locales y DNS, datos del Wi-Fi y del operador celular.
 */
@CapacitorPlugin(name = "Red")
public class RedPlugin extends Plugin {

    /**
     * Always resolves with whatever keys were gathered and never rejects, so the caller must check
     * for the `errorRed`, `errorWifi` and `errorCelular` keys.
     */
    @PluginMethod
    public void estado(PluginCall call) {
        JSObject out = new JSObject();
        final Context ctx = getContext();
        // Stays "ninguna" when there is no active network or no capabilities, or when an exception
        // hits before classification; both later stages test this value.
        String tipo = "ninguna";
        String tec = null;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network activa = cm != null ? cm.getActiveNetwork() : null;
            NetworkCapabilities caps = activa != null ? cm.getNetworkCapabilities(activa) : null;
            if (caps != null) {
                // The order of checks matters: a network carrying both Wi-Fi and VPN transports is
                // reported as "wifi", and "vpn" only wins when no physical transport is present.
                // The separate `vpn` flag below still reports the VPN.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) tipo = "wifi";
                else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) tipo = "celular";
                else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) tipo = "ethernet";
                else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) tipo = "vpn";
                else tipo = "otra";
                out.put("vpn", caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
                // Both bandwidth values are the system's estimates in Kbps, not measured
                // throughput.
                out.put("bajadaKbps", caps.getLinkDownstreamBandwidthKbps());
                out.put("subidaKbps", caps.getLinkUpstreamBandwidthKbps());
                // VALIDADA = el SO comprobó internet real en ESTA red (no solo "enganchó el AP").
                out.put(
                        "validada",
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                // Red medida = con cobro por uso (no tiene NOT_METERED).
                out.put(
                        "medida",
                        !caps.hasCapability(
                                NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
                // On Android 10+ the capabilities may carry a signal strength; `Integer.MIN_VALUE`
                // means unspecified, so the key is left out.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    int dbm = caps.getSignalStrength();
                    if (dbm != Integer.MIN_VALUE) out.put("senalDbm", dbm);
                }
            }
            LinkProperties lp =
                    activa != null ? cm.getLinkProperties(activa) : null;
            if (lp != null) {
                // Todas las IPs no link-local (IPv4 + IPv6).
                JSArray ips = new JSArray();
                // Link-local addresses such as fe80:: ones are skipped, so the array may hold IPv4
                // and global or unique-local IPv6 addresses, or be empty.
                for (LinkAddress la : lp.getLinkAddresses()) {
                    InetAddress a = la.getAddress();
                    if (!a.isLinkLocalAddress()) ips.put(a.getHostAddress());
                }
                out.put("ipsLocales", ips);
                out.put("interfaz", lp.getInterfaceName());
                // DNS que entregó la red.
                JSArray dns = new JSArray();
                for (InetAddress d : lp.getDnsServers()) dns.put(d.getHostAddress());
                out.put("dns", dns);
            }
        } catch (Exception e) {
            // Keys already put before the failure are kept, and `tipo` keeps whatever value it had
            // reached.
            out.put("errorRed", e.toString());
        }
        out.put("tipo", tipo);

        // Wi-Fi: RSSI, nivel, velocidad del enlace, banda y estándar (WiFi 4/5/6/7).
        if ("wifi".equals(tipo)) {
            try {
                WifiManager wm =
                        (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wi = wm != null ? wm.getConnectionInfo() : null;
                // A reading of -127 dBm or lower is treated as no Wi-Fi connection info, and then
                // none of the Wi-Fi keys are added.
                if (wi != null && wi.getRssi() > -127) {
                    // Overwrites any `senalDbm` taken from the network capabilities with the Wi-Fi
                    // RSSI.
                    out.put("senalDbm", wi.getRssi());
                    // Maps the RSSI onto five levels, 0 to 4, matching the 0-4 scale used for
                    // cellular bars.
                    out.put("senalNivel", WifiManager.calculateSignalLevel(wi.getRssi(), 5));
                    out.put("wifiMbps", wi.getLinkSpeed());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        out.put("wifiTxMbps", wi.getTxLinkSpeedMbps());
                    }
                    int mhz = wi.getFrequency();
                    out.put("wifiMhz", mhz);
                    // The band is chosen from the frequency thresholds, e.g. 6115 MHz gives "6
                    // GHz", 5180 gives "5 GHz", 2437 gives "2,4 GHz", and 0 or less gives null.
                    String banda = mhz >= 5925 ? "6 GHz" : mhz >= 4900 ? "5 GHz" : mhz > 0 ? "2,4 GHz" : null;
                    String estandar = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        int std = wi.getWifiStandard();
                        if (std == ScanResult.WIFI_STANDARD_11BE) estandar = "WiFi 7";
                        else if (std == ScanResult.WIFI_STANDARD_11AX) estandar = "WiFi 6";
                        else if (std == ScanResult.WIFI_STANDARD_11AC) estandar = "WiFi 5";
                        else if (std == ScanResult.WIFI_STANDARD_11N) estandar = "WiFi 4";
                    }
                    // Combines standard and band, e.g. 11ax at 5180 MHz gives "WiFi 6 5 GHz"; an
                    // unmapped standard at frequency 0 gives just "WiFi".
                    out.put("tecnologia", (estandar != null ? estandar : "WiFi") + (banda != null ? " " + banda : ""));
                    // Nombre (SSID) de la red actual; Android da "<unknown ssid>" si no lo deja
                    // ver: en ese caso lo omitimos.
                    String ssid = wi.getSSID();
                    // The SSID comes wrapped in double quotes, which are stripped, e.g. "\"Casa\""
                    // becomes Casa; any name containing "unknown" is omitted.
                    if (ssid != null && !ssid.contains("unknown")) {
                        out.put("wifiNombre", ssid.replace("\"", ""));
                    }
                }
            } catch (Exception e) {
                out.put("errorWifi", e.toString());
            }
        }

        // Celular: operador y roaming siempre; con red celular activa, además nivel de señal,
        // potencia (dBm) y tecnología de la celda (2G/3G/4G/5G).
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // Operator, SIM operator, MCC+MNC and roaming are reported for every connection
                // type, including Wi-Fi.
                out.put("operador", tm.getNetworkOperatorName());
                out.put("operadorSim", tm.getSimOperatorName());
                out.put("mccmnc", tm.getNetworkOperator());
                out.put("roaming", tm.isNetworkRoaming());
                if ("celular".equals(tipo)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        SignalStrength ss = tm.getSignalStrength();
                        if (ss != null) {
                            // Las barras del módem (0-4).
                            out.put("senalNivel", ss.getLevel());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // Tecnología = la de mayor rango entre las celdas informadas; su
                                // dBm se informa si es válido (excluye MAX y 0).
                                tec = null;
                                // Walks all reported cells and keeps the highest-ranked
                                // technology. Because `rango(null)` is 0, the first recognized
                                // cell always wins at first. For example, an LTE cell followed by
                                // an NR cell ends as "5G" with the NR cell's dBm.
                                for (CellSignalStrength c : ss.getCellSignalStrengths()) {
                                    String e = null;
                                    if (c instanceof CellSignalStrengthNr) e = "5G";
                                    else if (c instanceof CellSignalStrengthLte) e = "4G";
                                    else if (c instanceof CellSignalStrengthWcdma
                                            || c instanceof CellSignalStrengthTdscdma) e = "3G";
                                    else if (c instanceof CellSignalStrengthGsm
                                            || c instanceof CellSignalStrengthCdma) e = "2G";
                                    // The strict comparison means a second cell of the same
                                    // technology does not replace the first one's dBm.
                                    if (e != null && rango(e) > rango(tec)) {
                                        int dbm = c.getDbm();
                                        // A dBm value is only written when a cell becomes the best
                                        // so far, and only if it is neither `MAX_VALUE` nor 0;
                                        // otherwise any earlier value stays.
                                        if (dbm != Integer.MAX_VALUE && dbm != 0) out.put("senalDbm", dbm);
                                        tec = e;
                                    }
                                }
                            }
                        }
                    }
                    // Tipo de la red de datos, si es de rango igual o mayor.
                    if (getContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                            == PackageManager.PERMISSION_GRANTED) {
                        // Uses >= so the data network type replaces an equal or lower cell-based
                        // result. For example, cells that show only LTE while the data type is NR
                        // end as "5G". An exception here leaves `tec` unchanged.
                        try {
                            String ds = tecnologiaDe(tm.getDataNetworkType());
                            if (ds != null && rango(ds) >= rango(tec)) tec = ds;
                        } catch (Exception ignore) {
                        }
                    }
                    // `tecnologia` for cellular is only set when some technology was recognized;
                    // the Wi-Fi stage never ran in this branch, so nothing is overwritten.
                    if (tec != null) out.put("tecnologia", tec);
                }
            }
        } catch (Exception e) {
            out.put("errorCelular", e.toString());
        }
        call.resolve(out);
    }

    /** Rango creciente para comparar tecnologías (5G > 4G > 3G > 2G > desconocida). */
    private static int rango(String t) {
        // Null or any unrecognized text ranks 0, so any recognized technology beats it.
        if ("5G".equals(t)) return 4;
        if ("4G".equals(t)) return 3;
        if ("3G".equals(t)) return 2;
        if ("2G".equals(t)) return 1;
        return 0;
    }

    /** Mapea el tipo de red de DATOS (TelephonyManager.NETWORK_TYPE_*) a 2G/3G/4G/5G. */
    private static String tecnologiaDe(int t) {
        // Network types not listed, such as `NETWORK_TYPE_UNKNOWN`, return null, which the caller
        // ignores.
        switch (t) {
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            default:
                return null;
        }
    }

    /**
     * Paquete que instaló esta app (com.android.vending = Play Store, null = desconocido o
     * instalación manual).
     */
    @PluginMethod
    public void instalador(PluginCall call) {
        // Remains null if the lookup throws, for example when the package is not found.
        String pkg = null;
        try {
            PackageManager pm = getContext().getPackageManager();
            String miNombre = getContext().getPackageName();
            // Android 11+ reads the installing package from `InstallSourceInfo`; older versions
            // use `getInstallerPackageName`.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pkg = pm.getInstallSourceInfo(miNombre).getInstallingPackageName();
            } else {
                pkg = pm.getInstallerPackageName(miNombre);
            }
        } catch (Exception ignored) {
        }
        JSObject out = new JSObject();
        out.put("instalador", pkg);
        // True only for an exact match, so a null installer gives false.
        out.put("play", "com.android.vending".equals(pkg));
        call.resolve(out);
    }
}

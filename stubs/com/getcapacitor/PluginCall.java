// Stand-in (stubs/): one call of the web layer, with its JSON data and its answer.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginCall {

    private final JSObject datos;
    private volatile JSObject resultado;
    private volatile String error;

    public PluginCall(JSObject datos) { this.datos = datos != null ? datos : new JSObject(); }

    /** Falta la clave: def; null en JSON: null. */
    public String getString(String k, String def) {
        Object v = datos.opt(k);
        if (v == null) return def;
        // Here a JSON null gives null, while Capacitor's PluginCall gives the default, since NULL
        // is not a String.
        if (v == JSONObject.NULL) return null;
        return v instanceof String ? (String) v : def;
    }

    public String getString(String k) { return getString(k, null); }

    public Boolean getBoolean(String k, Boolean def) {
        Object v = datos.opt(k);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    public Long getLong(String k) {
        Object v = datos.opt(k);
        return v instanceof Number ? ((Number) v).longValue() : null;
    }

    public JSArray getArray(String k, JSArray def) {
        Object v = datos.opt(k);
        if (!(v instanceof JSONArray)) return def;
        try { return new JSArray(v.toString()); } catch (Exception e) { return def; }
    }

    public void resolve(JSObject r) { resultado = r != null ? r : new JSObject(); }

    public void resolve() { resolve(null); }

    public void reject(String msg) { error = msg; }

    // Lado web: lo que volvió.
    public JSObject getResultado() { return resultado; }

    public String getError() { return error; }
}

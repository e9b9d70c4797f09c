// Stand-in (stubs/): Capacitor's JSON object; put returns itself and throws no checked exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    public JSObject() {}

    public JSObject(String json) throws JSONException { super(json); }

    @Override
    public JSObject put(String k, boolean v) { return poner(k, v); }

    @Override
    public JSObject put(String k, int v) { return poner(k, v); }

    @Override
    public JSObject put(String k, long v) { return poner(k, v); }

    @Override
    public JSObject put(String k, double v) { return poner(k, v); }

    @Override
    public JSObject put(String k, Object v) { return poner(k, v); }

    private JSObject poner(String k, Object v) {
        // Throws on a rejected value, while Capacitor's JSObject drops the JSONException and
        // returns itself.
        try { super.put(k, v); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return this;
    }
}

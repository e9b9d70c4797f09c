// Stand-in (stubs/): base of a Capacitor plugin, attached to the BridgeActivity that loads it.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Plugin {

    BridgeActivity actividad;
    final Listeners oyentes = new Listeners();

    public void load() {}

    protected void handleOnDestroy() {}

    public Context getContext() { return actividad; }

    public Activity getActivity() { return actividad; }

    protected void notifyListeners(String evento, JSObject datos, boolean retainUntilConsume) {
        oyentes.emitir(evento, datos, retainUntilConsume);
    }

    /** El resultado vuelve al método @ActivityCallback de ese nombre. */
    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        actividad.iniciarParaResultado(this, call, intent, callbackName);
    }
}

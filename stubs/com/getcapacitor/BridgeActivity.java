// Stand-in (stubs/): Capacitor's host activity. Plugins registered before onCreate are made,
// attached and loaded there; handleOnDestroy runs at destroy; activity results go back to the
// plugin's @ActivityCallback method.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> registrados = new ArrayList<>();
    private final Map<Integer, Object[]> pendientes = new HashMap<>();
    private int siguienteCodigo = 1000;
    protected Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> clase) { registrados.add(clase); }

    public Bridge getBridge() { return bridge; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge();
        for (Class<? extends Plugin> c : registrados) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.actividad = this;
                bridge.agregar(p);
                p.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        for (Plugin p : bridge.getPlugins()) p.handleOnDestroy();
        super.onDestroy();
    }

    void iniciarParaResultado(Plugin p, PluginCall call, Intent intent, String metodo) {
        int codigo = siguienteCodigo++;
        pendientes.put(codigo, new Object[]{p, call, metodo});
        // Results return by request code through onActivityResult, while Capacitor registers an
        // ActivityResultLauncher for each @ActivityCallback method when a plugin loads.
        startActivityForResult(intent, codigo);
    }

    @Override
    protected void onActivityResult(int codigo, int resultado, Intent data) {
        Object[] pe = pendientes.remove(codigo);
        if (pe == null) { super.onActivityResult(codigo, resultado, data); return; }
        try {
            Method m = pe[0].getClass().getDeclaredMethod((String) pe[2], PluginCall.class, ActivityResult.class);
            if (!m.isAnnotationPresent(ActivityCallback.class)) throw new NoSuchMethodException((String) pe[2]);
            m.setAccessible(true);
            m.invoke(pe[0], pe[1], new ActivityResult(resultado, data));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

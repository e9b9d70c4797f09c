// Stand-in (stubs/): Capacitor's bridge between the loaded plugins and the web layer. The web
// layer's side: llamar(plugin, método, JSON) runs the @PluginMethod and gives the call with its
// answer; escuchar adds a listener of a plugin's event.
package com.getcapacitor;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public class Bridge {

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    void agregar(Plugin p) { plugins.put(p.getClass().getAnnotation(CapacitorPlugin.class).name(), p); }

    Collection<Plugin> getPlugins() { return plugins.values(); }

    public PluginCall llamar(String plugin, String metodo, String json) {
        PluginCall call;
        try { call = new PluginCall(new JSObject(json)); }
        catch (Exception e) { throw new IllegalArgumentException(json, e); }
        Plugin p = plugins.get(plugin);
        Method m = null;
        try { m = p != null ? p.getClass().getMethod(metodo, PluginCall.class) : null; }
        catch (NoSuchMethodException ignored) {}
        if (m == null || !m.isAnnotationPresent(PluginMethod.class)) {
            call.reject("No existe " + plugin + "." + metodo);
            return call;
        }
        // Runs the method at once on the caller's thread, unlike Capacitor, which queues plugin
        // calls on its own background thread.
        try { m.invoke(p, call); }
        catch (InvocationTargetException e) { throw new RuntimeException(e.getCause()); }
        catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        return call;
    }

    public void escuchar(String plugin, String evento, Consumer<JSObject> oyente) {
        plugins.get(plugin).oyentes.agregar(evento, oyente);
    }
}

// Stand-in (stubs/): the web layer's listeners of one source's events. An event sent with
// retainUntilConsume while nobody listens to it is held and handed to its first listener.
package com.getcapacitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Listeners {

    private final Map<String, List<Consumer<JSObject>>> oyentes = new HashMap<>();
    private final Map<String, List<JSObject>> retenidos = new HashMap<>();

    public synchronized void agregar(String evento, Consumer<JSObject> oyente) {
        oyentes.computeIfAbsent(evento, k -> new ArrayList<>()).add(oyente);
        List<JSObject> r = retenidos.remove(evento);
        if (r != null) r.forEach(oyente);
    }

    public synchronized void emitir(String evento, JSObject datos, boolean retener) {
        List<Consumer<JSObject>> l = oyentes.get(evento);
        if (l != null) l.forEach(o -> o.accept(datos));
        else if (retener) retenidos.computeIfAbsent(evento, k -> new ArrayList<>()).add(datos);
    }
}

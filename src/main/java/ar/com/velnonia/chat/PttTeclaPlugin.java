package ar.com.velnonia.chat;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashSet;
import java.util.Set;

/**
 * Puente del "handy PTT": lleva a la capa web las pulsaciones del botón PTT de equipos Android.
 *
 * Dos fuentes de input:
 *  - teclas hardware: MainActivity llama {@link #manejar(KeyEvent)}.
 *  - broadcasts PTT conocidos (ver {@link #AVISOS}).
 *
 * Listeners: "tecla" ({codigo, abajo}), "aprendida" ({codigo, nombre}), "salirRadio".
 */
@CapacitorPlugin(name = "PttTecla")
public class PttTeclaPlugin extends Plugin {

    /** Broadcasts conocidos: acción y si es tecla abajo ("1") o arriba ("0"). */
    private static final String[][] AVISOS = {
            {"android.intent.action.PTT.down",  "1"},
            {"android.intent.action.PTT.up",    "0"},
            {"com.sonim.intent.action.PTT_KEY_DOWN", "1"}, // Sonim
            {"com.sonim.intent.action.PTT_KEY_UP",   "0"},
            {"android.intent.action.PTT_DOWN",  "1"},
            {"android.intent.action.PTT_UP",    "0"},
            {"com.android.extKey.ptt.down",     "1"},
            {"com.android.extKey.ptt.up",       "0"},
    };

    /** Instancia viva, para que los servicios puedan avisar a la capa web. */
    static PttTeclaPlugin instancia;

    /**
     * Key codes chosen by the web layer through configurar. Outside learn mode, manejar consumes
     * and reports only these codes. While the set is empty, no hardware key is consumed.
     */
    private volatile Set<Integer> codigos = new HashSet<>();
    /**
     * Learn mode is one-shot. The next fresh key press is reported as "aprendida", and the flag
     * clears itself.
     */
    private boolean aprender = false;
    private BroadcastReceiver receptor;

    @Override
    public void load() {
        // This static field lets services reach the current plugin. A later load replaces it.
        instancia = this;
        receptor = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts carry no key code, so they are reported with codigo -1. Only the
                // first matching action counts.
                for (String[] a : AVISOS) {
                    if (a[0].equals(intent.getAction())) {
                        avisarTecla(-1, "1".equals(a[1]));
                        break;
                    }
                }
            }
        };
        IntentFilter f = new IntentFilter();
        // The filter holds exactly the actions in AVISOS, so onReceive only sees those.
        for (String[] a : AVISOS) f.addAction(a[0]);
        // RECEIVER_EXPORTED: los broadcasts PTT vienen de otro proceso.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // From API 33, a receiver for non-system broadcasts must declare its export flag.
            // Older versions take no flag.
            getContext().registerReceiver(receptor, f, Context.RECEIVER_EXPORTED);
        } else {
            getContext().registerReceiver(receptor, f);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Unregistering throws if the receiver is not registered. The error is ignored so teardown
        // still clears the static.
        try { getContext().unregisterReceiver(receptor); } catch (Exception ignored) {}
        // Clear the static only while it still points here, so a newer instance is kept.
        if (instancia == this) instancia = null;
    }

    @PluginMethod
    public void configurar(PluginCall call) {
        // The new list replaces the previous one instead of merging. A missing "codigos" leaves
        // the set empty.
        // Se arma un set nuevo y se reemplaza de una vez: la tecla (hilo de UI) nunca lo ve a medias.
        Set<Integer> nuevos = new HashSet<>();
        JSArray arr = call.getArray("codigos", new JSArray());
        for (int i = 0; i < arr.length(); i++) {
            // Entries that aren't integers are skipped without error.
            try { nuevos.add(arr.getInt(i)); } catch (Exception ignored) {}
        }
        codigos = nuevos;
        // Every configurar call also sets or clears learn mode. A missing flag turns it off.
        aprender = Boolean.TRUE.equals(call.getBoolean("aprender", false));
        call.resolve();
    }

    /**
     * Indica si la app puede usar intents de pantalla completa (Android 14+ requiere permiso)
     * y si el servicio de radio está corriendo.
     */
    @PluginMethod
    public void estadoRadio(PluginCall call) {
        JSObject ret = new JSObject();
        boolean puedeCompleta = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE))
                .canUseFullScreenIntent()
                : true; // <34: no hace falta permiso aparte
        ret.put("pantallaCompleta", puedeCompleta);
        ret.put("corriendo", RadioService.corriendo);
        call.resolve(ret);
    }

    /** Abre la pantalla de Android donde activar intents de pantalla completa (Android 14+). */
    @PluginMethod
    public void abrirAjusteRadio(PluginCall call) {
        try {
            Intent i;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                i = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
                        android.net.Uri.parse("package:" + getContext().getPackageName()));
            } else {
                i = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            }
            // Starting an activity from a non-activity context needs NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception ignored) {}
        // Resolves even when no settings screen could be opened, so the caller never sees an
        // error.
        call.resolve();
    }

    /**
     * Abre un ajuste del sistema para evitar que Android/OEM mate o frene la app en segundo plano.
     * tipo: notificaciones | bateria | autostart | permisos-xiaomi
     */
    @PluginMethod
    public void abrirAjusteSistema(PluginCall call) {
        // A missing or unknown tipo goes to the default branch.
        String tipo = call.getString("tipo", "notificaciones");
        String pkg = getContext().getPackageName();
        Intent i;
        switch (tipo) {
            case "bateria":
                i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        android.net.Uri.parse("package:" + pkg));
                break;
            case "autostart":
                // Gestor de inicio automático de MIUI.
                i = new Intent().setComponent(new android.content.ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                break;
            case "permisos-xiaomi":
                // Pantalla de permisos MIUI de la app.
                i = new Intent("miui.intent.action.APP_PERM_EDITOR")
                        .setClassName("com.miui.securitycenter",
                                "com.miui.permcenter.permissions.PermissionsEditorActivity")
                        .putExtra("extra_pkgname", pkg);
                break;
            default:
                // The app notification settings screen is used from API 26. Earlier versions get
                // app details instead.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    i = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, pkg);
                } else {
                    i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            android.net.Uri.parse("package:" + pkg));
                }
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        JSObject ret = new JSObject();
        // When the screen doesn't exist on the device, startActivity throws. App details is opened
        // instead and ok is false.
        try {
            getContext().startActivity(i);
            ret.put("ok", true);
        } catch (Exception e) {
            // Si la pantalla no existe en este equipo, ir a info de la app.
            try {
                getContext().startActivity(new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        android.net.Uri.parse("package:" + pkg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {}
            ret.put("ok", false);
        }
        // The manufacturer is returned whether or not a screen opened.
        ret.put("marca", android.os.Build.MANUFACTURER);
        call.resolve(ret);
    }

    /** Cierra las notificaciones de mensajes de los grupos indicados. */
    @PluginMethod
    public void cancelarAvisos(PluginCall call) {
        JSArray arr = call.getArray("grupos", new JSArray());
        StringBuilder g = new StringBuilder();
        for (int i = 0; i < arr.length(); i++) {
            // Each group gets a trailing comma, e.g. ["a","b"] → "a,b,". cancelar skips the empty
            // last piece. Non-string entries are dropped.
            try { g.append(arr.getString(i)).append(','); } catch (Exception ignored) {}
        }
        RadioMessagingService.cancelar(getContext(), g.toString());
        call.resolve();
    }

    /** Escala de fuente global del sistema (1 = normal). */
    @PluginMethod
    public void escalaLetra(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("escala", getContext().getResources().getConfiguration().fontScale);
        call.resolve(ret);
    }

    /** El frontend terminó la radio: avisa a MainActivity. */
    @PluginMethod
    public void radioTerminada(PluginCall call) {
        // Only runs when hosted by MainActivity; otherwise this step is skipped.
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).radioTerminada();
        // Cerrá la notificación de este canal.
        String canal = call.getString("canal");
        // The id must match mostrarHandy's ("ptt-" + canal).hashCode(). For example, canal "7"
        // cancels "ptt-7".hashCode().
        if (canal != null) {
            ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(("ptt-" + canal).hashCode());
        }
        call.resolve();
    }

    /** Lo usa MainActivity para empujar cada tecla a la capa web. Devuelve true si la consume. */
    boolean manejar(KeyEvent ev) {
        int k = ev.getKeyCode();
        // Nunca consumir back, home ni encendido
        if (k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_HOME
                || k == KeyEvent.KEYCODE_POWER) {
            return false;
        }
        // Learning takes only the first ACTION_DOWN, ignoring auto-repeats and up events. It runs
        // before the codigos check, so any key except back, home and power can be learned.
        if (aprender && ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() == 0) {
            aprender = false;
            JSObject data = new JSObject();
            data.put("codigo", k);
            data.put("nombre", KeyEvent.keyCodeToString(k));
            // The name comes from keyCodeToString, e.g. "KEYCODE_VOLUME_DOWN".
            notifyListeners("aprendida", data, false);
            return true; // consumir la tecla aprendida
        }
        // Keys not configured go back to the system untouched.
        if (!codigos.contains(k)) return false;
        if (ev.getRepeatCount() > 0) return true; // ignorar repeticiones mientras se mantiene
        // Only down and up are forwarded. Other actions on a configured key are consumed without
        // notice.
        if (ev.getAction() == KeyEvent.ACTION_DOWN)   avisarTecla(k, true);
        else if (ev.getAction() == KeyEvent.ACTION_UP) avisarTecla(k, false);
        return true;
    }

    /** Entrada de teclas desde un servicio. */
    static void teclaDesdeServicio(int codigo, boolean abajo) {
        // The field is read once into a local, so a concurrent null between check and use can't
        // matter. With no live plugin, the event is dropped.
        PttTeclaPlugin p = instancia;
        if (p != null) p.avisarTecla(codigo, abajo);
    }

    /** Avisa a la capa web que hay que salir de la radio. */
    static void avisarSalirRadio() {
        // Same single read as teclaDesdeServicio. With no live plugin, nothing is sent.
        PttTeclaPlugin p = instancia;
        if (p != null) p.notifyListeners("salirRadio", new JSObject(), false);
    }

    /**
     * Modo radio: inicia o detiene RadioService.
     */
    @PluginMethod
    public void modoRadio(PluginCall call) {
        // A missing "activo" stops the service.
        boolean activo = Boolean.TRUE.equals(call.getBoolean("activo", false));
        if (activo) {
            RadioService.iniciar(getContext(),
                    call.getString("titulo", "Radio"),
                    Boolean.TRUE.equals(call.getBoolean("volumen", false)));
        } else {
            RadioService.detener(getContext());
        }
        JSObject ret = new JSObject();
        ret.put("activo", activo);
        call.resolve(ret);
    }

    /**
     * Down and up share the "tecla" event. codigo is -1 for broadcasts.
     */
    private void avisarTecla(int codigo, boolean abajo) {
        JSObject data = new JSObject();
        data.put("codigo", codigo);
        data.put("abajo", abajo);
        notifyListeners("tecla", data, false);
    }
}

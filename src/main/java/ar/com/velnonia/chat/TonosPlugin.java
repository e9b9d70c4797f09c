/*
 * Stores tone and vibration choices per chat and per type in a private SharedPreferences file, and
 * turns them into Android notification channels. The app calls elegir to open the system ringtone
 * picker, whose result arrives in tonoElegido; guardar validates a key and writes or deletes its
 * entry; leer returns every entry; probar previews a sound. When notifications are built, the
 * static helpers are used: canalPara maps the first configured key to a channel id hashed from uri
 * and vibration, creating the channel if needed, and limpiarCanales deletes channels no entry
 * still maps to. Each value is "uri|vibracion|nombreTono|nombreChat", where an empty uri means
 * silence and "def" means the system default.
 */
package ar.com.velnonia.chat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// Tonos de notificación y llamada por CHAT (y tipo): en Android 8+ el sonido y la
// vibración son del CANAL, así que cada combinación tono+vibración distinta usa su
// propio canal.
@CapacitorPlugin(name = "Tonos")
public class TonosPlugin extends Plugin {

    /**
     * Preferences file shared by the plugin methods and by the static helpers called when
     * notifications are built.
     */
    static final String PREFS = "nw-tonos";

    // -------- lógica compartida ----

    /** Config para una clave: [uri, vibracion, nombreTono, nombreChat]. Clave ya normalizada. */
    static String[] config(Context ctx, String clave) {
        String v = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(clave, null);
        if (v == null) return null;
        // The -1 limit keeps trailing empty fields, so "def|normal||" splits into 4 elements
        // rather than 2.
        String[] p = v.split("\\|", -1);
        // A value with fewer than two fields counts as no config, so callers fall back to their
        // defaults.
        if (p.length < 2) return null;
        return p;
    }

    /** Patrón de vibración según la intensidad elegida. null = no vibrar. */
    static long[] patron(String vibracion) {
        if ("no".equals(vibracion)) return null;
        if ("corta".equals(vibracion)) return new long[]{0, 120};
        if ("larga".equals(vibracion)) return new long[]{0, 500, 200, 500};
        // Any other value, including guardar's default "normal", gets this medium pattern; each
        // array alternates a delay and a vibration length in milliseconds.
        return new long[]{0, 250, 150, 250};
    }

    /**
     * Returns the first 6 bytes of SHA-1 as 12 hex characters, so equal inputs always give the
     * same channel id; if hashing throws, it falls back to the hex String.hashCode.
     */
    static String hash(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
            StringBuilder h = new StringBuilder();
            for (int i = 0; i < 6; i++) h.append(String.format("%02x", d[i]));
            return h.toString();
        } catch (Exception e) {
            return Integer.toHexString(s.hashCode());
        }
    }

    /**
     * Canal con el sonido/vibración elegidos para alguna de estas claves (primera que
     * tenga config gana). Crea el canal al vuelo si no existe. Sin config → el canal base.
     */
    static String canalPara(Context ctx, String[] claves, boolean llamada, String base) {
        // Keys are tried in order and null keys are skipped; the first key with a config wins.
        String[] cfg = null;
        for (String k : claves) {
            if (k == null) continue;
            cfg = config(ctx, k);
            if (cfg != null) break;
        }
        // Channels do not exist below Android 8, so the base channel is returned there even when a
        // config exists.
        if (cfg == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return base;
        String uri = cfg[0], vib = cfg[1], nombre = cfg.length > 2 ? cfg[2] : "";
        // The id depends only on type, uri and vibration, e.g. "nwt-m-" plus 12 hex characters.
        // Renaming a tone therefore reuses the existing channel, which keeps its old display name.
        String id = "nwt-" + (llamada ? "l-" : "m-") + hash(uri + "|" + vib);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // A channel's sound and vibration cannot be changed once created, so it is only built when
        // absent; different settings always produce a new id instead.
        if (nm.getNotificationChannel(id) == null) {
            NotificationChannel ch = new NotificationChannel(id,
                (llamada ? "Llamadas" : "Mensajes") + " · "
                    + (uri.isEmpty() ? "silencio" : (nombre.isEmpty() ? "tono elegido" : nombre))
                    + ("no".equals(vib) ? " · sin vibrar" : ""),
                NotificationManager.IMPORTANCE_HIGH);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Empty uri gives no sound (silent channel), "def" resolves to the system default for
            // the type, anything else is parsed as a URI.
            Uri sonido = uri.isEmpty() ? null
                : ("def".equals(uri) ? RingtoneManager.getDefaultUri(llamada ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(uri));
            // Audio attributes are only passed together with a non-null sound; the usage is
            // ringtone for calls and notification otherwise.
            ch.setSound(sonido, sonido != null ? RadioMessagingService.attrs(llamada ? AudioAttributes.USAGE_NOTIFICATION_RINGTONE : AudioAttributes.USAGE_NOTIFICATION) : null);
            long[] pat = patron(vib);
            ch.enableVibration(pat != null);
            if (pat != null) ch.setVibrationPattern(pat);
            ch.enableLights(true);
            ch.setLightColor(0xFF14B8A6);
            nm.createNotificationChannel(ch);
        }
        return id;
    }

    /** Nombre para mostrar en la notificación (cache local, sin red). */
    static String nombreChat(Context ctx, String clave) {
        // Returns the fourth field only when it exists and is non-empty; otherwise null, so the
        // caller uses its own name.
        String[] cfg = config(ctx, clave);
        if (cfg != null && cfg.length > 3 && !cfg[3].isEmpty()) return cfg[3];
        return null;
    }

    /** Borra los canales "nwt-" cuya combinación ya no se usa (al reemplazar/borrar un tono). */
    static void limpiarCanales(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Rebuilds every id still in use with the same formula as canalPara; keys "llamada" and
        // "llamada:<id>" both map to call channels.
        Set<String> vivos = new HashSet<>();
        for (Map.Entry<String, ?> e : ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll().entrySet()) {
            String[] p = String.valueOf(e.getValue()).split("\\|", -1);
            if (p.length < 2) continue;
            boolean llamada = e.getKey().startsWith("llamada");
            vivos.add("nwt-" + (llamada ? "l-" : "m-") + hash(p[0] + "|" + p[1]));
        }
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Only "nwt-" channels are deleted, so base channels passed to canalPara are never
        // removed.
        for (NotificationChannel ch : nm.getNotificationChannels())
            if (ch.getId().startsWith("nwt-") && !vivos.contains(ch.getId()))
                nm.deleteNotificationChannel(ch.getId());
    }

    // -------- llamadas desde la app --------

    @PluginMethod
    public void elegir(PluginCall call) {
        // Any tipo other than "llamada", including none, is treated as a notification tone.
        boolean llamada = "llamada".equals(call.getString("tipo"));
        Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
            llamada ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
            call.getString("titulo", llamada ? "Tono de llamada" : "Tono de notificación"));
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
            RingtoneManager.getDefaultUri(llamada ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION));
        String actual = call.getString("actual");
        // Without "actual" nothing is preselected; an empty value preselects silence, and "def"
        // preselects the default entry.
        if (actual != null) {
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                actual.isEmpty() ? null
                    : ("def".equals(actual) ? RingtoneManager.getDefaultUri(llamada ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(actual)));
        }
        // The string must match the callback method name, because the result is routed to
        // tonoElegido by name.
        startActivityForResult(call, i, "tonoElegido");
    }

    @ActivityCallback
    private void tonoElegido(PluginCall call, ActivityResult res) {
        // The saved call can be null when the result arrives, in which case there is nothing to
        // resolve.
        if (call == null) return;
        // Cancelling resolves with cancelado: true instead of rejecting, so the app can tell it
        // apart from an error.
        if (res.getResultCode() != Activity.RESULT_OK || res.getData() == null) {
            JSObject r = new JSObject(); r.put("cancelado", true);
            call.resolve(r);
            return;
        }
        Uri picked = res.getData().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        JSObject r = new JSObject();
        // The picker returns a null URI when silence is chosen; it becomes an empty uri, the same
        // silence convention canalPara uses.
        if (picked == null) {
            r.put("uri", ""); r.put("nombre", "Silencio");
        } else {
            // A default URI is saved as "def" so the choice keeps following the system default; if
            // the title lookup fails, the name stays "Tono".
            boolean defecto = RingtoneManager.isDefault(picked);
            r.put("uri", defecto ? "def" : picked.toString());
            String nombre = "Tono";
            try {
                Ringtone t = RingtoneManager.getRingtone(getContext(), picked);
                if (t != null) nombre = t.getTitle(getContext());
            } catch (Exception e) {}
            r.put("nombre", defecto ? "Predeterminado (" + nombre + ")" : nombre);
        }
        call.resolve(r);
    }

    @PluginMethod
    public void guardar(PluginCall call) {
        String clave = call.getString("clave");
        // Only the fixed keys or chat:/llamada: followed by 8–40 letters, digits or hyphens are
        // accepted, e.g. "chat:abc12345" passes and "chat:abc" fails.
        if (clave == null || !clave.matches("^(msj|grupo|llamada|chat:[A-Za-z0-9-]{8,40}|llamada:[A-Za-z0-9-]{8,40})$")) {
            call.reject("clave inválida"); return;
        }
        SharedPreferences.Editor ed = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (call.getBoolean("borrar", false)) ed.remove(clave);
        else {
            String uri = call.getString("uri", "def");
            String vib = call.getString("vibracion", "normal");
            String nombreTono = call.getString("nombreTono", "");
            String nombreChat = call.getString("nombreChat", "");
            // Pipes in the names are replaced with spaces so the value always splits into exactly
            // four fields; a null uri is stored empty, meaning silence.
            ed.putString(clave, (uri == null ? "" : uri) + "|" + vib + "|"
                + nombreTono.replace("|", " ") + "|" + nombreChat.replace("|", " "));
        }
        ed.apply();
        // apply updates the in-memory preferences at once, so the cleanup already sees this write
        // or removal.
        limpiarCanales(getContext());
        call.resolve();
    }

    @PluginMethod
    public void leer(PluginCall call) {
        JSObject r = new JSObject();
        for (Map.Entry<String, ?> e : getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll().entrySet()) {
            String[] p = String.valueOf(e.getValue()).split("\\|", -1);
            // Entries with fewer than two fields are skipped; missing names are returned as empty
            // strings.
            if (p.length < 2) continue;
            JSObject o = new JSObject();
            o.put("uri", p[0]); o.put("vibracion", p[1]);
            o.put("nombreTono", p.length > 2 ? p[2] : ""); o.put("nombreChat", p.length > 3 ? p[3] : "");
            r.put(e.getKey(), o);
        }
        call.resolve(r);
    }

    // Probar desde la propia pantalla (sin notificación ni vibración).
    private Ringtone sonando;
    /**
     * Stops any preview still playing first, so only one tone sounds at a time.
     */
    @PluginMethod
    public void probar(PluginCall call) {
        try {
            if (sonando != null) sonando.stop();
            String uri = call.getString("uri", "def");
            boolean llamada = "llamada".equals(call.getString("tipo"));
            // An empty uri means silence, so the call resolves without playing anything.
            if (uri == null || uri.isEmpty()) { call.resolve(); return; }
            Uri u = "def".equals(uri) ? RingtoneManager.getDefaultUri(llamada ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION)
                                      : Uri.parse(uri);
            sonando = RingtoneManager.getRingtone(getContext(), u);
            if (sonando != null) {
                sonando.play();
                // corte a los 4 s
                final Ringtone r = sonando;
                new Handler(Looper.getMainLooper()).postDelayed(() -> { try { r.stop(); } catch (Exception e) {} }, 4000);
            }
            call.resolve();
        } catch (Exception e) {
            // Any failure while resolving or playing the tone rejects the call with the exception
            // message.
            call.reject(e.getMessage());
        }
    }
}

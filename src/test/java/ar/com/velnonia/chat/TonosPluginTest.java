/*
 * Drives the Tonos plugin through the bridge as the web layer would. It checks the plugin's
 * answers, the picker it starts, the stored settings, its notification channels and its test
 * playback. elegir also answers the ringtone picker that the call opens. It returns the intent's
 * extras together with the answer, with double quotes made single to match the single-quoted JSON
 * the tests write.
 */
package ar.com.velnonia.chat;

import static android.media.RingtoneManager.*;
import static android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
import static android.provider.Settings.System.DEFAULT_RINGTONE_URI;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.getcapacitor.PluginCall;

import java.util.List;

import org.junit.Test;

public class TonosPluginTest extends AppTest {

    /**
     * resultado is the activity result code handed back: -1 is RESULT_OK and 0 is RESULT_CANCELED.
     */
    private String elegir(String json, int resultado, Uri elegido) {
        PluginCall c = llamar("Tonos", "elegir", json);
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ACTION_RINGTONE_PICKER, i.getAction());
        shadowOf(a).receiveResult(i, resultado, new Intent().putExtra(EXTRA_RINGTONE_PICKED_URI, elegido));
        return i.getExtras().get(EXTRA_RINGTONE_TYPE) + " " + i.getStringExtra(EXTRA_RINGTONE_TITLE) + " "
                + i.getExtras().get(EXTRA_RINGTONE_DEFAULT_URI) + " " + i.getExtras().get(EXTRA_RINGTONE_EXISTING_URI)
                + " " + c.getResultado().toString().replace('"', '\'');
    }

    private String canal(boolean llamada, String... claves) { return TonosPlugin.canalPara(a, claves, llamada, "base"); }

    private String guardar(String json) { return llamar("Tonos", "guardar", json).getError(); }

    @Test
    public void elegir() {
        // Type 1 is TYPE_RINGTONE; picking the default ringtone answers uri 'def' and a name
        // beginning "Predeterminado (".
        assertTrue(elegir("{'tipo':'llamada','titulo':'Timbre','actual':'t1'}", -1, DEFAULT_RINGTONE_URI).startsWith(
                "1 Timbre " + DEFAULT_RINGTONE_URI + " t1 {'uri':'def','nombre':'Predeterminado ("));
        // Without tipo the type is 2 (TYPE_NOTIFICATION); an empty actual gives no existing URI,
        // and a null pick answers uri '' as silence.
        assertEquals("2 Tono de notificación " + DEFAULT_NOTIFICATION_URI + " null {'uri':'','nombre':'Silencio'}",
                elegir("{'actual':''}", -1, null));
        assertTrue(elegir("{}", 0, null).endsWith("{'cancelado':true}"));
    }

    @Test
    public void guardarYLeer() {
        String[] claves = {"msj", "grupo", "llamada", "chat:abcd1234", "llamada:abcd-1234", "chat:corto", "otra", ""};
        for (int i = 0; i < claves.length; i++) {
            // Only the first five keys are accepted; the rest fail with "clave inválida".
            assertEquals(claves[i], i < 5 ? null : "clave inválida", guardar("{'clave':'" + claves[i] + "'}"));
        }
        guardar("{'clave':'msj','uri':'t1','vibracion':'corta','nombreTono':'A|B','nombreChat':'C|D'}");
        guardar("{'clave':'grupo','borrar':true}");
        String r = respuesta("Tonos", "leer", "{}");
        // A '|' in either name comes back as a space.
        assertTrue(r, r.contains("'msj':{'uri':'t1','vibracion':'corta','nombreTono':'A B','nombreChat':'C D'}"));
        // 'llamada', saved with only its key, reads back uri 'def' and vibracion 'normal'.
        assertTrue(r, r.contains("'llamada':{'uri':'def','vibracion':'normal'") && !r.contains("'grupo'"));
    }

    @Test
    public void canalParaYLimpiarCanales() {
        var nm = a.getSystemService(NotificationManager.class);
        // Each string ends the clave value early, so guardar gets e.g.
        // {'clave':'chat:aaaaaaaa','uri':'t1'}.
        for (String c : new String[]{"chat:aaaaaaaa','uri':'t1", "chat:bbbbbbbb','uri':'t1", "llamada','uri':'t1",
                "grupo','uri':'','vibracion':'no"}) guardar("{'clave':'" + c + "'}");
        String msj = canal(false, null, "chat:aaaaaaaa");
        String llamada = canal(true, "llamada");
        // Chats with the same settings share one channel, but a call with the same uri gets a
        // different one.
        assertEquals(msj, canal(false, "chat:bbbbbbbb"));
        assertNotEquals(msj, llamada);
        var mudo = nm.getNotificationChannel(canal(false, "grupo"));
        assertFalse(mudo.getSound() != null || mudo.shouldVibrate());
        // Neither key was saved in this test, so the fallback comes back.
        assertEquals("base", canal(false, "chat:cccccccc", "msj"));
        // Un canal se borra cuando ninguna clave lo usa.
        guardar("{'clave':'chat:aaaaaaaa','uri':'t2'}");
        guardar("{'clave':'chat:bbbbbbbb','borrar':true}");
        assertNull(nm.getNotificationChannel(msj));
        assertNotNull(nm.getNotificationChannel(llamada));
    }

    @Test
    public void probarCortaALos4s() {
        a.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        List<MediaPlayer> creados = reproductores(DEFAULT_NOTIFICATION_URI);
        llamar("Tonos", "probar", "{'uri':''}");
        assertTrue(creados.isEmpty());
        llamar("Tonos", "probar", "{'uri':'def'}");
        // Still playing at 3.9 s and stopped by 4.1 s, so playback is cut at about 4 s.
        esperar(3900);
        assertTrue(creados.get(0).isPlaying());
        esperar(200);
        assertFalse(creados.get(0).isPlaying());
    }
}

/*
 * Tests how PttTeclaPlugin handles keys, broadcasts and settings calls. The 'tecla' and
 * 'aprendida' events are recorded as the event name followed by its JSON in single quotes. Keys go
 * through MainActivity.dispatchKeyEvent, so a true return means the plugin consumed the key. PTT
 * broadcasts from other apps map to code -1, settings calls open system screens, and the radio
 * helpers cancel notifications and drop the lock-screen flags.
 */
package ar.com.velnonia.chat;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PttTeclaPluginTest extends AppTest {

    private final List<String> eventos = new ArrayList<>();

    @Before
    public void escuchar() {
        for (String e : new String[]{"tecla", "aprendida"}) {
            a.getBridge().escuchar("PttTecla", e, d -> eventos.add(e + d.toString().replace('"', '\'')));
        }
    }

    private boolean tecla(int accion, int codigo, int repeticion) {
        // The arguments are downTime, eventTime, action, code and repeat count; a repeat count
        // above 0 marks an auto-repeat.
        return a.dispatchKeyEvent(new KeyEvent(0, 0, accion, codigo, repeticion));
    }

    @Test
    public void teclasDeHardware() {
        // The non-numeric 'x' does not stop 131 from being configured.
        llamar("PttTecla", "configurar", "{'codigos':[131, 'x']}");
        // All three presses are consumed, but the repeat with count 1 emits no event: only the
        // down and the up show up in the event list.
        assertTrue(tecla(ACTION_DOWN, 131, 0) && tecla(ACTION_DOWN, 131, 1) && tecla(ACTION_UP, 131, 0));
        // An unconfigured key is passed on.
        assertFalse(tecla(ACTION_DOWN, KEYCODE_A, 0));
        assertEquals("[tecla{'codigo':131,'abajo':true}, tecla{'codigo':131,'abajo':false}]", eventos.toString());
        eventos.clear();
        // Aprender una vez; nunca atrás, inicio ni encendido; la lista se reemplaza.
        llamar("PttTecla", "configurar", "{'codigos':[4,3,26],'aprender':true}");
        for (int k : new int[]{KEYCODE_BACK, KEYCODE_HOME, KEYCODE_POWER}) {
            assertFalse(PttTeclaPlugin.instancia.manejar(new KeyEvent(ACTION_DOWN, k)));
        }
        // F2, code 132, is the key pressed while learning, and it is consumed.
        assertTrue(tecla(ACTION_DOWN, KEYCODE_F2, 0));
        assertFalse(tecla(ACTION_DOWN, KEYCODE_F2, 0) || tecla(ACTION_DOWN, 131, 0));
        // Learning emits a single aprendida event carrying the code and its KeyEvent name, and no
        // tecla event.
        assertEquals("[aprendida{'codigo':132,'nombre':'" + keyCodeToString(132) + "'}]", eventos.toString());
    }

    @Test
    public void avisosDeOtrasApps() {
        // Each down or up action from other apps arrives as code -1, with abajo false exactly when
        // the action ends in up or UP.
        for (String x : ("android.intent.action.PTT.down android.intent.action.PTT.up com.sonim.intent.action.PTT_KEY_DOWN "
                + "com.sonim.intent.action.PTT_KEY_UP android.intent.action.PTT_DOWN android.intent.action.PTT_UP "
                + "com.android.extKey.ptt.down com.android.extKey.ptt.up").split(" ")) {
            a.sendBroadcast(new Intent(x));
            // esperar(0) runs the queued broadcast on the main looper before the event is checked.
            esperar(0);
            assertTrue(eventos.remove(0).equals("tecla{'codigo':-1,'abajo':" + !x.matches(".*(up|UP)") + "}"));
        }
        // After destroy, the broadcast receiver no longer delivers events.
        control.pause().stop().destroy();
        a.sendBroadcast(new Intent("android.intent.action.PTT.down"));
        esperar(0);
        assertTrue(eventos.isEmpty());
    }

    @Test
    public void ajustes() {
        // estadoRadio reports whether full-screen intents are allowed and that the radio service
        // is not running.
        assertEquals("{'pantallaCompleta':" + a.getSystemService(NotificationManager.class).canUseFullScreenIntent() + ",'corriendo':false}",
                respuesta("PttTecla", "estadoRadio", "{}"));
        llamar("PttTecla", "abrirAjusteRadio", "{}");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT package:ar.com.velnonia.chat",
                i.getAction() + " " + i.getData());
        String marca = ",'marca':'" + android.os.Build.MANUFACTURER + "'}";
        // Each tipo answers ok true with the device manufacturer and opens a matching screen,
        // checked by one regex over action, component and extras.
        for (String tipo : "notificaciones bateria autostart permisos-xiaomi".split(" ")) {
            assertEquals("{'ok':true" + marca, respuesta("PttTecla", "abrirAjusteSistema", "{'tipo':'" + tipo + "'}"));
            i = shadowOf(a).getNextStartedActivity();
            assertTrue(tipo, (i.getAction() + i.getComponent() + i.getExtras()).matches(
                    ".*(NOTIFICATION_SETTINGS.*ar.com.velnonia.chat|DETAILS_SETTINGS|AutoStart|APP_PERM_EDITOR.*chat).*"));
        }
        // Sin pantalla para el tipo: info de la app y ok false.
        shadowOf(a.getApplication()).checkActivities(true);
        ComponentName info = new ComponentName("android", "Info");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(info);
        // The filter matches package: data with the default category, which is what the app
        // details intent carries.
        IntentFilter filtro = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filtro.addDataScheme("package");
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(info, filtro);
        assertEquals("{'ok':false" + marca, respuesta("PttTecla", "abrirAjusteSistema", "{'tipo':'autostart'}"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void avisosEscalaYRadioTerminada() throws Exception {
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        Notification n = new Notification.Builder(a, "mensajes-nw").setSmallIcon(R.drawable.ic_stat_chat).build();
        // Each notification is posted with the hashCode of its tag as id, the same id the plugin
        // cancels by group.
        for (String id : "a b c ptt-7".split(" ")) nm.notify(id.hashCode(), n);
        llamar("PttTecla", "cancelarAvisos", "{'grupos':['a','b']}");
        // Groups a and b are cancelled; c and ptt-7 remain.
        assertEquals(2, shadowOf(nm).size());
        assertNotNull(shadowOf(nm).getNotification("c".hashCode()));

        // escalaLetra echoes the system font scale.
        RuntimeEnvironment.setFontScale(1.5f);
        assertEquals("{'escala':1.5}", respuesta("PttTecla", "escalaLetra", "{}"));

        MainActivity radio = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("chatnetwelo://ptt/7"))).setup().get();
        assertTrue(shadowOf(radio).getShowWhenLocked() && shadowOf(radio).getTurnScreenOn());
        // radioTerminada for canal 7 clears both flags and also cancels the ptt-7 notification.
        radio.getBridge().llamar("PttTecla", "radioTerminada", "{'canal':'7'}");
        assertFalse(shadowOf(radio).getShowWhenLocked() || shadowOf(radio).getTurnScreenOn());
        assertNull(shadowOf(nm).getNotification("ptt-7".hashCode()));
    }
}

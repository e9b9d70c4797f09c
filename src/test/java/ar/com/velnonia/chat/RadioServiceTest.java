/*
 * Tests radio mode. PttTecla.modoRadio starts RadioService, which holds a wake lock, shows a
 * foreground notification with an exit action and keeps a MediaSession active. The test reads that
 * session by reflection and calls its non-public dispatch methods as the system would: a headset
 * button maps to tecla code -3 and volume adjustments to code -2. Turning radio off or tapping
 * exit must release everything.
 */
package ar.com.velnonia.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

public class RadioServiceTest extends AppTest {

    private final List<String> teclas = new ArrayList<>();
    private MediaSession sesion;

    /** Como el sistema: entrega a la sesión un botón o un ajuste de volumen. */
    private void sistema(String metodo, Class<?> tipo, Object arg) throws Exception {
        // These dispatch methods are not public, hence getDeclaredMethod and setAccessible.
        Method m = MediaSession.class.getDeclaredMethod(metodo, RemoteUserInfo.class, tipo);
        m.setAccessible(true);
        m.invoke(sesion, new RemoteUserInfo("sistema", 0, 0), arg);
        // Drains the main looper so that callbacks queued by the session run before the next step.
        esperar(0);
    }

    private void boton(int accion, int repeticion) throws Exception {
        sistema("dispatchMediaButton", Intent.class, new Intent().putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(0, 0, accion, KeyEvent.KEYCODE_HEADSETHOOK, repeticion)));
    }

    private boolean corriendo() {
        return llamar("PttTecla", "estadoRadio", "{}").getResultado().optBoolean("corriendo");
    }

    @Test
    public void modoRadio() throws Exception {
        a.getBridge().escuchar("PttTecla", "tecla", d -> teclas.add(d.opt("codigo") + "" + d.opt("abajo")));
        assertFalse(corriendo());
        assertEquals("{'activo':true}", respuesta("PttTecla", "modoRadio", "{'activo':true,'titulo':'Canal 1','volumen':true}"));
        // modoRadio only requests the service start; the test builds the service from that intent
        // and runs onStartCommand itself.
        var sc = Robolectric.buildService(RadioService.class,
                shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals("NexWelo activo · Canal 1 nexwelo-activo Salir de la radio", n.extras.get(Notification.EXTRA_TITLE)
                + " " + n.getChannelId() + " " + n.actions[0].title);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        var wl = ShadowPowerManager.getLatestWakeLock();
        Field f = RadioService.class.getDeclaredField("sesion");
        f.setAccessible(true);
        sesion = (MediaSession) f.get(sc.get());
        assertTrue(wl.isHeld() && sesion.isActive() && corriendo());

        boton(KeyEvent.ACTION_DOWN, 0);
        boton(KeyEvent.ACTION_DOWN, 1);
        // Down, a repeat, then up on the headset hook make one press: -3true, then -3false.
        boton(KeyEvent.ACTION_UP, 0);
        // El volumen queda apretado hasta 650 ms después del último ajuste.
        sistema("dispatchAdjustVolume", int.class, 1);
        // Worked timing: +1 at 0 ms presses -2, and -1 at 400 ms restarts the 650 ms wait, so the
        // release is due at 1050 ms; at 1000 ms it has not come, and at 1050 ms it has.
        esperar(400);
        sistema("dispatchAdjustVolume", int.class, -1);
        esperar(600);
        assertEquals("[-3true, -3false, -2true]", teclas.toString());
        esperar(50);
        assertEquals("[-3true, -3false, -2true, -2false]", teclas.toString());

        // Al apagar la radio se suelta el volumen apretado y se libera todo.
        sistema("dispatchAdjustVolume", int.class, 1);
        // Turning radio off while volume is held emits the pending release before the service
        // stops.
        llamar("PttTecla", "modoRadio", "{'activo':false}");
        assertEquals(RadioService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        // destroy releases the wake lock and deactivates the session.
        sc.destroy();
        assertEquals("[-3true, -3false, -2true, -2false, -2true, -2false]", teclas.toString());
        assertFalse(wl.isHeld() || sesion.isActive() || corriendo());
    }

    @Test
    public void salirDeLaRadio() {
        List<String> salir = new ArrayList<>();
        a.getBridge().escuchar("PttTecla", "salirRadio", d -> salir.add("salir"));
        llamar("PttTecla", "modoRadio", "{'activo':true}");
        var sc = Robolectric.buildService(RadioService.class,
                shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        // Redelivering the exit action's saved intent emits salirRadio and makes the service stop
        // itself.
        sc.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertEquals("[salir]", salir.toString());
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        sc.destroy();
    }
}

/*
 * Feeds data messages straight to RadioMessagingService.onMessageReceived while the activity is
 * paused, so the app counts as being in the background, then inspects the posted notifications.
 * tipo picks the path: ptt posts on handy-ptt or handy-alerta, msj and llamada use a channel that
 * depends on saved tones, leido cancels groups, and anything else goes to the push plugin. Each
 * notification id is the hashCode of its tag.
 */
package ar.com.velnonia.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RadioMessagingServiceTest extends AppTest {

    /**
     * The service is built and created on its own, apart from the activity.
     */
    private final RadioMessagingService fcm = Robolectric.buildService(RadioMessagingService.class).create().get();
    private final NotificationManager nm = a.getSystemService(NotificationManager.class);

    @Before
    public void enSegundoPlano() { control.pause(); }

    /** Llega un mensaje de datos "clave=valor ..." y devuelve la notificación con ese id. */
    private Notification recibir(String datos, String id) {
        Bundle b = new Bundle();
        // Each token splits on '=', so values cannot contain spaces or '='.
        for (String kv : datos.split(" ")) b.putString(kv.split("=")[0], kv.split("=")[1]);
        fcm.onMessageReceived(new RemoteMessage(b));
        return shadowOf(nm).getNotification(id.hashCode());
    }

    private static String ver(Notification n) {
        // Channel, title, text, content-intent link and full-screen target in one string.
        return n.getChannelId() + " | " + n.extras.get(Notification.EXTRA_TITLE) + " | " + n.extras.get(Notification.EXTRA_TEXT)
                + " | " + shadowOf(n.contentIntent).getSavedIntent().getData() + " | "
                + shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getShortClassName();
    }

    @Test
    public void pttMuestraLaRadioYLaAlertaSuena() {
        assertEquals("handy-ptt | NexWelo · Sala | Ana te está hablando | chatnetwelo://ptt/7 | .MainActivity",
                ver(recibir("tipo=ptt canal=7 nombreCanal=Sala de=Ana", "ptt-7")));
        // Registers the alert sound as playable and collects the players created from here on.
        List<MediaPlayer> alertas = reproductores(RadioMessagingService.sonido(a, "chirp_alerta"));
        assertEquals("handy-alerta | NexWelo · Sala | Ana quiere que le hables | chatnetwelo://ptt/8?alerta=1 | .MainActivity",
                ver(recibir("tipo=ptt canal=8 nombreCanal=Sala de=Ana alerta=1", "ptt-8")));
        assertTrue(alertas.get(0).isPlaying());
        // An alert also vibrates with this pattern.
        assertArrayEquals(new long[]{0, 300, 150, 300, 150, 300}, shadowOf(fcm.getSystemService(Vibrator.class)).getPattern());
        // Con la app al frente no hay notificación, pero la alerta suena igual.
        control.resume();
        assertNull(recibir("tipo=ptt canal=9 alerta=1", "ptt-9"));
        assertTrue(alertas.get(1).isPlaying());
    }

    @Test
    public void mensajeEnElCanalDeSuTono() {
        Notification n = recibir("tipo=msj grupo=g1 titulo=Hola", "g1");
        assertEquals("mensajes-nw Hola", n.getChannelId() + " " + n.extras.get(Notification.EXTRA_TITLE));
        llamar("Tonos", "guardar", "{'clave':'msj','uri':'t1'}");
        llamar("Tonos", "guardar", "{'clave':'chat:aaaaaaaa','uri':'t2','nombreChat':'Ana'}");
        // Once a tone is saved for msj, messages move to the channel canalPara builds for that
        // key.
        assertEquals(TonosPlugin.canalPara(a, new String[]{"msj"}, false, ""), recibir("tipo=msj grupo=g2", "g2").getChannelId());
        n = recibir("tipo=msj grupo=g3 chat=aaaaaaaa titulo=Hola", "g3");
        // A tone saved for a chat key takes precedence, and the title is prefixed with the saved
        // chat name: 'Ana: Hola'.
        assertEquals(TonosPlugin.canalPara(a, new String[]{"chat:aaaaaaaa"}, false, "") + " Ana: Hola",
                n.getChannelId() + " " + n.extras.get(Notification.EXTRA_TITLE));
        control.resume();
        // In the foreground, messages post nothing.
        assertNull(recibir("tipo=msj grupo=g4", "g4"));
    }

    @Test
    public void llamadaInsistenteYLeido() {
        Notification n = recibir("tipo=llamada grupo=g1", "g1");
        // Calls are insistent, so their sound repeats until the user deals with the notification.
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        assertEquals("llamadas-nw | Llamada entrante | Tocá para atender | chatnetwelo://llamada | .MainActivity", ver(n));
        llamar("Tonos", "guardar", "{'clave':'llamada','uri':'t1'}");
        assertEquals(TonosPlugin.canalPara(a, new String[]{"llamada"}, true, ""), recibir("tipo=llamada grupo=g2", "g2").getChannelId());
        // leido takes groups separated by commas; g1 is removed, g3 was never posted, and only g2
        // is left.
        recibir("tipo=leido grupos=g1,g3", "g1");
        assertEquals(1, shadowOf(nm).size());
        control.resume();
        assertNull(recibir("tipo=llamada grupo=g3", "g3"));
    }

    @Test
    public void otroTipoVaAlPluginDePush() {
        List<String> push = new ArrayList<>();
        MessagingService.web.agregar("pushNotificationReceived", d -> push.add(d.optJSONObject("data").optString("tipo")));
        recibir("tipo=otro", "x");
        // A ptt message with no canal is also handed to the push plugin, and nothing is posted.
        recibir("tipo=ptt de=Ana", "ptt-null");
        assertTrue(push.containsAll(Arrays.asList("otro", "ptt")));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void crearCanalesUnaSolaVez() {
        NotificationChannel ptt = nm.getNotificationChannel("handy-ptt");
        // The ptt channel plays the raw chirp resource with a short double vibration.
        assertEquals("android.resource://ar.com.velnonia.chat/raw/chirp " + Arrays.toString(new long[]{0, 90, 60, 90}),
                ptt.getSound() + " " + Arrays.toString(ptt.getVibrationPattern()));
        assertArrayEquals(new long[]{0, 800, 600, 800, 600, 800}, nm.getNotificationChannel("llamadas-nw").getVibrationPattern());
        // handy-alerta is renamed, then crearCanales runs again; the name survives and the count
        // stays at four, so existing channels are not recreated.
        nm.createNotificationChannel(new NotificationChannel("handy-alerta", "Mío", NotificationManager.IMPORTANCE_LOW));
        RadioMessagingService.crearCanales(a);
        assertEquals("Mío", nm.getNotificationChannel("handy-alerta").getName());
        assertEquals(4, nm.getNotificationChannels().size());
    }
}

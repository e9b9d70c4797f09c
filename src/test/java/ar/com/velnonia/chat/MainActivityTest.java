/*
 * Checks start-up: each of the five plugins answers a basic call, the four notification channels
 * exist, and the static visible flag follows pause and resume.
 */
package ar.com.velnonia.chat;

import static org.junit.Assert.*;

import android.app.NotificationManager;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void arrancaConLosPluginsLosCanalesYVisible() {
        // Cada uno de los cinco plugins cargó y contesta a la capa web.
        assertEquals("falta la ruta", respuesta("Archivo", "abrir", "{}"));
        // A plain launch carries nothing to share, so ver reports no pending share.
        assertEquals("{'pendiente':null}", respuesta("Compartido", "ver", "{}"));
        assertEquals("{'escala':1}", respuesta("PttTecla", "escalaLetra", "{}"));
        assertEquals("{'play':false}", respuesta("Red", "instalador", "{}"));
        assertEquals("{}", respuesta("Tonos", "leer", "{}"));

        NotificationManager nm = a.getSystemService(NotificationManager.class);
        for (String id : new String[]{"handy-ptt", "handy-alerta", "mensajes-nw", "llamadas-nw"}) {
            assertNotNull(id, nm.getNotificationChannel(id));
        }

        // setup() has already resumed the activity, so the flag starts out true.
        assertTrue(MainActivity.visible);
        control.pause();
        assertFalse(MainActivity.visible);
        control.resume();
        assertTrue(MainActivity.visible);
    }
}

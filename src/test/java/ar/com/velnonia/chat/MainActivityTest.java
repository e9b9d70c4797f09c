package ar.com.velnonia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaConLosPluginsLosCanalesYVisible() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Bridge web = c.get().getBridge();
        // Cada uno de los cinco plugins cargó y contesta a la capa web.
        assertEquals("falta la ruta", web.llamar("Archivo", "abrir", "{}").getError());
        assertTrue(web.llamar("Compartido", "ver", "{}").getResultado().has("pendiente"));
        assertEquals(1.0, web.llamar("PttTecla", "escalaLetra", "{}").getResultado().getDouble("escala"), 0.001);
        assertFalse(web.llamar("Red", "instalador", "{}").getResultado().getBoolean("play"));
        assertNotNull(web.llamar("Tonos", "leer", "{}").getResultado());
        assertNotNull(PttTeclaPlugin.instancia);
        assertNotNull(CompartidoPlugin.instancia);

        NotificationManager nm = c.get().getSystemService(NotificationManager.class);
        for (String id : new String[]{"handy-ptt", "handy-alerta", "mensajes-nw", "llamadas-nw"}) {
            assertNotNull(id, nm.getNotificationChannel(id));
        }

        assertTrue(MainActivity.visible);
        c.pause();
        assertFalse(MainActivity.visible);
        c.resume();
        assertTrue(MainActivity.visible);
    }
}

package ar.com.velnonia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.Test;

public class ArchivoPluginTest extends AppTest {

    private String abrir(File f, String mime) {
        assertTrue(llamar("Archivo", "abrir", "{'ruta':'file://" + f + "','mime':'" + mime + "'}").getResultado().optBoolean("ok"));
        Intent elegir = shadowOf(a).getNextStartedActivity(), ver = elegir.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The AND of both flag sets means the read grant must be on the chooser and on the wrapped
        // intent alike.
        assertTrue((elegir.getFlags() & ver.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return elegir.getAction() + " " + ver.getAction() + " " + ver.getData().getAuthority() + " " + ver.getType();
    }

    // Uno solo: FileProvider guarda en un static las raíces del primer test.
    @Test
    public void abreOLoRechaza() throws Exception {
        File enCache = new File(a.getCacheDir(), "foto.jpg");
        File enFiles = new File(a.getFilesDir(), "doc.pdf");
        assertTrue(enCache.createNewFile() && enFiles.createNewFile());
        String ver = Intent.ACTION_CHOOSER + " " + Intent.ACTION_VIEW + " ar.com.velnonia.chat.fileprovider ";
        assertEquals(ver + "image/jpeg", abrir(enCache, "image/jpeg"));
        assertEquals(ver + "*/*", abrir(enFiles, ""));
        // From here, starting an activity that nothing resolves fails, so the plugin sees that no
        // app can open the file.
        shadowOf(a.getApplication()).checkActivities(true);
        assertEquals("No hay ninguna app para abrir este tipo de archivo",
                llamar("Archivo", "abrir", "{'ruta':'" + enFiles + "'}").getError());
        assertEquals("falta la ruta", llamar("Archivo", "abrir", "{}").getError());
        assertTrue(llamar("Archivo", "abrir", "{'ruta':'/proc/version'}").getError().contains("/proc/version"));
    }
}

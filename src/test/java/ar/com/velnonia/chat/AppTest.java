/*
 * Base class for the Robolectric tests. Each test instance builds and resumes a MainActivity, then
 * drives plugins through the bridge by plugin name, method and a JSON string. It reads back either
 * the error or the result, with double quotes turned into single quotes so that expected strings
 * stay readable. Other helpers register a playable media source, collect the players created after
 * that point, and advance the main looper by simulated time.
 */
package ar.com.velnonia.chat;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** MainActivity lanzada como lo hace Android, y el lado web (JSON con comillas simples). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final ActivityController<MainActivity> control = Robolectric.buildActivity(MainActivity.class).setup();
    protected final MainActivity a = control.get();

    protected PluginCall llamar(String plugin, String metodo, String json) {
        return a.getBridge().llamar(plugin, metodo, json);
    }

    protected String respuesta(String plugin, String metodo, String json) {
        PluginCall c = llamar(plugin, metodo, json);
        // An error takes precedence over the result; for example, Archivo.abrir with {} yields
        // just the error text.
        return c.getError() != null ? c.getError() : c.getResultado().toString().replace('"', '\'');
    }

    /** Los MediaPlayer creados desde ahora; ese uri se puede reproducir. */
    protected List<MediaPlayer> reproductores(Uri uri) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, uri), new ShadowMediaPlayer.MediaInfo(9000, 0));
        List<MediaPlayer> l = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mp, s) -> l.add(mp));
        return l;
    }

    protected void esperar(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
}

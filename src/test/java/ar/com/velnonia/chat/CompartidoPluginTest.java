/*
 * Exercises CompartidoPlugin, which turns SEND and SEND_MULTIPLE intents into a pending share. A
 * share holds either text and a subject, or items copied into cache/compartido on a background
 * thread named nw-compartido. A test content provider takes each item's name, reported size and
 * real length from its URI, so limits, unreadable streams and missing metadata can be set per
 * item. Each test waits for that thread, then reads the pending share through Compartido.ver.
 */
package ar.com.velnonia.chat;

import static android.content.Intent.*;
import static org.junit.Assert.*;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class CompartidoPluginTest extends AppTest {

    /** content://prueba/<nombre>/<tamaño informado>/<bytes>: "-" sin dato, bytes -1 ilegible. */
    public static class Proveedor extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            List<String> x = u.getPathSegments();
            // A "-" segment yields a null column, as a provider that reports no name or size
            // would.
            c.addRow(new Object[]{x.get(0).equals("-") ? null : x.get(0), x.get(1).equals("-") ? null : x.get(1)});
            return c;
        }
        @Override public String getType(Uri u) { return "text/plain"; }
        @Override public ParcelFileDescriptor openFile(Uri u, String modo) throws FileNotFoundException {
            // The third segment becomes the file length; -1 makes setLength fail, and the failure
            // surfaces as FileNotFoundException with the message the item later shows as its
            // error.
            long n = Long.parseLong(u.getPathSegments().get(2));
            File f = new File(getContext().getFilesDir(), "origen" + n);
            try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(n); } catch (Exception e) {
                throw new FileNotFoundException("ilegible");
            }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final List<JSObject> eventos = new ArrayList<>();

    @Before
    public void proveedor() { Robolectric.setupContentProvider(Proveedor.class, "prueba"); }

    private static Uri uri(String nombre, String informado, long bytes) {
        // Uri.encode keeps names such as 'foto (1).jpg' inside one path segment.
        return Uri.parse("content://prueba/" + Uri.encode(nombre) + "/" + informado + "/" + bytes);
    }

    private static Intent enviar(Uri... uris) {
        // One URI goes as a single EXTRA_STREAM on SEND; several go as a list on SEND_MULTIPLE.
        return uris.length == 1 ? new Intent(ACTION_SEND).putExtra(EXTRA_STREAM, uris[0])
                : new Intent(ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(EXTRA_STREAM, new ArrayList<>(List.of(uris)));
    }

    /** El pendiente, ya procesado lo compartido. */
    private JSONObject pendiente() throws Exception {
        // Joins every live thread named nw-compartido so the copy is finished before calling ver;
        // if the thread has already ended, nothing waits.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("nw-compartido")) t.join();
        return llamar("Compartido", "ver", "{}").getResultado().optJSONObject("pendiente");
    }

    @Test
    public void compartirAlLanzarYComoIntentNuevo() throws Exception {
        var c = Robolectric.buildActivity(MainActivity.class, new Intent(ACTION_SEND)
                .putExtra(EXTRA_TEXT, "hola").putExtra(EXTRA_SUBJECT, "asunto")).setup();
        pendiente();
        // La capa web escucha después: el evento quedó retenido.
        c.get().getBridge().escuchar("Compartido", "compartido", eventos::add);
        assertEquals("hola asunto", eventos.get(0).getString("texto") + " " + eventos.get(0).getString("asunto"));
        // A new intent on the running activity goes through onNewIntent and produces the second
        // event.
        c.newIntent(enviar(uri("foto (1).jpg", "5", 5)));
        JSONObject p = pendiente(), it = p.getJSONArray("items").getJSONObject(0);
        assertEquals(p.toString(), eventos.get(1).toString());
        File copia = new File(Uri.parse(it.getString("ruta")).getPath());
        // The copy name is a number, the item index and the display name with spaces and
        // parentheses turned into underscores: 'foto (1).jpg' at index 0 becomes
        // '<n>_0_foto__1_.jpg'.
        assertTrue(copia.getPath().matches(a.getCacheDir() + "/compartido/\\d+_0_foto__1_.jpg"));
        assertEquals("5 5 text/plain", copia.length() + " " + it.get("bytes") + " " + it.get("mime"));
    }

    @Test
    public void reglasDeLosArchivos() throws Exception {
        File viejo = new File(a.getCacheDir(), "compartido/viejo");
        viejo.getParentFile().mkdirs();
        viejo.createNewFile();
        // Twenty-five hours old; the final count shows that handling the next share removed it.
        viejo.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        // Item 0 reports a size over the limit although it has 5 bytes, item 1 reports no size but
        // holds LIMITE + 1 bytes, item 2 has no extension, and item 3 cannot be opened.
        List<Uri> uris = new ArrayList<>(List.of(uri("grande.bin", "40000000", 5),
                uri("sin.tam", "-", CompartidoPlugin.LIMITE + 1), uri("nota", "3", 3),
                uri("roto.txt", "3", -1)));
        while (uris.size() < CompartidoPlugin.MAX_ARCHIVOS + 2) uris.add(uri("x.txt", "1", 1));
        // Padding to MAX_ARCHIVOS + 2 URIs puts two of them beyond the cap.
        control.newIntent(enviar(uris.toArray(new Uri[0])));
        JSONObject p = pendiente();
        var it = p.getJSONArray("items");
        // Two omitted and 30 kept means MAX_ARCHIVOS is 30 here, and the kept list includes the
        // items that failed.
        assertEquals("2 30", p.get("omitidos") + " " + it.length());
        // An oversized item is flagged grande and keeps its reported byte count instead of being
        // copied.
        assertEquals("true 40000000", it.getJSONObject(0).get("grande") + " " + it.getJSONObject(0).get("bytes"));
        assertTrue(it.getJSONObject(1).getBoolean("grande"));
        // A name with no extension gets one derived from the provider's text/plain type.
        assertEquals("nota.txt", it.getJSONObject(2).get("nombre"));
        assertEquals("ilegible", it.getJSONObject(3).get("error"));
        // Quedan 27 copias: sin los grandes, el ilegible ni el viejo.
        assertEquals(27, viejo.getParentFile().list().length);
    }

    @Test
    public void archivosPrivadosDeLaAppNoSeCopian() throws Exception {
        File secreto = new File(a.getFilesDir(), "secreto.txt");
        assertTrue(secreto.createNewFile());
        control.newIntent(enviar(Uri.fromFile(secreto),
                Uri.parse("content://" + a.getPackageName() + ".fileprovider/files/secreto.txt"), uri("a.txt", "1", 1)));
        var it = pendiente().getJSONArray("items");
        // FileProvider guarda sus raíces en un static: se vacía para los tests que siguen.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        assertEquals("archivo privado archivo privado", it.getJSONObject(0).opt("error") + " " + it.getJSONObject(1).opt("error"));
        assertTrue(it.getJSONObject(2).has("ruta"));
    }

    @Test
    public void clipDataHistorialYEnvioVacio() throws Exception {
        Intent i = new Intent(ACTION_SEND).putExtra(EXTRA_TEXT, "x");
        // A share replayed from the recents list is ignored, and so is whitespace-only text on the
        // next line.
        control.newIntent(i.addFlags(FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        control.newIntent(new Intent(ACTION_SEND).putExtra(EXTRA_TEXT, " "));
        assertNull(pendiente());
        i = new Intent(ACTION_SEND);
        // With no EXTRA_STREAM, the URI is taken from the ClipData.
        i.setClipData(ClipData.newRawUri("", uri("a.txt", "1", 1)));
        control.newIntent(i);
        assertEquals(1, pendiente().getJSONArray("items").getJSONObject(0).get("bytes"));
    }

    @Test
    public void descartar() throws Exception {
        Intent hola = new Intent(ACTION_SEND).putExtra(EXTRA_TEXT, "hola");
        control.newIntent(hola);
        // ts identifies the pending share; descartar clears it only when the given ts matches.
        long ts = pendiente().getLong("ts");
        File dir = new File(a.getCacheDir(), "compartido"), adentro = new File(dir, "a"), otra = new File(a.getCacheDir(), "otra");
        assertTrue(adentro.createNewFile() && otra.createNewFile());
        // With a ts one too high the share stays pending; of the paths, only the one inside
        // compartido is deleted, and a path that resolves outside it through '..' is left alone.
        llamar("Compartido", "descartar", "{'ts':" + (ts + 1) + ",'rutas':['file://" + adentro + "','" + dir + "/../otra']}");
        assertFalse(adentro.exists());
        assertTrue(otra.exists() && pendiente() != null);
        // A matching ts clears the share, yet a path outside compartido still survives.
        llamar("Compartido", "descartar", "{'ts':" + ts + ",'rutas':['" + otra + "']}");
        assertTrue(otra.exists() && pendiente() == null);
        control.newIntent(hola);
        assertNotNull(pendiente());
        // Without a ts, descartar clears whatever is pending.
        llamar("Compartido", "descartar", "{}");
        assertNull(pendiente());
    }
}

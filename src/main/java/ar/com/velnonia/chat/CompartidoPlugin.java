package ar.com.velnonia.chat;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Recibe lo que el usuario COMPARTE hacia esta app desde otra app Android
 * (intents SEND / SEND_MULTIPLE).
 *
 * Diseño:
 *  - el procesamiento (resolver la uri → copiar/describir) va en un hilo
 *    aparte, para no copiar archivos en el hilo que entrega el intent.
 *  - el resultado se guarda en SharedPreferences (JS lo pide con ver()) y,
 *    si el plugin está cargado, se emite además el evento "compartido".
 *
 * Los archivos se copian a cacheDir/compartido con un nombre saneado que
 * conserva el nombre y la extensión originales.
 */
@CapacitorPlugin(name = "Compartido")
public class CompartidoPlugin extends Plugin {

    private static final String PREFS = "nw-compartido";
    private static final String CLAVE = "pendiente";
    // Tope POR ARCHIVO: lo que excede se omite (y se avisa) en vez de
    // copiarse a cacheDir.
    static final long LIMITE = 30L * 1024 * 1024;
    // Tope de ítems por envío: se procesan los primeros y se cuenta el resto
    // en "omitidos".
    static final int MAX_ARCHIVOS = 30;

    // Instancia viva del plugin. Se setea en load(); si es null el resultado
    // queda sólo en SharedPreferences.
    static volatile CompartidoPlugin instancia;

    @Override
    public void load() { instancia = this; }

    /**
     * Punto de entrada común: procesa un intent de SEND (1 o varios) y lo
     * entrega. Devuelve true si era un intent de compartir.
     */
    static boolean recibir(Context ctx, Intent intent) {
        if (intent == null) return false;
        String action = intent.getAction();
        boolean single = Intent.ACTION_SEND.equals(action);
        if (!single && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return false;
        // Si se abrió desde el historial, el intent ya fue procesado.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return false;

        // Copiar contexto + datos del intent antes de pasar al hilo de
        // procesamiento.
        final Context app = ctx.getApplicationContext();
        // The intent is read here on the caller's thread. Only copied values go to the worker
        // thread.
        final ArrayList<Uri> uris = new ArrayList<>();
        try {
            if (single) {
                Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (u != null) uris.add(u);
            } else {
                ArrayList<Uri> lista = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (lista != null) for (Uri u : lista) if (u != null) uris.add(u);
            }
            // Respaldo: algunas apps mandan los archivos en ClipData.
            ClipData clip = intent.getClipData();
            // ClipData is only used when EXTRA_STREAM gave no uri.
            if (uris.isEmpty() && clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri u = clip.getItemAt(i).getUri();
                    if (u != null) uris.add(u);
                }
            }
        } catch (Exception ignore) {}
        CharSequence textoCs = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        final String texto = textoCs != null ? textoCs.toString() : null;
        final String asunto = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        final String tipo = intent.getType();

        // The method returns true before processing ends, even if the envío later turns out empty
        // and is never stored.
        new Thread(() -> procesar(app, uris, texto, asunto, tipo), "nw-compartido").start();
        return true;
    }

    private static void procesar(Context ctx, ArrayList<Uri> uris, String texto, String asunto, String tipoIntent) {
        JSObject payload = new JSObject();
        try {
            File dir = new File(ctx.getCacheDir(), "compartido");
            // Cleanup runs before mkdirs. On the first run the folder does not exist and listFiles
            // returns null.
            limpiarViejos(dir);
            if (!dir.exists()) dir.mkdirs();

            ContentResolver cr = ctx.getContentResolver();
            JSONArray items = new JSONArray();
            long ts = System.currentTimeMillis();
            int idx = 0;
            int omitidos = 0;
            for (Uri uri : uris) {
                // Tope por envío: lo que excede se cuenta y se avisa.
                if (idx >= MAX_ARCHIVOS) { omitidos++; continue; }
                JSONObject it = new JSONObject();
                String nombre = null;
                long tamano = -1L;
                String mime = null;
                try {
                    String[] proj = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
                    try (Cursor c = cr.query(uri, proj, null, null, null)) {
                        if (c != null && c.moveToFirst()) {
                            int iNom = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            int iSize = c.getColumnIndex(OpenableColumns.SIZE);
                            if (iNom >= 0 && !c.isNull(iNom)) nombre = c.getString(iNom);
                            if (iSize >= 0 && !c.isNull(iSize)) tamano = c.getLong(iSize);
                        }
                    }
                } catch (Exception ignore) {}

                try { mime = cr.getType(uri); } catch (Exception ignore) {}
                if (mime == null && tipoIntent != null && !tipoIntent.contains("*")) mime = tipoIntent;
                if (nombre == null || nombre.isEmpty()) {
                    nombre = uri.getLastPathSegment();
                }
                if (nombre == null || nombre.isEmpty()) nombre = "archivo";
                if (mime == null) {
                    String ext = MimeTypeMap.getFileExtensionFromUrl(nombre);
                    if (ext != null) mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
                }
                if (mime == null) mime = "application/octet-stream";
                // Si no trae extensión, se la agregamos por las dudas.
                if (!nombre.contains(".")) {
                    String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                    if (ext != null) nombre = nombre + "." + ext;
                }

                it.put("nombre", nombre);
                it.put("mime", mime);

                // El tamaño informado puede faltar o no ser exacto: al copiar se
                // cuenta el real y, si excede el tope, se descarta el archivo.
                if (tamano > LIMITE) {
                    // A reported size over the limit is skipped without opening the stream.
                    // Unknown size (-1) always goes to the copy path.
                    it.put("grande", true);
                    it.put("bytes", tamano);
                    // idx also counts oversized and failed items, so MAX_ARCHIVOS caps listed
                    // items, not copied files.
                    idx++;
                } else {
                    // For example, "foto (1).jpg" becomes "foto__1_.jpg".
                    String seguro = nombre.replaceAll("[^A-Za-z0-9._-]", "_");
                    // The last 80 characters are kept so the extension survives a long name.
                    if (seguro.length() > 80) seguro = seguro.substring(seguro.length() - 80);
                    // The ts and idx prefix keeps two items with the same saneado name from
                    // overwriting each other.
                    File destino = new File(dir, ts + "_" + (idx++) + "_" + seguro);
                    try (InputStream in = cr.openInputStream(ajena(ctx, uri))) {
                        // A provider that returns no stream is reported as an error on the item.
                        if (in == null) throw new Exception("sin datos");
                        long total = 0;
                        boolean sobre = false;
                        try (OutputStream out = new FileOutputStream(destino)) {
                            byte[] buf = new byte[64 * 1024];
                            int n;
                            while ((n = in.read(buf)) > 0) {
                                total += n;
                                // The check runs before writing, so the copy never exceeds LIMITE
                                // (30 MiB = 31,457,280 bytes). The chunk that crosses the limit is
                                // dropped.
                                if (total > LIMITE) { sobre = true; break; }
                                out.write(buf, 0, n);
                            }
                        }
                        // In the oversized case, "bytes" is the count when copying stopped. That
                        // is LIMITE plus at most one 64 KiB chunk, not the real size.
                        if (sobre) { destino.delete(); it.put("grande", true); it.put("bytes", total); }
                        else { it.put("ruta", Uri.fromFile(destino).toString()); it.put("bytes", total); }
                    } catch (Exception err) {
                        // This removes a partially written copy.
                        destino.delete();
                        it.put("error", err.getMessage() != null ? err.getMessage() : "No se pudo leer");
                    }
                }
                items.put(it);
            }

            payload.put("items", items);
            if (texto != null && !texto.trim().isEmpty()) payload.put("texto", texto);
            if (asunto != null && !asunto.trim().isEmpty()) payload.put("asunto", asunto);
            if (omitidos > 0) payload.put("omitidos", omitidos);
            payload.put("ts", ts);

            // Solo entregar si hubo algo útil (algún ítem o texto).
            if (items.length() == 0 && !payload.has("texto")) return;

            // There is only one pending slot, so a newer envío replaces the previous one. It is
            // stored before notifying, so ver() returns the same payload the listeners got.
            SharedPreferences.Editor ed = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            ed.putString(CLAVE, payload.toString());
            ed.commit();

            // The volatile field is read once, so the null check and the call use the same
            // instance.
            CompartidoPlugin ref = instancia;
            // retainUntilConsume=true holds the event until a JS listener is registered.
            if (ref != null) ref.notifyListeners("compartido", payload, true);
        } catch (Exception ignore) {}
    }

    /** Devuelve la uri si no apunta a archivos privados de la app (su carpeta de datos o su
     *  propio FileProvider); si apunta, el ítem queda con error y no se copia. */
    private static Uri ajena(Context ctx, Uri uri) throws Exception {
        boolean propia = "file".equals(uri.getScheme()) && uri.getPath() != null
                ? new File(uri.getPath()).getCanonicalPath()
                        .startsWith(ctx.getDataDir().getCanonicalPath() + File.separator)
                : (ctx.getPackageName() + ".fileprovider").equals(uri.getAuthority());
        if (propia) throw new SecurityException("archivo privado");
        return uri;
    }

    private static void limpiarViejos(File dir) {
        File[] viejos = dir.listFiles();
        if (viejos == null) return;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is files older than one day.
        long limite = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        // An envío still pending after 24 h may point to "ruta" files already deleted here.
        for (File f : viejos) if (f.lastModified() < limite) f.delete();
    }

    private JSObject leer() {
        String s = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CLAVE, null);
        if (s == null) return null;
        // Unparseable stored JSON is treated as having nothing pending.
        try { return new JSObject(s); } catch (Exception e) { return null; }
    }

    /** Devuelve el envío pendiente (o null) y NO lo borra. */
    @PluginMethod
    public void ver(PluginCall call) {
        JSObject r = new JSObject();
        JSObject p = leer();
        r.put("pendiente", p != null ? p : JSObject.NULL);
        call.resolve(r);
    }

    /** Borra el pendiente si no se pasa "ts" o si coincide con el actual (así
     *  no se pierde un envío más nuevo). Además borra los archivos indicados en
     *  "rutas", confinados a la carpeta cacheDir/compartido. */
    @PluginMethod
    public void descartar(PluginCall call) {
        Long ts = call.getLong("ts");
        JSObject actual = leer();
        // Without "ts" the pending envío is always removed. A different ts leaves the newer one in
        // place.
        boolean coincide = actual != null && (ts == null || actual.optLong("ts") == ts.longValue());
        if (coincide) {
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(CLAVE).commit();
        }
        try {
            File raiz = new File(getContext().getCacheDir(), "compartido").getCanonicalFile();
            JSArray rutas = call.getArray("rutas", new JSArray());
            for (int i = 0; i < rutas.length(); i++) {
                String p = Uri.parse(rutas.getString(i)).getPath();
                if (p == null) continue;
                File f = new File(p).getCanonicalFile();
                // Canonical paths resolve ".." and links. Only direct children of
                // cacheDir/compartido are deleted, and anything else is silently skipped.
                if (raiz.equals(f.getParentFile())) f.delete();
            }
        } catch (Exception ignore) {}
        call.resolve();
    }
}

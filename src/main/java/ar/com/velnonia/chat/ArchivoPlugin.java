package ar.com.velnonia.chat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * Puente para abrir archivos locales con otra app del teléfono.
 *
 * El archivo se expone mediante FileProvider (no se manda un file:// crudo) y
 * se ofrece en un selector "Abrir con…".
 */
@CapacitorPlugin(name = "Archivo")
public class ArchivoPlugin extends Plugin {

    @PluginMethod
    public void abrir(PluginCall call) {
        String ruta = call.getString("ruta");
        String mime = call.getString("mime", "*/*");
        if (ruta == null) { call.reject("falta la ruta"); return; }

        try {
            File archivo = new File(Uri.parse(ruta).getPath());
            // The authority must equal the provider declared as package name + ".fileprovider". A
            // file outside that provider's roots throws here and is rejected with the exception
            // message.
            Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", archivo);

            // Lo pasamos a otra app para que lo abra (reproductor, visor, etc.).
            Intent abrir = new Intent(Intent.ACTION_VIEW);
            abrir.setDataAndType(uri, mime == null || mime.isEmpty() ? "*/*" : mime);
            abrir.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent elegir = Intent.createChooser(abrir, "Abrir con…");
            // The read grant is also put on the chooser so it reaches whichever app the user
            // picks.
            elegir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(elegir);

            JSObject r = new JSObject();
            r.put("ok", true);
            call.resolve(r);
        } catch (ActivityNotFoundException e) {
            // This catch comes before the generic one so this case gets its own message.
            call.reject("No hay ninguna app para abrir este tipo de archivo");
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "No se pudo abrir");
        }
    }
}

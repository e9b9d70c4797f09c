/*
 * Hosts the Capacitor bridge. It registers five native plugins, creates the notification channels
 * and sends every launch or new intent through atender. atender lifts the window over the lock
 * screen for chatnetwelo ptt or llamada links, then hands the intent to CompartidoPlugin. onResume
 * and onPause keep the static visible flag up to date, and key events go first to the current
 * PttTeclaPlugin instance.
 */
package ar.com.velnonia.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.getcapacitor.BridgeActivity;

/**
 * Actividad principal: registra los plugins nativos, crea los canales de notificación, recibe
 * lo compartido desde otras apps y pasa las teclas al PTT.
 */
public class MainActivity extends BridgeActivity {

    /** ¿La app está en primer plano? Si es así no se muestran notificaciones. */
    static volatile boolean visible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so that the bridge built there loads them.
        registerPlugin(ArchivoPlugin.class);
        registerPlugin(CompartidoPlugin.class);
        registerPlugin(PttTeclaPlugin.class);
        registerPlugin(RedPlugin.class);
        registerPlugin(TonosPlugin.class);
        super.onCreate(savedInstanceState);
        RadioMessagingService.crearCanales(this);
        atender(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest delivery rather than the launch
        // intent.
        setIntent(intent);
        atender(intent);
    }

    private void atender(Intent intent) {
        // Abierta por una notificación de radio o llamada: mostrarse sobre la pantalla bloqueada.
        Uri d = intent != null ? intent.getData() : null;
        if (d != null && "chatnetwelo".equals(d.getScheme())
                && ("ptt".equals(d.getHost()) || "llamada".equals(d.getHost()))) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        CompartidoPlugin.recibir(this, intent);
    }

    /** La radio terminó: deja de mostrarse sobre la pantalla bloqueada. */
    void radioTerminada() {
        setShowWhenLocked(false);
        setTurnScreenOn(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    public void onPause() {
        visible = false;
        super.onPause();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        PttTeclaPlugin p = PttTeclaPlugin.instancia;
        // A key the plugin consumes never reaches the web view or the default key handling.
        if (p != null && p.manejar(event)) return true;
        return super.dispatchKeyEvent(event);
    }
}

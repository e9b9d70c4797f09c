package ar.com.velnonia.chat;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Mantiene viva la radio (PTT + grupo) cuando la app o la pantalla no están en primer plano:
 *
 * <ol>
 *   <li><b>Servicio en primer plano</b> (tipo playback, y microphone si hay permiso, Android 11+)
 *       con notificación persistente, que además lleva un botón para salir de la radio.
 *   <li><b>Sesión de medios ({@link MediaSession})</b>: recibe los botones multimedia (auriculares,
 *       Bluetooth) y, si se pidió, los botones de volumen, y los reenvía como PTT.
 * </ol>
 *
 * También toma un wake lock parcial mientras está corriendo.
 */
public class RadioService extends Service {

    /** ¿El servicio de audio está corriendo? Para que el JS lo sepa al recrear la vista. */
    static volatile boolean corriendo;

    /**
     * The same ID is passed to every startForeground call, including the fallbacks, so a retry
     * replaces the one notification instead of adding another.
     */
    static final int ID = 7101;
    static final String CANAL_ACTIVO = "nexwelo-activo";

    // El VolumeProvider solo avisa ajustes, no el soltar: si no llega otro ajuste en este lapso
    // se da la tecla de volumen por soltada.
    private static final long SOLTAR_MS = 650L;

    private PowerManager.WakeLock wakeLock;

    // Sesión de medios que recibe las teclas multimedia aunque la app no esté en primer plano.
    private MediaSession sesion;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Ensures exactly one press (-2, true) and one release (-2, false) per burst of volume
     * adjustments, however many adjustments arrive.
     */
    private boolean volApretado = false;

    // Soltar la tecla del volumen tras una ráfaga de ajustes (-2: código del PTT por volumen).
    private final Runnable soltarVol =
            () -> {
                if (volApretado) {
                    volApretado = false;
                    PttTeclaPlugin.teclaDesdeServicio(-2, false);
                }
            };
    private boolean usarVolumen = false;

    /**
     * @param volumen true = también usa los botones de volumen vía MediaSession remota.
     */
    static void iniciar(Context ctx, String titulo, boolean volumen) {
        Intent i =
                new Intent(ctx, RadioService.class)
                        .putExtra("titulo", titulo)
                        .putExtra("volumen", volumen);
        // From Android 8 on, a service started this way must call startForeground promptly, which
        // is why onStartCommand does it before any other setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    static void detener(Context ctx) {
        ctx.stopService(new Intent(ctx, RadioService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Toque en "Salir de la radio": avisar al JS (sale de la radio y para el servicio).
        if (intent != null && "salir".equals(intent.getAction())) {
            PttTeclaPlugin.avisarSalirRadio();
            stopSelf();
            return START_NOT_STICKY;
        }
        String titulo =
                (intent != null && intent.getStringExtra("titulo") != null)
                        ? intent.getStringExtra("titulo")
                        : "Radio";
        // Built once and reused by the fallback below, so both attempts show the same
        // notification.
        Notification n = notificacion(titulo);
        // Tipo playback siempre; se suma microphone solo si hay permiso de micrófono.
        boolean conMic =
                checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The types are OR-ed into one mask; the microphone type is only added when
                // RECORD_AUDIO is granted.
                int tipo =
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                                | (conMic ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
                startForeground(ID, n, tipo);
            } else {
                startForeground(ID, n);
            }
        } catch (Exception e) {
            // Si el tipo con micrófono no se pudo, bajar a solo playback antes de rendirse.
            Log.w("RadioService", "startForeground", e);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(ID, n);
                }
            } catch (Exception e2) {
                Log.w("RadioService", "startForeground playback", e2);
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // Only reached when one of the startForeground attempts succeeded; both failure paths
        // return first.
        corriendo = true;

        // Mantener la CPU despierta mientras la radio está activa, con tope de 4 h.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "chatnetwelo:nexwelo");
            wakeLock.setReferenceCounted(false); // idempotente: un solo acquire, un solo release
            wakeLock.acquire(14_400_000L); // tope defensivo (4h) en caso de que el JS muera sin liberar
        }

        // Recrear la sesión si no existe o si cambió el uso de los botones de volumen.
        boolean volumen = intent != null && intent.getBooleanExtra("volumen", false);
        if (sesion == null || volumen != usarVolumen) {
            usarVolumen = volumen;
            // The old session is released before the new one is created, so at most one session is
            // ever active.
            liberarSesion();
            crearSesion();
        }
        return START_NOT_STICKY; // no reiniciamos: sólo se vive mientras hay radio activa
    }

    private void crearSesion() {
        sesion = new MediaSession(this, "NexWelo");
        if (usarVolumen) {
            // Canal VOLUME: con reproducción remota los botones de volumen llegan como ajustes
            // relativos (onAdjustVolume con ±1) y se usan como PTT.
            sesion.setPlaybackToRemote(
                    new VolumeProvider(VolumeProvider.VOLUME_CONTROL_RELATIVE, 100, 50) {
                        @Override
                        public void onAdjustVolume(int direction) {
                            // Only a nonzero direction (+1 or -1) counts as a press.
                            if (direction == 0) return;
                            if (!volApretado) {
                                volApretado = true;
                                PttTeclaPlugin.teclaDesdeServicio(-2, true);
                            }
                            // Each adjustment pushes the release back. With adjustments 300 ms
                            // apart, the key stays pressed, and the release fires 650 ms after the
                            // last one.
                            handler.removeCallbacks(soltarVol);
                            handler.postDelayed(soltarVol, SOLTAR_MS);
                        }
                    });
        }
        sesion.setCallback(
                new MediaSession.Callback() {
                    // Canal BOTÓN: Bluetooth hands-free y auriculares con media button (-3).
                    @Override
                    public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                        KeyEvent ev =
                                mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        // Events with a repeat count above 0 are skipped, so holding the button
                        // sends one down and later one up.
                        if (ev != null && ev.getRepeatCount() <= 0) {
                            if (ev.getAction() == KeyEvent.ACTION_DOWN) {
                                PttTeclaPlugin.teclaDesdeServicio(-3, true);
                            } else if (ev.getAction() == KeyEvent.ACTION_UP) {
                                PttTeclaPlugin.teclaDesdeServicio(-3, false);
                            }
                        }
                        // Returns true even when the event was ignored, such as a missing KeyEvent
                        // or a repeat.
                        return true; // consumimos el evento (no lo dejamos para el sistema)
                    }
                });
        // Estado "reproduciendo" para que el sistema nos entregue los botones.
        sesion.setPlaybackState(
                new PlaybackState.Builder()
                        .setActions(PlaybackState.ACTION_PLAY_PAUSE)
                        .setState(PlaybackState.STATE_PLAYING, 0L, 1f)
                        .build());
        sesion.setActive(true); // a partir de acá recibimos los botones
    }

    private Notification notificacion(String titulo) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is only created when absent, so an existing channel keeps its current
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel(CANAL_ACTIVO) == null) {
            // Baja importancia: aviso discreto pero visible, sin sonido.
            NotificationChannel c =
                    new NotificationChannel(
                            CANAL_ACTIVO,
                            "NexWelo activo",
                            NotificationManager.IMPORTANCE_LOW);
            c.setDescription(
                    "Aviso fijo mientras usás la radio NexWelo (permite el PTT con la pantalla bloqueada)");
            c.setShowBadge(false);
            nm.createNotificationChannel(c);
        }
        // Request codes 1 and 2 keep this PendingIntent and the exit one from being treated as the
        // same intent.
        PendingIntent abrir =
                PendingIntent.getActivity(
                        this,
                        1,
                        new Intent(this, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_IMMUTABLE);
        // "Salir de la radio": lo despacha onStartCommand.
        PendingIntent salir =
                PendingIntent.getService(
                        this,
                        2,
                        new Intent(this, RadioService.class).setAction("salir"),
                        PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b =
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        ? new Notification.Builder(this, CANAL_ACTIVO)
                        : new Notification.Builder(this);
        return b.setSmallIcon(R.drawable.ic_stat_handy)
                .setContentTitle("NexWelo activo · " + titulo)
                .setContentText("Podés bloquear la pantalla y hablar con el botón")
                .setOngoing(true)
                .setContentIntent(abrir)
                .addAction(
                        new Notification.Action.Builder(null, "Salir de la radio", salir).build())
                .build();
    }

    private void liberarSesion() {
        try {
            if (sesion != null) {
                sesion.setActive(false);
                sesion.release();
            }
        } catch (Exception ignored) {
        }
        // Cleared even if setActive or release threw, so crearSesion always starts from null.
        sesion = null;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so the flag reads false while teardown is still running.
        corriendo = false;
        // Soltar un botón de volumen que haya quedado presionado (liberar el PTT) antes de morir.
        handler.removeCallbacks(soltarVol);
        if (volApretado) {
            volApretado = false;
            PttTeclaPlugin.teclaDesdeServicio(-2, false);
        }
        liberarSesion();
        try {
            // Checks isHeld because the 4 h timeout may already have released the lock.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {
        }
        wakeLock = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

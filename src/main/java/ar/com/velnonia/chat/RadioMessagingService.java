package ar.com.velnonia.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Recibe los data-messages de FCM y muestra notificaciones propias para
 * tipo="ptt", "msj" y "llamada"; "leido" cierra notificaciones. El resto va al plugin de push.
 */
public class RadioMessagingService extends MessagingService {

    /**
     * Once a channel exists, the system keeps its sound and vibration. Changing them below only
     * reaches devices where the id is new.
     */
    static final String CANAL_HANDY  = "handy-ptt";
    static final String CANAL_ALERTA = "handy-alerta";
    static final String CANAL_MSJ = "mensajes-nw";
    static final String CANAL_LLAMADA = "llamadas-nw";

    /**
     * Every channel sound and the alert player use CONTENT_TYPE_SONIFICATION with the given usage.
     */
    static AudioAttributes attrs(int usage) {
        return new AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    static Uri sonido(Context ctx, String recurso) {
        return Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/" + recurso);
    }

    /** Crea todos los canales de notificación de la app (handy + mensajes + llamadas). Idempotente. */
    static void crearCanales(Context ctx) {
        // Channels exist only from API 26. Below that, nothing is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager mgr = ctx.getSystemService(NotificationManager.class);

        // Each channel is checked separately, so a missing one is added without touching the
        // others.
        if (mgr.getNotificationChannel(CANAL_HANDY) == null) {
            NotificationChannel handy = new NotificationChannel(
                    CANAL_HANDY, "NexWelo (radio PTT)", NotificationManager.IMPORTANCE_HIGH);
            handy.setDescription("Cuando alguien te habla por el handy");
            handy.setSound(sonido(ctx, "chirp"), attrs(AudioAttributes.USAGE_NOTIFICATION_RINGTONE));
            handy.enableVibration(true);
            // Pattern: no delay, 90 ms buzz, 60 ms pause, 90 ms buzz.
            handy.setVibrationPattern(new long[]{0, 90, 60, 90});
            handy.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            mgr.createNotificationChannel(handy);
        }

        // Canal mudo para cuando te piden que hables: el tono lo toca tocarAlerta(); acá solo
        // vibración larga.
        if (mgr.getNotificationChannel(CANAL_ALERTA) == null) {
            NotificationChannel alerta = new NotificationChannel(
                    CANAL_ALERTA, "Alertas del handy", NotificationManager.IMPORTANCE_HIGH);
            alerta.setDescription("Cuando alguien te pide que le hables");
            alerta.setSound(null, null);
            alerta.enableVibration(true);
            // Three 300 ms buzzes with 150 ms pauses, the same pattern tocarAlerta uses.
            alerta.setVibrationPattern(new long[]{0, 300, 150, 300, 150, 300});
            alerta.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            mgr.createNotificationChannel(alerta);
        }

        if (mgr.getNotificationChannel(CANAL_MSJ) == null) {
            NotificationChannel msj = new NotificationChannel(
                    CANAL_MSJ, "Mensajes", NotificationManager.IMPORTANCE_HIGH);
            msj.setDescription("Mensajes nuevos");
            msj.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attrs(
                    AudioAttributes.USAGE_NOTIFICATION));
            msj.enableVibration(true);
            msj.setVibrationPattern(new long[]{0, 200, 100, 200});
            msj.enableLights(true);
            msj.setLightColor(0xFF14B8A6);
            msj.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            mgr.createNotificationChannel(msj);
        }

        // Canal separado para llamadas, con el ringtone del sistema.
        if (mgr.getNotificationChannel(CANAL_LLAMADA) == null) {
            NotificationChannel llamada = new NotificationChannel(
                    CANAL_LLAMADA, "Llamadas", NotificationManager.IMPORTANCE_HIGH);
            llamada.setDescription("Llamadas y videollamadas entrantes");
            llamada.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), attrs(
                    AudioAttributes.USAGE_NOTIFICATION_RINGTONE));
            llamada.enableVibration(true);
            // Three 800 ms buzzes with 600 ms pauses.
            llamada.setVibrationPattern(new long[]{0, 800, 600, 800, 600, 800});
            llamada.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            mgr.createNotificationChannel(llamada);
        }
    }
    /** Alias de {@link #crearCanales(Context)}. */
    static void crearCanal(Context ctx) { crearCanales(ctx); }

    /** PendingIntent explícito a MainActivity, opcionalmente con un deep link. */
    static PendingIntent abrir(Context ctx, String dataUri, int requestCode) {
        // CLEAR_TOP plus SINGLE_TOP hands the intent to an existing MainActivity on top instead of
        // stacking a new one.
        Intent i = new Intent(ctx, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (dataUri != null) {
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse(dataUri));
        }
        // requestCode keeps PendingIntents for different groups or channels apart. UPDATE_CURRENT
        // refreshes one that already exists with the same code.
        return PendingIntent.getActivity(ctx, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Mantiene la CPU despierta unos milisegundos para procesar el aviso. */
    static void despertar(Context ctx, long ms) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // A timed acquire releases itself after ms, so no release call follows.
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "chatnetwelo:aviso").acquire(ms);
        } catch (Exception ignored) {}
    }

    /** Notificación visible de mensaje nuevo, en el canal que corresponde al chat. */
    static void mostrarMensaje(Context ctx, Map<String, String> data) {
        if (MainActivity.visible) return; // ya se ve en pantalla → no spamear
        crearCanales(ctx);
        String grupo = data.get("grupo") != null ? data.get("grupo") : "chatnetwelo";
        String chat  = data.get("chat");
        // Candidate keys go most specific first. Entries are null when the message has no chat.
        // CANAL_MSJ is passed as the default.
        String canal = TonosPlugin.canalPara(ctx, new String[]{
                chat != null ? "chat:" + chat : null, "chat:" + grupo,
                chat != null ? "grupo" : null, "msj"}, false, CANAL_MSJ);
        String titulo = data.get("titulo") != null ? data.get("titulo") : "ChatVelnonia";
        String nombreChat = chat != null ? TonosPlugin.nombreChat(ctx, "chat:" + chat) : null;
        if (nombreChat != null) titulo = nombreChat + ": " + titulo;
        // The notification id is grupo.hashCode(), so a new message in the same group replaces the
        // last one. cancelar and "leido" use this same id.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, canal)
                .setSmallIcon(R.drawable.ic_stat_chat)
                .setColor(0xFF0E7490)
                .setContentTitle(titulo)
                .setContentText(data.get("cuerpo") != null ? data.get("cuerpo") : "Te envió un mensaje")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                // Canal default (mensajes-nw): todos los defaults; canales personalizados: solo luces.
                .setDefaults(CANAL_MSJ.equals(canal) ? NotificationCompat.DEFAULT_ALL : NotificationCompat.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setContentIntent(abrir(ctx, null, grupo.hashCode()));
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(grupo.hashCode(), nb.build());
    }

    /** Cancela las notificaciones de esos grupos (lista separada por comas). id = grupo.hashCode(),
     *  igual que en mostrarMensaje. */
    static void cancelar(Context ctx, String gruposCsv) {
        if (gruposCsv == null) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Empty pieces from trailing commas are skipped. Each name is trimmed before hashing, so
        // "a, b" cancels "b".
        for (String g : gruposCsv.split(",")) if (!g.isEmpty()) nm.cancel(g.trim().hashCode());
    }

    /** Notificación heads-up con fullScreenIntent para llamada entrante (tipo="llamada"). */
    static void mostrarLlamada(Context ctx, Map<String, String> data) {
        // Con la app visible no mostramos nada.
        if (MainActivity.visible) return;
        crearCanales(ctx);
        // Keeps the CPU up for 15 s while the call alert is posted.
        despertar(ctx, 15000);
        String grupo = data.get("grupo") != null ? data.get("grupo") : "llamada";
        // The same PendingIntent serves both tap and full-screen launch.
        PendingIntent pi = abrir(ctx, "chatnetwelo://llamada", grupo.hashCode());
        String canal = TonosPlugin.canalPara(ctx, new String[]{"llamada:" + grupo, "llamada"}, true, CANAL_LLAMADA);
        NotificationCompat.Builder n = new NotificationCompat.Builder(ctx, canal)
                .setSmallIcon(R.drawable.ic_stat_chat)
                .setColor(0xFF16A34A)
                .setContentTitle(data.get("titulo") != null ? data.get("titulo") : "Llamada entrante")
                .setContentText(data.get("cuerpo") != null ? data.get("cuerpo") : "Tocá para atender")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true) // no se puede deslizar
                .setAutoCancel(true)
                // Si nadie atiende en 45s, se cae sola.
                .setTimeoutAfter(45000)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true);
        Notification built = n.build();
        // FLAG_INSISTENT is set on the built Notification, which repeats the sound until it is
        // cancelled or times out.
        built.flags |= Notification.FLAG_INSISTENT; // repetir el sonido hasta que se cierre
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(grupo.hashCode(), built);
    }

    /** PTT de radio: heads-up con fullScreenIntent. Si alerta=1 (pedido "hablame") toca la
     *  alerta y la notificación dura más. */
    static void mostrarHandy(Context ctx, Map<String, String> data) {
        // Only the exact string "1" marks a priority request.
        boolean prioritario = "1".equals(data.get("alerta"));
        crearCanales(ctx);
        despertar(ctx, 20000);
        // The alert sound plays before the visibility check, so it sounds even with the app in
        // front. Only the notification is suppressed.
        if (prioritario) tocarAlerta(ctx);
        // Con la app en primer plano no se muestra la notificación.
        if (MainActivity.visible) return;
        // canalId is used unchecked. onMessageReceived guarantees it is present, and any other
        // caller must too.
        String canalId = data.get("canal");
        String de = data.get("de") != null ? data.get("de") : "Alguien";
        // Deep link: la app entra directo al canal.
        PendingIntent pi = abrir(ctx, "chatnetwelo://ptt/" + canalId + (prioritario ? "?alerta=1" : ""),
                canalId.hashCode());
        // The notification id "ptt-" + canalId must stay in step with radioTerminada, which
        // cancels it.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx,
                        prioritario ? CANAL_ALERTA : CANAL_HANDY)
                .setSmallIcon(R.drawable.ic_stat_handy)
                .setColor(0xFF0E7490)
                .setContentTitle(data.get("nombreCanal") != null ? "NexWelo · " + data.get("nombreCanal") : "NexWelo")
                .setContentText(prioritario ? de + " quiere que le hables" : de + " te está hablando")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                // Se cierra sola a los 45s (120s en pedido prioritario).
                .setTimeoutAfter(prioritario ? 120000 : 45000)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true);
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(("ptt-" + canalId).hashCode(), nb.build());
    }

    /** Alias de {@link #mostrarHandy(Context, Map)}. */
    static void mostrarRadio(Context ctx, Map<String, String> data) {
        mostrarHandy(ctx, data);
    }

    /** Toca el tono de alerta y vibra largo. */
    static void tocarAlerta(Context ctx) {
        try {
            MediaPlayer mp = new MediaPlayer();
            mp.setAudioAttributes(attrs(AudioAttributes.USAGE_NOTIFICATION_RINGTONE));
            mp.setDataSource(ctx, sonido(ctx, "chirp_alerta"));
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.prepare();
            mp.start();
        } catch (Exception ignored) {}
        try {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // A repeat index of -1 plays the pattern once.
            long[] p = {0, 300, 150, 300, 150, 300};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                v.vibrate(VibrationEffect.createWaveform(p, -1));
            else v.vibrate(p, -1);
        } catch (Exception ignored) {}
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String tipo = data.get("tipo");

        // A "ptt" message without "canal" is not shown here and falls through to the push plugin.
        if ("ptt".equals(tipo) && data.get("canal") != null) {
            mostrarHandy(this, data);
            return;  // notificación propia; no dejamos al plugin duplicar
        }

        if ("msj".equals(tipo)) {
            mostrarMensaje(this, data);
            return;
        }

        if ("llamada".equals(tipo)) {
            mostrarLlamada(this, data);
            return;
        }

        // "leido": sacar las notificaciones de esos chats.
        if ("leido".equals(tipo)) {
            cancelar(this, data.get("grupos"));
            return;
        }

        // Otro tipo de mensaje → delegar al plugin de push.
        super.onMessageReceived(remoteMessage);
    }
}

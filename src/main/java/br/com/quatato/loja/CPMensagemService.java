/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications, but only after the
 * user has opted in through the "promocoes" flag that MainActivity writes to the "cp_push"
 * preferences. Title, body and target link come from the data payload first, then from the
 * notification payload, then from fixed texts. The channel is created here when missing, with the
 * same ID and sound that MainActivity uses, so delivery works whether or not the activity ran
 * first. Tapping the notification hands the link to MainActivity in the "cp_push_url" extra, and
 * MainActivity checks it again before loading.
 */
package br.com.quatato.loja;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class CPMensagemService extends FirebaseMessagingService {
    /**
     * Must match the literal in MainActivity.cpCriarCanal, because whichever side runs first
     * creates the channel and the other only finds it. On Android 8 and later a channel keeps the
     * sound it was created with, so changing that sound needs a new ID.
     */
    private static final String CANAL = "cp_loja_ofertas_voz_245";

    // Returns the first non-blank value found under any of the given keys, trimmed.
    private static String primeiro(Map<String, String> dados, String... chaves) {
        for (String chave : chaves) {
            String valor = dados.get(chave);
            if (valor != null && !valor.trim().isEmpty()) return valor.trim();
        }
        return null;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The flag defaults to false, so a message that arrives before the user accepted in
        // MainActivity is logged and then dropped.
        boolean consentimento = getSharedPreferences("cp_push", MODE_PRIVATE).getBoolean("promocoes", false);
        Log.i("CP_PUSH_STATUS", "MENSAGEM_RECEBIDA; CONSENTIMENTO=" + consentimento);
        if (!consentimento) return;

        Map<String, String> data = message.getData();
        String titulo = primeiro(data, "title", "titulo");
        String corpo = primeiro(data, "body", "mensagem");
        // Keys are tried in this order; a payload holding both "link" and "deeplink" yields the
        // "link" value.
        String url = primeiro(data, "url", "link", "product_url", "produto_url", "productUrl", "produtoUrl", "target_url", "targetUrl", "click_url", "deeplink");
        // Data keys take priority, and the notification payload only fills fields that are still
        // null.
        if (message.getNotification() != null) {
            RemoteMessage.Notification notification = message.getNotification();
            if (titulo == null) titulo = notification.getTitle();
            if (corpo == null) corpo = notification.getBody();
            if (url == null && notification.getLink() != null) {
                url = notification.getLink().toString();
            }
        }
        if (titulo == null) titulo = "Casa Aurora";
        if (corpo == null) corpo = "Confira as novidades da nossa loja.";

        NotificationManager gerenciador =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (gerenciador == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                gerenciador.getNotificationChannel(CANAL) == null) {
            NotificationChannel canal = new NotificationChannel(
                    CANAL,
                    "Promocoes Casa Aurora - Voz Casa Aurora",
                    NotificationManager.IMPORTANCE_DEFAULT);
            canal.setSound(
                    Uri.parse("android.resource://" + getPackageName() + "/raw/cp_eletrica_voz_245"),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
            canal.enableVibration(true);
            gerenciador.createNotificationChannel(canal);
        }

        // Masking with Integer.MAX_VALUE clears the sign bit, so the id is never negative. It is
        // also the PendingIntent request code, so notifications posted in different milliseconds
        // get separate PendingIntents and FLAG_UPDATE_CURRENT does not overwrite an earlier
        // notification's URL extra.
        int id = (int) (System.currentTimeMillis() & Integer.MAX_VALUE);
        Intent abrir = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top, which then receives this
        // intent in onNewIntent instead of onCreate.
        abrir.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (url != null) abrir.putExtra("cp_push_url", url);
        PendingIntent destino = PendingIntent.getActivity(
                this, id, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CANAL);
        } else {
            builder = new Notification.Builder(this);
        }
        builder
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(titulo)
                .setContentText(corpo)
                .setStyle(new Notification.BigTextStyle().bigText(corpo))
                .setAutoCancel(true)
                .setContentIntent(destino);
        // Before Android 8 there are no channels, so the same raw sound is set on each
        // notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/cp_eletrica_voz_245"));
        }
        gerenciador.notify(id, builder.build());
        Log.i("CP_PUSH_STATUS", "NOTIFICACAO_PUBLICADA");
    }
}

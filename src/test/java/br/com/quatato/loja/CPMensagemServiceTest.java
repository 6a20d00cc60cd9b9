/*
 * Checks how CPMensagemService turns a pushed RemoteMessage into a posted notification, running
 * under Robolectric. Every test goes through deliver, which starts a fresh service, writes the
 * consent flag into the preferences file the service reads, clears earlier notifications and calls
 * onMessageReceived directly. The text and tap helpers then read the notification's extras and the
 * intent behind its tap. The first test hands that intent to MainActivity and reuses
 * MainActivityTest.loaded to see which URL the WebView opened.
 */
package br.com.quatato.loja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CPMensagemServiceTest {

    /**
     * commit writes the flag synchronously, so it is in place before onMessageReceived reads it.
     * cancelAll makes the returned list hold only this message's notification, so get(0) is right
     * even when one test delivers twice.
     */
    private static List<Notification> deliver(boolean consent, RemoteMessage message) {
        CPMensagemService service = Robolectric.setupService(CPMensagemService.class);
        service.getSharedPreferences("cp_push", CPMensagemService.MODE_PRIVATE)
                .edit().putBoolean("promocoes", consent).commit();
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        manager.cancelAll();
        service.onMessageReceived(message);
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * Returns null for an absent extra instead of throwing, so an assertEquals against an expected
     * string fails cleanly.
     */
    private static String text(Notification notification, String key) {
        CharSequence value = notification.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    /**
     * The saved intent is what the PendingIntent would launch when the notification is tapped.
     */
    private static Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void messagePostsNotificationWhoseTapOpensTheLink() {
        String link = "https://shop.example/item?produto=A1";
        List<Notification> posted = deliver(true, new RemoteMessage(
                Map.of("title", "Oferta", "body", "Tudo 10% off", "url", link), null));
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("cp_loja_ofertas_voz_245", notification.getChannelId());
        assertEquals("Oferta", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Tudo 10% off", text(notification, Notification.EXTRA_TEXT));

        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap(notification)).setup().get();
        assertEquals(link, MainActivityTest.loaded(opened));
    }

    @Test
    public void dataKeysWinInOrderThenNotificationPayloadThenDefaults() {
        // Data keys are tried in order: the blank title "  " is skipped for "titulo", and "link"
        // wins over "deeplink" and the payload link. With no body key in the data, the body comes
        // from the notification payload.
        Notification mixed = deliver(true, new RemoteMessage(
                Map.of("title", "  ", "titulo", "Titulo", "link", "https://shop.example/l",
                        "deeplink", "https://shop.example/d"),
                new RemoteMessage.Notification("Outro", "Corpo", Uri.parse("https://shop.example/n"))))
                .get(0);
        assertEquals("Titulo", text(mixed, Notification.EXTRA_TITLE));
        assertEquals("Corpo", text(mixed, Notification.EXTRA_TEXT));
        assertEquals("https://shop.example/l", tap(mixed).getStringExtra("cp_push_url"));

        // With empty data and a null title and body, fixed defaults fill in, and the link falls
        // back to the notification payload's link.
        Notification bare = deliver(true, new RemoteMessage(
                Map.of(), new RemoteMessage.Notification(null, null, Uri.parse("https://shop.example/n"))))
                .get(0);
        assertEquals("Casa Aurora", text(bare, Notification.EXTRA_TITLE));
        assertEquals("Confira as novidades da nossa loja.", text(bare, Notification.EXTRA_TEXT));
        assertEquals("https://shop.example/n", tap(bare).getStringExtra("cp_push_url"));
    }

    @Test
    public void withoutConsentNothingIsPosted() {
        assertTrue(deliver(false, new RemoteMessage(Map.of("title", "Oferta"), null)).isEmpty());
    }
}

/*
 * Drives MainActivity under Robolectric and checks its splash, link handling, error overlay,
 * product script, notification consent and back handling. The helpers find views by position in
 * the root FrameLayout that onCreate builds: the WebView at 0, the error TextView at 1 and the
 * splash at 2. Reordering those children therefore breaks these tests. The splash is removed from
 * the root rather than hidden, so its departure shows as a child count of 2. Timed behaviour is
 * advanced with idle, and WebViewClient callbacks are invoked by hand with fake requests built by
 * request.
 */
package br.com.quatato.loja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The home URL, which the activity loads at start and whenever a given link is not accepted as
     * a store page.
     */
    private static final String STORE = "https://shop.example/";

    private static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static MainActivity start() {
        return launch(null).get();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis, running every delayed post that falls due
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // The FrameLayout that onCreate builds: WebView, error overlay, splash.
    private static FrameLayout root(MainActivity activity) {
        // The content view's first child is the layout the activity set as its content.
        return (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView web(MainActivity activity) {
        return (WebView) root(activity).getChildAt(0);
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    /**
     * Package-private so CPMensagemServiceTest can check where a notification tap led.
     */
    static String loaded(MainActivity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    private static SharedPreferences prefs(MainActivity activity) {
        return activity.getSharedPreferences("cp_push", MainActivity.MODE_PRIVATE);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only getUrl and isForMainFrame vary per test. The request is always a GET with a
        // gesture, not a redirect, and has no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void startShowsSplashOverHiddenErrorAndLoadsStore() {
        MainActivity activity = start();
        FrameLayout root = root(activity);
        assertEquals(3, root.getChildCount());
        assertEquals(View.GONE, root.getChildAt(1).getVisibility());
        LinearLayout splash = (LinearLayout) root.getChildAt(2);
        assertEquals(R.drawable.cp_logo_oficial,
                shadowOf(((ImageView) splash.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals("CASA AURORA", ((TextView) splash.getChildAt(1)).getText().toString());
        assertEquals("Sua loja na palma da mão", ((TextView) splash.getChildAt(2)).getText().toString());
        assertEquals(STORE, loaded(activity));
        // The offers channel exists as soon as the activity starts, and its sound is a raw
        // resource in the app package.
        assertEquals(Uri.parse("android.resource://br.com.quatato.loja/raw/cp_eletrica_voz_245"),
                activity.getSystemService(NotificationManager.class)
                        .getNotificationChannel("cp_loja_ofertas_voz_245").getSound());

        // A finished store page removes the splash within 1300 ms.
        client(activity).onPageFinished(web(activity), STORE);
        idle(1300);
        assertEquals(2, root.getChildCount());
    }

    @Test
    public void splashLeavesAfterNineSecondsWhenNoPageFinishes() {
        MainActivity activity = start();
        // With no page finished, the splash is still present at 8900 ms and is gone by 10300 ms,
        // so the fallback timeout lies between the two.
        idle(8900);
        assertEquals(3, root(activity).getChildCount());
        idle(1400);
        assertEquals(2, root(activity).getChildCount());
    }

    @Test
    public void storeLinkFromNotificationOrDeepLinkIsLoaded() {
        String produto = "https://shop.example/item?produto=A1";
        // A notification tap carries the link as the cp_push_url extra. A later ACTION_VIEW
        // delivered through newIntent to the running activity is loaded as well.
        ActivityController<MainActivity> controller = launch(
                new Intent(Intent.ACTION_MAIN).putExtra("cp_push_url", produto));
        assertEquals(produto, loaded(controller.get()));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/ofertas")));
        assertEquals("https://shop.example/ofertas", loaded(controller.get()));
    }

    @Test
    public void linksOffTheStoreLoadTheHome() {
        // Each link is rejected for one reason in turn: the http scheme, another host, user info
        // before the host, or an explicit port. The link is used as the assertion message so a
        // failure names it.
        for (String link : new String[]{"http://shop.example/x", "https://other.example/x",
                "https://eu@shop.example/x", "https://shop.example:8443/x"}) {
            MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
            assertEquals(link, STORE, loaded(activity));
        }
    }

    @Test
    public void storeHostsStayInWebViewAndOtherLinksGoToAnotherApp() {
        MainActivity activity = start();
        WebViewClient client = client(activity);
        // false keeps the navigation inside the WebView; shop-preview.example stays in the WebView
        // alongside the store host.
        assertFalse(client.shouldOverrideUrlLoading(web(activity), request("https://shop.example/a", true)));
        assertFalse(client.shouldOverrideUrlLoading(web(activity), request("https://shop-preview.example/a", true)));

        // The store host over http is handed to another app as an ACTION_VIEW of the same URI.
        assertTrue(client.shouldOverrideUrlLoading(web(activity), request("http://shop.example/a", true)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://shop.example/a"), started.getData());
    }

    @Test
    public void connectionErrorShowsOverlayAndTapReloadsHome() {
        MainActivity activity = start();
        TextView error = (TextView) root(activity).getChildAt(1);
        web(activity).loadUrl("https://shop.example/ofertas");
        // The main-frame error arrives before onPageFinished for the same URL, and the overlay
        // survives that finish.
        client(activity).onReceivedError(web(activity), request("https://shop.example/ofertas", true), null);
        client(activity).onPageFinished(web(activity), "https://shop.example/ofertas");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(error.getText().toString().startsWith("Sem conexão com a loja."));

        // Tapping the overlay hides it and reloads the store home, not the page that failed.
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(STORE, loaded(activity));
    }

    @Test
    public void onlyMainFrameErrorsShowOverlayAndOnlyStorePagesClearIt() {
        MainActivity activity = start();
        TextView error = (TextView) root(activity).getChildAt(1);
        WebViewClient client = client(activity);
        // An error on a subresource (isForMainFrame false) leaves the overlay hidden.
        client.onReceivedError(web(activity), request("https://shop.example/logo.png", false), null);
        assertEquals(View.GONE, error.getVisibility());

        client.onReceivedError(web(activity), request(STORE, true), null);
        // Finishing a page off the store does not clear the overlay; only a finished store page
        // does.
        client.onPageFinished(web(activity), "https://other.example/");
        assertEquals(View.VISIBLE, error.getVisibility());
        client.onPageFinished(web(activity), STORE);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void finishedProductPageRunsScriptWithQuotedCode() {
        MainActivity activity = start();
        // %22 decodes to a quote, so the code is "A1" with quotes. The script embeds it as a
        // JavaScript string literal with the inner quotes escaped: var codigo="\"A1\"";.
        client(activity).onPageFinished(web(activity), "https://shop.example/?produto=%22A1%22");
        assertTrue(shadowOf(web(activity)).getLastEvaluatedJavascript()
                .contains("var codigo=\"\\\"A1\\\"\";"));
    }

    @Test
    public void blankLongOrOffStoreProductRunsNoScript() {
        MainActivity activity = start();
        // The first URL's code is a single space, the second's is 101 characters long, and the
        // third is on another host; none of them leads to a script.
        for (String url : new String[]{"https://shop.example/?produto=%20",
                "https://shop.example/?produto=" + "A".repeat(101),
                "https://other.example/?produto=A1"}) {
            client(activity).onPageFinished(web(activity), url);
        }
        assertNull(shadowOf(web(activity)).getLastEvaluatedJavascript());
    }

    // Waits for the consent dialog, taps "Ativar" and returns the permission request it makes.
    private static ShadowActivity.PermissionsRequest acceptConsent(MainActivity activity) {
        // The consent dialog appears within 1500 ms of start. idle(0) then runs whatever the
        // positive click posted before the permission request is read.
        idle(1500);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void acceptedConsentWithPermissionEnablesPromotions() {
        MainActivity activity = start();
        ShadowActivity.PermissionsRequest asked = acceptConsent(activity);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);

        // The permission is granted in the shadow application as well as reported as granted in
        // the results array.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs(activity).getBoolean("promocoes", false));
        assertEquals("Promocoes ativadas", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedPermissionLeavesPromotionsOff() {
        MainActivity activity = start();
        ShadowActivity.PermissionsRequest asked = acceptConsent(activity);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denied result leaves promocoes at its false default, and no success toast is asserted.
        assertFalse(prefs(activity).getBoolean("promocoes", false));
    }

    @Test
    public void consentDialogComesBackOnlyOnceAfterDecline() {
        MainActivity activity = start();
        // solicitado is set before the dialog's delay runs out, so this start already counts as
        // having asked before.
        prefs(activity).edit().putBoolean("solicitado", true).commit();
        idle(1500);
        // Asked before without promotions or reconfirmation: one more time.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(prefs(activity).getBoolean("solicitado", false));

        // A fresh activity shares the same preferences. If it builds no dialog, the latest one is
        // the dismissed one, which also reports not showing.
        start();
        idle(1500);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void backWalksWebHistoryThenLeaves() {
        MainActivity activity = start();
        // Two history entries let the first back press go back one page instead of finishing.
        shadowOf(web(activity)).pushEntryToHistory(STORE);
        shadowOf(web(activity)).pushEntryToHistory("https://shop.example/ofertas");
        activity.onBackPressed();
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // After one goBack no earlier entry remains, so this press finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

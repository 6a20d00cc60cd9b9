/*
 * Shows the store site in a full-screen WebView, with a retry message and a splash screen stacked
 * above it, all built in code in onCreate. The start URL comes from cpDestinoSeguro, which takes a
 * link from a notification extra or from the intent data only when it points at the store;
 * otherwise it uses the store home. Each finished page dismisses the splash and, when the URL has
 * a "produto" parameter, injects a script that opens that product. A delayed dialog asks for
 * consent, and accepting it runs through the notification permission request to cpAtivarPromocoes,
 * which sets the flag that CPMensagemService checks and subscribes to the topic.
 */
package br.com.quatato.loja;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final String STORE = "https://shop.example/";
    private static final String CP_TOPIC = "cp_loja_ofertas";
    private static final String CP_PUSH_URL = "cp_push_url";
    /**
     * Request code matched again in onRequestPermissionsResult.
     */
    private static final int CP_NOTIF_PERMISSION = 8843;
    private static final int BG = Color.rgb(10, 15, 23);

    private WebView web;
    private TextView error;
    private View splash;
    /**
     * Error, page-finished and the 9 s timeout can all call dismissSplash, and this flag limits
     * them to one scheduled removal.
     */
    private boolean splashDismissed;
    /**
     * Set by a main-frame error and cleared by the next page-finished call, which the WebView also
     * makes for the failed URL, so that call keeps the overlay shown.
     */
    private boolean mainFrameFailed;
    private long startedAt;
    /**
     * Bound to the main looper so that delayed UI work runs on the UI thread. onDestroy clears it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Converts dp to pixels and rounds. At density 2.75, dp(12) gives 33.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable background(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private TextView label(String text, int sizeSp, boolean bold, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    // Removes the splash once, keeping it visible for at least 1.2 s after start.
    private void dismissSplash() {
        if (splashDismissed) return;
        splashDismissed = true;
        // If the page finished 400 ms after start, the removal waits 800 ms. Past 1.2 s the delay
        // is 0.
        long remaining = Math.max(0, 1200 - (System.currentTimeMillis() - startedAt));
        handler.postDelayed(() -> {
            // The parent check and nulling make the delayed removal do nothing if the splash is
            // already gone.
            if (splash != null && splash.getParent() instanceof FrameLayout) {
                ((FrameLayout) splash.getParent()).removeView(splash);
                splash = null;
            }
        }, remaining);
    }

    @android.annotation.SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the channel before any push can arrive, so it exists even if the service has not
        // run yet.
        cpCriarCanal();
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        startedAt = System.currentTimeMillis();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BG);

        web = new WebView(this);
        web.setBackgroundColor(Color.WHITE);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content URIs are blocked, and mixed content below is refused, so only HTTPS
        // resources load into store pages.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            // Only the store hosts load inside the WebView; everything else goes to other apps.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String host = uri.getHost();
                if ("https".equalsIgnoreCase(uri.getScheme()) && host != null && (
                        host.equals("shop.example") || host.equals("shop-preview.example"))) {
                    // Returning false lets the WebView load the store URL itself.
                    return false;
                }
                // When no app can handle the link, the exception is swallowed and the navigation
                // is still cancelled by returning true.
                try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) {}
                return true;
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError rsrcError) {
                // Only main-frame failures show the overlay; failing images or scripts are
                // ignored. Dismissing the splash keeps the overlay from staying hidden under it.
                if (request.isForMainFrame()) { mainFrameFailed = true; error.setVisibility(View.VISIBLE); dismissSplash(); }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // The error overlay is cleared only when a page under the store home URL finishes
                // without a main-frame error.
                if (url.startsWith(STORE) && !mainFrameFailed) {
                    error.setVisibility(View.GONE);
                }
                mainFrameFailed = false;
                dismissSplash();
                // Called for every finished page. It returns at once unless the URL is a store URL
                // with a "produto" parameter.
                cpAbrirProdutoDaNotificacao(view, url);
            }
        });
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Covers the WebView when shown. A tap reloads the store home, not the URL that failed.
        error = label("Sem conexão com a loja." + "\n" + "Toque aqui para tentar novamente.", 17, false, Color.WHITE);
        error.setGravity(Gravity.CENTER);
        error.setBackgroundColor(BG);
        error.setVisibility(View.GONE);
        error.setOnClickListener(v -> {
            error.setVisibility(View.GONE);
            web.loadUrl(STORE);
        });
        root.addView(error, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(BG);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.cp_logo_oficial);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setPadding(dp(12), dp(12), dp(12), dp(12));
        logo.setBackground(background(Color.WHITE, 18));
        logo.setContentDescription("Logo oficial Casa Aurora");
        layout.addView(logo, new LinearLayout.LayoutParams(dp(280), dp(152)));
        TextView title = label("CASA AURORA", 20, true, Color.WHITE);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(60));
        titleParams.topMargin = dp(18);
        layout.addView(title, titleParams);
        TextView sub = label("Sua loja na palma da mão", 15, false, Color.LTGRAY);
        sub.setGravity(Gravity.CENTER);
        layout.addView(sub, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(36)));
        // Kept in a field so dismissSplash can remove it. It is added last so it sits above the
        // WebView and the error overlay.
        splash = layout;
        root.addView(layout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Fallback that removes the splash after 9 s even if the page never finishes or reports an
        // error.
        handler.postDelayed(this::dismissSplash, 9000);
        setContentView(root);
        web.loadUrl(cpDestinoSeguro(getIntent()));
        // savedInstanceState is null only on a fresh start, so recreation, such as after rotation,
        // does not ask again.
        if (savedInstanceState == null) {
            handler.postDelayed(this::cpPerguntarNotificacoes, 1500);
        }
    }

    private void cpCriarCanal() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager gerenciador =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // An existing channel keeps its first settings, so it is left alone and only a missing
            // one is created.
            if (gerenciador == null || gerenciador.getNotificationChannel("cp_loja_ofertas_voz_245") != null) {
                return;
            }
            NotificationChannel canal = new NotificationChannel(
                    "cp_loja_ofertas_voz_245",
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
    }

    private void cpPerguntarNotificacoes() {
        // This runs 1.5 s after onCreate, and the activity may be closing by then. Showing a
        // dialog on it would fail.
        if (isFinishing() || isDestroyed()) return;
        SharedPreferences preferencias = getSharedPreferences("cp_push", MODE_PRIVATE);
        boolean ativo = preferencias.getBoolean("promocoes", false);
        boolean reconfirmado = preferencias.getBoolean("reconfirmacao_242", false);
        // Skips the dialog only if the user was asked before and either enabled promotions or was
        // already reconfirmed. A user who was asked, declined and has no reconfirmation flag sees
        // the dialog one more time.
        if (preferencias.getBoolean("solicitado", false) && (ativo || reconfirmado)) return;
        // Written before the dialog appears, so that extra ask happens at most once.
        preferencias.edit().putBoolean("reconfirmacao_242", true).apply();
        new AlertDialog.Builder(this)
                .setTitle("Promocoes da Casa Aurora")
                .setMessage("Deseja receber avisos e promocoes da nossa loja no celular?")
                .setPositiveButton("Ativar", (dialog, which) -> {
                    // Both buttons record that the user was asked. Closing the dialog without a
                    // button leaves "solicitado" false, so it appears again on the next fresh
                    // start.
                    preferencias.edit().putBoolean("solicitado", true).apply();
                    cpPedirPermissao();
                })
                .setNegativeButton("Agora nao", (dialog, which) ->
                        preferencias.edit().putBoolean("solicitado", true).apply())
                .show();
    }

    private void cpPedirPermissao() {
        // Below Android 13 there is no runtime notification permission, so activation runs
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        CP_NOTIF_PERMISSION);
                // The flow continues in onRequestPermissionsResult once the user answers.
                return;
            }
        }
        cpAtivarPromocoes();
    }

    private void cpAtivarPromocoes() {
        FirebaseMessaging cliente = FirebaseMessaging.getInstance();
        cliente.setAutoInitEnabled(true);
        // Stored before the topic result arrives, so CPMensagemService shows direct messages even
        // if the subscription fails, as the failure toast says.
        getSharedPreferences("cp_push", MODE_PRIVATE).edit().putBoolean("promocoes", true).apply();
        Log.i("CP_PUSH_STATUS", "CONSENTIMENTO_CONFIRMADO");

        cliente.subscribeToTopic(CP_TOPIC).addOnCompleteListener(task -> {
            Log.i("CP_PUSH_STATUS", "TOPICO_" + (task.isSuccessful() ? "INSCRITO" : "FALHOU"));
            // The listener may fire after the activity is gone. The log is still written but the
            // toast is skipped.
            if (isFinishing() || isDestroyed()) return;
            String mensagem;
            if (task.isSuccessful()) {
                getSharedPreferences("cp_push", MODE_PRIVATE).edit().putBoolean("promocoes", true).apply();
                mensagem = "Promocoes ativadas";
            } else {
                mensagem = "Avisos diretos ativos; inscricao no topico pendente";
            }
            Toast.makeText(this, mensagem, Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On denial nothing is stored, so "promocoes" stays false and the service keeps dropping
        // messages. Since "solicitado" is already true, the dialog does not return.
        if (requestCode == CP_NOTIF_PERMISSION
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cpAtivarPromocoes();
        }
    }

    // Accepts only https links to the store host without user info or a non-default port.
    private String cpDestinoSeguro(Intent intent) {
        if (intent == null) return STORE;
        // The notification extra is preferred over the intent's data URI.
        String digitado = intent.getStringExtra(CP_PUSH_URL);
        if (digitado == null && intent.getData() != null) {
            digitado = intent.getDataString();
        }
        if (digitado == null) return STORE;
        try {
            Uri uri = Uri.parse(digitado);
            boolean igual = "https".equalsIgnoreCase(uri.getScheme()) &&
                    "shop.example".equalsIgnoreCase(uri.getHost()) &&
                    uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
            return igual ? uri.toString() : STORE;
        } catch (Exception ignored) {
            return STORE;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates getIntent() so later reads see the latest intent instead of the launch intent.
        setIntent(intent);
        if (web != null) web.loadUrl(cpDestinoSeguro(intent));
    }

    // Polls the page's catalog for the product code given in the "produto" query parameter and opens it.
    private void cpAbrirProdutoDaNotificacao(WebView view, String url) {
        if (view == null || url == null) return;
        try {
            Uri uri = Uri.parse(url);
            // onPageFinished fires for every URL, so the store origin is checked again here before
            // any script is injected.
            boolean lojaSegura = "https".equalsIgnoreCase(uri.getScheme()) &&
                    "shop.example".equalsIgnoreCase(uri.getHost());
            if (!lojaSegura) return;
            String produto = uri.getQueryParameter("produto");
            // Blank codes and codes longer than 100 characters are ignored.
            if (produto == null || produto.trim().isEmpty() || produto.length() > 100) return;
            // JSONObject.quote turns the code into a quoted, escaped JavaScript string literal, so
            // the parameter cannot escape into script. The script checks every 250 ms, up to 120
            // tries (about 30 s), for the page's PRODUCTS array and cpOpenDetail. It matches sku
            // or codigo case-insensitively. A product not on offer opens its detail. One on offer
            // gets the offers filter and a search for the code, then the page scrolls to the first
            // card, or opens the detail if no card is found. If no product matches, a banner shows
            // for 10 s. If the catalog never loads, nothing is shown.
            String script = "(function(){" +
                    "var codigo=" + JSONObject.quote(produto.trim()) + ";" +
                    "var tentativas=0;" +
                    "var intervalo=setInterval(function(){" +
                    "try {if(typeof PRODUCTS!=='undefined' && Array.isArray(PRODUCTS) && typeof cpOpenDetail==='function' && PRODUCTS.length){" +
                    "var p=PRODUCTS.find(function(x){return String(x.sku||x.codigo||'').trim().toUpperCase()===codigo.toUpperCase();});" +
                    "if(p){clearInterval(intervalo);if(!p.em_oferta){cpOpenDetail(p.id);return;}if(typeof pickCategory==='function')pickCategory('Todos');var busca=document.getElementById('search');if(busca)busca.value=codigo;window.cpOffersOnly=true;window.cpFavoritesOnly=false;if(typeof draw==='function')draw();var card=document.querySelector('#products .product');if(card){card.scrollIntoView({block:'center',behavior:'auto'});return;}cpOpenDetail(p.id);return;}" +
                    "clearInterval(intervalo);var aviso=document.createElement('div');aviso.textContent='Produto '+codigo+' nao encontrado no catalogo oficial da Casa Aurora.';aviso.setAttribute('role','alert');aviso.style.cssText='position:fixed;left:12px;right:12px;bottom:15px;padding:15px;background:#fff2f2;color:#991b1b;border:1px solid #e7a9a9;border-radius:10px;z-index:99999;text-align:center;font:14px sans-serif';document.body.appendChild(aviso);setTimeout(function(){aviso.remove();},10000);}" +
                    "}catch(e){}" +
                    "if(++tentativas>=120)clearInterval(intervalo);},250);})();";
            // The result is not needed, so the callback is null.
            view.evaluateJavascript(script, null);
        } catch (Exception ignored) {
            Log.w("CP_ABRIR_PRODUTO", "Nao foi possivel processar o link da notificacao.");
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and leaves the activity only when there is none.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Drops pending splash and dialog callbacks so they cannot touch a destroyed activity, and
        // only then destroys the WebView.
        handler.removeCallbacksAndMessages(null);
        if (web != null) web.destroy();
        super.onDestroy();
    }
}

package com.lanvaza.vertice;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.io.InputStream;

// - Controla a rotação (ponte JS "VerticeTela").
// - Cache padrão (LOAD_DEFAULT) e sem escurecimento automático do WebView.
// - Compartilhamento (ACTION_SEND/VIEW): lê o arquivo e injeta direto no JS, nunca numa URL longa.
public class MainActivity extends BridgeActivity {
    /**
     * Static, so the duplicate check survives recreation of the activity within the same process.
     */
    private static String ultimoUri;
    private static long ultimoTs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied early so small screens start in portrait; false means free rotation on large
        // devices.
        try { aplicarGiro(false); } catch (Exception e) { /* melhor esforço */ }
        // A WebView chama window.VerticeTela.travarGiro(travar) para travar/liberar a rotação.
        try {
            bridge.getWebView().addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void travarGiro(boolean travar) {
                    // JavascriptInterface methods run on a WebView background thread, and the
                    // orientation must be changed on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try { aplicarGiro(travar); } catch (Exception e) { }
                        }
                    });
                }
            }, "VerticeTela");
        } catch (Exception e) { /* melhor esforço */ }
        try {
            bridge.getWebView().getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
        } catch (Exception e) { /* melhor esforço */ }
        // Desliga o escurecimento automático do WebView: via androidx.webkit (se presente) e,
        // nas APIs 29 a 32, com setForceDark(OFF).
        try {
            android.webkit.WebSettings s = bridge.getWebView().getSettings();
            try {
                // Reflection lets the build work without androidx.webkit; any Throwable, such as a
                // missing class or method, is swallowed.
                Class.forName("androidx.webkit.WebSettingsCompat")
                        .getMethod("setAlgorithmicDarkeningAllowed", android.webkit.WebSettings.class, boolean.class)
                        .invoke(null, s, false);
            } catch (Throwable e) { /* biblioteca ausente: ignora */ }
            // From API 33 on, setForceDark no longer applies; only the algorithmic-darkening call
            // above has effect there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                s.setForceDark(android.webkit.WebSettings.FORCE_DARK_OFF);
            }
        } catch (Exception e) { /* melhor esforço */ }
        // Sistema em modo escuro: pinta o fundo do WebView de escuro antes de a página carregar.
        try {
            if ((getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                    == android.content.res.Configuration.UI_MODE_NIGHT_YES) {
                bridge.getWebView().setBackgroundColor(0xFF0F1A17); // escuro
            }
        } catch (Exception e) { /* melhor esforço */ }
        // Android 13+: pede a permissão de notificações (runtime). Melhor esforço.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS")
                        != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[] { "android.permission.POST_NOTIFICATIONS" }, 9911);
            }
        } catch (Exception e) { /* melhor esforço */ }
        // Only on a fresh start; a recreated activity would otherwise import the same intent
        // again.
        if (savedInstanceState == null) {
            handleShared(getIntent());
        }
    }

    // Dispositivo pequeno (< 600 dp): sempre retrato. Dispositivo grande: rotação livre,
    // ou travada na orientação atual quando "travar" está ativo.
    private void aplicarGiro(boolean travar) {
        if (getResources().getConfiguration().smallestScreenWidthDp < 600) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }
        setRequestedOrientation(travar
            ? ActivityInfo.SCREEN_ORIENTATION_LOCKED
            : ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
    }

    // Ao mudar o modo claro/escuro do sistema, ajusta a cor de fundo do WebView e avisa a página.
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            boolean escuro = (newConfig.uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                    == android.content.res.Configuration.UI_MODE_NIGHT_YES;
            bridge.getWebView().setBackgroundColor(escuro ? 0xFF0F1A17 : android.graphics.Color.WHITE);
            // The && chain and try/catch keep this silent when the page has not defined VTEMA yet.
            bridge.getWebView().evaluateJavascript(
                "try{window.VTEMA&&VTEMA.sistema&&VTEMA.sistema(" + (escuro ? "true" : "false") + ")}catch(e){}", null);
        } catch (Exception e) { /* melhor esforço */ }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the newest share instead of the launch intent.
        setIntent(intent);
        handleShared(intent);
    }

    /**
     * Wraps in single quotes, escaping ' and \; for example O'Neil.kml becomes 'O\'Neil.kml'. Null
     * gives ''.
     */
    private String jsEscape(String s) {
        if (s == null) return "''";
        StringBuilder b = new StringBuilder("'");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'' || c == '\\') b.append('\\');
            b.append(c);
        }
        return b.append("'").toString();
    }

    /**
     * Prefers the provider's DISPLAY_NAME, otherwise keeps the default name.
     */
    private String displayName(Uri uri) {
        String name = "importado.kml";
        try {
            Cursor c = getContentResolver().query(uri, null, null, null, null);
            if (c != null) try {
                int i = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (c.moveToFirst() && i >= 0) {
                    String n = c.getString(i);
                    if (n != null && !n.isEmpty()) name = n;
                }
            } finally { c.close(); }
        } catch (Exception e) { }
        if (name == null || name.isEmpty()) {
            String seg = uri.getLastPathSegment();
            if (seg != null) name = seg;
        }
        return name;
    }

    /**
     * VIEW reads the URI from getData(), SEND from EXTRA_STREAM; other actions are ignored.
     */
    private void handleShared(Intent intent) {
        if (intent == null) return;
        String acao = intent.getAction();
        Uri uri = null;
        if (Intent.ACTION_VIEW.equals(acao)) {
            uri = intent.getData();
        } else if (Intent.ACTION_SEND.equals(acao)) {
            Parcelable r = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (r instanceof Uri) uri = (Uri) r;
        }
        if (uri == null) return;
        // Descarta a mesma URI recebida de novo em menos de 15 s.
        String key = uri.toString();
        // elapsedRealtime is monotonic, so changing the wall clock does not affect the 15 s
        // window.
        long agora = android.os.SystemClock.elapsedRealtime();
        if (key.equals(ultimoUri) && (agora - ultimoTs) < 15000) return;
        // Recorded before reading, so a failed read also blocks the same URI for 15 s.
        ultimoUri = key; ultimoTs = agora;
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) return;
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            // Stops once past 8 MiB, so a huge file is never held whole in memory.
            try {
                while (buf.size() <= 8 * 1024 * 1024 && (n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
            } finally { in.close(); }
            byte[] bytes = buf.toByteArray();
            // Empty files and those over 8,388,608 bytes are dropped silently. Base64 grows by
            // 4/3, so the largest accepted file yields about 11.2 million characters in the
            // script.
            if (bytes.length == 0 || bytes.length > 8 * 1024 * 1024) return;
            // NO_WRAP avoids line breaks inside the JS literal, and the Base64 alphabet needs no
            // escaping between single quotes.
            String b64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
            // Deixa o arquivo pendente em window.__vImportPending, com um id único (timestamp).
            String nome = jsEscape(displayName(uri));
            // All three injections carry the same id, so the page can tell a repeat from a new
            // import.
            final String id = "i" + System.currentTimeMillis();
            final String js = "window.__vImportPending={id:'" + id + "',name:" + nome + ",b64:'" + b64 + "'};"
                            + " if(window.__vImportRun)window.__vImportRun();";
            // Tenta injetar 3x, para cobrir o tempo até a página carregar.
            android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
            final Runnable enviar = new Runnable() {
                @Override public void run() {
                    try { bridge.getWebView().evaluateJavascript(js, null); } catch (Exception e) { }
                }
            };
            // The delays count from now, not from each other: 1.2 s, 2.8 s and 5 s after the file
            // was received.
            h.postDelayed(enviar, 1200);
            h.postDelayed(enviar, 2800);
            h.postDelayed(enviar, 5000);
        } catch (Exception e) { /* ignora */ }
    }
}

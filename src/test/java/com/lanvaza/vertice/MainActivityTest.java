/*
 * Drives MainActivity under Robolectric, with the main looper paused, to check how it tunes its
 * WebView, asks for notifications, follows night mode and lets the page lock rotation. It also
 * checks how files from VIEW or SEND intents are injected into the page as script. The provider
 * Arquivos and the helper arquivo serve temp files as content URIs with a chosen display name. The
 * helpers web, esperar and script find the WebView, advance the looper's clock and read the last
 * evaluated script. Timed injections only appear after esperar moves the clock on.
 */
package com.lanvaza.vertice;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Serves a file by its path, with the DISPLAY_NAME given in the query parameter "nome". */
    public static class Arquivos extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the file read-only at the URI path, which arquivo sets to the temp file's
            // path.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            // Always returns exactly one row, and its value is null when the URI has no nome
            // parameter.
            c.addRow(new Object[] { uri.getQueryParameter("nome") });
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void provider() {
        // Registers the provider under the authority teste before each test, so the content URIs
        // built by arquivo resolve.
        Robolectric.setupContentProvider(Arquivos.class, "teste");
    }

    /** A new file each call, so the 15 s duplicate check never sees it; with no name a file:// URI. */
    static Uri arquivo(byte[] bytes, String nome) throws Exception {
        File f = File.createTempFile("vertice", ".kml");
        Files.write(f.toPath(), bytes);
        if (nome == null) return Uri.fromFile(f);
        return new Uri.Builder().scheme("content").authority("teste").path(f.getPath())
                .appendQueryParameter("nome", nome).build();
    }

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static WebView web(MainActivity a) {
        // The WebView is taken as the first child of the content frame.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void esperar(long ms) {
        // Advances the paused main looper's clock and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the pending injections run, then returns the last script, or null when none ran. */
    static String script(MainActivity a) {
        esperar(5000);
        // Only the last script is visible, so earlier injections within the 5 s window are hidden.
        return shadowOf(web(a)).getLastEvaluatedJavascript();
    }

    /** Calls window.VerticeTela.travarGiro from another thread, as the WebView does. */
    static void travarGiro(MainActivity a, boolean travar) throws Exception {
        Object ponte = shadowOf(web(a)).getJavascriptInterface("VerticeTela");
        java.lang.reflect.Method m = ponte.getClass().getMethod("travarGiro", boolean.class);
        m.setAccessible(true);
        // The call runs on a separate thread so the tests can show that the change waits for the
        // main looper. Any exception is dropped.
        Thread t = new Thread(() -> { try { m.invoke(ponte, travar); } catch (Exception e) { } });
        t.start();
        t.join();
    }

    @Test
    public void launcherStartsMainActivityWithItsWebViewTuned() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lanvaza.vertice");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = start(launch);
        assertEquals(WebSettings.LOAD_DEFAULT, web(a).getSettings().getCacheMode());
        assertEquals(0, shadowOf(web(a)).getBackgroundColor());
        // POST_NOTIFICATIONS is not granted here, so the launch asks for it with request code
        // 9911.
        assertEquals(9911, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // A launch intent carries no file, so nothing is injected even after 5 s.
        assertNull(script(a));
        // Small screens stay in portrait whatever the page asks.
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        travarGiro(a, true);
        esperar(0);
        // Without sw600dp the screen stays in portrait, even after the lock request has been run
        // on the looper.
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
    }

    @Test
    public void notificationsNotAskedWhenGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        assertNull(shadowOf(start(new Intent())).getLastRequestedPermission());
    }

    @Test
    @Config(qualifiers = "night")
    public void nightModeAtStartPaintsDark() {
        // This is the same dark color that the light/dark test expects when night mode is on.
        assertEquals(0xFF0F1A17, shadowOf(web(start(new Intent()))).getBackgroundColor());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void pageLocksAndFreesRotationOnLargeScreensOnTheUiThread() throws Exception {
        MainActivity a = start(new Intent());
        assertEquals(SCREEN_ORIENTATION_FULL_USER, a.getRequestedOrientation());
        travarGiro(a, true);
        // The orientation is unchanged right after the call, because the lock is posted to the UI
        // thread and applies only when the looper runs.
        assertEquals(SCREEN_ORIENTATION_FULL_USER, a.getRequestedOrientation());
        esperar(0);
        assertEquals(SCREEN_ORIENTATION_LOCKED, a.getRequestedOrientation());
        travarGiro(a, false);
        esperar(0);
        assertEquals(SCREEN_ORIENTATION_FULL_USER, a.getRequestedOrientation());
    }

    @Test
    public void lightDarkSwitchRepaintsAndTellsThePage() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        ShadowWebView w = shadowOf(web(a));
        for (boolean escuro : new boolean[] { true, false }) {
            Configuration cfg = new Configuration(a.getResources().getConfiguration());
            cfg.uiMode = Configuration.UI_MODE_TYPE_NORMAL
                    | (escuro ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
            c.configurationChange(cfg);
            // The same instance survives the change, so the activity handles uiMode changes itself
            // instead of being recreated.
            assertSame(a, c.get());
            assertEquals(escuro ? 0xFF0F1A17 : 0xFFFFFFFF, w.getBackgroundColor());
            // The page hears the theme through VTEMA.sistema, with true meaning dark.
            assertTrue(w.getLastEvaluatedJavascript().contains("VTEMA.sistema(" + escuro + ")"));
        }
    }

    @Test
    public void openedFileIsInjectedThreeTimesWithOneId() throws Exception {
        byte[] kml = "<kml>\u00e9?</kml>".repeat(9).getBytes("UTF-8");
        Intent view = new Intent(Intent.ACTION_VIEW, arquivo(kml, "O'Ne\\il.kml"));
        // Only create() runs, and nothing is injected until 1200 ms after it, as the next waits
        // show.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, view).create().get();
        ShadowWebView w = shadowOf(web(a));
        esperar(1199);
        assertNull(w.getLastEvaluatedJavascript());
        esperar(1);
        String js = w.getLastEvaluatedJavascript();
        // The name O'Ne\il.kml is escaped to O\'Ne\\il.kml for the quoted JS string. The varying
        // numeric id is replaced by i so the rest can be compared.
        assertEquals("window.__vImportPending={id:'i',name:'O\\'Ne\\\\il.kml',b64:'" + Base64.getEncoder().encodeToString(kml)
                + "'}; if(window.__vImportRun)window.__vImportRun();", js.replaceFirst("id:'i\\d+'", "id:'i'"));
        for (long pausa : new long[] { 1600, 2200 }) {
            // Evaluating an empty script resets the last script to "", so the next repeat can be
            // seen.
            web(a).evaluateJavascript("", null);
            esperar(pausa - 1);
            assertEquals("", w.getLastEvaluatedJavascript());
            esperar(1);
            // The repeats land 1600 ms and then 2200 ms after the previous one, at 2800 ms and
            // 5000 ms in total. Each repeat carries the identical script and id.
            assertEquals(js, w.getLastEvaluatedJavascript());
        }
    }

    @Test
    public void sharedStreamWithoutNameIsImportedAsDefault() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, arquivo(new byte[] { 1 }, null));
        // With no name the default importado.kml is used, and the single byte 1 encodes as AQ==.
        assertTrue(script(start(send)).contains(",name:'importado.kml',b64:'AQ=='}"));
    }

    @Test
    public void otherActionsBadFilesAndRecreationImportNothing() throws Exception {
        // ACTION_EDIT is ignored, as is a SEND with no stream.
        assertNull(script(start(new Intent(Intent.ACTION_EDIT, arquivo(new byte[] { 1 }, "a.kml")))));
        assertNull(script(start(new Intent(Intent.ACTION_SEND))));
        // An empty file is not imported.
        assertNull(script(start(new Intent(Intent.ACTION_VIEW, arquivo(new byte[0], "a.kml")))));
        // 8 MiB plus one byte, 8388609 bytes, is rejected.
        byte[] grande = new byte[8 * 1024 * 1024 + 1];
        assertNull(script(start(new Intent(Intent.ACTION_VIEW, arquivo(grande, "a.kml")))));
        File enorme = File.createTempFile("vertice", ".kml");
        enorme.deleteOnExit();
        // setLength makes a sparse file of 3L << 30 = 3221225472 bytes, which is more than
        // Integer.MAX_VALUE.
        try (java.io.RandomAccessFile r = new java.io.RandomAccessFile(enorme, "rw")) { r.setLength(3L << 30); }
        assertNull(script(start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(enorme)))));
        Intent view = new Intent(Intent.ACTION_VIEW, arquivo(new byte[] { 1 }, "a.kml"));
        // Passing a saved Bundle makes this a recreation, and the same VIEW intent then imports
        // nothing.
        assertNull(script(Robolectric.buildActivity(MainActivity.class, view).setup(new Bundle()).get()));
    }

    @Test
    public void fileArrivingWhileRunningIsImportedOnceWithin15s() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Intent view = new Intent(Intent.ACTION_VIEW, arquivo("<kml/>".getBytes(), "a.kml"));
        c.newIntent(view);
        // newIntent replaces the activity's intent, which the file import then uses; <kml/>
        // encodes as PGttbC8+.
        assertSame(view, c.get().getIntent());
        assertTrue(script(c.get()).contains(",name:'a.kml',b64:'PGttbC8+'}"));
        web(c.get()).evaluateJavascript("", null);
        c.newIntent(view);
        // The same URI again, about 5 s later and so within 15 s, injects nothing, and the empty
        // evaluation stays last.
        assertEquals("", script(c.get()));
        c.newIntent(new Intent(Intent.ACTION_VIEW, arquivo("<kml/>".getBytes(), "b.kml")));
        // A fresh temp file has a new path, so it is imported even within the 15 s.
        assertTrue(script(c.get()).contains(",name:'b.kml',"));
    }
}

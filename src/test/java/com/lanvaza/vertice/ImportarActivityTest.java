/*
 * Checks that ImportarActivity is what the manifest resolves for KML shares and opens, and that it
 * passes each intent on to MainActivity and then finishes. The helper encaminhada runs the
 * activity through its full lifecycle and returns the intent it started. Each test then inspects
 * that intent for what was carried across.
 */
package com.lanvaza.vertice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImportarActivityTest {
    static final String KML = "application/vnd.google-earth.kml+xml";

    static Intent encaminhada(Intent in) {
        // setup() runs create, start and resume, so the forwarding has happened before the checks
        // below.
        ImportarActivity a = Robolectric.buildActivity(ImportarActivity.class, in).setup().get();
        assertTrue(a.isFinishing());
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), out.getComponent().getClassName());
        return out;
    }

    @Test
    public void sharedFileIsForwardedToMainActivity() {
        Uri uri = Uri.parse("content://outro.app/mapa.kml");
        Intent send = new Intent(Intent.ACTION_SEND).setType(KML).putExtra(Intent.EXTRA_STREAM, uri);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Resolution reads the manifest, and MATCH_DEFAULT_ONLY accepts only filters that declare
        // the DEFAULT category.
        assertEquals(ImportarActivity.class.getName(), pm.resolveActivity(send, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, KML);
        assertEquals(ImportarActivity.class.getName(), pm.resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);

        // Clip data and data are added so the test can check that both survive forwarding,
        // alongside the stream extra.
        send.setClipData(ClipData.newRawUri("", uri));
        send.setDataAndType(uri, KML);
        Intent out = encaminhada(send);
        assertEquals(Intent.ACTION_SEND, out.getAction());
        assertEquals(uri, out.getData());
        assertEquals(KML, out.getType());
        assertEquals(uri, out.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(uri, out.getClipData().getItemAt(0).getUri());
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        // Masking with flags checks that these four are set, while any other flags are allowed.
        assertEquals(flags, out.getFlags() & flags);
    }

    @Test
    public void intentWithoutExtrasStillStartsMainActivity() {
        // Even an empty intent is forwarded, and the forwarded copy gains no extras.
        assertEquals(null, encaminhada(new Intent()).getExtras());
    }
}

/*
 * Exercises DataProvider through the Android content resolver under Robolectric. Before each test,
 * setUp empties the static clipboard and makes AsyncTask work run inline, and only then fetches
 * the resolver. The text and read helpers let each test append a clip and read its bytes back
 * through a MIME filter. The tests cover the manifest registration, clip numbering, type
 * filtering, reading on two threads, large payloads, clearing, the refused writes and the error
 * paths.
 */
package com.draronia.lorlelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {
    private ContentResolver resolver;

    /**
     * The clipboard is static and shared by every test, so clearing it first makes numbering start
     * at clip/1 in each test.
     */
    @Before
    public void setUp() {
        DataProvider.clearCliboard();
        // The host's pipe is a temp file: let the writer finish before the test reads.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Appends the string's UTF-8 bytes as a text/plain clip and returns the URI that DataProvider
     * assigns.
     */
    private static Uri text(String s) {
        return DataProvider.appendToClipboard(s.getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    /**
     * Opens the clip through a typed asset descriptor and decodes the whole stream to a String.
     * The filter must match the clip's type or the open throws.
     */
    private String read(Uri uri, String filter) throws Exception {
        return DataProvider.readFileDescriptorAsBytes(resolver.openTypedAssetFileDescriptor(uri, filter, null));
    }

    @Test
    public void hostCreatesProviderFromManifest() {
        ProviderInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("com.lorlelin.provider", 0);
        assertEquals(DataProvider.class.getName(), info.name);
        // The provider is not exported but grants URI permissions, so other apps reach clips only
        // through per-URI grants.
        assertFalse(info.exported);
        assertTrue(info.grantUriPermissions);
        assertTrue(resolver.acquireContentProviderClient("com.lorlelin.provider")
                .getLocalContentProvider() instanceof DataProvider);
    }

    @Test
    public void appendNumbersClipsFromOne() {
        assertEquals("content://com.lorlelin.provider/clip/1", text("a").toString());
        assertEquals("content://com.lorlelin.provider/clip/2", text("b").toString());
    }

    @Test
    public void typesMatchFilters() {
        Uri uri = DataProvider.appendToClipboard(new byte[] {1}, "image/png");
        assertEquals("image/png", resolver.getType(uri));
        // The exact type, a wildcard subtype, a wildcard type and the full wildcard must each
        // match image/png.
        for (String filter : new String[] {"image/png", "image/*", "*/png", "*/*"}) {
            assertArrayEquals(filter, new String[] {"image/png"}, resolver.getStreamTypes(uri, filter));
        }
        assertEquals(0, resolver.getStreamTypes(uri, "text/*").length);
        assertEquals(0, resolver.getStreamTypes(uri, "image/jpeg").length);
        // Only clip/1 exists after setUp's clear, so clip/2 has no type and no stream types.
        Uri missing = Uri.parse("content://com.lorlelin.provider/clip/2");
        assertNull(resolver.getType(missing));
        assertEquals(0, resolver.getStreamTypes(missing, "*/*").length);
    }

    @Test
    public void openStreamsClipBytesOnMainLooperAndOtherThread() throws Exception {
        Uri uri = text("hello");
        assertEquals("hello", read(uri, "text/*"));
        // A second thread checks that reading works away from the main looper as well.
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            assertEquals("hello", thread.submit(() -> read(uri, "text/plain")).get());
        } finally {
            thread.shutdown();
        }
    }

    @Test
    public void readDecodesWholeStreamPastOneChunk() throws Exception {
        // é is 2 bytes and € is 3 in UTF-8, so 40000 pairs give 200000 bytes. A multibyte
        // character can then straddle a chunk boundary.
        String big = "é€".repeat(40000);
        assertEquals(big, read(text(big), "text/plain"));
    }

    @Test
    public void clearDropsOldUrisAndRestartsNumbering() {
        text("a");
        Uri second = text("b");
        // Clearing forgets clip/2 and resets the counter, so the next append is clip/1 again.
        DataProvider.clearCliboard();
        assertNull(resolver.getType(second));
        assertEquals("content://com.lorlelin.provider/clip/1", text("c").toString());
    }

    @Test
    public void writesAreRefusedAndQueryAnswersNull() {
        Uri uri = text("a");
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
        assertNull(resolver.query(uri, null, null, null, null));
    }

    @Test
    public void errorPaths() {
        Uri uri = text("a");
        // Filters without both a type and a subtype around the slash are rejected.
        for (String filter : new String[] {"text", "/plain"}) {
            assertThrows(filter, IllegalArgumentException.class, () -> resolver.getStreamTypes(uri, filter));
        }
        assertThrows(RuntimeException.class,
                () -> resolver.getType(Uri.parse("content://com.lorlelin.provider/other/1")));
        // Numbering starts at 1, so clip/0 never matches a clip and gets a null type.
        assertNull(resolver.getType(Uri.parse("content://com.lorlelin.provider/clip/0")));
        assertThrows(IllegalArgumentException.class, () -> read(uri, "image/*"));
    }
}

package com.draronia.lorlelin;

import android.content.ContentResolver;
import android.net.Uri;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs DataProvider in its host: the app puts two clips on the clipboard, a reading app pastes. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardExample {
    @Test
    public void run() throws Exception {
        // The host's pipe is a temp file: let the writer finish before the reader reads.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        Uri text = DataProvider.appendToClipboard("Hello from the clipboard".getBytes(StandardCharsets.UTF_8), "text/plain");
        Uri image = DataProvider.appendToClipboard(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, "image/png");
        System.out.println(text + " " + resolver.getType(text));
        System.out.println(image + " " + resolver.getType(image));

        String pasted = DataProvider.readFileDescriptorAsBytes(resolver.openTypedAssetFileDescriptor(text, "text/*", null));
        System.out.println("read back: " + pasted);

        DataProvider.clearCliboard();
        System.out.println("after clearing, " + text + " has type " + resolver.getType(text));
    }
}

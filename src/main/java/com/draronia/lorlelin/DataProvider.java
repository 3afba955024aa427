package com.draronia.lorlelin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataProvider extends ContentProvider {
    /**
     * Parallel to mimes: position i of both lists describes the same clip, so every add or clear
     * must touch both lists to keep them in step.
     */
    private static final ArrayList<byte[]> items = new ArrayList<byte[]>();
    private static final ArrayList<String> mimes = new ArrayList<String>();

    /**
     * After this runs, URIs handed out earlier stop resolving, because parseClipIndex rejects
     * indexes at or past the new size, and new clips restart numbering at /clip/1.
     */
    public static synchronized void clearCliboard() {
        mimes.clear();
        items.clear();
    }

    /**
     * Decodes the whole stream as UTF-8 in 64K-char chunks until read returns -1;
     * try-with-resources closes the input stream even when reading fails.
     */
    public static String readFileDescriptorAsBytes(AssetFileDescriptor assetFileDescriptor) throws IOException {
        try (InputStream input = assetFileDescriptor.createInputStream()) {
            final Reader reader = new InputStreamReader(input, "UTF-8");
            final StringBuilder sb = new StringBuilder();

            char[] arr = new char[1024 * 64];

            int read;
            for (;;) {
                read = reader.read(arr);
                if (read < 0) {
                    break;
                } else {
                    sb.append(arr, 0, read);
                }
            }

            return sb.toString();
        }
    }

    // Clip URIs carry a 1-based index into the items/mimes lists.
    public static synchronized Uri appendToClipboard(final byte[] stream, final String mime) {
        // Adding before reading items.size() makes the path number 1-based: the first clip after a
        // clear is stored at index 0 and gets /clip/1.
        mimes.add(mime);
        items.add(stream);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("content")
                .authority("com.lorlelin.provider")
                .path("/clip/" + items.size());

        return builder.build();
    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        final String uriAsString = uri.toString();
        return getAllMimeTypesForURI(uriAsString, mimeTypeFilter);
    }

    @Override
    public String getType(Uri uri) {
        final String[] types = getStreamTypes(uri, "*/*");
        if (types.length > 0) return types[0];
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal signal) throws FileNotFoundException {
        final String uriAsString = uri.toString();
        final String matchingMimeType = getMimeTypeForURI(uriAsString, mimeTypeFilter);
        if (matchingMimeType == null)
            throw new IllegalArgumentException("No mime type "+mimeTypeFilter+" found for uri: "+uriAsString);

        final ParcelFileDescriptor r;

        // On the main looper the bytes are fetched now and handed to openPipeHelper. Otherwise
        // null is passed, and the writer looks the data up itself from the uri and type it keeps.
        if (Looper.getMainLooper().isCurrentThread()) {
            final byte[] item = getDataForURI(uriAsString, matchingMimeType);
            r = openPipeHelper(uri, getType(uri), opts, item, new PipeDataWriter(uri, matchingMimeType));
        } else {
            r = openPipeHelper(uri, getType(uri), opts, null, new PipeDataWriter(uri, matchingMimeType));
        }
        return new AssetFileDescriptor(r, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    private String getMimeTypeForURI(final String uriAsString, final String mimeTypeFilter) {
        String[] types = getAllMimeTypesForURI(uriAsString, mimeTypeFilter);
        if (types != null && types.length > 0) {
            return types[0];
        }
        return null;
    }

    private static synchronized String[] getAllMimeTypesForURI(final String uriAsString, final String mimeTypeFilter) {
        // The whole URI must end in /clip/ followed by digits. A URI that doesn't match throws,
        // while a matching one with an unknown index yields an empty array.
        Pattern p = Pattern.compile(".*/clip/(\\d+)$");
        Matcher m = p.matcher(uriAsString);
        if (m.matches()) {
            final int index = parseClipIndex(m.group(1), mimes.size());
            final String mimeType = index >= 0 ? mimes.get(index) : null;
            if (mimeType != null) {
                String[] filter = mimeTypeFilter.split("/");
                if (filter.length != 2) {
                    throw new IllegalArgumentException("Ill-formatted MIME type filter. Must be type/subtype.");
                }
                if (filter[0].isEmpty() || filter[1].isEmpty()) {
                    throw new IllegalArgumentException("Ill-formatted MIME type filter. Type or subtype empty.");
                }
                String[] existing = mimeType.split("/");
                // A stored type that isn't exactly type/subtype matches no filter.
                if (existing.length != 2) return new String[0];
                if (!(existing[0].equals(filter[0]) || filter[0].equals("*"))) return new String[0];
                if (!(existing[1].equals(filter[1]) || filter[1].equals("*"))) return new String[0];

                return new String[] { mimeType };
            }
        } else {
            throw new RuntimeException("Unsupported URI: " + uriAsString);
        }

        return new String[0];
    }

    private static synchronized byte[] getDataForURI(final String uriAsString, final String matchingMimeType) {
        Pattern p = Pattern.compile(".*/clip/(\\d+)$");
        Matcher m = p.matcher(uriAsString);
        if (m.matches()) {
            final int index = parseClipIndex(m.group(1), items.size());
            return index >= 0 ? items.get(index) : null;
        } else {
            throw new RuntimeException("Unsupported URI: " + uriAsString);
        }
    }

    private static int parseClipIndex(final String digits, final int size) {
        try {
            // The digits are 1-based, so "3" becomes index 2, valid only when size is at least 3.
            // "0", indexes past the end, and digit strings too large for an int all map to -1.
            final int index = Integer.parseInt(digits) - 1;
            return (index >= 0 && index < size) ? index : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    /**
     * Writes one clip's bytes into the write end of the pipe that openPipeHelper creates. The uri
     * and mimeType fields let it resolve the data when openTypedAssetFile passed none.
     */
    private class PipeDataWriter implements ContentProvider.PipeDataWriter<byte[]> {
        private Uri uri;
        private String mimeType;

        PipeDataWriter(final Uri uri, final String mimeType) {
            this.uri = uri;
            this.mimeType = mimeType;
        }

        @Override
        public void writeDataToPipe(ParcelFileDescriptor diffFd, Uri diffUri, String diffMimeType, Bundle diffOpts, byte[] diffData) {
            byte[] data = diffData;
            // A lookup happens only when openPipeHelper delivered no bytes.
            if (uri != null && mimeType != null && data == null) {
                data = getDataForURI(uri.toString(), mimeType);
            }

            // Closing the stream closes the write side, so the reading app sees end of stream.
            // Failures are logged under the tag "flutter" and not rethrown.
            try (OutputStream fos = new FileOutputStream(diffFd.getFileDescriptor())) {
                fos.write(data);
                fos.flush();
            } catch (Exception e) {
                Log.w("flutter", "Failing to write data", e);
            }
        }
    }
}

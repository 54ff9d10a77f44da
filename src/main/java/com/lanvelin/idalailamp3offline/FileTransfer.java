package com.lanvelin.idalailamp3offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL (http or https) to a file, telling a listener how far it has got.
 */
public class FileTransfer {

    public interface TransferListener {
        /** How many bytes arrive between two progress reports. */
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the transfer. */
        boolean onProgress(long bytesDownloaded);
    }

    /**
     * An HTTP error status or an unacceptable content type is an IOException, and no file is left
     * behind; neither is one when the listener stops the transfer.
     */
    public static void download(String fromUri, File saveTo, String acceptHeader, Collection<String> unacceptableMimeTypes, TransferListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // This sends the request, so request properties must be set before it. No file is open
            // yet, so a failure here leaves none.
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP error " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // E.g. "Audio/MPEG; charset=x" becomes "audio/mpeg", so the set's entries must be
                // lower case.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // An unknown length is told as 0.
            listener.setTotalBytes(Math.max(0L, connection.getContentLengthLong()));
            // Stopping returns normally, with no exception, after the partial file is deleted.
            boolean stopped = copy(connection.getInputStream(), saveTo, listener);
            if (stopped) {
                saveTo.delete();
            }
        } finally {
            // Runs on every path, including the throws above.
            connection.disconnect();
        }
    }

    /**
     * Returns true when the listener stopped the copy.
     */
    private static boolean copy(InputStream in, File saveTo, TransferListener listener) throws IOException {
        // A size of 0 or less reports after every read.
        long chunkSize = listener.getChunkSize();
        long total = 0;
        long reported = 0;
        byte[] buffer = new byte[8192];
        // The connection's stream is closed here as well.
        try (InputStream input = in; OutputStream out = new FileOutputStream(saveTo)) {
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                total += count;
                // E.g. chunk 100000 with full 8192-byte reads: reports at 106496, then at the
                // first total at least 100000 beyond that.
                if (total - reported >= chunkSize) {
                    reported = total;
                    if (listener.onProgress(total)) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            // Covers a failure to open the file too; any partial file goes before the rethrow.
            saveTo.delete();
            throw e;
        }
        // A final report always comes with the full total, and stopping here still deletes the
        // finished file.
        return listener.onProgress(total);
    }
}

/*
 * An IntentService that downloads one URI per request to a file or a directory and reports each
 * stage as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Requests
 * queue up and run one at a time on the worker thread in onHandleIntent, which calls downloadFile,
 * which in turn hands the transfer to FileTransfer.download with a DownloadProgressListener.
 * Cancel requests arrive through onStartCommand on the main thread and set both the service's and
 * the listener's cancelled flags. The listener's onProgress hands its flag back to FileTransfer.
 * The worker records sourceUri and timestamp so a cancel can be matched to the current download,
 * and every broadcast carries the request's extras.
 */
package com.lanvelin.idalailamp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.lanvelin.idalailamp3offline.FileDownloader.action.CANCEL";
    public static final String BROADCAST_CANCELLED = "com.lanvelin.idalailamp3offline.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.lanvelin.idalailamp3offline.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.lanvelin.idalailamp3offline.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.lanvelin.idalailamp3offline.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.lanvelin.idalailamp3offline.FileDownloader.broadcast.PROGRESS";

    public static final String EXTRA_ACCEPT_HEADER = "com.lanvelin.idalailamp3offline.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.lanvelin.idalailamp3offline.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.lanvelin.idalailamp3offline.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.lanvelin.idalailamp3offline.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.lanvelin.idalailamp3offline.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.lanvelin.idalailamp3offline.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.lanvelin.idalailamp3offline.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "com.lanvelin.idalailamp3offline.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lanvelin.idalailamp3offline.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Written on the main thread by onStartCommand or onDestroy and read by the worker after
     * downloadFile returns; volatile so the worker sees that write.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each downloadFile call, and reached from onStartCommand and onDestroy so they
     * can flag the download in progress as cancelled.
     */
    DownloadProgressListener progressListener;
    /**
     * URI and timestamp of the request now being handled, written on the worker thread and
     * compared against cancel requests on the main thread.
     */
    private volatile String sourceUri;
    private volatile long timestamp;


    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or the existing file when overwrite is false. Returns
     * null for null arguments or after an IOException, which is first broadcast as ERROR. A
     * directory path gets a name guessed from the URI: toPath /sdcard/music with a URI ending in
     * /song.mp3 gives /sdcard/music/song.mp3. If no name can be guessed, an
     * IllegalArgumentException is thrown.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File saveTo;

        if (fromUri == null || toPath == null)
            // Invalid parameters
            return null;

        saveTo = new File(toPath);
        if (saveTo.isDirectory()) {
            // If toPath is a directory, guess the filename from the URI
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                saveTo = new File(saveTo, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // Returning the existing file skips the network and the DOWNLOADING broadcast, but
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && saveTo.exists()) {
            // Don't overwrite the file
            return saveTo;
        }

        // acquire a wi-fi lock
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so a single release frees the lock no matter how many
                // acquires came before it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // The download goes on without the lock
                    e.printStackTrace();
                }
            }

            String actualPath = saveTo.getAbsolutePath();

            // Broadcast BROADCAST_DOWNLOADING
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Caller extras go in first, so the FROM_URI and TO_PATH put afterwards override
                // them; TO_PATH here is the resolved file, not a directory the caller passed.
                if (intent != null) broadcastIntent.putExtras(intent.getExtras());
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, actualPath);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            // A new listener for each download, holding a copy of the request intent so its
            // progress broadcasts carry the caller's extras.
            progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
            FileTransfer.download(fromUri, saveTo, acceptHeader, unacceptableMimeTypes, progressListener);

            return saveTo;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            if (wifiLock != null) {
                if (wifiLock.isHeld()) wifiLock.release();
            }
        }
        // Reached only after an IOException has been broadcast as ERROR.
        return null;
    }

    /**
     * Called from onStartCommand with the cancel intent's extras, and from onHandleIntent with the
     * download request's extras.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used both for missing parameters and for IOExceptions during the transfer.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper needs this, and onCreate runs before any intent reaches
        // onStartCommand or onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the worker and the listener on teardown, so the next onProgress call returns
        // true to FileTransfer.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // cancellation is already handled in onStartCommand
            return;
        }
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Defaults to 0 when absent, and a zero timestamp disables the time check in
        // onStartCommand.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Defaults to true, so an existing file is replaced unless the caller sets this to false.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        File savedTo;

        // Checked here as well as in downloadFile so that the caller gets an ERROR broadcast
        // rather than a silent null.
        if (sourceUri == null || toPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        savedTo = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation takes precedence over a returned file. A null result without cancellation
        // means ERROR was already sent, so nothing more is broadcast.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
        } else if (savedTo != null)
            broadcastDownloaded(sourceUri, savedTo.getAbsolutePath(), intent);
    }

    private void broadcastDownloaded(String fromUri, String actualPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, actualPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread even while onHandleIntent is busy, which is why a cancel is
        // acted on here instead of waiting in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            final String fromUri;
            long timestamp;
            boolean actionMatched = false;

            if (action != null && action.equals(ACTION_CANCEL)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Time matching applies only when both stamps are nonzero: a cancel stamped 1000
                // matches a download stamped 900 but not one stamped 1100. If either stamp is 0,
                // the time check passes.
                if (timestamp != 0 && this.timestamp != 0) {
                    actionMatched = timestamp >= this.timestamp;
                } else {
                    actionMatched = true;
                }

                // CANCEL command was issued - compare 'from' value against that of the current download
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && actionMatched)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, cancel included, still goes to IntentService and is queued; onHandleIntent
        // returns early for cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns FileTransfer callbacks into PROGRESS broadcasts. Its cancelled flag is set from the
     * main thread and reported through onProgress.
     */
    final class DownloadProgressListener implements FileTransfer.TransferListener {
        boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;

        DownloadProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getChunkSize() {
            // The chunk is 5% of the total but at least 2 MiB. For 100,000,000 bytes, 5% is
            // 5,000,000 and wins; for 10,000,000, 500,000 is under 2,097,152, so 2 MiB applies.
            // Before setTotalBytes, the total is 0 and the minimum is used.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytesDownloaded) {
            // No PROGRESS broadcast is sent once cancelled; the return value tells FileTransfer
            // whether cancellation was requested.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, bytesDownloaded, totalBytes, requestIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

    }

    /**
     * totalBytes is whatever setTotalBytes last stored, or 0 if it was never called.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}

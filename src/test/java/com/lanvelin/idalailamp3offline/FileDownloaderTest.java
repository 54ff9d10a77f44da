/*
 * Runs FileDownloader against a local HTTP server and a fresh temporary folder, and reads each
 * outcome from its DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED broadcasts. Each request
 * carries a source URI, a target path and MIME types to refuse. The tests cover saved bytes,
 * naming inside a folder, refused types, HTTP errors, keeping an existing file, missing extras,
 * and which cancels stop a running download.
 */
package com.lanvelin.idalailamp3offline;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FileDownloaderTest extends AppTest {
    private HttpServer server;
    private File folder;
    private Recorder broadcasts;

    @Before
    public void setUp() throws IOException {
        server = server();
        folder = Files.createTempDirectory("downloads").toFile();
        broadcasts = new Recorder(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
    }

    @After
    public void tearDown() {
        // Stopping the server with no delay after each test frees its port for the next test.
        server.stop(0);
    }

    /**
     * Refusing text/html lets a test serve an HTML page under an .mp3 name and expect an error.
     */
    private static Intent request(String fromUri, String toPath) {
        return new Intent(app(), FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, fromUri)
                .putExtra(FileDownloader.EXTRA_TO_PATH, toPath)
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Collections.singletonList("text/html")));
    }

    /**
     * Returns the awaited broadcast so the caller can read its extras.
     */
    private Intent download(Intent request, String result) {
        start(FileDownloader.class, request);
        return broadcasts.await(result);
    }

    @Test
    public void downloadReportsProgressAndSavesTheBytes() throws Exception {
        // For a body of 3,000,000 bytes the test expects exactly two PROGRESS broadcasts. The last
        // one has both totals equal to the body length.
        byte[] body = bytes(3000000);
        String uri = serve(server, "/song.mp3", "audio/mpeg", body);
        File target = new File(folder, "saved.mp3");

        Intent downloaded = download(request(uri, target.getPath()), FileDownloader.BROADCAST_DOWNLOADED);

        assertEquals(target.getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // DOWNLOADING is read from the recorder afterwards and also carries the absolute target
        // path.
        assertEquals(target.getAbsolutePath(), broadcasts.await(FileDownloader.BROADCAST_DOWNLOADING).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        List<Intent> progress = broadcasts.all(FileDownloader.BROADCAST_PROGRESS);
        assertEquals(2, progress.size());
        Intent last = progress.get(1);
        assertEquals(body.length, last.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(body.length, last.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aDownloadIntoAFolderIsNamedAfterTheUri() {
        String uri = serve(server, "/song.mp3", "audio/mpeg", bytes(10));

        // The target is the folder itself, so the saved file takes the last URI segment, song.mp3.
        Intent downloaded = download(request(uri, folder.getPath()), FileDownloader.BROADCAST_DOWNLOADED);

        assertEquals(new File(folder, "song.mp3").getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertTrue(new File(folder, "song.mp3").exists());
    }

    @Test
    public void anUnacceptableTypeOrAnHttpErrorLeavesNoFile() {
        // The refusal still applies when text/html comes with a charset parameter.
        String page = serve(server, "/page.mp3", "text/html; charset=utf-8", bytes(10));
        File target = new File(folder, "page.mp3");
        String message = download(request(page, target.getPath()), FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
        assertTrue(message, message.contains("text/html"));
        assertFalse(target.exists());

        // Swapping "page" for "missing" asks for a path the server lacks, which gives a 404. The
        // first ERROR is still recorded, so the test waits for the second.
        start(FileDownloader.class, request(page.replace("page", "missing"), target.getPath()));
        message = broadcasts.await(FileDownloader.BROADCAST_ERROR, 2).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
        assertTrue(message, message.contains("404"));
        assertFalse(target.exists());
        assertTrue(broadcasts.all(FileDownloader.BROADCAST_DOWNLOADED).isEmpty());
    }

    @Test
    public void withoutOverwriteAnExistingFileIsKept() throws Exception {
        String uri = serve(server, "/song.mp3", "audio/mpeg", bytes(10));
        File target = new File(folder, "song.mp3");
        // Three bytes are written first. With EXTRA_OVERWRITE false the service still reports
        // DOWNLOADED, but the file keeps those bytes.
        Files.write(target.toPath(), new byte[]{1, 2, 3});

        download(request(uri, target.getPath()).putExtra(FileDownloader.EXTRA_OVERWRITE, false), FileDownloader.BROADCAST_DOWNLOADED);

        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void missingParametersAreAnError() {
        String expected = app().getString(R.string.error_invalid_parameters);
        Intent request = request("http://127.0.0.1:9/a.mp3", folder.getPath());
        request.removeExtra(FileDownloader.EXTRA_TO_PATH);
        assertEquals(expected, download(request, FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

        // An intent with no extras gives the same invalid-parameters error, read from the second
        // ERROR broadcast.
        start(FileDownloader.class, new Intent(app(), FileDownloader.class));
        assertEquals(expected, broadcasts.await(FileDownloader.BROADCAST_ERROR, 2).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void onlyACancelForTheRunningUriAndNoOlderTimestampCancels() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // The handler declares a 20-byte body, sends 10 bytes, and then blocks on the latch. This
        // keeps the download running while the cancels arrive.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 20);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[10]);
            body.flush();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            body.write(new byte[10]);
            exchange.close();
        });
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
        File target = new File(folder, "slow.mp3");
        // The download is stamped 1000, so the cancels below can be older or newer than it.
        ServiceController<FileDownloader> controller = start(FileDownloader.class,
                request(uri, target.getPath()).putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L));
        broadcasts.await(FileDownloader.BROADCAST_DOWNLOADING);
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app(), FileDownloader.class);

        // onStartCommand is called on the running instance. A cancel for another URI and one
        // stamped 900, older than the download, both leave the download running.
        controller.get().onStartCommand(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, uri + "?other"), 0, 2);
        controller.get().onStartCommand(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, uri).putExtra(FileDownloader.EXTRA_TIMESTAMP, 900L), 0, 3);
        assertTrue(broadcasts.all(FileDownloader.BROADCAST_CANCELLED).isEmpty());

        // A cancel for the same URI stamped 1200 gets CANCELLED while the server is still holding
        // the body back.
        controller.get().onStartCommand(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, uri).putExtra(FileDownloader.EXTRA_TIMESTAMP, 1200L), 0, 4);
        assertEquals(uri, broadcasts.await(FileDownloader.BROADCAST_CANCELLED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // Releasing the server lets the blocked download finish with a second CANCELLED, leaving
        // no file and no DOWNLOADED.
        release.countDown();
        broadcasts.await(FileDownloader.BROADCAST_CANCELLED, 2);
        assertFalse(target.exists());
        assertTrue(broadcasts.all(FileDownloader.BROADCAST_DOWNLOADED).isEmpty());
        // Idles the service's worker looper so that the check for no ERROR also covers work still
        // queued there.
        shadowOf(ReflectionHelpers.<Looper>getField(controller.get(), "mServiceLooper")).idle();
        assertTrue(broadcasts.all(FileDownloader.BROADCAST_ERROR).isEmpty());

        // A cancel with neither URI nor timestamp also gets CANCELLED, the third one recorded.
        controller.get().onStartCommand(cancel, 0, 5);
        broadcasts.await(FileDownloader.BROADCAST_CANCELLED, 3);
    }
}

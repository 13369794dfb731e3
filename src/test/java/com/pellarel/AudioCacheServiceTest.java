/*
 * Runs AudioCacheService with its loader, saver and downloader under Robolectric, using
 * AudioCacheHost to start services and pump the main looper, and a local HTTP server for
 * downloads. Each test issues commands, waits with pump until the asynchronous answers have come,
 * then checks the broadcasts the host collected and the item state read through the bound service.
 * The server is created lazily by serve and stopped after each test.
 */
package com.pellarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives AudioCacheService through AudioCacheHost, as an app does: its loads, saves, downloads,
 * cancels and deletes, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String A = "http://example.test/music/a.mp3";
    private static final String B = "http://example.test/music/b.mp3";
    private static final String FILENAME = "com.exampleapps.extra.FILENAME";
    private final AudioCacheHost host = new AudioCacheHost();
    /**
     * Counted down in stopServer so the slow.mp3 handler stops waiting and its exchange can close
     * before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @After
    public void stopServer() {
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves NAME.mp3 as audio, NAME.html as a page, missing.mp3 as 404, and holds slow.mp3 open. */
    private String serve(String path) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port; serve builds each uri from the port it got.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String name = exchange.getRequestURI().getPath();
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html" : "audio/mpeg");
                exchange.sendResponseHeaders(name.equals("/missing.mp3") ? 404 : 200, 0);
                // The body is the request path itself, so a test can compare the downloaded file
                // with path.getBytes().
                exchange.getResponseBody().write(name.getBytes());
                exchange.getResponseBody().flush();
                try {
                    if (name.equals("/slow.mp3")) {
                        // The headers and first bytes are already flushed, so the downloader gets
                        // past its checks and reports DOWNLOADING while the body stays open for up
                        // to 10 seconds.
                        release.await(10, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                exchange.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void boundServiceKeepsItems() throws Exception {
        // START only gets the service created; pump(null) runs until no loader, saver or
        // downloader answer is outstanding.
        host.command("START");
        host.pump(null);
        AudioCacheService service = host.bound();
        service.setItemPath(A, "/music/a.mp3");
        service.setItemLengthAndStatus(A, 100, CacheStatus.READY);
        service.setItemFlag(A, true);
        // B is added by a status change alone, so it exists with the flag off and its length is
        // set afterwards.
        service.setItemStatus(B, CacheStatus.QUEUED);
        service.setItemLength(B, 7);

        assertEquals("/music/a.mp3", service.getPath(A));
        assertEquals(CacheStatus.READY, service.getStatus(A));
        assertEquals(100, service.getItem(A).length);
        assertTrue(service.isCached(A));
        assertTrue(service.hasItem(B));
        assertFalse(service.isCached(B));
        assertEquals(CacheStatus.QUEUED, service.getStatus(B));
        assertEquals(7, service.getItem(B).length);
        assertEquals("a.mp3", service.getItemName(A));

        String unknown = "http://example.test/c.mp3";
        assertFalse(service.hasItem(unknown));
        assertFalse(service.isCached(unknown));
        assertEquals("", service.getPath(unknown));
        assertEquals(CacheStatus.NONE, service.getItem(unknown).status);

        // A generated path lies in the cache directory and is never one at which a file stands.
        File path = new File(service.generatePath(A));
        assertEquals(new File(service.getCacheDirectory()), path.getParentFile());
        // The cache directory may not exist yet, so it is made before the file is created.
        path.getParentFile().mkdirs();
        assertTrue(path.createNewFile());
        assertNotEquals(path.getPath(), service.generatePath(A));
        path.delete();
    }

    @Test
    public void statusChangesReachBroadcastAndListener() throws Exception {
        List<String> heard = new ArrayList<>();
        // bound() creates the service itself when no command has done so yet.
        AudioCacheService service = host.bound();
        service.setListener((uri, status) -> heard.add(uri + " " + status));
        service.setItemStatus(A, CacheStatus.READY);
        // The STATUS_CHANGE broadcast is delivered only when the host runs the main looper.
        host.pump(null);
        assertEquals(A, host.received("STATUS_CHANGE").getStringExtra("com.exampleapps.extra.FILE"));
        assertEquals("READY", host.received("STATUS_CHANGE").getStringExtra("com.exampleapps.extra.STATUS"));

        // A load replaces the map; the new one reports as well.
        host.command("LOAD_CACHE", "other.dat");
        host.pump(null);
        service.setItemStatus(B, CacheStatus.ERROR);
        host.pump(null);
        assertEquals("ERROR", host.received("STATUS_CHANGE").getStringExtra("com.exampleapps.extra.STATUS"));
        // B's change is heard by the listener set before the load, since the loaded map's
        // LoadedCacheListener forwards to the service's listener rather than keeping its own.
        assertEquals(Arrays.asList(A + " READY", B + " ERROR"), heard);
    }

    @Test
    public void mapKeepsItemsThroughParcel() {
        AudioCacheMap map = new AudioCacheMap();
        map.setItemPath(A, "/music/a.mp3");
        map.setItemLengthAndStatus(A, 100, CacheStatus.DOWNLOADED);
        map.setItemFlag(A, true);
        map.setItemStatus(B, CacheStatus.ERROR);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or createFromParcel would start past the
        // written data.
        parcel.setDataPosition(0);

        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertEquals("/music/a.mp3", copy.getPath(A));
        assertEquals(CacheStatus.DOWNLOADED, copy.getStatus(A));
        assertEquals(100, copy.getItem(A).length);
        assertTrue(copy.isCached(A));
        assertEquals(CacheStatus.ERROR, copy.getStatus(B));
        assertFalse(copy.isCached(B));
    }

    @Test
    public void saveThenLoadBringsItemsBack() throws Exception {
        host.command("LOAD_CACHE");
        host.pump(null);
        // Without a name, the load is expected under this default file name; a file that does not
        // exist yet loads as an empty map.
        assertEquals("com.exampleapps_cache.dat", host.received("LOADED").getStringExtra(FILENAME));
        AudioCacheService service = host.bound();
        service.setItemPath(A, "/music/a.mp3");
        service.setItemLengthAndStatus(A, 100, CacheStatus.DOWNLOADED);
        service.setItemFlag(A, true);
        service.setItemStatus(B, CacheStatus.ERROR);

        host.command("SAVE_CACHE", "two.dat");
        host.pump(null);
        assertEquals("two.dat", host.received("SAVED").getStringExtra(FILENAME));
        // An item set after the save is expected gone after loading two.dat, because a load
        // replaces the whole map.
        service.setItemStatus("http://example.test/unsaved.mp3", CacheStatus.READY);
        host.command("LOAD_CACHE", "two.dat");
        host.pump(null);
        assertEquals("two.dat", host.received("LOADED").getStringExtra(FILENAME));
        assertEquals("/music/a.mp3", service.getPath(A));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(A));
        assertEquals(100, service.getItem(A).length);
        assertTrue(service.isCached(A));
        assertEquals(CacheStatus.ERROR, service.getStatus(B));
        assertFalse(service.hasItem("http://example.test/unsaved.mp3"));
    }

    @Test
    public void switchSavesLoadedFileBeforeLoadingTheOther() throws Exception {
        host.command("LOAD_CACHE", "first.dat");
        host.pump(null);
        AudioCacheService service = host.bound();
        service.setItemFlag(A, true);

        host.command("SWITCH", "second.dat");
        host.pump(null);
        Intent saved = host.received("SAVED");
        Intent loaded = host.received("LOADED");
        assertEquals("first.dat", saved.getStringExtra(FILENAME));
        assertEquals("second.dat", loaded.getStringExtra(FILENAME));
        // The save of the current file must answer before the other file's load is started, which
        // the order of received broadcasts shows.
        assertTrue(host.received.indexOf(saved) < host.received.indexOf(loaded));
        assertFalse(service.hasItem(A));

        host.command("SWITCH", "first.dat");
        host.pump(null);
        // Switching back reloads first.dat, whose saved state still has A flagged.
        assertTrue(service.isCached(A));
    }

    @Test
    public void unreadableFileGivesErrorAndKeepsCache() throws Exception {
        // A line without tabs has a single field, so reading fields[1] throws in the loader and it
        // answers ERROR.
        Files.write(new File(host.app.getFilesDir(), "bad.dat").toPath(), "not a cache".getBytes());
        AudioCacheService service = host.bound();
        service.setItemFlag(A, true);
        host.command("LOAD_CACHE", "bad.dat");
        host.pump(null);
        assertNotNull(host.received("ERROR"));
        assertNull(host.received("LOADED"));
        // The current map survives because only a LOADED result replaces it.
        assertTrue(service.isCached(A));
    }

    @Test
    public void destroySavesLoadedFile() throws Exception {
        host.command("LOAD_CACHE", "kept.dat");
        host.pump(null);
        host.bound().setItemFlag(A, true);
        // Destroying saves the loaded kept.dat; the next command creates a new service whose load
        // must bring A back.
        host.destroy();
        host.pump(null);

        host.command("LOAD_CACHE", "kept.dat");
        host.pump(null);
        assertTrue(host.bound().isCached(A));
    }

    @Test
    public void downloadFetchesEachItemOnce() throws Exception {
        AudioCacheService service = host.bound();
        for (String path : new String[] {"/a.mp3", "/b.mp3"}) {
            String uri = serve(path);
            host.command("DOWNLOAD", uri);
            host.pump(null);
            assertEquals(uri, host.received("DOWNLOADED").getStringExtra("com.exampleapps.extra.FROM_URI"));
            assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
            assertTrue(service.isCached(uri));
            assertArrayEquals(path.getBytes(), Files.readAllBytes(new File(service.getPath(uri)).toPath()));
        }

        // Same uri as the first loop pass, so its item is already cached.
        String uri = serve("/a.mp3");
        String first = service.getPath(uri);
        host.command("DOWNLOAD", uri);
        host.pump(null);
        // A cached item is not fetched again; the answer carries the path it already has.
        assertEquals(first, host.received("ALREADY_IN_CACHE").getStringExtra("com.exampleapps.extra.TO_PATH"));
        assertNull(host.received("DOWNLOADED"));

        host.command("DOWNLOAD", uri, "true");
        host.pump(null);
        assertNotNull(host.received("DOWNLOADED"));
        // With overwrite the item is fetched again and is expected at a different path from the
        // first.
        assertNotEquals(first, service.getPath(uri));
        assertTrue(new File(service.getPath(uri)).exists());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        AudioCacheService service = host.bound();
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            String uri = serve(path);
            host.command("DOWNLOAD", uri);
            host.pump(null);
            // The downloader's message reaches the app in the FILE extra: it names the refused
            // type for the page and the 404 status for the missing file.
            String message = host.received("ERROR").getStringExtra("com.exampleapps.extra.FILE");
            assertTrue(message, message.contains(path.endsWith(".html") ? "text/html" : "404"));
            assertEquals(CacheStatus.ERROR, service.getStatus(uri));
            assertFalse(service.isCached(uri));
            // The downloader deletes the partly written file on every failure after the request is
            // sent.
            assertFalse(new File(service.getPath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = serve("/slow.mp3");
        AudioCacheService service = host.bound();
        host.command("DOWNLOAD", uri);
        // Waiting for DOWNLOADING ensures the downloader has stored the call, so the cancel finds
        // it; cancelling earlier could do nothing.
        host.pump("DOWNLOADING");
        host.command("CANCEL", uri);
        host.pump(null);
        // The cancelled call makes the blocked read fail, the file is removed and the CANCELLED
        // answer sets the status.
        assertEquals(CacheStatus.CANCELLED, service.getStatus(uri));
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String uri = serve("/a.mp3");
        AudioCacheService service = host.bound();
        host.command("DOWNLOAD", uri);
        host.pump(null);
        String path = service.getPath(uri);
        host.command("DELETE", uri);
        // pump waits for DELETED because the file is removed on a background task whose result
        // comes through the main looper.
        host.pump("DELETED");
        assertEquals(uri, host.received("DELETED").getStringExtra("com.exampleapps.extra.FROM_URI"));
        assertEquals(path, host.received("DELETED").getStringExtra("com.exampleapps.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertEquals(CacheStatus.READY, service.getStatus(uri));
        assertFalse(service.isCached(uri));

        // A cached item whose file is already gone is set READY at once, without DELETED.
        service.setItemFlag(uri, true);
        service.setItemStatus(uri, CacheStatus.DOWNLOADED);
        host.command("DELETE", uri);
        host.pump(null);
        assertNull(host.received("DELETED"));
        assertEquals(CacheStatus.READY, service.getStatus(uri));
        assertFalse(service.isCached(uri));

        // An item that is not cached is left as it is.
        service.setItemStatus(B, CacheStatus.ERROR);
        // Flushes the STATUS_CHANGE of B before the DELETE command clears the received list, so
        // the check below sees only the delete's answers.
        host.pump(null);
        host.command("DELETE", B);
        host.pump(null);
        // An item that is not cached gets no broadcast at all.
        assertTrue(host.received.isEmpty());
        assertEquals(CacheStatus.ERROR, service.getStatus(B));
    }
}

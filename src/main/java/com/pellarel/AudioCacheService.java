/*
 * Runs as a bound and started Android service that keeps one in-memory audio cache map, downloads
 * items into it, and saves or loads the map to named files through separate services. Commands
 * arrive as intents in onStartCommand or as direct calls through the binder. Work is handed to
 * FileDownloader, AudioCacheSaver and AudioCacheLoader with startService, and their results come
 * back as broadcasts to the three receivers registered in onCreate. Those receivers read and write
 * this service's package-private fields (cache, loadedFile, pendingFile and the saving and loading
 * state), and that shared state is how a save-then-load file switch is sequenced. Outcomes are
 * re-broadcast under this service's own actions.
 */
package com.pellarel;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    private final Handler handler = new Handler();
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Replaced wholesale when a load completes and set to null in onDestroy; the AudioCacheStore
     * methods below fall back to neutral defaults while it is null.
     */
    AudioCacheStore cache = new AudioCacheMap();
    /**
     * Name of the file the current map came from, empty until a load completes; switchToFile saves
     * back to it before loading another file.
     */
    String loadedFile = "";
    /**
     * File to load once the save in progress ends; empty when no switch is queued.
     */
    String pendingFile = "";
    CacheListener listener;
    boolean saving;
    /**
     * savingFile and loadingFile hold the file of the operation in flight, or are empty; saveCache
     * and loadCache use them to drop a repeated request for the same file.
     */
    String savingFile;
    boolean loading;
    String loadingFile;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind; because onUnbind returns true, the system calls
        // onRebind rather than onBind when clients bind again.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The field initializer already creates a map, so this only takes effect if cache was left
        // null or holds the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        cache.setListener(new ServiceCacheListener(this));

        // Each receiver is registered only while its field is null, and onDestroy nulls the field
        // after unregistering, so a receiver is never registered twice. Registering also resets
        // the matching in-flight state.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampleapps.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.exampleapps.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.exampleapps.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.exampleapps.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampleapps.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.exampleapps.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.exampleapps.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            registerAppReceiver(saverReceiver, filter);
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampleapps.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.exampleapps.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.exampleapps.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            registerAppReceiver(loaderReceiver, filter);
            loading = false;
            loadingFile = "";
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On API 33 and later the receiver is registered as not exported, so only broadcasts from
        // this app reach it; older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before cache is set to null below, so none of them can run
        // against a null cache; FileDownloaderReceiver reads cache without a null check.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // The save starts after savingFile was reset above, so the duplicate check in saveCache
        // does not skip it. It also starts before cache is nulled, because saveCache reads the map
        // and returns early on null. An empty loadedFile, as when nothing was ever loaded, makes
        // saveCache return without saving. With saverReceiver already unregistered, this service
        // gets no SAVED broadcast for it.
        saveCache(loadedFile);
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE do work; START and SET_ITEM just start
        // the service, and unknown actions are ignored.
        final String action = intent.getAction();
        if ("com.exampleapps.AudioCache.action.START".equals(action)) {
            // no work for this action
        } else if ("com.exampleapps.AudioCache.action.SAVE_CACHE".equals(action)) {
            String file = intent.getStringExtra("com.exampleapps.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name.
            if (file == null || file.length() == 0) {
                file = "com.exampleapps_cache.dat";
            }
            saveCache(file);
        } else if ("com.exampleapps.AudioCache.action.LOAD_CACHE".equals(action)) {
            String file = intent.getStringExtra("com.exampleapps.extra.FILENAME");
            if (file == null || file.length() == 0) {
                file = "com.exampleapps_cache.dat";
            }
            loadCache(file);
        } else if ("com.exampleapps.AudioCache.action.SET_ITEM".equals(action)) {
            // no work for this action
        } else if ("com.exampleapps.AudioCache.action.DOWNLOAD".equals(action)) {
            String uri = intent.getStringExtra("com.exampleapps.extra.FROM_URI");
            // Both flags default to false when the extra is absent.
            boolean overwrite = intent.getBooleanExtra("com.exampleapps.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.exampleapps.extra.AUTOPLAY", false);

            download(uri, overwrite, autoPlay);

        } else if ("com.exampleapps.AudioCache.action.DELETE".equals(action)) {
            String uri = intent.getStringExtra("com.exampleapps.extra.FROM_URI");
            deleteItem(uri);

        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returns false with no change when there is no cache, the uri is empty, the device is offline
     * or the item is not cached. Otherwise it returns true, even when the stored path is empty and
     * nothing is done.
     */
    public final boolean deleteItem(String uri) {
        if (cache == null || uri == null || uri.length() <= 0
                || !ConnectionUtils.isConnected() || !cache.isCached(uri)) {
            return false;
        }

        String path = cache.getPath(uri);
        if (path != null && path.length() > 0) {
            // An existing file is deleted by FileDeleteTask, with DeleteCallback given the uri and
            // path. If the file is already gone, the entry is reset at once: its flag is cleared
            // and its status set to READY.
            if ((new File(path)).exists()) {
                new FileDeleteTask(new DeleteCallback(this, uri, path)).execute(path);
            } else {
                cache.setItemFlag(uri, false);
                cache.setItemStatus(uri, CacheStatus.READY);
            }
        }

        return true;
    }

    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheStatus status = cache.getStatus(uri);
            // Only a DOWNLOADING item produces a CANCEL request to FileDownloader; QUEUED, every
            // other status and an unknown uri leave everything as is.
            if (status == CacheStatus.QUEUED) {
                // queued downloads are left untouched
            } else if (status == CacheStatus.DOWNLOADING) {
                Intent downloadIntent = new Intent("com.exampleapps.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra("com.exampleapps.extra.FROM_URI", uri);
                startService(downloadIntent);
            }
        }
    }

    /**
     * With nothing loaded yet, the file is loaded directly. Otherwise the new file is queued and
     * the current one saved first, and AudioCacheSaverReceiver loads pendingFile when that save
     * ends. Example: with loadedFile "a.dat", switchToFile("b.dat") sets pendingFile to "b.dat"
     * and saves a.dat; on SAVED it loads b.dat. Asking for the file already loaded clears any
     * queued switch instead.
     */
    public final void switchToFile(String cacheFile) {
        if (cacheFile == null || cacheFile.length() <= 0) {
            return;
        }

        if (loadedFile == null || loadedFile.length() == 0) {
            loadCache(cacheFile);
            return;
        }

        if (!cacheFile.equals(loadedFile)) {
            pendingFile = cacheFile;
            saveCache(loadedFile);
        } else {
            pendingFile = "";
        }
    }

    /**
     * loading and loadingFile are set before the loader starts and are reset only by
     * AudioCacheLoaderReceiver, so a second request for the same file in the meantime is dropped.
     * A request for a different file overwrites loadingFile, and the receiver then ignores the
     * first file's result.
     */
    final void loadCache(String file) {
        if (file == null || file.length() <= 0 || cache == null) {
            return;
        }

        if (file.equals(loadingFile)) {
            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.exampleapps.extra.FILENAME", file);

        loading = true;
        loadingFile = file;

        startService(loadIntent);

        // Starting the queued file uses up the switch request.
        if (file.equals(pendingFile)) pendingFile = "";
    }

    /**
     * Mirrors loadCache: a second save of the file being written is dropped, and savingFile is
     * cleared only by AudioCacheSaverReceiver.
     */
    private void saveCache(String file) {
        if (file == null || file.length() <= 0 || cache == null) {
            return;
        }

        if (file.equals(savingFile)) {
            return;
        }

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // The map is sent as a Parcelable extra, so cache must be an AudioCacheMap here; any other
        // AudioCacheStore would fail this cast.
        saveIntent.putExtra("com.exampleapps.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        saveIntent.putExtra("com.exampleapps.extra.FILENAME", file);

        saving = true;
        savingFile = file;

        startService(saveIntent);
    }

    /**
     * Returns true when the cached file was reported or a download was requested. It returns false
     * for no cache, an empty uri, or no connection when a download is needed.
     */
    public final boolean download(String uri, boolean overwriteExisting, boolean autoPlay) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }

        String downloadedPath;
        // Without overwrite, a cached item whose file still exists is answered from disk: its
        // status becomes READY and ALREADY_IN_CACHE is broadcast with the path and the autoPlay
        // flag. A cached entry whose file is gone falls through to a new download.
        if (!overwriteExisting && cache.isCached(uri)) {
            downloadedPath = cache.getPath(uri);
            if ((new File(downloadedPath)).exists()) {
                cache.setItemStatus(uri, CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.exampleapps.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.exampleapps.extra.FROM_URI", uri);
                intent.putExtra("com.exampleapps.extra.TO_PATH", downloadedPath);
                intent.putExtra("com.exampleapps.extra.AUTOPLAY", autoPlay);
                sendBroadcast(intent);
                return true;
            }
        }

        if (!ConnectionUtils.isConnected()) {
            return false;
        }

        // The item is marked QUEUED, the cache directory is created if absent, and a freshly
        // generated path is stored before the downloader starts; FileDownloaderReceiver moves the
        // status on later.
        cache.setItemStatus(uri, CacheStatus.QUEUED);
        (new File(cache.getCacheDirectory())).mkdirs();
        downloadedPath = cache.generatePath(uri);
        cache.setItemPath(uri, downloadedPath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.exampleapps.extra.FROM_URI", uri);
        // The path sent is read back from the cache, so the downloader writes to whatever the
        // cache stored for this uri.
        downloadedPath = cache.getPath(uri);
        downloadIntent.putExtra("com.exampleapps.extra.TO_PATH", downloadedPath);

        downloadIntent.putExtra("com.exampleapps.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.exampleapps.extra.AUTOPLAY", autoPlay);

        // The downloader is always asked not to overwrite; overwriteExisting only decides whether
        // the cache shortcut above is skipped.
        downloadIntent.putExtra("com.exampleapps.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra("com.exampleapps.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(downloadIntent);
        return true;
    }

    /**
     * broadcastFileError, broadcastError and broadcastErrorMessage share the ERROR action and
     * differ only in extras. This one puts the message text in the FILE extra, broadcastError
     * sends an empty FILE, and broadcastErrorMessage sends both FILE and ERROR_MESSAGE.
     */
    final void broadcastFileError(String error) {
        Intent intent = new Intent();
        intent.setAction("com.exampleapps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampleapps.extra.FILE", error);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.exampleapps.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampleapps.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.exampleapps.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampleapps.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.exampleapps.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampleapps.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.exampleapps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampleapps.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.exampleapps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampleapps.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.exampleapps.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String uri, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.exampleapps.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so a listener can turn it back with
        // CacheStatus.valueOf.
        intent.putExtra("com.exampleapps.extra.STATUS", status.name());
        intent.putExtra("com.exampleapps.extra.FILE", uri);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.exampleapps.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampleapps.extra.FROM_URI", uri);
        intent.putExtra("com.exampleapps.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.exampleapps.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampleapps.extra.FROM_URI", uri);
        intent.putExtra("com.exampleapps.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.exampleapps.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampleapps.extra.FROM_URI", uri);
        intent.putExtra("com.exampleapps.extra.TO_PATH", path);
        intent.putExtra("com.exampleapps.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    //region AudioCache Wrappers
    @Override
    public final String getCacheDirectory() {
        // Each wrapper delegates to cache. While cache is null, it returns an empty string, NONE,
        // false or an empty item, or does nothing.
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final CacheStatus getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : CacheStatus.NONE;
    }

    @Override
    public final String getPath(String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }

    @Override
    public final String getItemName(String uri) {
        return cache != null ? cache.getItemName(uri) : "";
    }

    @Override
    public final String generatePath(String uri) {
        return cache != null ? cache.generatePath(uri) : "";
    }

    @Override
    public final void setItemLength(String uri, int length) {
        if (cache != null) cache.setItemLength(uri, length);
    }

    @Override
    public final void setItemStatus(String uri, CacheStatus status) {
        if (cache != null) cache.setItemStatus(uri, status);
    }

    @Override
    public final void setItemLengthAndStatus(String uri, int length, CacheStatus status) {
        if (cache != null) cache.setItemLengthAndStatus(uri, length, status);
    }

    @Override
    public final void setItemPath(String uri, String path) {
        if (cache != null) cache.setItemPath(uri, path);
    }

    @Override
    public final void setItemFlag(String uri, boolean flag) {
        if (cache != null) cache.setItemFlag(uri, flag);
    }

    @Override
    public final boolean isCached(String uri) {
        return cache != null && cache.isCached(uri);
    }

    @Override
    public final boolean hasItem(String uri) {
        return cache != null && cache.hasItem(uri);
    }

    @Override
    public final void setListener(CacheListener listener) {
        // Stores the listener on the service itself; the map's own listener, set in onCreate or by
        // the loader receiver, is left unchanged.
        this.listener = listener;
    }

    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }
    //endregion
}

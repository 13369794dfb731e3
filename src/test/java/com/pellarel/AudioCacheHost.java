package com.pellarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does Android's part for AudioCacheService under Robolectric: it creates each service that is
 * started once, hands it every intent sent to it, runs the main looper and prints the broadcasts.
 * mvn -q test -Dtest=AudioCacheHost -Dcommands="LOAD_CACHE demo.dat; DOWNLOAD http://127.0.0.1:8000/a.mp3; ITEM http://127.0.0.1:8000/a.mp3"
 * Commands: START, LOAD_CACHE [file], SAVE_CACHE [file], SET_ITEM, DOWNLOAD uri [overwrite] and
 * DELETE uri go as the service's intents; SWITCH file, CANCEL uri and ITEM uri through its binder.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Intents of the loader, saver and downloader that have not been answered yet. */
    private int pending;

    private final IntentFilter filter = new IntentFilter();
    private boolean listening;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            System.out.println(intent.getAction() + " " + intent.getExtras());
            if (!intent.getAction().startsWith("com.exampleapps.AudioCache.") && !intent.getAction().endsWith("DOWNLOADING")) {
                pending--;
            }
        }
    };

    public AudioCacheHost() {
        String[][] actions = {{"AudioCache", "ALREADY_IN_CACHE", "CANCELLED", "DELETED", "DOWNLOADED", "DOWNLOADING", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"},
            {"FileDownloader", "DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR"}, {"AudioCacheSaver", "SAVED", "ERROR"}, {"AudioCacheLoader", "LOADED", "ERROR"}};
        for (String[] sender : actions) {
            for (int i = 1; i < sender.length; i++) {
                filter.addAction("com.exampleapps." + sender[0] + ".broadcast." + sender[i]);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
    }

    @Test
    public void run() throws Exception {
        for (String command : System.getProperty("commands", "START").split(";")) {
            System.out.println("> " + command.trim());
            command(command.trim().split("\\s+"));
            pump(null);
        }
        System.out.println("> destroy");
        destroy();
        pump(null);
    }

    void command(String... words) {
        received.clear();
        String uri = words.length > 1 ? words[1] : null;
        if (words[0].equals("SWITCH")) {
            bound().switchToFile(uri);
        } else if (words[0].equals("CANCEL")) {
            bound().cancelDownload(uri);
        } else if (words[0].equals("ITEM")) {
            CacheItem item = bound().getItem(uri);
            System.out.println(uri + " " + item.status + " " + item.path + " downloaded=" + item.downloaded);
        } else {
            Intent intent = new Intent("com.exampleapps.AudioCache.action." + words[0], null, app, AudioCacheService.class);
            intent.putExtra(words[0].endsWith("_CACHE") ? "com.exampleapps.extra.FILENAME" : "com.exampleapps.extra.FROM_URI", uri);
            if (words.length > 2) {
                intent.putExtra("com.exampleapps.extra.OVERWRITE", Boolean.parseBoolean(words[2]));
            }
            app.startService(intent);
        }
    }

    /**
     * Runs the main looper and starts what was started until the broadcast
     * com.exampleapps.AudioCache.broadcast.UNTIL has come, or with until null, until every
     * intent sent to the loader, saver and downloader is answered; 20 seconds at most.
     */
    void pump(String until) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                Service service = create(Class.forName(started.getComponent().getClassName()));
                if (started.getAction() == null && !(service instanceof AudioCacheService)) {
                    pending++;
                }
                service.onStartCommand(started, 0, 1);
            } else if (until == null ? pending == 0 : received(until) != null) {
                return;
            }
        }
    }

    Intent received(String name) {
        for (Intent intent : received) {
            if (intent.getAction().equals("com.exampleapps.AudioCache.broadcast." + name)) {
                return intent;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Service create(Class<?> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) type).create().get();
            services.put(type, service);
            if (service instanceof AudioCacheService) {
                // Receivers hear a broadcast in the order they were registered: the host hears a
                // result only after the service has handled it.
                if (listening) {
                    app.unregisterReceiver(receiver);
                }
                app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                listening = true;
            }
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    AudioCacheService bound() {
        return ((LocalBinder<AudioCacheService>) create(AudioCacheService.class).onBind(new Intent())).getService();
    }

    /** Destroys AudioCacheService, which saves the loaded file; a later command creates it anew. */
    void destroy() {
        Service service = services.remove(AudioCacheService.class);
        if (service != null) {
            service.onDestroy();
        }
    }
}

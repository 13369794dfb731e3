package com.pellarel;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.nio.file.Files;

/**
 * Reads the file FILENAME that AudioCacheSaver wrote into an AudioCacheMap and answers LOADED with
 * FILENAME and AUDIO_CACHE. A file that does not exist yet loads as an empty map; one that cannot
 * be read answers ERROR.
 */
public class AudioCacheLoader extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String file = intent.getStringExtra("com.exampleapps.extra.FILENAME");
        new Thread(() -> {
            Intent answer = new Intent("com.exampleapps.AudioCacheLoader.broadcast.LOADED");
            try {
                AudioCacheMap cache = new AudioCacheMap();
                File source = new File(getFilesDir(), file);
                if (source.exists()) {
                    for (String line : Files.readAllLines(source.toPath())) {
                        String[] fields = line.split("\t");
                        cache.setItemPath(fields[0], fields[1]);
                        cache.setItemLengthAndStatus(fields[0], Integer.parseInt(fields[3]), CacheStatus.valueOf(fields[2]));
                        cache.setItemFlag(fields[0], Boolean.parseBoolean(fields[4]));
                    }
                }
                answer.putExtra("com.exampleapps.extra.AUDIO_CACHE", cache);
            } catch (Exception e) {
                answer.setAction("com.exampleapps.AudioCacheLoader.broadcast.ERROR");
            }
            answer.addCategory(Intent.CATEGORY_DEFAULT);
            answer.putExtra("com.exampleapps.extra.FILENAME", file);
            sendBroadcast(answer);
        }).start();
        return START_NOT_STICKY;
    }
}

package com.pellarel;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map to the file FILENAME in the app's files directory, a line an item:
 * uri, path, status, length and flag, split by tabs. Answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String file = intent.getStringExtra("com.exampleapps.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.exampleapps.extra.AUDIO_CACHE");
        // The lines are made here, on the main thread that changes the map.
        final StringBuilder lines = new StringBuilder();
        for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
            CacheItem item = entry.getValue();
            lines.append(entry.getKey()).append('\t').append(item.path).append('\t').append(item.status)
                    .append('\t').append(item.length).append('\t').append(item.downloaded).append('\n');
        }
        new Thread(() -> {
            String result = "SAVED";
            try (Writer writer = new FileWriter(new File(getFilesDir(), file))) {
                writer.write(lines.toString());
            } catch (IOException e) {
                result = "ERROR";
            }
            Intent answer = new Intent("com.exampleapps.AudioCacheSaver.broadcast." + result);
            answer.addCategory(Intent.CATEGORY_DEFAULT);
            answer.putExtra("com.exampleapps.extra.FILENAME", file);
            sendBroadcast(answer);
        }).start();
        return START_NOT_STICKY;
    }
}

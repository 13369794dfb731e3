/*
 * Runs each download request on a new thread that records its OkHttp call by uri, checks the
 * target file, status code and content type, streams the body to TO_PATH, and broadcasts the
 * outcome with all of the request's extras copied in. A CANCEL intent looks up the recorded call
 * and cancels it, which makes the blocked thread fail and report CANCELLED instead of ERROR.
 */
package com.pellarel;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Downloads FROM_URI to TO_PATH, each on a thread of its own, and reports DOWNLOADING, then
 * DOWNLOADED, ERROR or CANCELLED with the extras it was given. Action CANCEL stops the running
 * download of FROM_URI.
 */
public class FileDownloader extends Service {
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Written from download threads and read on the main thread, hence concurrent; a second
     * download of the same uri replaces the first entry.
     */
    private final Map<String, Call> running = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra("com.exampleapps.extra.FROM_URI");
        if ("com.exampleapps.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A download whose thread has not yet stored its call is not found here, and the
            // cancel does nothing.
            Call call = running.get(uri);
            if (call != null) {
                call.cancel();
            }
        } else {
            new Thread(() -> download(uri, intent)).start();
        }
        return START_NOT_STICKY;
    }

    private void download(String uri, Intent intent) {
        File file = new File(intent.getStringExtra("com.exampleapps.extra.TO_PATH"));
        if (file.exists() && !intent.getBooleanExtra("com.exampleapps.extra.OVERWRITE", false)) {
            broadcastError(intent, "File exists: " + file);
            return;
        }
        Request request = new Request.Builder().url(uri)
                .header("Accept", intent.getStringExtra("com.exampleapps.extra.ACCEPT_HEADER")).build();
        Call call = client.newCall(request);
        running.put(uri, call);
        try (Response response = call.execute()) {
            // "audio/mpeg; charset=x" becomes "audio/mpeg"; a missing header gives "".
            String type = response.header("Content-Type", "").split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.exampleapps.extra.UNACCEPTABLE_MIME_TYPES");
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + response.message());
            }
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable type: " + type);
            }
            broadcast("DOWNLOADING", intent);
            try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                sink.writeAll(response.body().source());
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            // Any failure after the request is sent, including a refused status or type, removes
            // whatever was written to the file.
            file.delete();
            if (call.isCanceled()) {
                broadcast("CANCELLED", intent);
            } else {
                broadcastError(intent, e.getMessage());
            }
        } finally {
            // The two-argument remove only drops the entry if it still holds this call, so a newer
            // download of the same uri keeps its own.
            running.remove(uri, call);
        }
    }

    private void broadcastError(Intent intent, String message) {
        broadcast("ERROR", new Intent(intent).putExtra("com.exampleapps.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(String result, Intent intent) {
        Intent answer = new Intent("com.exampleapps.FileDownloader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing FROM_URI, TO_PATH and the rest lets receivers match the answer to their request.
        answer.putExtras(intent);
        sendBroadcast(answer);
    }
}

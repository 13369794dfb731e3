/*
 * Listens for the loader's LOADED, CANCELLED and ERROR broadcasts and finishes a cache load that
 * AudioCacheService started in loadCache. Each branch acts only when the broadcast's file name
 * equals the service's loadingFile, so results for a file the service is no longer waiting on are
 * dropped. On success the service's cache is swapped for the parcelled map. On every matched
 * outcome the loading flag and loadingFile are reset, so a new load can start.
 */
package com.pellarel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver
{
  final AudioCacheService service;

  public AudioCacheLoaderReceiver(AudioCacheService service)
  {
    this.service = service;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.exampleapps.AudioCacheLoader.broadcast.LOADED".equals(action))
    {
      String file = intent.getStringExtra("com.exampleapps.extra.FILENAME");
      if ((file != null) && (file.equals(this.service.loadingFile)))
      {
        this.service.loadedFile = file;
        // The parcelled map replaces the whole in-memory cache; nothing from the previous map is
        // merged in.
        this.service.cache = ((AudioCacheMap)intent.getParcelableExtra("com.exampleapps.extra.AUDIO_CACHE"));
        if (file.equals(this.service.pendingFile)) {
          this.service.pendingFile = "";
        }
        this.service.cache.setListener(new LoadedCacheListener(this));
        this.service.broadcastLoaded(file);
        this.service.loading = false;
        this.service.loadingFile = "";
      }
    }
    else if ("com.exampleapps.AudioCacheLoader.broadcast.CANCELLED".equals(action))
    {
      String file = intent.getStringExtra("com.exampleapps.extra.FILENAME");
      if ((file != null) && (file.equals(this.service.loadingFile)))
      {
        this.service.broadcastCancelled(file);
        // Cancel and error leave loadedFile and the current cache as they were and only end the
        // loading state.
        this.service.loading = false;
        this.service.loadingFile = "";
      }
    }
    else if ("com.exampleapps.AudioCacheLoader.broadcast.ERROR".equals(action))
    {
      String file = intent.getStringExtra("com.exampleapps.extra.FILENAME");
      if ((file != null) && (file.equals(this.service.loadingFile)))
      {
        this.service.broadcastError();
        this.service.loading = false;
        this.service.loadingFile = "";
      }
    }
  }
}

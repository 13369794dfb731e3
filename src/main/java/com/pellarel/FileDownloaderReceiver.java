/*
 * Turns FileDownloader broadcasts into cache status changes and re-broadcasts them under
 * AudioCacheService's actions. Every branch ignores a missing or empty uri and any uri the cache
 * has no item for. DOWNLOADING sets the status and reports the target path; DOWNLOADED marks the
 * item's flag and passes the autoPlay flag on. CANCELLED only changes the status, and ERROR sets
 * the status and sends an error broadcast.
 */
package com.pellarel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver
{
  final AudioCacheService service;

  public FileDownloaderReceiver(AudioCacheService service)
  {
    this.service = service;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.exampleapps.FileDownloader.broadcast.DOWNLOADING".equals(action))
    {
      String uri = intent.getStringExtra("com.exampleapps.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (this.service.cache.hasItem(uri)))
      {
        String path = intent.getStringExtra("com.exampleapps.extra.TO_PATH");
        this.service.cache.setItemStatus(uri, CacheStatus.DOWNLOADING);
        this.service.broadcastDownloading(uri, path);
      }
    }
    // This branch is not chained with else, but the actions differ, so at most one branch runs for
    // each broadcast.
    if ("com.exampleapps.FileDownloader.broadcast.DOWNLOADED".equals(action))
    {
      String uri = intent.getStringExtra("com.exampleapps.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (this.service.cache.hasItem(uri)))
      {
        String path = intent.getStringExtra("com.exampleapps.extra.TO_PATH");
        this.service.cache.setItemFlag(uri, true);
        this.service.cache.setItemStatus(uri, CacheStatus.DOWNLOADED);
        boolean autoPlay = intent.getBooleanExtra("com.exampleapps.extra.AUTOPLAY", false);
        this.service.broadcastDownloaded(uri, path, autoPlay);
      }
    }
    else if ("com.exampleapps.FileDownloader.broadcast.CANCELLED".equals(action))
    {
      String uri = intent.getStringExtra("com.exampleapps.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (this.service.cache.hasItem(uri))) {
        this.service.cache.setItemStatus(uri, CacheStatus.CANCELLED);
      }
    }
    else if ("com.exampleapps.FileDownloader.broadcast.ERROR".equals(action))
    {
      String uri = intent.getStringExtra("com.exampleapps.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (this.service.cache.hasItem(uri)))
      {
        this.service.cache.setItemStatus(uri, CacheStatus.ERROR);
        String error = intent.getStringExtra("com.exampleapps.extra.ERROR_MESSAGE");
        // A non-empty ERROR_MESSAGE is forwarded as text; otherwise a generic error with an empty
        // FILE is sent. Either way, the service's ERROR broadcast carries no uri.
        if ((error != null) && (error.length() > 0)) {
          this.service.broadcastFileError(error);
        } else {
          this.service.broadcastError();
        }
      }
    }
  }
}

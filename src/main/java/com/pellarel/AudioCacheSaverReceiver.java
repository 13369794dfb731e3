/*
 * Listens for the saver's SAVED, CANCELLED and ERROR broadcasts about the file AudioCacheService
 * is writing in saveCache. A broadcast counts only when its file name equals savingFile. It is
 * then reported, the saving state is reset, and any pendingFile queued by switchToFile is loaded.
 * All three outcomes start the pending load, so a cancelled or failed save still lets the switch
 * to the new file go ahead.
 */
package com.pellarel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver
{
  final AudioCacheService service;

  public AudioCacheSaverReceiver(AudioCacheService service)
  {
    this.service = service;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.exampleapps.AudioCacheSaver.broadcast.SAVED".equals(action))
    {
      String file = intent.getStringExtra("com.exampleapps.extra.FILENAME");
      if ((file != null) && (file.equals(this.service.savingFile)))
      {
        this.service.broadcastSaved(file);
        this.service.saving = false;
        this.service.savingFile = "";
        if ((this.service.pendingFile != null) && (this.service.pendingFile.length() > 0))
        {
          // loadCache reads pendingFile as its argument before it is cleared here. Clearing it
          // afterwards keeps the same file from being loaded again when the next save completes,
          // even if loadCache returned early because that file was already loading.
          this.service.loadCache(this.service.pendingFile);
          this.service.pendingFile = "";
        }
      }
    }
    else if ("com.exampleapps.AudioCacheSaver.broadcast.CANCELLED".equals(action))
    {
      String file = intent.getStringExtra("com.exampleapps.extra.FILENAME");
      if ((file != null) && (file.equals(this.service.savingFile)))
      {
        this.service.broadcastCancelled(file);
        this.service.saving = false;
        this.service.savingFile = "";
        if ((this.service.pendingFile != null) && (this.service.pendingFile.length() > 0))
        {
          this.service.loadCache(this.service.pendingFile);
          this.service.pendingFile = "";
        }
      }
    }
    else if ("com.exampleapps.AudioCacheSaver.broadcast.ERROR".equals(action))
    {
      String file = intent.getStringExtra("com.exampleapps.extra.FILENAME");
      if ((file != null) && (file.equals(this.service.savingFile)))
      {
        this.service.broadcastError();
        this.service.saving = false;
        this.service.savingFile = "";
        if ((this.service.pendingFile != null) && (this.service.pendingFile.length() > 0))
        {
          this.service.loadCache(this.service.pendingFile);
          this.service.pendingFile = "";
        }
      }
    }
  }
}

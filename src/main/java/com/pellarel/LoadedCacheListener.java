package com.pellarel;

/**
 * The listener of a map that a load brought in: it reports through the receiver's service.
 */
public class LoadedCacheListener extends ServiceCacheListener {
    public LoadedCacheListener(AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}

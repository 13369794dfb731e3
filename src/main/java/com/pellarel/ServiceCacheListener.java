package com.pellarel;

/**
 * Broadcasts each status change of the service's cache and hands it on to the listener given to
 * the service's setListener.
 */
public class ServiceCacheListener implements CacheListener {
    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String uri, CacheStatus status) {
        service.broadcastStatusChange(uri, status);
        if (service.listener != null) {
            service.listener.onStatusChange(uri, status);
        }
    }
}

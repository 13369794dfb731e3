/*
 * Carries an item's uri and path to the end of a file deletion and, depending on the outcome,
 * clears the item's flag and sets it READY, or reports the path as an error.
 */
package com.pellarel;

/**
 * Finishes AudioCacheService.deleteItem once FileDeleteTask is done with the item's file.
 */
public class DeleteCallback {
    private final AudioCacheService service;
    private final String uri;
    private final String path;

    public DeleteCallback(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    void onDeleteFinished(boolean deleted) {
        if (deleted) {
            service.setItemFlag(uri, false);
            service.setItemStatus(uri, CacheStatus.READY);
            service.broadcastDeleted(uri, path);
        } else {
            // A failed deletion leaves the item's flag and status as they were.
            service.broadcastErrorMessage(path, "Could not delete " + path);
        }
    }
}

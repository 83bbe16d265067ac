/*
 * Holds a service and a file path as a FileDeleteTask listener, whose onComplete ignores the
 * result.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

final class DeleteCallback implements FileDeleteTask.Listener {
    final AudioCacheService service;
    final String path;

    DeleteCallback(AudioCacheService aService, String filePath) {
        service = aService;
        path = filePath;
    }

    @Override
    public void onComplete(boolean succeeded) {
    }
}

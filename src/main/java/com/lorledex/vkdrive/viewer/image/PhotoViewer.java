/*
 * Operations the photo viewer host provides: fullscreen state, list lookup, navigation height,
 * transition status, deferred image path.
 */
package com.lorledex.vkdrive.viewer.image;

import com.lorledex.vkdrive.data.DocumentItem;

public interface PhotoViewer {
    void toggleFullscreen();
    boolean isFullscreen();
    DocumentItem getDocumentFromList(int position);
    float getNavigationHeight();
    boolean isTransitionEnded();
    void setPostPath(String path);
}

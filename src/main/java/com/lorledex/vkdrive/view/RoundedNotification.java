package com.lorledex.vkdrive.view;

import com.lorledex.vkdrive.R;

/**
 * The small rounded notice MainActivity shows over the current page. The page that asked for it
 * hears the tap through onRoundedNotificationClicked.
 */
public class RoundedNotification {

    public enum Type {
        // The share history is filtered to one destination; tapping shows every share again.
        SHARE_FILTERED(R.string.share_filtered);

        public final int text;

        Type(int text) {
            this.text = text;
        }
    }
}

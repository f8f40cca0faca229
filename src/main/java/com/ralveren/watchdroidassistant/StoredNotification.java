/*
 * Plain data holder for one notification: icons, message text, id, key, reply id, sender and
 * package.
 */
package com.ralveren.watchdroidassistant;

import android.graphics.Bitmap;

class StoredNotification {
    Bitmap packageIcon;
    Bitmap icon;
    String message;
    int id;
    String key;
    String replyId;
    String sender;
    String packageName;

}

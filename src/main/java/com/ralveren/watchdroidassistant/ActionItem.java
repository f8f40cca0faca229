package com.ralveren.watchdroidassistant;

import android.graphics.Bitmap;

class ActionItem {
    Bitmap pressedIcon;
    Bitmap icon;
    String actionData;
    int type;
    String title;
    String text;
    String subtitle;
    String actionCode;
    int id;
    String key;
    String packageName;
    String sender;
    String quickReplies;
    Bitmap packageIcon;

}

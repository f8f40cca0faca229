package com.ralveren.watchdroidassistant;

import android.os.Bundle;

/**
 * Adds no behavior of its own; everything comes from NotificationListActivity.
 */
public class WDPNL extends NotificationListActivity {

    @Override protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
    }
}

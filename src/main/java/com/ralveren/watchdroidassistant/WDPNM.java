package com.ralveren.watchdroidassistant;

import android.os.Bundle;

/**
 * Adds no behavior of its own; everything comes from MediaNotificationActivity.
 */
public class WDPNM extends MediaNotificationActivity{

    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
    
}

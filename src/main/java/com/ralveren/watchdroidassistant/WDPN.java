package com.ralveren.watchdroidassistant;

import android.os.Bundle;

/**
 * Adds no behavior of its own; everything comes from NotificationScreen.
 */
public class WDPN extends NotificationScreen{

    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
    
}

package com.ralveren.watchdroidassistant;

import android.os.Bundle;

/**
 * Adds no behavior of its own; everything comes from MoreOptionsActivity.
 */
public class WDPMOL extends MoreOptionsActivity {

    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
    
}

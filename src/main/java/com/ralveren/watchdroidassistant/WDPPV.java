package com.ralveren.watchdroidassistant;

import android.os.Bundle;

/**
 * Adds no behavior of its own; everything comes from ProblemaVersionActivity.
 */
public class WDPPV extends ProblemaVersionActivity {

    @Override protected void onCreate(Bundle savedInstanceState)   {
        super.onCreate(savedInstanceState);
    }
    
}

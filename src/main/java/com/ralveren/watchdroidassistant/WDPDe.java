package com.ralveren.watchdroidassistant;

import android.os.Bundle;

/**
 * Adds no behavior of its own; everything comes from SportActivity.
 */
public class WDPDe extends SportActivity{

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
}

package com.ralveren.watchdroidassistant;

import android.os.Bundle;

/**
 * Adds no behavior of its own; everything comes from HeartRateActivity.
 */
public class WDPDPA extends HeartRateActivity {

    @Override protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
    }
}

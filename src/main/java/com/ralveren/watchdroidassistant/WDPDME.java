package com.ralveren.watchdroidassistant;

import android.os.Bundle;

/**
 * Adds no behavior of its own; everything comes from DebugErrorShowActivity.
 */
public class WDPDME extends DebugErrorShowActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

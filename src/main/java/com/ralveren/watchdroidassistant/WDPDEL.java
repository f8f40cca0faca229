package com.ralveren.watchdroidassistant;

import android.os.Bundle;

/**
 * Adds no behavior of its own; everything comes from DebugErrorListActivity.
 */
public class WDPDEL extends DebugErrorListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

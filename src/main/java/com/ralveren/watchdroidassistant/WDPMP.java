package com.ralveren.watchdroidassistant;

import android.os.Bundle;

/**
 * Adds no behavior of its own; everything comes from AlarmActivity.
 */
public class WDPMP extends AlarmActivity {

    @Override protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
    }
}

/*
 * Activity with no behaviour of its own; its onCreate only runs WidgetLaunchActivity's setup.
 */
package com.ralveren.watchdroidassistant;

import android.os.Bundle;

public class WDLW extends WidgetLaunchActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

/*
 * Activity with no behaviour of its own; its onCreate only runs CameraOptionsActivity's setup.
 */
package com.ralveren.watchdroidassistant;

import android.os.Bundle;

public class WDPC extends CameraOptionsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

package com.ralveren.watchdroidassistant;

import android.os.Bundle;

/**
 * Adds no behavior of its own; everything comes from EmojiKeyboardActivity.
 */
public class WDPTE extends EmojiKeyboardActivity {

    @Override public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
    
}

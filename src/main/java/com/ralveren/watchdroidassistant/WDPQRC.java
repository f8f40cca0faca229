package com.ralveren.watchdroidassistant;

import android.os.Bundle;

/**
 * Adds no behavior of its own; everything comes from QrCodeScreen.
 */
public class WDPQRC extends QrCodeScreen{

    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
    
}

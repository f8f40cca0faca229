package com.ralveren.watchdroidassistant;

/**
 * Adds no behavior of its own; everything comes from SensorDataService.
 */
public class WDSDDOL extends SensorDataService{

    @Override public void onCreate() {
        super.onCreate();
    }
}

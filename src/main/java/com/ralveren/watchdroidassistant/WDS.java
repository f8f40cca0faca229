package com.ralveren.watchdroidassistant;

/**
 * Adds no behavior of its own; everything comes from WatchDroidService.
 */
public class WDS extends WatchDroidService {

    @Override public void onCreate() {
        super.onCreate();
    }
}

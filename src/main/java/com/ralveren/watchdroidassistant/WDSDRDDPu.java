package com.ralveren.watchdroidassistant;

/**
 * Adds no behavior of its own; everything comes from AutomaticPulseRecordService.
 */
public class WDSDRDDPu extends AutomaticPulseRecordService{

    @Override public void onCreate() {
        super.onCreate();
    }
}

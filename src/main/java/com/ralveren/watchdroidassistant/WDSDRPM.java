package com.ralveren.watchdroidassistant;

/**
 * Adds no behavior of its own; everything comes from ManualPulseRecordService.
 */
public class WDSDRPM extends ManualPulseRecordService{

    @Override public void onCreate() {
        super.onCreate();
    }
}

package com.ralveren.watchdroidassistant;

/**
 * Adds no behavior of its own; everything comes from StepCountService.
 */
public class WDSDRDDPa extends StepCountService{

    @Override public void onCreate() {
        super.onCreate();
    }
}

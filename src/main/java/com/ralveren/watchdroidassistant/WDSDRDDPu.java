package com.ralveren.watchdroidassistant;

public class WDSDRDDPu extends DrddpuServiceBase{

    @Override public void onCreate() {
        super.onCreate();
    }
}

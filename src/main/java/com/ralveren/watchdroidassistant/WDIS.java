/*
 * Starts the WDS service whenever a broadcast sent to this receiver arrives, and silently ignores
 * any failure to start it.
 */
package com.ralveren.watchdroidassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WDIS extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        //iniciar el servicio
        try{
            context.startService(new Intent(context, WDS.class));
        }catch(Exception e){

        }
    }
}

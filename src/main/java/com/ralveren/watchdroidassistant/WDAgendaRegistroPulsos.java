/*
 * Runs a repeating pulse-log job by chaining one-shot RTC_WAKEUP alarms. Each broadcast starts the
 * WDSDRDDPu service and, if an interval is known, books the next alarm that many milliseconds
 * later. The interval travels inside the alarm intent as mIntervaloMillis and is also cached in a
 * static field.
 */
package com.ralveren.watchdroidassistant;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WDAgendaRegistroPulsos extends BroadcastReceiver {

    /**
     * Zero means no interval is known, and in that case onReceive does not book another alarm,
     * which ends the chain.
     */
    private static int intervalMillis = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            Intent i = new Intent(context, WDSDRDDPu.class);
            context.startService(i);
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            // En un proceso nuevo el intervalo estatico vuelve a 0: se toma el que lleva la alarma.
            intervalMillis = intent.getIntExtra("mIntervaloMillis", intervalMillis);
            if (intervalMillis>0){
                scheduleNextPulse(context, intervalMillis);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clamps the interval to at least 15 minutes and stores it before booking: 60000 becomes
     * 900000, and so do zero and negative values. Request code 9999 with FLAG_UPDATE_CURRENT
     * updates the extra on an existing pending intent, so a new call replaces the earlier alarm
     * instead of adding a second one.
     */
    public void scheduleNextPulse(Context context, int timeMillis) {
        try{

            intervalMillis = timeMillis;
            // intervalo minimo de 15 minutos
            if (timeMillis < 900000){
                intervalMillis = 900000;
            }

            if (intervalMillis>0) {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent i = new Intent(context, WDAgendaRegistroPulsos.class);
                i.putExtra("mIntervaloMillis", intervalMillis);
                PendingIntent pi = PendingIntent.getBroadcast(context, 9999, i, PendingIntent.FLAG_UPDATE_CURRENT);
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalMillis, pi);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}

package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.Toast;

import java.util.List;

/**
 * Each receive restarts WDS if it is not running, then schedules the next receive five minutes
 * later, so the cycle keeps itself going.
 */
public class WDVS extends BroadcastReceiver {

    /**
     * Matches by full class name. Any failure reads as not running.
     */
    private boolean isServiceRunning(Class<?> serviceClass,Context context)
    {
        boolean resultado = false;

        try{
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> mLista = manager.getRunningServices(Integer.MAX_VALUE);

            if(mLista != null) {
                for (ActivityManager.RunningServiceInfo service : mLista) {
                    if (serviceClass.getName().equals(service.service.getClassName())) {
                        resultado = true;
                        break;
                    }
                }
            }
        }catch (Exception e){}

        return resultado;
    }

    @SuppressLint({"InvalidWakeLockTag", "WakelockTimeout"})
    public void scheduleWakeup(Context context) {
        try {
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, WDVS.class);
            // Same context, request code 0 and intent on every call, so each call replaces the
            // pending alarm instead of adding another. The alarm fires at now + 1000*60*5 = 300000
            // ms.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

            //wakeup servicio después de 5 minutos
            alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 60 * 5, alarmIntent);

            PowerManager mgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");

            wakeLock.acquire();
            wakeLock.release();
        } catch (Exception e){}
    }

    @Override public void onReceive(Context context, Intent intent)
    {
        try {
            // WDIS is handed a null intent here.
            if (!isServiceRunning(WDS.class, context)) {
                WDIS wdis = new WDIS();
                wdis.onReceive(context, null);

                // A logging failure here shows a toast instead of being silently lost.
                try {
                    DebugLogStore debug = new DebugLogStore(context);
                    debug.logMessage("WDVS", "WDVS", "Levante servicio de comunicación");
                }catch (Exception es){
                    Toast.makeText(context, "Error al crear debug."+es.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }catch (Exception eow){}

        // Kept apart from the restart block so a failure there never stops the next alarm from
        // being set.
        try{
            scheduleWakeup(context);
        }catch (Exception eow){}
    }
}

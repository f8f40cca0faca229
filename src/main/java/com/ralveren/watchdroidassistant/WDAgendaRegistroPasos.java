/*
 * Keeps a step-log alarm chain running on 15-minute boundaries. Each time the alarm broadcast
 * arrives, onReceive starts the WDSDRDDPa service and passes on the mRegistroForzado flag, then
 * calls scheduleAlarm to book the next one-shot alarm back to this same receiver. The midnight
 * slot is handled apart: it gets a forced alarm 30 seconds before midnight and, when that one
 * fires, a second forced alarm 5 seconds after midnight. Only forced broadcasts take a partial
 * wake lock, which covers starting the service and rescheduling and is released at the end of
 * onReceive.
 */
package com.ralveren.watchdroidassistant;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import java.util.Calendar;
import java.util.Date;

public class WDAgendaRegistroPasos extends BroadcastReceiver {

    /**
     * Used only as the wake lock tag.
     */
    private String tag = "WDAgendaRegistroPasos";

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager.WakeLock mWakeLock = null;
        boolean mRegistroForzado;

        // This block has its own try so that a failure here, such as an intent with no extras,
        // still lets the reschedule below run and keeps the chain alive.
        try{
            mRegistroForzado = intent.getExtras().getBoolean("mRegistroForzado");

            if (mRegistroForzado) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,tag);
                // The 30 s timeout releases the lock by itself if the release step further down is
                // never reached.
                mWakeLock.acquire(30000);
            }

            Intent mIntent = new Intent(context,WDSDRDDPa.class);

            Bundle data = new Bundle();
            // The flag is read again from the incoming intent and passed on unchanged, so the
            // service runs in the same forced or unforced mode as the alarm that fired.
            data.putBoolean("mRegistroForzado",intent.getExtras().getBoolean("mRegistroForzado"));
            mIntent.putExtras(data);

            context.startService(mIntent);

        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            // Rescheduling here is what keeps the chain going, because every alarm is booked with
            // FLAG_ONE_SHOT and fires only once.
            scheduleAlarm(context);
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            // The release is guarded by isHeld because the timed acquire may already have expired.
            if (intent.getExtras().getBoolean("mRegistroForzado")){
                if (mWakeLock != null){
                    if (mWakeLock.isHeld()){
                        mWakeLock.release();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Works out the next quarter-hour slot from the current wall clock and sets one RTC_WAKEUP
     * alarm for it that targets this receiver with request code 8888. The mRegistroForzado extra
     * and the exact firing time depend on whether the slot is midnight.
     */
    public void scheduleAlarm(Context context) {
        PendingIntent pendingIntent;
        Date mHoraActual;
        Intent alarmIntent;
        Bundle data;
        AlarmManager alarmManager;
        Calendar cal;
        Calendar calProgramada;
        boolean mForzarRegistroPasos = false;
        boolean mForzarRegistroPasosTrasMedianoche = false;
        Date mFechaProgramada;
        // windowMillis is the delivery window for ordinary slots, and advanceMillis is how far
        // ahead of midnight the first forced alarm goes off.
        long windowMillis = 60000;
        long advanceMillis = 30000;

        try{
            cal = Calendar.getInstance();
            cal.setTime(new Date());
            // Rounds the minute down to a multiple of 15, adds 15 and sets seconds to 0. For
            // example, 10:37:20 becomes 10:45:00, and 10:45:00 becomes 11:00:00, because an exact
            // boundary also moves forward. A minute of 60 rolls into the next hour through Date's
            // normalising, so 23:50 gives 00:00 of the next day. The 1900 offset is what this Date
            // constructor expects for the year.
            mFechaProgramada = new Date(cal.get(Calendar.YEAR)-1900,cal.get(Calendar.MONTH),cal.get(Calendar.DATE),cal.get(Calendar.HOUR_OF_DAY),(cal.get(Calendar.MINUTE) - cal.get(Calendar.MINUTE) % 15)+15,0);

            calProgramada = Calendar.getInstance();
            calProgramada.setTime(mFechaProgramada);

            // Only the midnight slot is forced. If more than 40 s remain, the alarm is set 30 s
            // early, at 23:59:30. If 40 s or less remain, a second forced alarm is set for
            // 00:00:05. That second case is what happens when the early alarm fires within its 10
            // s window and this method runs again, leaving 20 to 30 s before midnight.
            if (calProgramada.get(Calendar.HOUR_OF_DAY) == 0 && calProgramada.get(Calendar.MINUTE) == 0){
                mHoraActual = Calendar.getInstance().getTime();
                long diferencia = mFechaProgramada.getTime() - mHoraActual.getTime();
                if (diferencia > 40000){
                    mForzarRegistroPasos = true;
                } else {
                    mForzarRegistroPasosTrasMedianoche = true;
                }
            }

            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            alarmIntent = new Intent(context, WDAgendaRegistroPasos.class);

            data = new Bundle();

            // From KitKat on, setWindow is used with a bounded window: 10 s for forced alarms and
            // 60 s for ordinary slots. Older versions use set, which fires at the given time.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {

                if (mForzarRegistroPasos) {
                    data.putBoolean("mRegistroForzado", true);
                    alarmIntent.putExtras(data);
                    mFechaProgramada = new Date(mFechaProgramada.getTime() - advanceMillis);
                    pendingIntent = PendingIntent.getBroadcast(context, 8888, alarmIntent,PendingIntent.FLAG_ONE_SHOT);
                    alarmManager.setWindow(AlarmManager.RTC_WAKEUP,mFechaProgramada.getTime(), 10000,  pendingIntent);
                } else if (mForzarRegistroPasosTrasMedianoche) {
                    data.putBoolean("mRegistroForzado", true);
                    alarmIntent.putExtras(data);
                    mFechaProgramada = new Date(mFechaProgramada.getTime() + 5000);
                    pendingIntent = PendingIntent.getBroadcast(context, 8888, alarmIntent,PendingIntent.FLAG_ONE_SHOT);
                    alarmManager.setWindow(AlarmManager.RTC_WAKEUP,mFechaProgramada.getTime(), 10000,  pendingIntent);
                } else {
                    data.putBoolean("mRegistroForzado", false);
                    alarmIntent.putExtras(data);
                    pendingIntent = PendingIntent.getBroadcast(context, 8888, alarmIntent,PendingIntent.FLAG_ONE_SHOT);
                    alarmManager.setWindow(AlarmManager.RTC_WAKEUP,mFechaProgramada.getTime(), windowMillis,  pendingIntent);
                }

            } else {
                if (mForzarRegistroPasos) {
                    data.putBoolean("mRegistroForzado", true);
                    alarmIntent.putExtras(data);
                    mFechaProgramada = new Date(mFechaProgramada.getTime() - advanceMillis);
                    pendingIntent = PendingIntent.getBroadcast(context, 8888, alarmIntent,PendingIntent.FLAG_ONE_SHOT);
                    alarmManager.set(AlarmManager.RTC_WAKEUP,mFechaProgramada.getTime(), pendingIntent);
                } else if (mForzarRegistroPasosTrasMedianoche) {
                    data.putBoolean("mRegistroForzado", true);
                    alarmIntent.putExtras(data);
                    mFechaProgramada = new Date(mFechaProgramada.getTime() + 5000);
                    pendingIntent = PendingIntent.getBroadcast(context, 8888, alarmIntent,PendingIntent.FLAG_ONE_SHOT);
                    alarmManager.set(AlarmManager.RTC_WAKEUP,mFechaProgramada.getTime(), pendingIntent);
                } else {
                    data.putBoolean("mRegistroForzado", false);
                    alarmIntent.putExtras(data);
                    pendingIntent = PendingIntent.getBroadcast(context, 8888, alarmIntent,PendingIntent.FLAG_ONE_SHOT);
                    alarmManager.set(AlarmManager.RTC_WAKEUP,mFechaProgramada.getTime(), pendingIntent);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

}

package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.view.WindowManager;

/**
 * Syncing screen. It wakes the device over the lock screen at lowest brightness and closes when
 * the service replies with 4 or 1156, or after two minutes.
 */
public class SyncingActivity extends LocaleBaseActivity {

    private String logTag = "PantSincronizando";
    private DebugLogStore debugLog;
    private PowerManager.WakeLock wakeLock;

    private Messenger serviceMessenger = null;
    private Messenger replyMessenger = new Messenger(new SyncReplyHandler());
    private boolean connected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try{
            // Created before super.onCreate so the catch blocks below can log.
            this.debugLog = new DebugLogStore(getApplicationContext());
        } catch( Exception ex ) {
            ex.printStackTrace();
        }

        try{
            synchronized (this) {
                super.onCreate( savedInstanceState );

                try{

                    setContentView( R.layout.pant_sincronizando );

                    PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    wakeLock = mgr.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, logTag);
                    // The timeout (5000 ms) lets the system drop the partial lock by itself if
                    // nothing releases it.
                    wakeLock.acquire(5000);

                    // After 120000 ms (two minutes) the screen releases any held lock and
                    // finishes, whether or not the service answered.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                if (wakeLock != null) {
                                    if (wakeLock.isHeld())
                                        wakeLock.release();
                                    wakeLock = null;
                                }
                                finish();
                            } catch (Exception ignored) { }
                        }
                    }, 120000);

                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    // 0f asks for the lowest brightness. The flags below still turn the screen on
                    // and keep it on over the keyguard.
                    params.screenBrightness = 0f;
                    getWindow().setAttributes(params);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                }catch( Exception ex ) {
                    debugLog.logError(logTag, "onCreate WL", ex );
                }
            }
        }catch( Exception ex ) {
            debugLog.logError(logTag, "onCreate", ex );
        }

        try{
            // The result is not kept; connected turns true only once onServiceConnected runs.
            bindService(new Intent(this, WDS.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } catch( Exception ex ) {
            debugLog.logError(logTag, "onCreate bindService", ex);
        }
    }

    @Override
    protected void onDestroy ( ) {
        super.onDestroy();

        try{
            // Clears the same four flags set in onCreate.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch( Exception ex ) {
            debugLog.logError(logTag, "onDestroy", ex );
        }

        try {
            if (wakeLock != null) {
                if (wakeLock.isHeld())
                    wakeLock.release();
                wakeLock = null;
            }
        } catch( Exception ignored ) { }

        try {
            if( connected ) {
                try {
                    if (serviceMessenger != null) {
                        // Sent before unbinding as the counterpart of 5008. A send failure is
                        // ignored so unbinding still happens.
                        Message msg = Message.obtain(null, 5009, 0, 0);
                        serviceMessenger.send(msg);
                    }
                } catch (Exception ignored) { }
                unbindService(serviceConnection);
                connected = false;
            }
        } catch( Exception ex ) {
            debugLog.logError(logTag, "onDestroy unbindService", ex);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {

            try {
                serviceMessenger = new Messenger(service);
                connected = true;

                // Registers for replies; replyTo routes the answer to SyncReplyHandler.
                Message msg = Message.obtain(null, 5008, 1, 1);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch( Exception ex ) {
                debugLog.logError(logTag, "mConnection", ex);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceMessenger = null;
            connected = false;
        }
    };

    @SuppressLint("HandlerLeak")
    private class SyncReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            try {

                switch(msg.what) {

                    // Either reply ends the screen, and onDestroy then releases the lock and
                    // unbinds.
                    case 4:
                    case 1156:
                        finish( );
                        break;
                }
            } catch( Exception ex ) {
                debugLog.logError(logTag, "HandlerReplyMsg", ex );
            }
        }
    }
}

/*
 * Shows a full-screen prompt whose behaviour is chosen by the int extra "parametro_1": 701 and 705
 * force the ringer to normal mode at maximum volume, vibrate in a loop and play the default
 * ringtone; 703 asks whether to install an APK passed as "parametro_2"; 706 closes itself after
 * 100 ms. The ringer mode and volume are saved into savedRingerMode and savedVolume before being
 * overridden. restoreAudioAndFinish (705) or stopAlarmAndFinish (701) writes them back, and these
 * are reached from the dialog button, the 10 s timer (701 only), a service reply (705 only) and
 * again from onDestroy. After the switch, onCreate binds to WDS, sends it message 175 carrying a
 * reply Messenger, and takes a 3 s partial wake lock.
 */
package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmActivity extends LocaleBaseActivity {
    /**
     * Read from "parametro_1" in onCreate, then consulted again by ReplyHandler and onDestroy to
     * decide which cleanup applies.
     */
    private int alarmType;
    /**
     * Used both as the debug log tag and as the wake lock tag.
     */
    private String logTag = "PantMultiProposito";

    private Vibrator vibrator;
    /**
     * Assigned only for types 701 and 705; for other types it stays null and the stop calls in the
     * helpers throw, which their catch blocks absorb.
     */
    private Ringtone alarmRingtone;
    /**
     * Created only for type 701.
     */
    private Timer alarmTimer;

    /**
     * Cleanup for type 705, which has no timer. Each step has its own try so a failure, such as a
     * null vibrator, does not skip the later steps. It is synchronized on the activity, the same
     * lock the 701 setup block uses. It usually runs twice: once from the button or service reply,
     * then again from onDestroy, rewriting the same saved values.
     */
    private synchronized void restoreAudioAndFinish(){
        try {
            AudioManager audioManager = (AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, 0);
            audioManager.setRingerMode(savedRingerMode);
        } catch (Exception e){
            //nothing to do
        }

        try {
            vibrator.cancel();
        } catch (Exception e){
            //nothing to do
        }

        try {
            alarmRingtone.stop();
        } catch (Exception e){
            //nothing to do
        }
        try {
            finish();
        } catch (Exception e){
            //nothing to do
        }
    }

    /**
     * Cleanup for type 701; it can be called from the Timer thread, the dialog button and
     * onDestroy, and synchronized keeps those calls from overlapping. On a second call alarmTimer
     * is already null, so cancel throws and the catch moves on to the remaining steps.
     */
    private synchronized void stopAlarmAndFinish(){
        try {
            AudioManager audioManager = (AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, 0);
            audioManager.setRingerMode(savedRingerMode);
        } catch (Exception e){
            //nothing to do
        }

        // Cancelling the timer stops a pending AlarmTimeoutTask from running stopAlarmAndFinish
        // again after the user already dismissed the alarm.
        try {
            alarmTimer.cancel();
            alarmTimer = null;
        } catch (Exception e){
            //nothing to do
        }
        try {
            vibrator.cancel();
        } catch (Exception e){
            //nothing to do
        }
        try {
            alarmRingtone.stop();
        } catch (Exception e){
            //nothing to do
        }
        try {
            finish();
        } catch (Exception e){
            //nothing to do
        }
    }

    /**
     * Uses the application context so the toast does not depend on this activity's window;
     * failures are ignored.
     */
    private void showToast(String message) {
        try {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            //nothing to do
        }
    }

    /**
     * Scheduled 10 s after a 701 alarm starts; runs on the Timer's background thread, so it calls
     * the synchronized stopAlarmAndFinish rather than touching audio state directly.
     */
    private class AlarmTimeoutTask extends TimerTask {
        @Override
        public void run() {
            try {
                stopAlarmAndFinish();
            } catch (Exception e) {
                //nothing to do
            }
        }
    }

    /**
     * Receives the service's replies through replyMessenger; it is created during the activity's
     * construction, so it uses that thread's Looper.
     */
    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 2: {
                        // Only reply code 2 with state 51 has an effect, and only for a 705 alarm,
                        // which it silences and closes; the case-2 block then falls through to
                        // default, which just breaks.
                        int mEstadoConexion = msg.getData().getInt("mEstadoConexion");
                        switch (mEstadoConexion) {
                            case 51: {
                                if (alarmType == 705)
                                    restoreAudioAndFinish();
                            }
                            break;
                            default:
                                break;
                        }
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                debugLog.logError(logTag, "HandlerReplyMsg", e);
            }
        }
    }
    private Messenger serviceMessenger = null;
    /**
     * Tracks whether unbindService is still needed in onDestroy.
     */
    private boolean serviceBound;
    private Messenger replyMessenger = new Messenger(new ReplyHandler());
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceMessenger = new Messenger(service);
            serviceBound = true;
            // Message 175 with arg1 and arg2 set to 1; replyTo lets the service answer on
            // ReplyHandler. A failed send is ignored, so the activity then gets no service
            // replies.
            Message msg = Message.obtain(null, 175, 1, 1);
            msg.replyTo = replyMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (Exception e) {
                //nothing
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing serviceBound here means onDestroy neither sends 176 nor unbinds after the
            // service drops unexpectedly.
            serviceMessenger = null;
            serviceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Created first because every later catch block logs through it.
            debugLog =  new DebugLogStore(getApplicationContext());
        }  catch (Exception e){
            showToast("Error al crear debug." + e.getMessage());
        }
        try {
            // These flags wake the screen and let the prompt appear above the lock screen.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

            Intent receivedIntent = getIntent();
            Bundle receivedBundle = receivedIntent.getExtras();
            // A missing extras bundle throws here; the outer catch logs it and closes the
            // activity.
            alarmType = receivedBundle.getInt("parametro_1");
            AlertDialog.Builder dialog;

            switch (alarmType) {
                case 701: {
                    // Current ringer mode and ring volume are saved before being overridden so the
                    // helpers can put them back.
                    synchronized (this) {
                        AudioManager audioManager = (AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE);
                        savedRingerMode = audioManager.getRingerMode();
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
                    }

                    alarmTimer = new Timer();
                    TimerTask alarmTimerTask = new AlarmTimeoutTask();
                    // 10000 ms: if nobody presses OK, the alarm stops and the activity closes by
                    // itself after 10 s.
                    alarmTimer.schedule(alarmTimerTask, 10000);

                    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // Pattern is delay 0, vibrate 500 ms, pause 500 ms; repeat index 0 loops it
                    // until vibrator.cancel() is called.
                    long[] pattern = {0, 500, 500};
                    vibrator.vibrate(pattern, 0);

                    Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    alarmRingtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
                    // A playback failure is only logged, so the alarm still vibrates and shows the
                    // dialog.
                    try {
                        alarmRingtone.play();
                    } catch (Exception e) {
                        debugLog.logError(logTag, "onCreate Reproducir sonido", e);
                    }
                    // This dialog stays cancelable, so dismissing it without OK leaves the alarm
                    // running until the 10 s timer fires.
                    dialog = new AlertDialog.Builder(this);
                    dialog.setMessage(getString(R.string.txt_reloj_encontrado));
                    dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                stopAlarmAndFinish();
                            } catch (Exception e) {
                                //nothing
                            }
                        }
                    });
                    dialog.show();

                }
                break;
                case 703: {
                    // This local shadows the field, so the field stays null for 703 and the single
                    // 500 ms pulse needs no cancel.
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(500);
                    final File apkFile = (File) receivedBundle.getSerializable("parametro_2");
                    dialog = new AlertDialog.Builder(this);
                    dialog.setMessage(getString(R.string.txt_pregunta_instalar_apk));
                    dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                showToast(apkFile.getAbsolutePath());
                                // On Android N and later a content URI from the FileProvider
                                // authority is required and read permission is granted to the
                                // installer; older versions take a file URI with ACTION_VIEW and
                                // the APK MIME type.
                                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                                    Uri apkUri = FileProvider.getUriForFile(getApplicationContext(), "com.ralveren.watchdroidassistant.fileprovider", apkFile);
                                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                                    intent.setData(apkUri);
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(intent);
                                 }
                                else{
                                    Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                                            .setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                                    promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(promptInstall);
                                }
                                try{
                                    // Only for an APK named "WatchDroidAssistantTmp.apk":
                                    // Bluetooth is switched off and Boolean true is serialized
                                    // into the private file "WDABTxAct.ppg". Errors here are
                                    // caught separately so finish still runs.
                                    if(apkFile.getName().equals("WatchDroidAssistantTmp.apk")){
                                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                        if (bluetoothAdapter != null) {
                                            if (bluetoothAdapter.isEnabled()) {
                                                try {
                                                    // Se apaga el bluetooth
                                                    bluetoothAdapter.disable();
                                                } catch (Exception ex) {
                                                    // Nothing
                                                }
                                            }
                                        }
                                        FileOutputStream fileOut = openFileOutput("WDABTxAct.ppg", Context.MODE_PRIVATE);
                                        ObjectOutputStream out = new ObjectOutputStream(fileOut);
                                        out.writeObject(true);
                                        out.close();
                                        fileOut.close();
                                    }
                                }catch (Exception e){
                                    debugLog.logError(logTag, "OnClickListener GuardarApagueBT", e);
                                }
                                // The activity closes once the installer has been started.
                                finish();
                            } catch (Exception e) {
                                debugLog.logError(logTag, "OnClickListener", e);
                            }
                        }
                    });
                    dialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                finish();
                            } catch (Exception e) {
                                //nothing to do
                            }
                        }
                    });
                    dialog.show();


                }
                break;
                case 705: {
                    // Same audio takeover as 701 but without the lock or timeout: the alarm lasts
                    // until OK, a service reply of state 51, or destruction.
                    AudioManager audioManager = (AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE);
                    savedRingerMode = audioManager.getRingerMode();
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
                    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    long[] pattern = {0, 500, 500};
                    vibrator.vibrate(pattern, 0);
                    Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    alarmRingtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
                    try {
                        alarmRingtone.play();
                    } catch (Exception e) {
                        debugLog.logError(logTag, "onCreate Reproducir sonido", e);
                    }
                    dialog = new AlertDialog.Builder(this);
                    dialog.setMessage(getString(R.string.txt_desactivar_antiolvido));
                    dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                restoreAudioAndFinish();
                            } catch (Exception e) {
                                //nothing
                            }
                        }
                    });
                    // Back cannot dismiss this dialog, leaving OK or the service reply as the ways
                    // to stop the alarm.
                    dialog.setCancelable(false);
                    dialog.show();

                }
                break;
                case 706: {
                    // Close shortly after opening
                    new Handler().postDelayed(mTerminar, 100);
                }
                break;
            }
            // Runs for every alarmType, including 706 and unmatched values; BIND_AUTO_CREATE
            // creates the service if it is not running.
            bindService(new Intent(AlarmActivity.this, WDS.class), serviceConnection, Context.BIND_AUTO_CREATE);
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The 3000 ms timeout releases the lock automatically; onDestroy releases it earlier
            // if it is still held.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
            wakeLock.acquire(3000);
        } catch (Exception e) {
            debugLog.logError(logTag, "onCreate", e);
            finish();
        }
    }

    /**
     * Posted by the 706 branch to close the activity 100 ms after creation.
     */
    private final Runnable mTerminar = new Runnable() {
        @Override
        public void run() {
            try {
                finish();
            }catch (Exception e){
                debugLog.logError(logTag, "mTerminar", e);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Repeats the audio cleanup in case the activity is destroyed without the dialog,
            // timer or service reply having run it; 703 and 706 need none.
            switch (alarmType){
                case 701: {
                        stopAlarmAndFinish();
                    }
                    break;
                case 705:{
                    restoreAudioAndFinish();
                    break;
                }
            }
            if (serviceBound) {
                try {
                    if (serviceMessenger != null) {
                        // Message 176 is sent before unbinding, while the messenger is still
                        // connected.
                        Message msg = Message.obtain(null, 176, 0, 0);
                        serviceMessenger.send(msg);
                    }
                } catch (Exception e) {
                    //nothing
                }
                unbindService(serviceConnection);
                serviceBound = false;
            }
            if(wakeLock != null) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                wakeLock = null;
            }
        } catch (Exception e) {
            debugLog.logError(logTag,"onStop", e);
        }
    }

    private DebugLogStore debugLog;
    /**
     * Written during 701 or 705 setup and read back by both helpers; they stay 0 until then.
     */
    private int savedRingerMode;
    private int savedVolume;
    private PowerManager.WakeLock wakeLock;

}

/*
 * Runs as a bound, sticky background service that listens for one Bluetooth peer, carries
 * colon-separated text commands between that peer and the app's screens, and reports battery,
 * file, notification, navigation and sport data back to it. Text from the peer reaches
 * connectionHandler as message 7 and goes to dispatchCommand, which picks a handle*Command method
 * from the first field. Screens bind through onBind, register their reply Messengers via
 * IncomingHandler, and send requests that leave through sendMessage. The link moves between states
 * 50, 52 and 51 through startServer, connectionHandler and stopServer, and setConnectionState
 * pushes each change to screens, a file and a broadcast. Options arrive from the peer as one
 * string, are saved and reloaded in onCreate, and gate most behaviour through numbered getOption
 * lookups.
 */
package com.ralveren.watchdroidassistant;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps all connection, transfer, navigation and battery state in instance fields. Many methods
 * are synchronized on the service instance, so command handling on the main thread, the restart
 * timer's call to startServer and the file-send thread's calls to sendMessage run one at a time
 * whenever they go through those methods.
 */
@SuppressLint({"NewApi", "Registered"})
public class WatchDroidService extends Service {

    // Passed as the tag on every logError and logMessage call, so entries written through
    // debugLogger can be traced back to this service.
    private String logTag = "WatchDroidService";

    // Created first in onCreate because nearly every catch block in the service reports through
    // it, including those in the later onCreate steps.
    private DebugLogStore debugLogger = null;
    // Parsed option set that gates most behaviour. It is null until loadOptions runs, which is why
    // several readers check for null first, and handleOptionsCommand swaps in a fresh OptionsStore
    // for every 300 command from the peer.
    private OptionsStore options = null;
    // Event record database. registerEvent receives numeric event codes (150 on connect, 160 on
    // connection loss, 100 on start, 110 on stop); most calls are guarded by systemEventsEnabled
    // or navigationEventsEnabled, and the store is closed at the end of onDestroy.
    private EventRecordStore eventLog = null;
    // Used by handleSportCommand to check whether the WDSDRPM service is already running before
    // starting or stopping it.
    private AppHelper appHelper = null;
    // Binder handed to bound screens in onBind. It wraps an IncomingHandler created when the
    // service is constructed, so screen messages are handled on the main thread, the same thread
    // as connectionHandler.
    private final Messenger incomingMessenger = new Messenger(new IncomingHandler());

    // Conexiones por Bluetooth
    private Timer connectionTimer;
    // Server thread that waits for the peer. sendMessage and startListening read its connected
    // flag, and connectionHandler case 3 takes its connectedSocket; the field is null while the
    // server is stopped.
    private BluetoothServerThread connectionAcceptor;
    // Per-connection channel built from the accepted socket in connectionHandler case 3. It is
    // given connectionHandler, whose case 7 handles incoming text, and sendMessage writes through
    // it. stopServer closes it and sets it to null.
    private ConnectionThread messageChannel;
    // Fin Conexiones por Bluetooth

    private int versionMismatch = 0; // Definir si es inferior o superior

    // Local version name and code, read from the PackageManager in onCreate and sent to the peer
    // in the 20:23 handshake; they keep their defaults if the lookup fails.
    private String versionName = "N/N";
    private int versionCode = 0;
    // Peer's version name, version code and protocol value, taken from its 20:23 reply. They are
    // reset to these defaults when the link is lost, and sendConnectionStatus shows them to the
    // connection-info screen.
    private String remoteVersionName = "N/N";
    private int remoteVersionCode = 0;
    // Compared with the local protocol constant 15 in handleVersionCommand to set versionMismatch:
    // 0 when equal, 2 when the peer's value is lower, 1 when it is higher.
    private int remoteApkVersion = 0;

    // When false, startServer returns without listening, so no peer can connect. Screen messages
    // 200 and 201 toggle it, and saveServiceState writes it to WDEstSer.ppg so the choice survives
    // a restart.
    private boolean serviceEnabled = true; // Definir si funciona o no el servicio
    // Records whether the WDVS wake-up is currently scheduled, so checkVerificationService only
    // schedules or cancels when option 312 differs from it.
    private boolean verifyServiceEnabled = false;
    // Last applied pulse-alarm switch; together with pulseAlarmInterval it lets checkSportAlarms
    // compare options 1400 and 1401 against what is already scheduled and skip unchanged settings.
    private boolean sportPulseAlarmEnabled = false;
    // Last applied steps-alarm switch from option 1310. Besides guarding rescheduling, it makes
    // systemEventReceiver ask WDSDDOL to save steps (action 1521) before a reboot or shutdown.
    private boolean stepsAlarmEnabled = false;
    // Interval last passed to scheduleNextPulse; a different option 1401 value triggers a cancel
    // and a new schedule.
    private int pulseAlarmInterval = 0;

    // Every change is expected to go through setConnectionState, which also informs screens,
    // updates the wake lock, writes WDEstCon.ppg and broadcasts the new value. startServer only
    // acts while this is 50.
    private int connectionState = 50; // 50 = Desconect., 51 = Conect., 52 = Esperando Conexion
    // Peer name decoded from option 2. setConnectionState empties it whenever the state leaves 51,
    // and handleOptionsCommand compares against it to decide whether the foreground notification
    // text must be rebuilt.
    private String phoneName = "";

    // AsyncTask
    private FileSendTask fileSendTask;
    // Fin AsyncTask

    // Messenger
    private Messenger notificationScreenMessenger;
    // Each Messenger field below holds the replyTo of one bound screen. IncomingHandler sets it
    // when the screen registers and sets it back to null when it unregisters, and every sender
    // checks for null first, so a screen that is not registered is simply skipped.
    private Messenger notificationsMessenger;
    // Music screen: receives peer player data (616 and 624), the disconnect code 4, and the
    // options-changed code 301.
    private Messenger musicMessenger;
    private Messenger moreOptionsMessenger;
    private Messenger replyListMessenger;
    private Messenger phoneNotificationsMessenger;
    private Messenger keyboardReplyMessenger;
    private Messenger notificationConfirmMessenger;
    // Version-problem screen: receives code 4 whenever the state is not 51, both on registration
    // and on later state changes.
    private Messenger versionProblemMessenger;
    private Messenger alarmMessenger;
    private Messenger connectionInfoMessenger;
    // Main screen: receives status message 2 with both serviceEnabled and connectionState, plus
    // 301 when options change.
    private Messenger mainScreenMessenger;
    private Messenger qrCodeMessenger;
    private Messenger fileTransferMessenger;
    // Sync screen: told 1156 when the peer ends an event sync, or immediately on registration if
    // no sync is running.
    private Messenger syncingMessenger;
    private Messenger cameraMessenger;
    private Messenger extraNotificationsMessenger;
    private Messenger notificationOptionsMessenger;
    // Navigation screen: receives a 1108 snapshot on registration, status 2, 1102 when navigation
    // ends, 1109 on an approaching manoeuvre, and 301.
    private Messenger navigationMessenger;
    private Messenger navigationDirectionMessenger;
    private Messenger navigationTextMessenger;
    private Messenger navigationActionsMessenger;
    // Fin Messenger

    // Manejo de archivos
    private int fileTotalParts = 0;
    // Next expected part number of an incoming file. It starts at 1 and is incremented after every
    // 354 part, so after N parts it equals N+1, which is the value the 355 step compares with
    // fileTotalParts.
    private int fileCurrentPart = 1;
    // Set when a part arrives with an unexpected number or the final counts disagree. It decides
    // between the 350:356 and 350:358 replies and is written into the status file of a WDMultim
    // transfer.
    private boolean fileError = false;
    // Open destination of the incoming file between 353 and 355. A non-null value also tells
    // resetFileTransfer that a partial file exists and must be deleted.
    private FileOutputStream fileOutputStream = null;
    // Destination for names without the WDMultim prefix; WDMultim transfers write through
    // openFileOutput and leave this null.
    private File receivedFile;
    // Decoded name from the 353 command. Its first eight characters choose private app storage
    // (prefix "WDMultim") or a plain file path.
    private String receivedFileName;
    // Fin Manejo de archivos

    private boolean phoneNotificationActive = false;

    // Base64 navigation fields exactly as the peer sent them (fields 4 to 7 of 1101, 1106 and
    // 1113). They are kept so a navigation screen that registers later can be sent the current
    // snapshot, and 1102 clears them.
    private String navigationIconBase64 = "";
    private String navigationText1Base64 = "";
    private String navigationText2Base64 = "";
    private String navigationActionsBase64 = "";
    // Icon last seen by handleNavigationDirectionChange; when the current icon differs, a new
    // manoeuvre is assumed and navigationDirectionChanged is armed.
    private String lastNavigationIcon = "";
    // Armed when the icon changes or when the distance text contains "."; consumed the first time
    // the distance falls within the option 504 limit, so each manoeuvre triggers one alert.
    private boolean navigationDirectionChanged = false;

    // True while a FileSendTask's background work runs. A 361 request that arrives meanwhile only
    // shows a toast instead of starting a second transfer. The background thread writes it and the
    // main thread reads it.
    private Boolean fileSendRunning = false;

    // Set by 1151 and cleared by 1156. A sync screen that registers (5008) while this is false is
    // immediately told 1156.
    private boolean syncInProgress = false;

    /* Carga completa */
    private boolean chargingActive = false;
    // Makes the 1150:1163 charge-complete message go out at most once per full charge. It only
    // becomes true when sendMessage reports success, so a message that could not be sent while
    // disconnected is tried again on the next connection.
    private boolean chargeCompleteSent = false;
    // Epoch milliseconds when the level first reached the scale; sent inside the charge-complete
    // message and reset to 0 once the level drops below full.
    private long chargeStartTime = 0;
    /* Fin - Carga completa */

    /* Estado bateria anterior */
    private int batteryLevel = 0;
    // Battery readings cached from the last ACTION_BATTERY_CHANGED broadcast; handleInfoCommand
    // reports them together in the 35:38 reply.
    private int batteryScale = 0;
    // Holds the service's own plug codes (10 on battery, 11 AC, 12 USB, 14 wireless, 19 other),
    // not BatteryManager's. It starts at -1, so the first broadcast always counts as a change.
    private int batteryPlugType = -1;
    private int batteryStatus = 0;
    private int batteryHealth = 0;
    private String batteryTechnology = "";
    private int batteryTemperature = 0;
    private int batteryVoltage = 0;
    /* Estado bateria anterior */

    private PowerManager.WakeLock wakeLock;

    // Copied from option 1520. It gates the registerEvent calls for connection, screen on/off,
    // file transfer, start, stop and reboot/shutdown events.
    private boolean systemEventsEnabled = false;

    // Copied from option 1530. It gates the registerEvent calls for navigation and notification
    // events (800, 810, 820, 900, 910).
    private boolean navigationEventsEnabled = false;

    /* Calculo del tiempo carga/descarga*/
    private long lastChangeTime = 0;
    // Battery level recorded at the last plug-type change. Together with lastChangeTime it is the
    // baseline from which updateChargeEstimate measures elapsed time per percent.
    private int lastBatteryValue = 0;
    // Both averages are milliseconds per battery percent and 0 until a first sample exists.
    // loadSharedPreferences restores them, and they are sent in the 35:38 and 35:39 messages.
    private float avgDischargeTime = 0; // Tiempo promedio de descarga
    private float avgChargeTime = 0; // Tiempo promedio de carga
    /* Fin - Calcular el tiempo carga/descarga */

    /* Handler */
    @SuppressLint("HandlerLeak")
    private final Handler connectionHandler = new Handler() {
        // Inside a Handler subclass the unqualified name sendMessage finds Handler's own
        // sendMessage(Message) methods and hides the service method of the same name. This String
        // overload forwards to the service so the calls below compile and reach the peer.
        void sendMessage(String m) { WatchDroidService.this.sendMessage(m); }
        // Handles the events the Bluetooth threads post: 3 once the acceptor has a connected
        // socket, 4 when the link is lost, 7 with received text under "mensaje", and 6 with a
        // toast string under "toast". Any exception is logged, not rethrown.
        @Override
        public void handleMessage(Message message) {
            try {
                switch (message.what) {
                    case 3:
                        // Foreground notification keeps the service running while connected.
                        // phoneName is still empty here because setConnectionState(52) cleared it;
                        // handleOptionsCommand rebuilds the text once the peer sends its options.
                        startForegroundNotification(getString(R.string.txt_servicio_barrar_conectado_a, phoneName));
                        if (shouldVibrate()) {
                            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
                        }
                        // Moves to state 51 before the channel is built, so screens and the wake
                        // lock react to the connection at once.
                        setConnectionState(51);
                        // The channel wraps the socket the acceptor accepted; startListening then
                        // starts its thread only if the acceptor still reports connected.
                        messageChannel = new ConnectionThread(connectionAcceptor.connectedSocket, connectionHandler);
                        startListening();
                        // The first message after connecting reports the cached battery level and
                        // plug code, so the peer gets the current values without waiting for the
                        // next battery broadcast.
                        sendMessage("35:36:" + String.valueOf(batteryLevel) + ":" + String.valueOf(batteryPlugType));
                        String marcaBase64 = "";
                        String modeloBase64 = "";
                        boolean mPermisosOtorgados = false;
                        try {
                            // Base64 keeps any ':' inside the manufacturer or model string from
                            // splitting the colon-separated handshake.
                            marcaBase64 = Base64.encodeToString(Build.MANUFACTURER.getBytes("UTF-8"), Base64.DEFAULT);
                            modeloBase64 = Base64.encodeToString(Build.MODEL.getBytes("UTF-8"), Base64.DEFAULT);
                        } catch (Exception e) {
                            debugLogger.logError(logTag, "mMarcaBase64", e);
                        }
                        String mSDKInt = String.valueOf(Build.VERSION.SDK_INT);
                        // Overlay permission is only queried on Q and later; on earlier versions
                        // the handshake reports false.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            try {
                                mPermisosOtorgados = Settings.canDrawOverlays(getApplicationContext());
                            } catch (Exception e) {
                                debugLogger.logError(logTag, "mPermisosOtorgados", e);
                            }
                        }
                        // Handshake fields: version name, version code, the protocol constant 15
                        // that handleVersionCommand also compares against, manufacturer, model,
                        // the literal "normal", SDK level, and the overlay-permission flag.
                        sendMessage("20:23:" + versionName + ":" + String.valueOf(versionCode) + ":15:" + marcaBase64 + ":" + modeloBase64 + ":normal:" + mSDKInt + ":" + String.valueOf(mPermisosOtorgados));
                        try {
                            if (options!=null) {
                                // Option 20 turns the connected and connection-lost toasts on.
                                if (Boolean.parseBoolean(options.getOption(20))) {
                                    showToast(getString(R.string.txt_estado_conectado));
                                }
                            }
                        } catch (Exception e) {
                            debugLogger.logError(logTag, "handleMessage mens. manej. mostr. mens.", e);
                        }
                        // Event 150 records the connection.
                        if (systemEventsEnabled) {
                            eventLog.registerEvent(false, 150, 0, "");
                        }
                        // Sends a charge-complete message that could not be delivered earlier
                        // because no peer was connected.
                        sendChargeCompleteMessage();
                        break;
                    case 4:
                        // synchronized(this) locks the Handler object here, not the service; the
                        // synchronized service methods called inside still take the service lock
                        // themselves.
                        synchronized (this) {
                            if (shouldVibrate()) {
                                long[] pattern = {0, 200, 300, 200};
                                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(pattern, -1);
                            }
                            // Clears the peer's version data so the connection-info screen does
                            // not keep showing the old peer.
                            versionMismatch = 0;
                            remoteVersionName = "N/N";
                            remoteVersionCode = 0;
                            remoteApkVersion = 0;
                            // stopServer closes both threads and sets state 50, which is the state
                            // startServer requires when the timer fires.
                            stopServer();
                            connectionTimer = new Timer();
                            // ServerRestartTask calls startServer on the timer thread after 2 s
                            // and then cancels the timer, so in practice this is a single restart
                            // attempt about 2 s after the loss.
                            connectionTimer.scheduleAtFixedRate(new ServerRestartTask(), 2000, 2000);

                            // Passing true also removes the "connected" notification.
                            stopForeground(true);

                            // Drops any half-received incoming file, since its remaining parts can
                            // no longer arrive on this link.
                            resetFileTransfer();

                            try {
                                if (options!=null) {
                                    if (Boolean.parseBoolean(options.getOption(20))) {
                                        showToast(getString(R.string.txt_estado_conexion_perdida));
                                    }
                                }
                            } catch (Exception e) {
                                debugLogger.logError(logTag, "handleMessage mens. manej. mostr. mens.", e);
                            }

                            try {
                                if (options!=null) {
                                    // Option 80: after losing the peer, while Bluetooth is still
                                    // on and the service is enabled, opens WDPMP with parameter
                                    // 705. When the adapter is missing or off, nothing is opened.
                                    if (Boolean.parseBoolean(options.getOption(80))) {
                                        BluetoothAdapter mAdaptadorBluetooth = BluetoothAdapter.getDefaultAdapter();
                                        if (mAdaptadorBluetooth != null) {
                                            if (mAdaptadorBluetooth.isEnabled()) {
                                                if (serviceEnabled) {
                                                    Intent i = new Intent(getApplicationContext(), WDPMP.class);
                                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    Bundle b = new Bundle();
                                                    b.putInt("parametro_1", 705);
                                                    i.putExtras(b);
                                                    startActivity(i);
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                debugLogger.logError(logTag, "handleMessage CONEXION_PERDIDA ANTIOLVIDO", e);
                            }
                        }
                        if (systemEventsEnabled) {
                            eventLog.registerEvent(false, 160, 0, "");
                        }
                        break;
                    case 7:
                        // Peer text is handled right here on the main thread; every handler that
                        // dispatchCommand calls runs inside this call.
                        dispatchCommand(message.getData().getString("mensaje"));
                        break;
                    case 6:
                        // The toast text is both logged and shown.
                        debugLogger.logMessage("WatchDroidService", "mHandler", message.getData().getString("toast"));
                        showToast(message.getData().getString("toast"));
                        break;
                }
            } catch (Exception e) {
                debugLogger.logError(logTag, "mHandler", e);
            }
        }
    };
    /* Fin - Handler */

    private BroadcastReceiver systemEventReceiver = new BroadcastReceiver() {
        // Handles Bluetooth on/off, the in-app send broadcast, screen on/off, battery changes, and
        // reboot/shutdown. Every case except reboot and shutdown returns inside the switch, so the
        // step-saving and event code after the switch only runs for those two actions.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                switch (intent.getAction()) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        int mEstadoBluetooth = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        switch (mEstadoBluetooth) {
                            case BluetoothAdapter.STATE_OFF:
                                // The server stops when Bluetooth turns off and starts again when
                                // it comes back on. Events 171 and 170 are logged even when
                                // systemEventsEnabled is false.
                                stopServer();
                                eventLog.registerEvent(false, 171, 0, "");
                                break;
                            case BluetoothAdapter.STATE_ON:
                                startServer();
                                eventLog.registerEvent(false, 170, 0, "");
                                break;
                            default:
                                break;
                        }
                        return;
                    // The "mMensaje" extra of this action is written to the peer unchanged; if no
                    // peer is connected, sendMessage returns false and the text is dropped.
                    case "com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH":
                        sendMessage(intent.getStringExtra("mMensaje"));
                        return;
                    case Intent.ACTION_SCREEN_ON:
                        if (systemEventsEnabled) {
                            eventLog.registerEvent(false, 700, 0, "");
                        }
                        return;
                    case Intent.ACTION_SCREEN_OFF:
                        if (systemEventsEnabled) {
                            eventLog.registerEvent(false, 710, 0, "");
                        }
                        return;
                    case Intent.ACTION_BATTERY_CHANGED:
                        // A missing EXTRA_PLUGGED defaults to 0 (on battery). The value is then
                        // mapped to the service's own plug codes before it is compared or sent.
                        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                        int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                        int pluggType;

                        switch (plugType) {
                            case 0:
                                // Descargando
                                pluggType = 10;
                                break;
                            case BatteryManager.BATTERY_PLUGGED_AC:
                                // Conectado en la pared
                                pluggType = 11;
                                break;
                            case BatteryManager.BATTERY_PLUGGED_USB:
                                // Conectado en la computadora
                                pluggType = 12;
                                break;
                            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                                // Carga inalambrica
                                pluggType = 14;
                                break;
                            default:
                                pluggType = 19;
                                break;
                        }

// Enviar estado de la bateria por Bluetooth
                        if (batteryLevel != level || batteryPlugType != pluggType) {
                            // Only a change in level or plug code is logged and sent, compared
                            // against the values stored at the end of the previous broadcast, so
                            // broadcasts that differ only in temperature or voltage send nothing.
                            eventLog.registerEvent(false, pluggType, level, "");
                            sendMessage("35:36:" + String.valueOf(level) + ":" + String.valueOf(pluggType));
                            // Receives the previous level and plug code, before the fields are
                            // overwritten further down.
                            updateChargeEstimate(batteryLevel, level, batteryPlugType, pluggType);

                            // Verifica si la bateria se encuentra al maximo
                            if (level == intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0)) { // Carga Completada...
                                // A level equal to EXTRA_SCALE means full. chargingActive stops
                                // repeated full readings from resetting chargeStartTime: at level
                                // 100 and scale 100, the first change records the start time and
                                // tries to send, and later changes at 100 leave both alone.
                                if (!chargingActive) {
                                    chargingActive = true;
                                    chargeStartTime = Calendar.getInstance().getTime().getTime();
                                    chargeCompleteSent = false;
                                    sendChargeCompleteMessage();
                                }
                            } else {
                                // Any level below the scale re-arms full-charge detection for the
                                // next time the battery fills.
                                chargingActive = false;
                                chargeStartTime = 0;
                                chargeCompleteSent = false;
                            }
                        }
                        // Stored after the comparison, so the next broadcast compares against this
                        // one.
                        batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                        batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                        batteryPlugType = pluggType;
                        batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                        batteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                        // Technology keeps the value from an earlier broadcast when this one omits
                        // it.
                        if (intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY) != null) {
                            batteryTechnology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                        }
                        batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                        batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                        return;

                    // Reboot and shutdown leave the switch with break, so they reach the step
                    // saving and event logging below.
                    case Intent.ACTION_REBOOT:
                    case Intent.ACTION_SHUTDOWN:
                        break;
                    default:
                        return;
                }
            } catch (Exception e) {
                debugLogger.logError(logTag, "mNotificacionesGenerales", e);
                return;
            }

// Registro de pasos antes de apagar
            try {
                // Before a reboot or shutdown, asks WDSDDOL to save steps (action 1521), but only
                // while the steps alarm is active.
                if (stepsAlarmEnabled) {
                    Intent mIntentServicioGuardarPasosZ = new Intent(getApplicationContext(), WDSDDOL.class);
                    Bundle mParametrosIntentMocDeZ = new Bundle();
                    mParametrosIntentMocDeZ.putInt("mAccionSolicitada", 1521);
                    mIntentServicioGuardarPasosZ.putExtras(mParametrosIntentMocDeZ);
                    startService(mIntentServicioGuardarPasosZ);
                }
            } catch (Exception e) {
                debugLogger.logError(logTag, "mNotificacionesGenerales RegistrandoPasos", e);
            }

// Registrar eventos
            try {
                // Event 110 carries the action name, so reboots and shutdowns can be told apart in
                // the log.
                if (systemEventsEnabled) {
                    eventLog.registerEvent(false, 110, 0, intent.getAction());
                }
            } catch (Exception e) {
                debugLogger.logError(logTag, "mNotificacionesGenerales", e);
            }
// Fin - Registrar eventos
        }
    };

    // Builds helpers first, then listeners and the server, in an order later steps depend on: the
    // debug logger before anything can log, options and service state before startServer and the
    // alarm checks read them. It ends by pruning event records when options 1575 or 1760 are set.
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            debugLogger = new DebugLogStore(getApplicationContext());
        } catch (Exception e) {
            // Only a toast is possible here, since the logger is what failed to be created.
            showToast("Error al crear debug."+e.getMessage());
        }
        try {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getApplicationContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            debugLogger.logError(logTag, "onCreate VerificarVersionVersion", e);
        }
        try {
            appHelper = new AppHelper(getApplicationContext());
            eventLog = new EventRecordStore(getApplicationContext());
        } catch (Exception e) {
            debugLogger.logError(logTag, "onCreate mRegistrosDeEventos", e);
        }
        try {
            // Restores the charge and discharge averages before the battery receiver is
            // registered, so the first update averages with the stored values.
            loadSharedPreferences();
            cleanupOnStart();
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH");
            mIntentFilter.addAction(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED);
            mIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
            mIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            mIntentFilter.addAction(Intent.ACTION_SHUTDOWN);
            mIntentFilter.addAction(Intent.ACTION_REBOOT);
            // Registering for ACTION_BATTERY_CHANGED, a sticky broadcast, delivers the current
            // battery state to the receiver right away, so the battery fields fill without waiting
            // for a change.
            registerReceiver(systemEventReceiver, mIntentFilter);

            synchronized (this) {
                // loadOptions runs before everything here that reads options, and loadServiceState
                // sets serviceEnabled before startServer tests it.
                loadOptions();
                loadServiceState();
                // State 50 is required by startServer's check. Setting it here also writes the
                // initial state file and broadcasts it.
                setConnectionState(50);
                startServer();

                try {
                    if (options!=null) {
                        // Option 312 schedules the WDVS wake-up at start and records it in
                        // verifyServiceEnabled, which checkVerificationService compares against
                        // later.
                        if (Boolean.parseBoolean(options.getOption(312))) {
                            new WDVS().scheduleWakeup(getApplicationContext());
                            verifyServiceEnabled = true;
                        }
                    }
                } catch (Exception e) {
                    debugLogger.logError(logTag, "onCreate-VerificarServicio", e);
                }
                checkSportAlarms();
            }
        } catch (Exception e) {
            debugLogger.logError(logTag, "onCreate", e);
        }

        try {
            if (Boolean.parseBoolean(options.getOption(1575))) {
                // Option 1575 deletes the battery records that BatteryEventSql's condition
                // selects.
                BatteryEventSql mRegistroBateriaSql = new BatteryEventSql(this.getApplicationContext());
                String mWhere = mRegistroBateriaSql.buildSqlCondition(); // Eliminar Todos los registros bateria
                eventLog.deleteSynced(mWhere);
            }

            // Option 1760 deletes pulse records, then sport records older than the newest sport
            // record that is itself more than 24 h old. Example with records at now-50 h, now-30 h
            // and now-2 h: the subquery picks now-30 h, so only the now-50 h record is deleted.
            if (Boolean.parseBoolean(options.getOption(1760))) {
                HeartRateEventSql mRegistroPulsosSql = new HeartRateEventSql(this.getApplicationContext());
                String mWhere;
                // Eliminar Todos los registros Pulsos
                mWhere = mRegistroPulsosSql.buildPulseSql();
                eventLog.deleteSynced(mWhere);
                /* Eliminar los registros Deportes (mayor a 24 horas)*/
                SportEventSql mRegistroSportSql = new SportEventSql(this.getApplicationContext());
                mWhere = mRegistroSportSql.buildSqlCondition();
                // One day in milliseconds: 24 × 60 × 60 × 1000.
                long mUnDiaEnMilisegundos = 86400000;
                String mWhereEliminar = mWhere + " AND (fecha_hora < (SELECT MAX(fecha_hora) FROM RegistrosDeEventos WHERE " + mRegistroSportSql.buildSqlCondition() + " AND fecha_hora < " + String.valueOf((Calendar.getInstance().getTime().getTime() - mUnDiaEnMilisegundos)) + "))"; // > 24 horas
                eventLog.deleteSynced(mWhereEliminar);
                /* Fin - Eliminar los registros Deportes */
            }

            // Borrar espacio no utilizado...
            if (Boolean.parseBoolean(options.getOption(1575)) || Boolean.parseBoolean(options.getOption(1760))) {
                // The vacuum runs only after one of the deletion passes above, to reclaim the
                // space freed.
                eventLog.vacuum();
            }

            // Event 100 records the service start.
            if (systemEventsEnabled) {
                eventLog.registerEvent(false, 100, 0, "");
            }
        } catch (Exception e) {
            debugLogger.logError(logTag, "onCreate RegistroInicio", e);
        }
    }

    // stopServer closes the sockets and writes state 50 before the receiver is unregistered. The
    // event store is closed last, so the stop event 110 can still be written.
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            stopServer();
            unregisterReceiver(systemEventReceiver);
        } catch (Exception e) {
            debugLogger.logError(logTag, "onDestroy", e);
        }
        try {
            if (systemEventsEnabled) {
                eventLog.registerEvent(false, 110, 0, "");
            }
            eventLog.close();
        } catch (Exception e) {
            debugLogger.logError(logTag, "onDestroy mRegistrosDeEventos", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after killing it, calling
        // onStartCommand again with a null intent; onCreate then reloads the saved state.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent paramIntent) {
        // Bound screens get this Messenger's binder; it is their only path into the service.
        return incomingMessenger.getBinder();
    }

    // Processes requests from bound screens. Paired codes register and unregister a screen: the
    // registering code stores message.replyTo and often pushes the current state right away, and
    // the next code sets the same field to null. Other codes turn screen actions into
    // colon-separated text for the peer.
    @SuppressLint("HandlerLeak")
    private class IncomingHandler extends Handler {
        /**
         * Same forwarding overload as in connectionHandler; without it, sendMessage(String) calls
         * in this Handler subclass would resolve to Handler's sendMessage(Message) methods.
         */
        void sendMessage(String m) { WatchDroidService.this.sendMessage(m); }
        @Override
        public void handleMessage(Message message) {
            try {
                switch (message.what) {
                    case 20:
                        sendMessage("20:21");
                        break;
                    case 111:
                        mainScreenMessenger = message.replyTo;
                        sendConnectionStatus();
                        break;
                    case 117:
                        musicMessenger = message.replyTo;
                        // notifyScreensOfState sends code 4 to the newly registered music screen
                        // only when the state is not 51.
                        notifyScreensOfState(connectionState);
                        // The peer is told which screen opened or closed with 110 followed by the
                        // screen code, for example 110:117 here and 110:118 below.
                        sendMessage("110:" + String.valueOf(message.what));
                        break;
                    case 118:
                        musicMessenger = null;
                        sendMessage("110:" + String.valueOf(message.what));
                        break;
                    case 125:
                        notificationScreenMessenger = message.replyTo;
                        sendConnectionStatus();
                        break;
                    case 126:
                        notificationScreenMessenger = null;
                        break;
                    case 131:
                        notificationsMessenger = message.replyTo;
                        break;
                    case 132:
                        notificationsMessenger = null;
                        break;
                    case 133:
                        replyListMessenger = message.replyTo;
                        notifyScreensOfState(connectionState);
                        break;
                    case 134:
                        replyListMessenger = null;
                        break;
                    case 135:
                        keyboardReplyMessenger = message.replyTo;
                        notifyScreensOfState(connectionState);
                        break;
                    case 136:
                        keyboardReplyMessenger = null;
                        break;
                    case 137:
                        notificationConfirmMessenger = message.replyTo;
                        notifyScreensOfState(connectionState);
                        break;
                    case 138:
                        notificationConfirmMessenger = null;
                        break;
                    case 139:
                        connectionInfoMessenger = message.replyTo;
                        sendConnectionStatus();
                        break;
                    case 140:
                        connectionInfoMessenger = null;
                        break;
                    case 141:
                        versionProblemMessenger = message.replyTo;
                        notifyScreensOfState(connectionState);
                        break;
                    case 142:
                        versionProblemMessenger = null;
                        break;
                    case 145:
                        notificationOptionsMessenger = message.replyTo;
                        break;
                    case 146:
                        notificationOptionsMessenger = null;
                        break;
                    case 155:
                        qrCodeMessenger = message.replyTo;
                        break;
                    case 156:
                        qrCodeMessenger = null;
                        break;
                    case 157:
                        moreOptionsMessenger = message.replyTo;
                        sendConnectionStatus();
                        break;
                    case 158:
                        moreOptionsMessenger = null;
                        break;
                    case 167:
                        cameraMessenger = message.replyTo;
                        sendMessage("110:" + String.valueOf(message.what));
                        break;
                    case 168:
                        cameraMessenger = null;
                        break;
                    case 173:
                        extraNotificationsMessenger = message.replyTo;
                        break;
                    case 174:
                        extraNotificationsMessenger = null;
                        break;
                    case 175:
                        alarmMessenger = message.replyTo;
                        sendConnectionStatus();
                        break;
                    case 176:
                        alarmMessenger = null;
                        break;
                    case 177:
                        phoneNotificationsMessenger = message.replyTo;
                        // A phone-notification screen that registers while no call notification is
                        // active is sent 1003 at once.
                        if (!phoneNotificationActive) {
                            try {
                                Message mRespuestaPantNotificacionesCerrada = Message.obtain(null, 1003, 0, 0);
                                phoneNotificationsMessenger.send(mRespuestaPantNotificacionesCerrada);
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case 178:
                        phoneNotificationsMessenger = null;
                        break;
                    case 181:
                        fileTransferMessenger = message.replyTo;
                        break;
                    case 182:
                        fileTransferMessenger = null;
                        break;
// INICIO - Navegacion
                    case 183:
                        navigationMessenger = message.replyTo;
                        sendMessage("110:" + String.valueOf(message.what));
                        // replyTo may be null if the screen did not set it. Otherwise the 1108
                        // snapshot carries the current icon, first text, actions and connection
                        // state, so a screen opened mid-route starts filled in.
                        if (navigationMessenger != null) {
                            try {
                                Message mNavegacionMensaje = Message.obtain(null, 1108, 0, 0);
                                Bundle mParametrosMensajeNavegacion = new Bundle();
                                mParametrosMensajeNavegacion.putString("mIconoDireccionBase64", navigationIconBase64);
                                mParametrosMensajeNavegacion.putString("mTexto1Base64", navigationText1Base64);
                                mParametrosMensajeNavegacion.putString("mNavegacionAccionesBase64", navigationActionsBase64);
                                mParametrosMensajeNavegacion.putInt("mEstadoConexion", connectionState);
                                mNavegacionMensaje.setData(mParametrosMensajeNavegacion);
                                navigationMessenger.send(mNavegacionMensaje);
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case 184:
                        navigationMessenger = null;
                        sendMessage("110:" + String.valueOf(message.what));
                        break;
                    case 185:
                        navigationDirectionMessenger = message.replyTo;
                        if (navigationDirectionMessenger != null) {
                            try {
                                Message mNavegacionMensajeDireccion = Message.obtain(null, 1108, 0, 0);
                                Bundle mParametrosMensajeNavegacionDireccion = new Bundle();
                                mParametrosMensajeNavegacionDireccion.putString("mIconoDireccionBase64", navigationIconBase64);
                                mParametrosMensajeNavegacionDireccion.putString("mTexto1Base64", navigationText1Base64);
                                mNavegacionMensajeDireccion.setData(mParametrosMensajeNavegacionDireccion);
                                navigationDirectionMessenger.send(mNavegacionMensajeDireccion);
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case 186:
                        navigationDirectionMessenger = null;
                        break;
                    case 187:
                        navigationTextMessenger = message.replyTo;
                        if (navigationTextMessenger != null) {
                            try {
                                Message mNavegacionMensajeTexto = Message.obtain(null, 1107, 0, 0);
                                Bundle mParametrosMensajeNavegacionTexto = new Bundle();
                                mParametrosMensajeNavegacionTexto.putString("mTexto2Base64", navigationText2Base64);
                                mNavegacionMensajeTexto.setData(mParametrosMensajeNavegacionTexto);
                                navigationTextMessenger.send(mNavegacionMensajeTexto);
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case 188:
                        navigationTextMessenger = null;
                        break;
                    case 189:
                        navigationActionsMessenger = message.replyTo;
                        if (navigationActionsMessenger != null) {
                            try {
                                Message mNavegacionMensajeAcciones = Message.obtain(null, 1108, 0, 0);
                                Bundle mParametrosMensajeNavegacionAcciones = new Bundle();
                                mParametrosMensajeNavegacionAcciones.putString("mNavegacionAccionesBase64", navigationActionsBase64);
                                mNavegacionMensajeAcciones.setData(mParametrosMensajeNavegacionAcciones);
                                navigationActionsMessenger.send(mNavegacionMensajeAcciones);
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case 190:
                        navigationActionsMessenger = null;
                        break;
// FIN - Navegacion
                    case 200:
                        // Disabling saves the flag before stopping the server, so the service
                        // stays off after a restart; 201 saves true and starts listening again.
                        serviceEnabled = false;
                        saveServiceState();
                        stopServer();
                        break;
                    case 201:
                        serviceEnabled = true;
                        saveServiceState();
                        startServer();
                        break;
                    case 350:
                        // Only parameter 352 is forwarded; any other value is ignored.
                        if (message.getData().getInt("parametro_1")==352) {
                            sendMessage("350:352");
                        }
                        break;
// Region Notificaciones
                    case 500:
                        // Notification actions from screens. Text parameters are Base64-encoded so
                        // a colon in them cannot break the peer message, and most branches only
                        // send while the state is 51, otherwise showing a toast.
                        int mOpcionNotificacion = message.getData().getInt("parametro_1");
                        String mParametroBase64 = "";
                        switch (mOpcionNotificacion) {
                            case 503:
                                String mTextoBase64;
                                try {
                                    // If "parametro_2" is missing, getBytes on null throws, and
                                    // the text goes out empty instead of failing the whole
                                    // request.
                                    mTextoBase64 = Base64.encodeToString(message.getData().getString("parametro_2").getBytes("UTF-8"), Base64.DEFAULT);
                                } catch (Exception e) {
                                    debugLogger.logError(logTag, "IncomingHandler Base64.encode", e);
                                    mTextoBase64 = "";
                                }
                                try {
                                    mParametroBase64 = Base64.encodeToString(message.getData().getString("parametro_3").getBytes("UTF-8"), Base64.DEFAULT);
                                } catch (UnsupportedEncodingException e) {
                                    debugLogger.logError(logTag, "IncomingHandler Base64.encode", e);
                                }
                                if (connectionState==51){
                                    sendMessage(String.valueOf(message.what) + ":" + String.valueOf(mOpcionNotificacion) + ":" + mTextoBase64 + ":" + mParametroBase64);
                                } else {
                                    showToast(getString(R.string.txt_msg_notificacion_responder_sin_conexion));
                                    // With no connection, the confirm screen still gets a 503
                                    // message, with status 505, in the same form
                                    // handleNotificationCommand sends for a peer reply.
                                    Message mRespuestaPantNotificaciones = Message.obtain(null, 503, 0, 0);
                                    Bundle mParametrosMensajeConfirmacion = new Bundle();
                                    mParametrosMensajeConfirmacion.putInt("parametro_1", 505);
                                    mRespuestaPantNotificaciones.setData(mParametrosMensajeConfirmacion);
                                    if (notificationConfirmMessenger!=null) {
                                        try {
                                            notificationConfirmMessenger.send(mRespuestaPantNotificaciones);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                break;
                            case 510:
                                try {
                                    mParametroBase64 = Base64.encodeToString(message.getData().getString("parametro_2").getBytes("UTF-8"), Base64.DEFAULT);
                                } catch (Exception e) {
                                    debugLogger.logError(logTag, "IncomingHandler Base64.encode", e);
                                }
                                if (connectionState==51){
                                    sendMessage(String.valueOf(message.what) + ":" + String.valueOf(mOpcionNotificacion) + ":" + mParametroBase64);
                                } else {
                                    showToast(getString(R.string.txt_msg_notificacion_descartar_sin_conexion));
                                }
                                break;
                            case 511:
                                try {
                                    mParametroBase64 = Base64.encodeToString(message.getData().getString("parametro_2").getBytes("UTF-8"), Base64.DEFAULT);
                                } catch (Exception e) {
                                    debugLogger.logError(logTag, "IncomingHandler Base64.encode", e);
                                }
                                if (connectionState==51){
                                    // 511 deletes the stored notification by id (parametro_3)
                                    // locally before telling the peer, and the peer message uses
                                    // code 510 instead of 511.
                                    NotificationDatabase mNotificacionesSql = new NotificationDatabase(getApplicationContext());
                                    mNotificacionesSql.deleteNotification(message.getData().getInt("parametro_3"));
                                    mNotificacionesSql.close();
                                    sendMessage(String.valueOf(message.what) + ":510:" + mParametroBase64);
                                } else {
                                    showToast(getString(R.string.txt_msg_notificacion_descartar_sin_conexion));
                                }
                                break;
                            case 518:
                                // 518 forwards parametro_2 unencoded.
                                sendMessage("500:518:" + message.getData().getString("parametro_2"));
                                break;
                            default:
                                break;
                        }
                        break;
                    case 600:
                        // 600 forwards parametro_1 verbatim after the code.
                        String mEnviarMensaje = String.valueOf(message.what) + ":" + message.getData().getString("parametro_1");
                        sendMessage(mEnviarMensaje);
                        break;
                    case 700:
                        if (message.getData().getInt("parametro_1")==702) {
                            sendMessage("700:702");
                        }
                        break;
                    case 900:
                        sendMessage("900:" + message.getData().getString("parametro_1"));
                        break;
                    case 5008:
                        syncingMessenger = message.replyTo;
                        // On registration, if no sync is running, the sync screen is immediately
                        // sent 1156, the same code it gets when the peer finishes a sync.
                        if (!syncInProgress && syncingMessenger != null) {
                            Message mRespuestaPantAmazfit = Message.obtain(null, 1156, 0, 0);
                            syncingMessenger.send(mRespuestaPantAmazfit);
                        }
                        break;
                    case 5009:
                        syncingMessenger = null;
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                debugLogger.logError(logTag, "IncomingHandler", e);
            }
        }
    }

    // Runs on the Timer's own thread. startServer is synchronized on the service, so it waits for
    // any command the main thread is processing. The timer is cancelled in the same run, making
    // this a single restart attempt.
    private class ServerRestartTask extends TimerTask {
        @Override
        public void run() {
            try {
                startServer();
                connectionTimer.cancel();
                connectionTimer = null;
            } catch (Exception e) {
            }
        }
    }

    // Holds one partial wake lock while option 310 is set and the state is 51, and releases it in
    // every other case. The null checks keep acquire from stacking and prevent releasing a lock
    // that was never taken. setConnectionState and handleOptionsCommand call it.
    @SuppressLint({"WakelockTimeout", "InvalidWakeLockTag"})
    private void updateWakeLock() {
        try {
            if (options == null) {
                return;
            }
            if (Boolean.parseBoolean(options.getOption(310))) {
                if (connectionState == 51) {
                    if (wakeLock == null) {
                        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                        "");
                        wakeLock.acquire();
                    }
                } else {
                    if (wakeLock == null) {
                        return;
                    }
                    wakeLock.release();
                    wakeLock = null;
                }
            } else {
                if (wakeLock == null) {
                    return;
                }
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onVerificarParametrosConexion", ex);
        }
    }

// FUNCIONES

    private void cancelFileSend() {
        // Cancels the outgoing transfer and tells the peer 360:362, whether or not a task existed.
        // The task's loop sees isCancelled after its current chunk and stops without sending the
        // end marker.
        try {
            if (fileSendTask != null) {
                // cancel(true) also interrupts the background thread if it is blocked.
                fileSendTask.cancel(true);
            }
            sendMessage("360:362");
            showToast(getString(R.string.txt_archivo_cancelado));
            fileSendTask = null;
            fileSendRunning = false;
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onCanceloEnvioArchivo", ex);
        }
    }

    // Closes the message channel before the acceptor and sets each to null even when close throws,
    // so startServer can always build fresh threads. It ends in state 50, which notifies screens
    // and releases the wake lock.
    private synchronized void stopServer() {
        try {
            try {
                if (messageChannel != null) {
                    messageChannel.close();
                    messageChannel = null;
                }
            } catch (Exception ex) {
                debugLogger.logError(logTag, "Err en mManejadorDeMensajes.cancel();", ex);
                messageChannel = null;
            }
            try {
                if (connectionAcceptor != null) {
                    connectionAcceptor.close();
                    connectionAcceptor = null;
                }
            } catch (Exception ex) {
                debugLogger.logError(logTag, "Err en mManejadorDeConexiones.cancel();", ex);
                connectionAcceptor = null;
            }
            setConnectionState(50);
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onCanceloServidor", ex);
        }
    }

    // Aborts an incoming transfer. When a stream is open, the partial file is deleted before the
    // stream is closed; a close on a null stream throws and is ignored. Counters return to 0 and 1
    // so the next 353 starts clean.
    private synchronized void resetFileTransfer() {
        try {
            if (fileOutputStream != null) {
                try {
                    if (receivedFile.exists()) {
                        receivedFile.delete();
                    }
                } catch (Exception ex) {
                }
            }

            try {
                fileOutputStream.close();
            } catch (Exception ex) {
            }

            fileError = false;
            fileTotalParts = 0;
            fileCurrentPart = 1;
            fileOutputStream = null;
            receivedFile = null;
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onCierroComandoDeEnvioArchivoPorError", ex);
        }
    }

    // For any state other than 51, sends code 4 to the six screens that react to losing the peer.
    // All sends share one try block, so an exception from one stops the sends after it.
    private synchronized void notifyScreensOfState(int state){
        if (state!=51){
            try {
                if (musicMessenger!=null) {
                    Message mMensaje = Message.obtain(null, 4, 0, 0);
                    musicMessenger.send(mMensaje);
                }
                if (replyListMessenger!=null) {
                    Message mMensaje = Message.obtain(null, 4, 0, 0);
                    replyListMessenger.send(mMensaje);
                }
                if (keyboardReplyMessenger!=null) {
                    Message mMensaje = Message.obtain(null, 4, 0, 0);
                    keyboardReplyMessenger.send(mMensaje);
                }
                if (notificationConfirmMessenger!=null) {
                    Message mMensaje = Message.obtain(null, 4, 0, 0);
                    notificationConfirmMessenger.send(mMensaje);
                }
                if (versionProblemMessenger!=null) {
                    Message mMensaje = Message.obtain(null, 4, 0, 0);
                    versionProblemMessenger.send(mMensaje);
                }
                if (syncingMessenger!=null) {
                    Message mMensaje = Message.obtain(null, 4, 0, 0);
                    syncingMessenger.send(mMensaje);
                }
            }catch (Exception ex){
                debugLogger.logError(logTag, "onVerificoEstadoConexionPantallas", ex);
            }
        }
    }

    // Routes peer text by its first colon-separated field. Each handler splits the full text again
    // itself, so this parse only needs the code. Unknown codes fall through silently; a
    // non-numeric code throws and is logged.
    private synchronized void dispatchCommand(String message) {
        try {
            String[] mValoresRecivido;
            // Para mensajes largos solo se analiza el inicio para obtener el comando
            if (message.length() > 50) {
                try {
                    // File parts and Base64 images can make a message very long; only the first 50
                    // characters are split, which is enough to read the code. A 12,000-character
                    // 350:354 part is split only across its leading 50 characters.
                    mValoresRecivido = message.substring(0, 50).split(":");
                } catch (Exception ex) {
                    mValoresRecivido = message.split(":");
                }
            } else {
                mValoresRecivido = message.split(":");
            }
            // A non-numeric first field makes parseInt throw; the catch below logs it and the
            // message is dropped.
            switch (Integer.parseInt(mValoresRecivido[0])) {
                case 20:
                    handleVersionCommand(message);
                    break;
                case 35:
                    handleInfoCommand(message);
                    break;
                case 110:
                    handleScreenCommand(message);
                    break;
                case 300:
                    handleOptionsCommand(message);
                    break;
                case 350:
                    handleFileCommand(message);
                    break;
                case 360:
                    handleReceiveFileCommand(message);
                    break;
                case 370:
                    handleFolderCommand(message);
                    break;
                case 500:
                    handleNotificationCommand(message);
                    break;
                case 600:
                    handleMusicCommand(message);
                    break;
                case 700:
                    handleToolsCommand(message);
                    break;
                case 900:
                    handleCameraCommand(message);
                    break;
                case 1000:
                    handlePhoneNotificationCommand(message);
                    break;
                case 1050:
                    handleMultimediaNotificationCommand(message);
                    break;
// INICIO - Navegacion
                case 1100:
                    handleNavigationCommand(message);
                    break;
// FIN Navegacion
                case 1150:
                    handleBatteryCommand(message);
                    break;
                case 1500:
                    handleSportCommand(message);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onVerificoMensajeEnviado", ex);
        }
    }

    // 906 removes the old preview file and opens WDPPI with field 2 as its parameter. Any other
    // option is forwarded, as the message code, to the camera screen when one is registered.
    private synchronized void handleCameraCommand(String message) {
        String[] mValoresRecivido = message.split(":");
        try {
            int mOpcion = Integer.parseInt(mValoresRecivido[1]);
            switch (mOpcion){
                case 906:
                    try {
                        deleteFile("WDPicPrevFT.ppg");
                    }catch (Exception ex){

                    }
                    Intent mIntentInicioVentana = new Intent(getApplicationContext(), WDPPI.class);
                    mIntentInicioVentana.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    Bundle mParametrosMensaje = new Bundle();
                    mParametrosMensaje.putString("parametro_1", mValoresRecivido[2]);
                    mIntentInicioVentana.putExtras(mParametrosMensaje);
                    startActivity(mIntentInicioVentana);
                break;
                default:
                    Message mMensaje = Message.obtain(null, mOpcion, 0, 0);
                    if (cameraMessenger != null) {
                        cameraMessenger.send(mMensaje);
                    }
                break;
            }
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onComandosCamara", ex);
        }
    }

    // Lets the peer browse external storage: 371 returns the root path and free bytes, 373 lists a
    // given folder, and 375 lists the parent of a given path. Paths travel Base64-encoded in both
    // directions.
    private void handleFolderCommand(String message){
        int mVersionSDK = Build.VERSION.SDK_INT;
        synchronized (this) {
            String[] mValoresRecivido = message.split(":");
            try {
                int mOpcion = Integer.parseInt(mValoresRecivido[1]);
                switch (mOpcion) {
                    case 371:
                        boolean mPermisoConcedidoModEscritura = true;
                        if (mVersionSDK >= Build.VERSION_CODES.M) {
                            // Without write permission, the peer gets 370:372:359 and WDSPEA is
                            // opened.
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                                mPermisoConcedidoModEscritura = false;
                            }
                        }
                        if (!mPermisoConcedidoModEscritura) {
                            // NO CONCEDIDO COMANDO
                            String mMensaje = "370:372:359";
                            sendMessage(mMensaje);
                            Intent mIntentInicioVentana = new Intent(getApplicationContext(), WDSPEA.class);
                            mIntentInicioVentana.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(mIntentInicioVentana);
                        } else {
                            String mRutaRaizBase64 = "";
                            try {
                                mRutaRaizBase64 = Base64.encodeToString((Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator).getBytes("UTF-8"), Base64.DEFAULT);
                            } catch (Exception e) {
                            }
                            long mGarantizarTamaMemoria = 0;
                            try {
                                StatFs mMemoria = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
                                if (mVersionSDK >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    // Free bytes equal available blocks times block size; for
                                    // example, 1,000,000 blocks of 4,096 bytes give 4,096,000,000.
                                    // The older branch multiplies ints, so products above
                                    // 2,147,483,647 wrap around.
                                    mGarantizarTamaMemoria = mMemoria.getAvailableBlocksLong() * mMemoria.getBlockSizeLong();
                                } else {
                                    mGarantizarTamaMemoria = mMemoria.getAvailableBlocks() * mMemoria.getBlockSize();
                                }
                            } catch (Exception e) {
                            }
                            // Reply fields: the Base64 root path with a trailing separator, the
                            // free byte count, and the separator itself.
                            String mMensajeRespuesta = "370:372:" + mRutaRaizBase64 + ":" + String.valueOf(mGarantizarTamaMemoria) + ":" + File.separator;
                            sendMessage(mMensajeRespuesta);
                        }
                    break;
                    case 373:
                        String mRutaACargaBase64 = new String(Base64.decode(mValoresRecivido[2], Base64.DEFAULT));
                        String mContenido = listFolderContents(mRutaACargaBase64);
                        String mComandoResp = "370:374:" + mContenido;
                        sendMessage(mComandoResp);
                        break;
                    case 375:
                        String mRutaAnterior = new String(Base64.decode(mValoresRecivido[2], Base64.DEFAULT));
                        File mActual = new File(mRutaAnterior);

                        String mRutaACargarFinal = "";
                        // For "/sdcard/Music/", File drops the trailing separator, so the parent
                        // is "/sdcard" and a separator is appended to give "/sdcard/". For
                        // "/sdcard/" the parent is "/", which is sent as is. A path without a
                        // parent makes getParent null, which throws and is logged.
                        if (mActual.getParent().equals(File.separator)){
                            // Enviar carpeta raiz
                            mRutaACargarFinal = mActual.getParent();
                        }else{
                            // Cargar fin en File.separator
                            mRutaACargarFinal = mActual.getParent() + File.separator;
                        }
                        String mRutaACargarFinalBase64 = "";
                        try {
                            mRutaACargarFinalBase64 = Base64.encodeToString(mRutaACargarFinal.getBytes("UTF-8"), Base64.DEFAULT);
                        } catch (Exception e) {
                        }

                        String mContenidoAnt = listFolderContents(mRutaACargarFinal);
                        String mComandoRespCarpetas = "370:376:" + mRutaACargarFinalBase64 + ":" + mContenidoAnt;
                        sendMessage(mComandoRespCarpetas);
                    break;
                }
            } catch (Exception ex) {
                debugLogger.logError(logTag, "onComandosCarpetas", ex);
            }
        }
    }

    // Drives event-record sync with the peer: 1151 starts a sync and sends unsynced events, 1154
    // marks a batch synced and sends the next, 1155 only marks, 1156 ends the sync, 1158 resets
    // the sync flags, and 1161 reports a count. With option 1562 set and the screen off, 1151 and
    // 1154 open WDPS.
    private synchronized void handleBatteryCommand(String message) {
        String[] mValoresRecivido = message.split(":");
        try {
            int mOpcion = Integer.parseInt(mValoresRecivido[1]);
            Intent mIntentInicioVentana;
            switch (mOpcion){
                case 1151:
                    syncInProgress = true;
                    synchronized (this) {
                        if (Boolean.parseBoolean(options.getOption(1562))) {
                            PowerManager mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            boolean mPantallaEncendida = mPM.isInteractive();
                            if (!mPantallaEncendida) {
                                mIntentInicioVentana = new Intent(getApplicationContext(), WDPS.class);
                                mIntentInicioVentana.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(mIntentInicioVentana);
                            }
                        }
                        eventLog.loadOptions();
                        // Both filter arguments arrive Base64-encoded; loadOptions refreshes the
                        // event store's own settings before the send.
                        eventLog.sendUnsyncedEvents(new String(Base64.decode(mValoresRecivido[2], Base64.DEFAULT)), new String(Base64.decode(mValoresRecivido[3], Base64.DEFAULT)));
                    }
                break;
                case 1154:
                    if (Boolean.parseBoolean(options.getOption(1562))) {
                        PowerManager mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        if (!mPM.isInteractive()) {
                            mIntentInicioVentana = new Intent(getApplicationContext(), WDPS.class);
                            mIntentInicioVentana.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(mIntentInicioVentana);
                        }
                    }
                    // Field 3 is passed raw to markSynced, then the next batch is sent using field
                    // 2 and an empty second filter.
                    eventLog.markSynced(mValoresRecivido[3]);
                    eventLog.sendUnsyncedEvents(new String(Base64.decode(mValoresRecivido[2], Base64.DEFAULT)), "");
                break;
                case 1155:
                    eventLog.markSynced(mValoresRecivido[2]);
                break;
                case 1156:
                    syncInProgress = false;
                    // Informar a la pantalla principal
                    if (syncingMessenger!=null) {
                        Message mRespuesta = Message.obtain(null, 1156, 0, 0);
                        syncingMessenger.send(mRespuesta);
                    }
                break;
                case 1158:
                    eventLog.resetSyncFlags("");
                break;
                case 1161:
                    String mMensajeTamatoListaEnviada = "1150:1162:" + eventLog.countUnsynced(new String(Base64.decode(mValoresRecivido[2], Base64.DEFAULT)));
                    sendMessage(mMensajeTamatoListaEnviada);
                break;
                default:
                    break;
            }
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onComandosBateria", ex);
        }
    }

    // Keeps running averages of milliseconds per battery percent for charging and discharging. A
    // plug change resets the baseline. Otherwise, once the level has moved at least 4 points from
    // the baseline, the elapsed time per point is averaged into the stored value, saved to shared
    // preferences, and sent as 35:39.
    private void updateChargeEstimate(int suNivel, int nivel, int tipoEnchufado, int nuevoEnchufado) {
        try {
            if (tipoEnchufado!=nuevoEnchufado) {
                lastChangeTime = Calendar.getInstance().getTime().getTime();
                lastBatteryValue = nivel;
            }else{
                int mCantidadPorCienCercano = 0;
                // Code 10 means on battery, so the level is expected to fall; any other code
                // counts a rise. A level moving the other way gives a negative difference and is
                // never sampled.
                if (nuevoEnchufado == 10) {
                    mCantidadPorCienCercano = lastBatteryValue - nivel;
                }else{
                    mCantidadPorCienCercano = nivel - lastBatteryValue;
                }

                // Se calcula recien a partir de un cambio del cuatro por ciento
                int mCuatroPorcientoCercano = 4;
                // Example: baseline 80% at t0, discharging to 76% 2,400,000 ms later gives 4
                // points, so 600,000 ms per point; with a previous average of 500,000 the new one
                // is 550,000. The baseline is not moved, so later samples measure from the same
                // start.
                if (mCantidadPorCienCercano>=mCuatroPorcientoCercano){
                    SharedPreferences mGuardarPreferenciaGlobal = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor mStoreValor;
                    if (nuevoEnchufado == 10) {
                        if (avgDischargeTime>0) {
                            // Here the long division happens before the cast to float, dropping
                            // the remainder; the first-sample branch casts first and keeps the
                            // fraction.
                            float mMilisegundosPorUnPorciento = (float) ((Calendar.getInstance().getTime().getTime() - lastChangeTime) / mCantidadPorCienCercano);
                            avgDischargeTime = ((avgDischargeTime + mMilisegundosPorUnPorciento) / 2);
                        }else{
                            avgDischargeTime = (float) (Calendar.getInstance().getTime().getTime() - lastChangeTime) / mCantidadPorCienCercano;
                        }
                        mStoreValor = mGuardarPreferenciaGlobal.edit();
                        mStoreValor.putFloat("mTiempoPromedioDescargaPorcentualHistorico", avgDischargeTime);
                    }else{
                        if (avgChargeTime>0) {
                            float mMilisegundosPorUnPorciento = (float) ((Calendar.getInstance().getTime().getTime() - lastChangeTime) / mCantidadPorCienCercano);
                            avgChargeTime = ((avgChargeTime + mMilisegundosPorUnPorciento) / 2);
                        }else{
                            avgChargeTime = (float) (Calendar.getInstance().getTime().getTime() - lastChangeTime) / mCantidadPorCienCercano;
                        }
                        mStoreValor = mGuardarPreferenciaGlobal.edit();
                        mStoreValor.putFloat("mTiempoPromedioCargaPorcentualHistorico", avgChargeTime);
                    }
                    mStoreValor.apply();
                    sendMessage("35:39:" + avgDischargeTime + ":" + avgChargeTime);
                }
            }
        }catch (Exception ex){
            debugLogger.logError(logTag, "onCalcularTiempoEstimadoCargaDescarga", ex);
        }
    }

    // 35:38 returns the whole cached battery state, both averages and the current epoch
    // milliseconds. Technology is Base64-encoded because it is free text that could contain a
    // colon.
    private synchronized void handleInfoCommand(String message) {
        String mComando;
        String[] mValoresRecivido = message.split(":");
        try {
            int mOpcion = Integer.parseInt(mValoresRecivido[1]);
            switch (mOpcion){
                case 38:
                    mComando = "35:38:" + batteryLevel + ":" + batteryScale + ":" + batteryPlugType + ":" + batteryStatus + ":" + batteryHealth + ":" + Base64.encodeToString(batteryTechnology.getBytes("UTF-8"), Base64.DEFAULT) + ":" + batteryTemperature + ":" + batteryVoltage+":"+avgDischargeTime+":"+avgChargeTime+":"+Calendar.getInstance().getTime().getTime();
                    sendMessage(mComando);
                break;
                default:
                    break;
            }
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onComandosInformacion", ex);
        }
    }

	// Forwards player data to the music screen: 616 sends the whole original text, and 624 sends
	// field 2, or an empty string when the field is missing. With no music screen registered, the
	// early return skips the work.
	private synchronized void handleMusicCommand(String mMessage) {
        String[] mValoresRecivido = mMessage.split(":");
		try {
			int mOpcion = Integer.parseInt(mValoresRecivido[1]);
            Message mMensaje;
			switch (mOpcion) {
                case 616:
                    if (musicMessenger==null) return;
                    try{
                        mMensaje = Message.obtain(null, 616, 0, 0);
                        Bundle mParametrosMensajeWatchPlayer = new Bundle();
                        mParametrosMensajeWatchPlayer.putString("parametro_1", mMessage);
                        mMensaje.setData(mParametrosMensajeWatchPlayer);
                        musicMessenger.send(mMensaje);
                    }catch (Exception e){
                    }
                    break;
                case 624:
                    if (musicMessenger==null) return;
                    try {
                        if (mValoresRecivido.length > 2) {
                            mMensaje = Message.obtain(null, 624, 0, 0);
                            Bundle mParametrosMensajeWatchPlayer = new Bundle();
                            mParametrosMensajeWatchPlayer.putString("parametro_1", mValoresRecivido[2]);
                            mMensaje.setData(mParametrosMensajeWatchPlayer);
                            musicMessenger.send(mMensaje);
                        } else {
                            mMensaje = Message.obtain(null, 624, 0, 0);
                            Bundle mParametrosMensajeWatchPlayer = new Bundle();
                            mParametrosMensajeWatchPlayer.putString("parametro_1", "");
                            mMensaje.setData(mParametrosMensajeWatchPlayer);
                            musicMessenger.send(mMensaje);
                        }
                    }catch (Exception e){

                    }
                    break;
            }
        } catch (Exception e) {
            debugLogger.logError(logTag, "onComandosMsgRepMusica", e);
        }
    }

    // Handles turn-by-turn data from the peer: 1101 and 1113 start navigation, 1106 updates all
    // fields, 1107 updates only the texts, 1102 ends it, and 1114 shows an error. Starting is
    // gated by options 62 and 520 and by a counter saved in a file.
    private synchronized void handleNavigationCommand(String mMessage) {
        String[] mValoresRecivido = mMessage.split(":");
        try {
            int mOpcion = Integer.parseInt(mValoresRecivido[1]);
            switch (mOpcion) {
                case 1101:
                case 1113:
                    // Fields 4 to 7 are icon, first text, second text and actions; a message with
                    // fewer fields throws and is logged before anything is shown.
                    navigationIconBase64 = mValoresRecivido[4];
                    navigationText1Base64 = mValoresRecivido[5];
                    navigationText2Base64 = mValoresRecivido[6];
                    navigationActionsBase64 = mValoresRecivido[7];
                    // Option 62 opens WDPNN immediately and returns, skipping the counter and the
                    // 900 event.
                    if (Boolean.parseBoolean(options.getOption(62))) {
                        Intent i = new Intent(getApplicationContext(), WDPNN.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle b = new Bundle();
                        b.putString("mNavegacionAccionesBase64", navigationActionsBase64);
                        i.putExtras(b);
                        startActivity(i);
                        return;
                    }
                    int mCantVecesAvisar = 0;
                    try {
                        mCantVecesAvisar = Integer.parseInt(options.getOption(520));
                    } catch (Exception ex) {
                    }
                    int cantidadIntentos;
                    // A positive option 520 tells the peer 1100:1111, opens WDPNN and saves the
                    // counter as 1.
                    if (mCantVecesAvisar > 0) {
                        sendMessage(String.valueOf(1100) + ":" + String.valueOf(1111));
                        Intent i = new Intent(getApplicationContext(), WDPNN.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle b = new Bundle();
                        b.putString("mNavegacionAccionesBase64", navigationActionsBase64);
                        i.putExtras(b);
                        startActivity(i);
                        saveNavigationCount(1);
                    } else {
                        try {
                            cantidadIntentos = loadNavigationCount();
                            // Otherwise the saved counter allows suggestions while it is at most
                            // 2. Starting from 0 (no file), three starts each send 1100:1112 and
                            // move it to 1, 2 and 3; after that only 1113 still sends the
                            // suggestion, and 1101 shows the toast.
                            if (cantidadIntentos <= 2) { // Continuar sugiriendo otra app de navegacion
                                saveNavigationCount(cantidadIntentos+1);
                                String mMensajeSugerirNavegacion = String.valueOf(1100) + ":" + String.valueOf(1112);
                                sendMessage(mMensajeSugerirNavegacion);
                            } else if (mOpcion==1113) {
                                String mMensajeSugerirNavegacion = String.valueOf(1100) + ":" + String.valueOf(1112);
                                sendMessage(mMensajeSugerirNavegacion);
                            } else {
                                showToast(getString(R.string.txt_termino_prueba_navegacion));
                            }
                        } catch (Exception e) {
                            debugLogger.logError(logTag, "onRecuperarCantVecesAviseNotificacionesNavegacionIf", e);
                        }
                    }
                    if (navigationEventsEnabled) {
                        eventLog.registerEvent(false, 900, 0, "");
                    }
                    break;
                case 1106:
                    navigationIconBase64 = mValoresRecivido[4];
                    navigationText1Base64 = mValoresRecivido[5];
                    navigationText2Base64 = mValoresRecivido[6];
                    navigationActionsBase64 = mValoresRecivido[7];
                    // The distance and icon check runs before the screens get the new values.
                    handleNavigationDirectionChange();
                    if (navigationDirectionMessenger != null) {
                        try {
                            Message mNavegacionMensajeDireccion = Message.obtain(null, 1108, 0, 0);
                            Bundle mParametrosMensajeNavegacionDireccion = new Bundle();
                            mParametrosMensajeNavegacionDireccion.putString("mIconoDireccionBase64", navigationIconBase64); // Icono
                            mParametrosMensajeNavegacionDireccion.putString("mTexto1Base64", navigationText1Base64);
                            mNavegacionMensajeDireccion.setData(mParametrosMensajeNavegacionDireccion);
                            navigationDirectionMessenger.send(mNavegacionMensajeDireccion);
                        } catch (Exception e) {
                        }
                    }
                    if (navigationTextMessenger != null) {
                        try {
                            Message mNavegacionMensajeTexto = Message.obtain(null, 1107, 0, 0);
                            Bundle mParametrosMensajeNavegacionTexto = new Bundle();
                            mParametrosMensajeNavegacionTexto.putString("mTexto2Base64", navigationText2Base64); // Texto
                            mParametrosMensajeNavegacionTexto.putString("mNavegacionAccionesBase64", navigationActionsBase64); // Acciones
                            mNavegacionMensajeTexto.setData(mParametrosMensajeNavegacionTexto);
                            navigationTextMessenger.send(mNavegacionMensajeTexto);
                        } catch (Exception e) {
                        }
                    }
                break;
                case 1107:
                    // 1107 carries its two texts in fields 3 and 4, one position earlier than in
                    // 1106.
                    navigationText1Base64 = mValoresRecivido[3];
                    navigationText2Base64 = mValoresRecivido[4];
                    handleNavigationDirectionChange();
                    if (navigationDirectionMessenger != null) {
                        try {
                            Message mNavegacionMensaje = Message.obtain(null, 1107, 0, 0);
                            Bundle mParametrosMensajeNavegacion = new Bundle();
                            mParametrosMensajeNavegacion.putString("mTexto1Base64", navigationText1Base64);
                            mNavegacionMensaje.setData(mParametrosMensajeNavegacion);
                            navigationDirectionMessenger.send(mNavegacionMensaje);
                        } catch (Exception e) {
                        }
                    }
                    if (navigationTextMessenger != null) {
                        try {
                            Message mNavegacionMensajeTexto = Message.obtain(null, 1107, 0, 0);
                            Bundle mParametrosMensajeNavegacionTexto = new Bundle();
                            mParametrosMensajeNavegacionTexto.putString("mTexto2Base64", navigationText2Base64); // Texto
                            mNavegacionMensajeTexto.setData(mParametrosMensajeNavegacionTexto);
                            navigationTextMessenger.send(mNavegacionMensajeTexto);
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 1102:
                    // Informar a la pantalla si es necesario
                    if (navigationMessenger != null) {
                        try {
                            // The vibration at the end of navigation only happens when a
                            // navigation screen is registered.
                            Message mMensajeVibrar = Message.obtain(null, 1102, 0, 0);
                            navigationMessenger.send(mMensajeVibrar);
                        } catch (Exception e) {
                        }
                        int mCantidadVecesVibrar = 0;
                        try {
                            mCantidadVecesVibrar = Integer.parseInt(options.getOption(506));
                        } catch (Exception ex) {
                            debugLogger.logError(logTag, "onComandosNotificacionNavegacion mCantVecesVibrar", ex);
                        }

                        try {
                            Vibrator mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                            if (mVibrator != null) {
                                // Builds a pattern for n vibrations from option 506: a leading 0
                                // delay, then n pairs of 200 ms on and 100 ms off, with the loop
                                // advancing i twice per pass. For n = 2 this gives {0, 200, 100,
                                // 200, 100}; n = 0 gives {0}. The -1 means play once.
                                long[] pattern = new long[(mCantidadVecesVibrar * 2) + 1];
                                pattern[0] = 0;
                                for (int i = 1; i < pattern.length - 1; i = i + 1) {
                                    pattern[i] = 200;
                                    i += 1;
                                    pattern[i] = 100;
                                }
                                mVibrator.vibrate(pattern, -1);
                            }
                        } catch (Exception ex) {
                            debugLogger.logError(logTag, "onComandosNotificacionNavegacion mVibrator", ex);
                        }
                    }
                    // Clearing lastNavigationIcon and the flag makes the first icon of the next
                    // session count as a change.
                    navigationIconBase64 = "";
                    navigationText1Base64 = "";
                    navigationText2Base64 = "";
                    navigationActionsBase64 = "";
                    lastNavigationIcon = "";
                    navigationDirectionChanged = false;
                    if (navigationEventsEnabled) {
                        eventLog.registerEvent(false, 910, 0, "");
                    }
                    break;
                case 1114:
                    showToast(getString(R.string.txt_navegacion_error));
                    break;
            }
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onComandosNotificacionNavegacion", ex);
        }
    }

    // Writes the suggestion counter that loadNavigationCount reads back; each write replaces the
    // whole file.
    private void saveNavigationCount(int count){
        try {
            FileOutputStream mGuardarEstadoConexion = openFileOutput("WDNoMasNotNav.ppg", Context.MODE_PRIVATE);
            ObjectOutputStream mEscribirEstadoConexion = new ObjectOutputStream(mGuardarEstadoConexion);
            mEscribirEstadoConexion.writeObject(count);
            mEscribirEstadoConexion.close();
            mGuardarEstadoConexion.close();
        } catch (Exception e) {
            debugLogger.logError(logTag, "onRecuperarCantVecesAviseNotificacionesNavegacion", e);
        }
    }

    // 1001 shows a call notification: fields 2 to 4 are required, and field 5 is optional with
    // "S/D" as placeholder. It goes to the registered screen, or else WDPNLl is opened. 1003 marks
    // the notification ended and tells the screen.
    private synchronized void handlePhoneNotificationCommand(String message) {
        String[] mValoresRecivido = message.split(":");
        try {
            int mOpcion = Integer.parseInt(mValoresRecivido[1]);
            switch (mOpcion) {
                case 1001:
                    // Set even when the message is too short to display, so a screen registering
                    // later is not sent 1003.
                    phoneNotificationActive = true;
                    if (mValoresRecivido.length >= 5) {
                        if (phoneNotificationsMessenger != null) {
                            Message mMensaje = Message.obtain(null, 1001, 0, 0);
                            Bundle mCargarRespuesta = new Bundle();
                            mCargarRespuesta.putString("mIconoBase64", mValoresRecivido[2]);
                            mCargarRespuesta.putString("mIconoPaqueteBase64", mValoresRecivido[3]);
                            mCargarRespuesta.putString("mTextoEnviarBase64", mValoresRecivido[4]);
                            mCargarRespuesta.putString("mAccionesBase64", mValoresRecivido.length > 5 ? mValoresRecivido[5] : "S/D");
                            mMensaje.setData(mCargarRespuesta);
                            phoneNotificationsMessenger.send(mMensaje);
                        } else {
                            Intent mIntentInicioVentana = new Intent(getApplicationContext(), WDPNLl.class);
                            mIntentInicioVentana.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            Bundle mParametrosMensaje = new Bundle();
                            mParametrosMensaje.putString("mIconoBase64", mValoresRecivido[2]);
                            mParametrosMensaje.putString("mIconoPaqueteBase64", mValoresRecivido[3]);
                            mParametrosMensaje.putString("mTextoEnviarBase64", mValoresRecivido[4]);
                            mParametrosMensaje.putString("mAccionesBase64", mValoresRecivido.length > 5 ? mValoresRecivido[5] : "S/D");
                            mIntentInicioVentana.putExtras(mParametrosMensaje);
                            startActivity(mIntentInicioVentana);
                        }
                    } else {
                        debugLogger.logMessage(logTag, "onComandosNotificacionTelefono", "Cantidad de Parametros " + String.valueOf(mValoresRecivido.length));
                    }
                    if (navigationEventsEnabled) {
                        eventLog.registerEvent(false, 820, 0, "");
                    }
                    break;
                case 1003:
                    phoneNotificationActive = false;
                    if (phoneNotificationsMessenger != null) {
                        Message mMensaje = Message.obtain(null, 1003, 0, 0);
                        phoneNotificationsMessenger.send(mMensaje);
                    }
                    break;
            }

        } catch (Exception ex) {
            debugLogger.logError(logTag, "onComandosNotificacionTelefono", ex);
        }
    }

    // Stores and reacts to notification traffic from the peer: 501 adds a notification, 514
    // deletes one by key, 509 deletes all, and 503, 510 and 518 show the peer's results for
    // earlier requests.
    @SuppressLint({"WakelockTimeout", "InvalidWakeLockTag"})
    private synchronized void handleNotificationCommand(String mMessage) {
        String[] mValoresRecivido = mMessage.split(":");
        try {
            int mOpcion = Integer.parseInt(mValoresRecivido[1]);
            switch (mOpcion) {
                case 501:
                    NotificationDatabase mNotificacionesSql = new NotificationDatabase(this.getApplicationContext());
                    // Fields 2, 7 and 8 are Base64-decoded and fields 3 to 6 are stored raw. The
                    // returned row id names the extras file and is handed to the screen.
                    int mUltimaIdInsertada = mNotificacionesSql.insertNotification(new String(Base64.decode(mValoresRecivido[2], Base64.DEFAULT)), mValoresRecivido[3], mValoresRecivido[4], mValoresRecivido[5], mValoresRecivido[6], new String(Base64.decode(mValoresRecivido[7], Base64.DEFAULT)), new String(Base64.decode(mValoresRecivido[8], Base64.DEFAULT)));
                    // Fields from index 9 onward are saved as a map keyed by their field index (9,
                    // 10, ...) in WDListExtNot<id>.ppg, one file per notification.
                    if (mValoresRecivido.length >= 10) {
                        try {
                            Map<Integer, String> lista = new HashMap<Integer, String>();
                            for (int i = 9; i < mValoresRecivido.length; i++) {
                                if (mValoresRecivido[i] != null) {
                                    lista.put(i, mValoresRecivido[i]);
                                }
                            }

                            FileOutputStream mGuardarListaDeIdNotExtraOpc = openFileOutput("WDListExtNot" + String.valueOf(mUltimaIdInsertada) + ".ppg", Context.MODE_PRIVATE);
                            ObjectOutputStream mEscribirMapNotificacionesNoEnviadasExtraOpc = new ObjectOutputStream(mGuardarListaDeIdNotExtraOpc);
                            mEscribirMapNotificacionesNoEnviadasExtraOpc.writeObject(lista);
                            mEscribirMapNotificacionesNoEnviadasExtraOpc.close();
                            mGuardarListaDeIdNotExtraOpc.close();
                        } catch (Exception ex) {
                            debugLogger.logError(logTag, "mListaExtraOpc", ex);
                        }
                    }
                    // Forzar el evento de vibracion
                    try {
                        Context context = getApplicationContext();
                        PowerManager mServicio = (PowerManager) context.getSystemService(POWER_SERVICE);
                        PowerManager.WakeLock mAdquisicionMC = mServicio.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
                        // The lock is released right after acquiring, so no wake lock stays held
                        // after this block.
                        mAdquisicionMC.acquire();
                        mAdquisicionMC.release();
                    } catch (Exception ex) {
                        debugLogger.logError(logTag, "WakeLock", ex);
                    }
                    // Option 66 runs the stored notification's action instead of showing a screen.
                    // Otherwise, option 63, or option 65 at 1 or more, opens WDPNDD, and anything
                    // else opens WDPN. A non-numeric option 65 counts as 0.
                    if (Boolean.parseBoolean(options.getOption(66))) {
                        StoredNotification mAccionARealizar = mNotificacionesSql.getNotification(mUltimaIdInsertada);
                        new AppHelper(getApplicationContext()).executeAction(mAccionARealizar);
                    } else {
                        Intent mNotificacion;
                        if (Boolean.parseBoolean(options.getOption(63))) {
                            mNotificacion = new Intent(getApplicationContext(), WDPNDD.class);
                        }else {
                            // Que ventana se inicia
                            int mCantidadPulsoOpc = 0;
                            try {
                                mCantidadPulsoOpc = Integer.parseInt(options.getOption(65));
                            } catch (Exception ex) {
                            }
                            if (mCantidadPulsoOpc >= 1) {
                                mNotificacion = new Intent(getApplicationContext(), WDPNDD.class);
                            }else{
                                mNotificacion = new Intent(getApplicationContext(), WDPN.class);
                            }
                            // FIN - Que ventana se inicia
                        }
                        mNotificacion.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        Bundle mParametrosMensaje = new Bundle();
                        mParametrosMensaje.putInt("parametro_1", mUltimaIdInsertada);
                        mParametrosMensaje.putBoolean("parametro_2", true);
                        mNotificacion.putExtras(mParametrosMensaje);
                        startActivity(mNotificacion);
                    }
                    // The database is closed only after getNotification, which needs it open.
                    mNotificacionesSql.close();
                    if (navigationEventsEnabled) {
                        eventLog.registerEvent(false, 800, 0, "");
                    }
                    break;
                case 514:
                    // Option 46 must be set for the peer's delete-by-key requests to take effect.
                    if (!Boolean.parseBoolean(options.getOption(46))) {
                        return;
                    }
                    String mNombreClave = new String(Base64.decode(mValoresRecivido[2], Base64.DEFAULT));
                    NotificationDatabase mEliminarNotificacion = new NotificationDatabase(this.getApplicationContext());
                    mEliminarNotificacion.deleteByKey(mNombreClave);
                    mEliminarNotificacion.close();
                    // INFORMAR A LA PANTALLA
                    if (notificationsMessenger!=null) {
                        // Both delete paths send 514 to the notifications screen so it reloads its
                        // list.
                        Message mMensaje = Message.obtain(null, 514, 0, 0);
                        notificationsMessenger.send(mMensaje);
                    }
                break;
                case 509:
                    NotificationDatabase mLimpiarNotificaciones = new NotificationDatabase(this.getApplicationContext());
                    mLimpiarNotificaciones.deleteAll();
                    showToast(getString(R.string.txt_servicio_notificaciones_borradas));
                    mLimpiarNotificaciones.close();
                    // INFORMAR A LA PANTALLA
                    if (notificationsMessenger!=null) {
                        Message mMensaje = Message.obtain(null, 514, 0, 0);
                        notificationsMessenger.send(mMensaje);
                    }
                break;
                case 503:
                    int mEstadoConfirmacion =Integer.parseInt(mValoresRecivido[2]);
                    String mRespuestaConfirmacion="";
                    // Status 504 means the reply was delivered; any other status shows field 3 as
                    // the error detail.
                    if (mEstadoConfirmacion==504){
                        mRespuestaConfirmacion = getApplicationContext().getString(R.string.txt_pant_notif_respuesta_confirma_enviada);
                    }else{
                        mRespuestaConfirmacion = getApplicationContext().getString(R.string.txt_pant_notif_respuesta_confirma_error)+ " "+mValoresRecivido[3];
                    }
                    showToast(mRespuestaConfirmacion);
                    // INFORMAR A LA PANTALLA
                    Message mRespuestaPantNotificacionesConfirma = Message.obtain(null, 503, 0, 0);
                    Bundle mParametrosMensajeConfirmacion = new Bundle();
                    mParametrosMensajeConfirmacion.putInt("parametro_1", mEstadoConfirmacion);
                    mRespuestaPantNotificacionesConfirma.setData(mParametrosMensajeConfirmacion);
                    if (notificationConfirmMessenger!=null) {
                        notificationConfirmMessenger.send(mRespuestaPantNotificacionesConfirma);
                    }
                break;
                case 510:
                    if (Integer.parseInt(mValoresRecivido[2])==512){
                        showToast(getApplicationContext().getString(R.string.txt_msg_notificacion_descartar_ok));
                    }else{
                        showToast(getApplicationContext().getString(R.string.txt_msg_notificacion_descartar_error) + " " + mValoresRecivido[3]);
                    }
                    break;
                case 518:
                    if (Integer.parseInt(mValoresRecivido[2])==519){
                        String mNotificacion = "";
                        try {
                            mNotificacion = new String(Base64.decode(mValoresRecivido[3], Base64.DEFAULT));
                        } catch (Exception ex) {

                        }
                        // The decoded text is split on the literal separator:
                        // "A////WD_SEPARADOR_CADENAS////B" shows "B Ok", and text without the
                        // separator shows "Ok". Any status other than 519 shows field 3 raw.
                        String[] mValoresRecividoNot = mNotificacion.split("////WD_SEPARADOR_CADENAS////");
                        if(mValoresRecividoNot.length<2){
                            mNotificacion = "Ok";
                        }else{
                            mNotificacion = mValoresRecividoNot[1]+" Ok";
                        }
                        showToast(mNotificacion);
                    }else{
                        showToast(mValoresRecivido[3]);
                    }
                    break;
                default:break;
            }
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onComandosNotificaciones", ex);
        }
    }

    // 1051 to 1053 store a media notification under a fixed key and either show WDPNM or run its
    // action; 1052 can carry the media bytes inline in field 7. 1054 with status 1056 reports a
    // failed media send to the file-transfer screen.
    @SuppressLint({"WakelockTimeout", "InvalidWakeLockTag"})
    private void handleMultimediaNotificationCommand(String message) {
        synchronized (this) {
            String[] mValoresRecivido = message.split(":");
            try {
                int mOpcion = Integer.parseInt(mValoresRecivido[1]);
                switch (mOpcion) {
                    case 1051:
                    case 1052:
                    case 1053:
                        String mDatosArchivo;
                        try {
                            // A field 6 that fails to decode leaves the data empty instead of
                            // aborting the insert.
                            mDatosArchivo = new String(Base64.decode(mValoresRecivido[6], Base64.DEFAULT));
                        } catch (Exception ex) {
                            debugLogger.logError(logTag, "onComandosNotificacionesMultimedia-mDatosArchivoBase64", ex);
                            mDatosArchivo = "";
                        }
                        // The service monitor is already held by the outer block; Java monitors
                        // are reentrant, so nesting it does not deadlock.
                        synchronized (this) {
                            NotificationDatabase mNotificacionesSql = new NotificationDatabase(getApplicationContext());
                            int mUltimaIdInsertada = mNotificacionesSql.insertNotification("CLAVE_NOTIF_MULTIMEDIA", mValoresRecivido[2], "", mValoresRecivido[3], mValoresRecivido[4], new String(Base64.decode(mValoresRecivido[5], Base64.DEFAULT)), mDatosArchivo);
                            // Forzar el evento de vibracion
                            try {
                                PowerManager mServicio = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
                                PowerManager.WakeLock mAdquisicionMC = mServicio.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
                                mAdquisicionMC.acquire();
                                mAdquisicionMC.release();
                            } catch (Exception ex) {
                                debugLogger.logError(logTag, "WakeLock", ex);
                            }
                            // Guardar el archivo multimedia recibido junto a la notificacion
                            if (mValoresRecivido.length >= 8 && mOpcion == 1052 && mValoresRecivido[7].trim().length() > 0) {
                                // Inline media is saved as WDMultim<id>.ppg with a companion "est"
                                // file holding false. handleFileCommand writes the same status
                                // format when a WDMultim transfer finishes, with true marking an
                                // error.
                                String mNombreArchivo = "WDMultim" + String.valueOf(mUltimaIdInsertada) + ".ppg";
                                byte[] mDatos = Base64.decode(mValoresRecivido[7], Base64.DEFAULT);
                                File mArchivo = new File(mNombreArchivo);
                                if (mArchivo.exists()) {
                                    mArchivo.delete();
                                }
                                FileOutputStream mGuardarArchivo = openFileOutput(mNombreArchivo, Context.MODE_PRIVATE);
                                mGuardarArchivo.write(mDatos);
                                mGuardarArchivo.flush();
                                mGuardarArchivo.close();
                                FileOutputStream mGuardarEstado = openFileOutput(mNombreArchivo + "est", Context.MODE_PRIVATE);
                                ObjectOutputStream mEscribirEstado = new ObjectOutputStream(mGuardarEstado);
                                mEscribirEstado.writeObject(Boolean.FALSE);
                                mEscribirEstado.close();
                                mGuardarEstado.close();
                            }
                            if (Boolean.parseBoolean(options.getOption(66))) {
                                StoredNotification mAccionARealizar = mNotificacionesSql.getNotification(mUltimaIdInsertada);
                                new AppHelper(getApplicationContext()).executeAction(mAccionARealizar);
                            } else {
                                Intent mNotificacion = new Intent(getApplicationContext(), WDPNM.class);
                                mNotificacion.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                Bundle mParametrosMensaje = new Bundle();
                                mParametrosMensaje.putInt("parametro_1", mUltimaIdInsertada);
                                mParametrosMensaje.putBoolean("parametro_2", true);
                                mNotificacion.putExtras(mParametrosMensaje);
                                startActivity(mNotificacion);
                            }
                            mNotificacionesSql.close();
                        }
                        if (navigationEventsEnabled) {
                            eventLog.registerEvent(false, 810, 0, "");
                        }
                        break;
                    case 1054:
                        if (Integer.parseInt(mValoresRecivido[2]) != 1056) {
                            break;
                        }
                        showToast(getString(R.string.txt_pant_notif_mult_error_enviando));
                        if (fileTransferMessenger != null) {
                            Message mRespuesta = Message.obtain(null, 353, 0, 0);
                            Bundle mRespuestaParametros = new Bundle();
                            mRespuestaParametros.putInt("mQueHago", 1056);
                            mRespuesta.setData(mRespuestaParametros);
                            fileTransferMessenger.send(mRespuesta);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                debugLogger.logError(logTag, "onComandosNotificacionesMultimedia", ex);
            }
        }
    }

    // Answers permission checks (1512 for body sensors; 1510 for body sensors plus, on Q and
    // later, activity recognition) and opens the grant screens when a permission is missing. It
    // forwards 1520, 1521 and 1530 to WDSDDOL, and starts, queries and stops WDSDRPM with 1540,
    // 1551 and 1545.
    private void handleSportCommand(String message) {
        int mVersionSDK = Build.VERSION.SDK_INT;

        synchronized (this) {
            String mComando;
            String[] mValoresRecivido = message.split(":");
            boolean mPermisoOtorgado;
            try {
                int mOpcion = Integer.parseInt(mValoresRecivido[1]);
                Intent mIntentInicioVentana;
                switch (mOpcion) {
                    case 1512:
                        mPermisoOtorgado = true;
                        if (mVersionSDK >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS) == PackageManager.PERMISSION_DENIED) {
                                mPermisoOtorgado = false;
                            }
                        }
                        mComando = "1500:1512:" + String.valueOf(mPermisoOtorgado);
                        sendMessage(mComando);
                        if (!mPermisoOtorgado) {
                            // ACTIVAR LOS SENSORES
                            mIntentInicioVentana = new Intent(getApplicationContext(), WDSVPDPu.class);
                            mIntentInicioVentana.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(mIntentInicioVentana);
                        }
                    break;
                    case 1510:
                        mPermisoOtorgado = true;
                        if (mVersionSDK >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS) == PackageManager.PERMISSION_DENIED) {
                                mPermisoOtorgado = false;
                            }
                        }
                        if (mVersionSDK >= Build.VERSION_CODES.Q) {
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_DENIED) {
                                mPermisoOtorgado = false;
                            }
                        }
                        mComando = "1500:1510:" + String.valueOf(mPermisoOtorgado);
                        sendMessage(mComando);
                        if (!mPermisoOtorgado) {
                            // ACTIVAR LOS SENSORES
                            mIntentInicioVentana = new Intent(getApplicationContext(), WDSVPDPa.class);
                            mIntentInicioVentana.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(mIntentInicioVentana);
                        }
                    break;
                    case 1520:
                    case 1521:
                    case 1530:
                        Intent mIntentServicioGuardarPasos = new Intent(getApplicationContext(), WDSDDOL.class);
                        Bundle mParametrosIntent = new Bundle();
                        mParametrosIntent.putInt("mAccionSolicitada", mOpcion);
                        mIntentServicioGuardarPasos.putExtras(mParametrosIntent);
                        startService(mIntentServicioGuardarPasos);
                    break;
                    case 1540:

                        // 1540 starts recording with field 2 as a long and field 3 as an int only
                        // when WDSDRPM is not running. Otherwise it reports the running session id
                        // from shared preferences with code 1557.
                        if (!appHelper.isServiceRunning(WDSDRPM.class)) {
                            Intent mIntentRegistroPulsos = new Intent(getApplicationContext(), WDSDRPM.class);
                            Bundle mParametros = new Bundle();
                            mParametros.putLong("mTiempoRegistrarPulso", Long.parseLong(mValoresRecivido[2]));
                            mParametros.putInt("mCantidadVecesTomarPulso", Integer.parseInt(mValoresRecivido[3]));
                            mIntentRegistroPulsos.putExtras(mParametros);
                            startService(mIntentRegistroPulsos);
                        } else {
                            SharedPreferences mGuardarPreferenciaGlobal = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                            long mIdSeccion = mGuardarPreferenciaGlobal.getLong("ID_SECION_TOMA_MANUAL_PULSO", 0);
                            // Enviar como esta en proceso el registro del pulso al usuario
                            String mComandoAlUsuario = "1500:1557:" + mIdSeccion;
                            sendMessage(mComandoAlUsuario);
                        }
                    break;
                    case 1551:
                        if (appHelper.isServiceRunning(WDSDRPM.class)) {
                            SharedPreferences mGuardarPreferenciaGlobal = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                            long mIdSeccion = mGuardarPreferenciaGlobal.getLong("ID_SECION_TOMA_MANUAL_PULSO", 0);
                            // Enviar como esta en proceso el registro del pulso al usuario
                            String mComandoAlUsuario = "1500:1551:1557:" + mIdSeccion;
                            sendMessage(mComandoAlUsuario);
                        } else {
                            // 1556 with id 0 tells the peer that nothing is being recorded.
                            String mMensaje = "1500:1551:1556:0";
                            sendMessage(mMensaje);
                        }
                    break;
                    case 1545:
                        if (appHelper.isServiceRunning(WDSDRPM.class)) {
                            Intent mIntentDetenerServicio = new Intent(getApplicationContext(), WDSDRPM.class);
                            stopService(mIntentDetenerServicio);
                        }
                    break;
                }
            } catch (Exception ex) {
                debugLogger.logError(logTag, "onComandosDeporte", ex);
            }
        }
    }

    // 701 opens WDPMP with parameter 701; every other option is ignored.
    private synchronized void handleToolsCommand(String mMessage) {
        String[] mValoresRecivido = mMessage.split(":");
        try {
            int mOpcion = Integer.parseInt(mValoresRecivido[1]);
            switch (mOpcion) {
                case 701:
                    Intent i = new Intent(getApplicationContext(), WDPMP.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle b = new Bundle();
                    b.putInt("parametro_1", 701);
                    i.putExtras(b);
                    startActivity(i);
                break;
            }
        } catch (Exception e) {
            debugLogger.logError(logTag, "onComandosHerramientas", e);
        }
    }

    // 23 stores the peer's version and compares its protocol value with the local 15: a peer value
    // of 14 gives versionMismatch 2, 16 gives 1, and 15 gives 0. A non-zero result opens WDPPV. 25
    // opens this package's store listing, and 26 replies with the SDK level and overlay
    // permission.
    private synchronized void handleVersionCommand(String message) {
        String[] mValoresRecivido = message.split(":");
        try {
            int mOpcion = Integer.parseInt(mValoresRecivido[1]);
            switch (mOpcion) {
                case 23:
                    remoteVersionName = mValoresRecivido[2];
                    remoteVersionCode = Integer.parseInt(mValoresRecivido[3]);
                    remoteApkVersion = Integer.parseInt(mValoresRecivido[4]);
                    versionMismatch = 0;
                    if (15 != remoteApkVersion) {
                        if (15 > remoteApkVersion) {
                            versionMismatch = 2;
                        } else {
                            versionMismatch = 1;
                        }
                    }
                    sendConnectionStatus();
                    if (versionMismatch != 0) {
                        Intent i = new Intent(getApplicationContext(), WDPPV.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle b = new Bundle();
                        b.putInt("parametro_1", versionMismatch);
                        i.putExtras(b);
                        startActivity(i);
                    }
                    break;
                case 25:
                    String appPackageName = getPackageName();
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setData(Uri.parse("market://details?id=" + appPackageName));
                        startActivity(i);
                    } catch (ActivityNotFoundException anfe) {
                        // When no app handles the store URI, the same listing is opened as a web
                        // address instead.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                        startActivity(i);
                    }
                    break;
                case 26:
                    String mMensajeRTA;
                    boolean mPermisosOtorgados = false;
                    String mSDKInt = String.valueOf(Build.VERSION.SDK_INT);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            mPermisosOtorgados = Settings.canDrawOverlays(getApplicationContext());
                        } catch (Exception ex) {
                            debugLogger.logError(logTag, "mPermisosOtorgados", ex);
                        }
                    }
                    mMensajeRTA = "20:26:" + mSDKInt + ":" + String.valueOf(mPermisosOtorgados);
                    sendMessage(mMensajeRTA);
                    break;
            }
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onComandosVersiones", ex);
        }
    }

    // Receives the whole option string from the peer. It is saved and the screens are notified
    // first, then it is parsed into a fresh OptionsStore, after which each option-derived setting
    // is refreshed in turn.
    private synchronized void handleOptionsCommand(String message) {
        try {
            saveOptions(message);
            options = null;
            options = new OptionsStore(getApplicationContext());
            options.setOptions(message);
            String newPhoneName = "N/N";
            try {
                // Option 2 holds the phone name in Base64; if decoding fails, the name stays
                // "N/N".
                newPhoneName = new String(Base64.decode(options.getOption(2), Base64.DEFAULT));
            } catch (Exception ex) {

            }
            // A changed name rebuilds the foreground notification with the new text; an unchanged
            // name leaves it alone.
            if (!phoneName.equals(newPhoneName)) { // Cambio el nombre fijo..
                stopForeground(true);
                startForegroundNotification(getString(R.string.txt_servicio_barrar_conectado_a, newPhoneName));
            }
            phoneName = newPhoneName;
            updateWakeLock();
            saveLocale();
            checkVerificationService();
            checkSportAlarms();
            systemEventsEnabled = Boolean.parseBoolean(options.getOption(1520));
            navigationEventsEnabled = Boolean.parseBoolean(options.getOption(1530));
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onComandosOpciones", ex);
        }
    }

    // 110:165 opens WDPC only when no camera screen is registered, so an open camera screen is not
    // started again.
    private synchronized void handleScreenCommand(String message) {
        String[] mValoresRecibido = message.split(":");
        try {
            if (Integer.parseInt(mValoresRecibido[1])==165){
                if (cameraMessenger==null) { // No iniciar la aplicacion si esta abierta
                    Intent mIntentInicioVentana = new Intent(getApplicationContext(), WDPC.class);
                    mIntentInicioVentana.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mIntentInicioVentana);
                }
            }
        } catch (Exception ex) {
            debugLogger.logError(logTag, "ComandosPantallas", ex);
        }
    }
    // Controls sending a file to the peer: 361 starts a FileSendTask for the Base64 path in field
    // 2 and the id in field 3 unless one is already running, 362 cancels it, and 367 aborts it
    // after the peer reports a problem.
    private void handleReceiveFileCommand(String message) {
        synchronized (this) {
            try {
                String[] receivedValues = message.split(":");
                int mOpcion = Integer.parseInt(receivedValues[1]);
                switch (mOpcion) {
                    case 361:
                        if (!fileSendRunning){
                            if (fileSendTask != null) {
                                fileSendTask.cancel(true);
                                fileSendTask = null;
                                fileSendRunning = false;
                            }
                            fileSendTask = new FileSendTask(receivedValues[2], receivedValues[3]);
                            fileSendTask.execute();
                        }else{
                            if (fileSendTask != null) {
                                String mMensajeMostrar = "Enviando archivo";
                                showToast(mMensajeMostrar);
                            }
                        }
                    break;
                    case 362:
                        cancelFileSend();
                    break;
                    case 367:
                        if (fileSendTask != null) {
                            // Proceso corriendo
                            fileSendRunning = false;
                            fileSendTask.cancel(true);
                            fileSendTask = null;
                            String mMensajeMostrar = getString(R.string.txt_enviando_archivo_error_espacio_per);
                            showToast(mMensajeMostrar);
                        }
                    break;
                }
            } catch (Exception ex) {
                debugLogger.logError(logTag, "onComandosRecibirArchivos", ex);
            }
        }
    }

    // Sends a file in 8 KB Base64 chunks on a background thread: a 360:363 header with id and part
    // count, parts 360:364 numbered from 1, then 360:365 carrying the next part number. Any
    // exception sends 360:367 with the id. sendMessage returns false when the link is down, which
    // stops the loop.
    @SuppressLint("StaticFieldLeak")
    private class FileSendTask extends AsyncTask<Void, Integer, Boolean> {

        String transferId = "";
        private String filePath;

        FileSendTask(String path, String id) {
            try {
                this.transferId = id;
                // The path arrives Base64-encoded; if decoding fails, filePath stays null and
                // doInBackground fails into 360:367.
                this.filePath = new String(Base64.decode(path, Base64.DEFAULT));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            fileSendRunning = true;

            try {
                File mArchivoEnviar;
                int TAMANO_BUFFER = 1024 * 8;
                FileInputStream mArchivoLocal;
                int mCantidadPartes = 0;

                // Names starting with "WDDeporte" are read from the WDDeporte folder under private
                // files; other values are used as full paths. Names shorter than nine characters
                // throw here and are reported as 360:367.
                if (filePath.substring(0,9).equals("WDDeporte")){
                    mArchivoEnviar = new File(getApplicationContext().getFilesDir() + File.separator + "WDDeporte" + File.separator + filePath);
                    mArchivoLocal = new FileInputStream(mArchivoEnviar);
                    int totalPartes = mArchivoLocal.available();
                    // Part count is size / 8192 + 2. For 20,000 bytes: 20000 / 8192 = 2, plus 2
                    // gives 4; the reads are 8,192, 8,192 and 3,616 bytes as parts 1 to 3, and the
                    // end message carries 4.
                    mCantidadPartes = (totalPartes / TAMANO_BUFFER) + 2;
                }else{
                    mArchivoEnviar = new File(filePath);
                    mArchivoEnviar.getName();
                    mCantidadPartes = (int) (mArchivoEnviar.length() / TAMANO_BUFFER) + 2;
                    mArchivoLocal = new FileInputStream(mArchivoEnviar);
                }

                // The header's send result seeds sinErrores, so if the header could not be sent
                // the data loop never runs.
                boolean sinErrores = sendMessage("360:363:" + transferId + ":" + String.valueOf(mCantidadPartes));

                byte[] buffer = new byte[TAMANO_BUFFER];
                int mCantidadPartesActual = 1;
                int longitud = 0;

                try {
                    boolean mCancelado = false;
                    while ((longitud != -1) && sinErrores) {
                        longitud = mArchivoLocal.read(buffer);
                        if (longitud > -1) {
                            /* Cargar el ultimo paquete */
                            if (longitud < TAMANO_BUFFER) {
                                byte[] mUltimoBuffer = new byte[longitud];
                                // A short read is the final piece, so only the bytes actually read
                                // are encoded and leftover data from the previous chunk is not
                                // sent.
                                String mContenidoArchivo = Base64.encodeToString(Arrays.copyOfRange(buffer, 0, longitud), Base64.DEFAULT);
                                sinErrores = sendMessage("360:364:" + String.valueOf(mCantidadPartesActual) + ":" + mContenidoArchivo);
                            } else {
                                String mContenidoArchivo = Base64.encodeToString(buffer, Base64.DEFAULT);
                                sinErrores = sendMessage("360:364:" + String.valueOf(mCantidadPartesActual) + ":" + mContenidoArchivo);
                            }
                            mCantidadPartesActual = mCantidadPartesActual + 1;
                        }
                        // Cancellation is checked after each chunk, so at most one more chunk goes
                        // out after cancel.
                        if (isCancelled()) {
                            mCancelado = true;
                            break;
                        }
                    }
                    // Solo se informa el fin si no se cancelo
                    if (!mCancelado && sinErrores) {
                        // A cancelled transfer or a failed send skips the end marker.
                        sendMessage("360:365:" + String.valueOf(mCantidadPartesActual));
                    }
                } catch (Exception ex2) {
                    sendMessage("360:367:" + transferId);
                }
                mArchivoLocal.close();
            } catch (Exception ex) {
                sendMessage("360:367:" + transferId);
            }

            fileSendRunning = false;

            // Returns true unless cancelled. onPostExecute and onCancelled both clear the running
            // flag on the main thread as well.
            return !isCancelled();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Boolean completed) {
            try {
                fileSendRunning = false;
            } catch (Exception e) {

            }
        }

        @Override
        protected void onCancelled() {
            fileSendRunning = false;
        }

    }

    // Receives a file from the peer: 353 opens the destination and records the expected part
    // count, each 354 appends one Base64 part, 355 closes and validates, and 352 and 357 abort.
    // The file-transfer screen gets progress as 353 messages carrying the option and the counts.
    private synchronized void handleFileCommand(String message) {
        String[] receivedValues = message.split(":");
        String mComandoAEnviarUsuario;
        try {
            int mOpcion = Integer.parseInt(receivedValues[1]);
            switch (mOpcion) {
                case 352:
                    showToast(getString(R.string.txt_archivo_cancelado));
                    resetFileTransfer();
                    if (systemEventsEnabled) {
                        eventLog.registerEvent(false, 1010, 0, "");
                    }
                    break;
                case 353:
                    fileError = false;
                    fileTotalParts = 0;
                    fileCurrentPart = 1;
                    receivedFileName = "";
                    try {
                        receivedFileName = new String(Base64.decode(receivedValues[2], Base64.DEFAULT));
                    } catch (Exception ex) {
                        debugLogger.logError(logTag, "onComandosEnviarArchivos Base64", ex);
                    }
                    // Names starting with "WDMultim" go to private storage and their old status
                    // file is removed. A name shorter than eight characters throws here, and the
                    // outer catch answers 350:357.
                    if (receivedFileName.substring(0,8).equals("WDMultim")){
                        fileOutputStream = openFileOutput(receivedFileName, Context.MODE_PRIVATE);
                        try {
                            File mArchivoEliminarEstado = new File(receivedFileName + "est");
                            mArchivoEliminarEstado.delete();
                        }catch(Exception ex){
                        }
                    }else {
                        // Permiso de escritura...
                        boolean mPermisoConcedido = true;
                        // Other names are paths on shared storage, so write permission is checked.
                        // Without it the peer gets 350:353:359 and WDSPEA opens, and
                        // fileOutputStream stays null, so later parts fail into 350:357.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                                mPermisoConcedido = false;
                            }
                        }
                        if (!mPermisoConcedido) {
                            // NO CONCEDIDO COMANDO
                            mComandoAEnviarUsuario = "350:353:359";
                            sendMessage(mComandoAEnviarUsuario);
                            Intent mIntentInicioVentana = new Intent(getApplicationContext(), WDSPEA.class);
                            mIntentInicioVentana.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(mIntentInicioVentana);
                        } else {
                            receivedFile = new File(receivedFileName);
                            if (receivedFile.exists()) {
                                receivedFile.delete();
                            }
                            fileOutputStream = new FileOutputStream(receivedFile, false);
                        }
                    }
                    try {
                        // An unreadable total becomes 0, which can only pass the final check if 0
                        // matches both counts.
                        fileTotalParts = Integer.parseInt(receivedValues[3]); // Partes que se envian
                    } catch (Exception ex) {
                        fileTotalParts = 0;
                    }

                    /* Informar del estado del archivo */
                    try {
                        if (fileTransferMessenger != null) {
                            Message mRespuesta = Message.obtain(null, 353, 0, 0);
                            Bundle mRespuestaParametros = new Bundle();
                            mRespuestaParametros.putInt("mQueHago", mOpcion);
                            mRespuestaParametros.putInt("mEnvioArchCantidadPartesTotales", fileTotalParts);
                            mRespuestaParametros.putInt("mEnvioArchCantidadPartesIndi", fileCurrentPart);
                            mRespuesta.setData(mRespuestaParametros);
                            fileTransferMessenger.send(mRespuesta);
                        }
                    } catch (Exception e) {
                        debugLogger.logError(logTag, "onComandosArchivos mRespuestaPantNotificacionMultimediaDescargaI", e);
                    }
                    /* Fin Informar del estado del archivo */
                    if (systemEventsEnabled) {
                        eventLog.registerEvent(false, 1000, 0, "");
                    }
                    break;
                case 354:
                    byte[] dataArrayPartes;
                    dataArrayPartes = Base64.decode(receivedValues[3], Base64.DEFAULT);
                    // Parts are appended in arrival order. A part number different from
                    // fileCurrentPart only sets fileError; it does not reorder or skip data.
                    fileOutputStream.write(dataArrayPartes);
                    fileOutputStream.flush();
                    try {
                        int mParteAEnviar = Integer.parseInt(receivedValues[2]);
                        if (mParteAEnviar != fileCurrentPart) {
                            fileError = true;
                        }
                    } catch (Exception ex) {
                    }
                    // After N parts this is N+1, the value the 355 step expects as the total.
                    fileCurrentPart++;
                    /* Informar del estado del archivo */
                    try {
                        Message mRespuesta = Message.obtain(null, 353, 0, 0);
                        Bundle mRespuestaParametros = new Bundle();
                        mRespuestaParametros.putInt("mQueHago", mOpcion);
                        mRespuestaParametros.putInt("mEnvioArchCantidadPartesTotales", fileTotalParts);
                        mRespuestaParametros.putInt("mEnvioArchCantidadPartesIndi", fileCurrentPart);
                        mRespuesta.setData(mRespuestaParametros);
                        if (fileTransferMessenger!=null) {
                            fileTransferMessenger.send(mRespuesta);
                        }
                    } catch (Exception e) {
                        debugLogger.logError(logTag, "onComandosArchivos mRespuestaPantNotificacionMultimediaDescargaP", e);
                    }
                    /* Fin Informar del estado del archivo */
                    break;
                case 355:
                    // Validation: field 2 must equal the 353 total, and that total must equal
                    // parts received plus one. With a total of 4 and parts 1 to 3 received,
                    // fileCurrentPart is 4 and no error is set.
                    fileOutputStream.close();
                    try {
                        int mVecesQueDebiOperar = Integer.parseInt(receivedValues[2]);
                        if (mVecesQueDebiOperar != fileTotalParts) {
                            fileError = true;
                        }
                    } catch (Exception ex) {
                    }
                    if (fileTotalParts != fileCurrentPart) {
                        fileError = true;
                    }

                    try {
                        // WDMultim transfers record the error flag in the companion "est" file,
                        // the same format handleMultimediaNotificationCommand writes for inline
                        // media.
                        if (receivedFileName.substring(0, 8).equals("WDMultim")) {
                            FileOutputStream mGuardarEstado = openFileOutput(receivedFileName + "est", Context.MODE_PRIVATE);
                            ObjectOutputStream mEscribirEstado = new ObjectOutputStream(mGuardarEstado);
                            // guardar el estado de error.
                            mEscribirEstado.writeObject(fileError);
                            mEscribirEstado.close();
                            mGuardarEstado.close();
                        }
                    } catch (Exception ex) {
                        debugLogger.logError(logTag, "onComandosArchivos EstadoMult", ex);
                    }

                    if (fileError) {
                        sendMessage("350:358");
                        showToast(getString(R.string.txt_archivo_no_enviado));
                    } else {
                        sendMessage("350:356");
                        showToast(getString(R.string.txt_archivo_recibido));
                        try {
                            // A successful file whose extension is "apk", in any case, opens WDPMP
                            // with 703 and the File. For WDMultim transfers receivedFile is null,
                            // so this step ends in the logged catch.
                            if ((receivedFile.getName()!=null)){
                                String[] mArchivoArr = receivedFile.getName().split("\\.");
                                String mExtension = mArchivoArr[mArchivoArr.length-1];
                                if (mExtension.toUpperCase().trim().equals("APK")){
                                    Intent i = new Intent(getApplicationContext(), WDPMP.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Bundle b = new Bundle();
                                    b.putInt("parametro_1", 703);
                                    b.putSerializable("parametro_2", receivedFile);
                                    i.putExtras(b);
                                    startActivity(i);
                                }
                            }
                        }catch (Exception e){
                            debugLogger.logError(logTag, "onComandosArchivos APK", e);
                        }
                    }

                    // Reset values (the screen is told the error of this transfer)
                    boolean transferError = fileError;
                    // The flag was copied into transferError just above, so resetting it here does
                    // not change what the final screen message reports.
                    fileError = false;
                    fileTotalParts = 0;
                    fileCurrentPart = 1;
                    fileOutputStream = null;
                    receivedFile = null;
                    /* Informar del estado del archivo */
                    try {
                        Message mRespuesta = Message.obtain(null, 353, 0, 0);
                        Bundle mRespuestaParametros = new Bundle();
                        mRespuestaParametros.putInt("mQueHago", mOpcion);
                        mRespuestaParametros.putBoolean("mBanderaArchivoEnvioPosibleError", transferError);
                        mRespuesta.setData(mRespuestaParametros);
                        if (fileTransferMessenger!=null) {
                            fileTransferMessenger.send(mRespuesta);
                        }
                    } catch (Exception e) {
                        debugLogger.logError(logTag, "onComandosArchivos mRespuestaPantNotificacionMultimediaDescargaF", e);
                    }
                    /* Fin Informar del estado del archivo */
                    if (systemEventsEnabled) {
                        eventLog.registerEvent(false, 1010, 0, "");
                    }
                    break;
                case 357:
                    showToast(getString(R.string.txt_archivo_no_enviado));
                    resetFileTransfer();
                    if (systemEventsEnabled) {
                        eventLog.registerEvent(false, 1010, 0, "");
                    }
                    break;
            }
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onComandosEnviarArchivos", ex);
            // Any exception answers 350:357, so the peer learns the transfer failed.
            sendMessage("350:357");
        }
    }

    // The one place that changes connectionState, and its order matters: status goes out before
    // phoneName is cleared, so the connection-info screen still sees the old name in the
    // disconnect update. Screen notices, the wake lock, WDEstCon.ppg, a model-specific copy and a
    // broadcast follow.
    private synchronized void setConnectionState(int state) {
        try {
            connectionState = state;
            sendConnectionStatus();
            // Only state 51 keeps the peer name; 50 and 52 empty it.
            if (state!=51){ // No conectado con nadie
                phoneName = "";
            }
            notifyScreensOfState(state);
            updateWakeLock();
            try {
                FileOutputStream mGuardarEstadoConexion = openFileOutput("WDEstCon.ppg", Context.MODE_PRIVATE);
                ObjectOutputStream mEscribirEstadoConexion = new ObjectOutputStream(mGuardarEstadoConexion);
                mEscribirEstadoConexion.writeObject(connectionState);
                mEscribirEstadoConexion.close();
                mGuardarEstadoConexion.close();
            } catch (Exception ex) {
                debugLogger.logError(logTag, "onCambioEstadoConexion", ex);
            }
            try {
                // When the upper-cased model string contains this token, the state is also written
                // to the app's folder on external storage.
                if (Build.MODEL.toUpperCase().contains("AMAZFIT")){
                    saveAmazfitConnectionState(connectionState);
                }
            } catch (Exception ex) {
                debugLogger.logError(logTag, "onCambioEstadoConexion onGuardarEstadoConexionAmazfit", ex);
            }

            try {
                // The new state goes out under "parametro_1" to receivers registered for this
                // action.
                Intent i = new Intent("com.ralveren.watchdroidphone.FILTER_DE_CAMBIO_ESTADO_CONEXION");
                i.putExtra("parametro_1", state);
                sendBroadcast(i);
            } catch (Exception ex) {
                debugLogger.logError(logTag, "onCambioEstadoConexion", ex);
            }
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onCambioEstadoConexion", ex);
        }
    }

    // Restores the two averages; 0 means no sample yet, which updateChargeEstimate treats as a
    // signal to store the first sample without averaging.
    private void loadSharedPreferences(){
        try {
            SharedPreferences mRecuperarPreferenciaGlobal = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            avgDischargeTime = mRecuperarPreferenciaGlobal.getFloat("mTiempoPromedioDescargaPorcentualHistorico", 0);
            avgChargeTime = mRecuperarPreferenciaGlobal.getFloat("mTiempoPromedioCargaPorcentualHistorico", 0);
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onRecuperarDatosSharedPreferences", ex);
        }
    }

    // Writes serviceEnabled as a serialized Boolean that loadServiceState reads in onCreate.
    private void saveServiceState(){
        try {
            FileOutputStream fileOutputStream = openFileOutput("WDEstSer.ppg", Context.MODE_PRIVATE);
            ObjectOutputStream objectOutput = new ObjectOutputStream(fileOutputStream);
            objectOutput.writeObject(serviceEnabled);
            objectOutput.close();
            fileOutputStream.close();
        } catch (Exception ex) {
            debugLogger.logError(logTag, "GuardarMapNotificacionesNoEnviadas", ex);
        }
    }

    // Writes the option string to WDOpc.ppg in this package's folder under external Android/data,
    // replacing any earlier copy; saveOptions only calls it for matching models.
    private void saveAmazfitOptions(String mMensaje){
        try {
            File mSD = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName());
            mSD.mkdirs();

            File mGuardarOpcionesWear = new File(mSD, "WDOpc.ppg");
            // Eliminar si existe
            if (mGuardarOpcionesWear.exists()) {
                mGuardarOpcionesWear.delete();
            }

            FileOutputStream mGuardarMensaje = new FileOutputStream(mGuardarOpcionesWear);
            ObjectOutputStream mEscribirMensaje = new ObjectOutputStream(mGuardarMensaje);
            mEscribirMensaje.writeObject(mMensaje);
            mEscribirMensaje.close();
            mGuardarMensaje.close();
        }catch (Exception e){
            debugLogger.logError(logTag, "onGuardarOpcionesWidgetAmazfit", e);
        }
    }

    // Sends message 2 with the current state to each registered status screen. The main screen
    // also gets serviceEnabled, and the connection-info screen gets the peer's version data and
    // phoneName.
    private synchronized void sendConnectionStatus() {
        try {
            if (mainScreenMessenger!=null){
                Message mMensaje = Message.obtain(null, 2, 0, 0);
                Bundle mParametros = new Bundle();
                mParametros.putBoolean("mEstadoServicioConexiones", serviceEnabled);
                mParametros.putInt("mEstadoConexion", connectionState);
                mMensaje.setData(mParametros);
                mainScreenMessenger.send(mMensaje);
            }
            if (connectionInfoMessenger!=null){
                Message mMensaje = Message.obtain(null, 2, 0, 0);
                Bundle mParametros = new Bundle();
                mParametros.putInt("mEstadoConexion", connectionState);
                mParametros.putString("mVersionNameConectado", remoteVersionName);
                mParametros.putInt("mVersionCodeConectado", remoteVersionCode);
                mParametros.putInt("mVersionAPKConectado", remoteApkVersion);
                mParametros.putString("mNombreTelefono", phoneName);
                mMensaje.setData(mParametros);
                connectionInfoMessenger.send(mMensaje);
            }
            if (qrCodeMessenger!=null) {
                Message mMensaje = Message.obtain(null, 2, 0, 0);
                Bundle mParametros = new Bundle();
                mParametros.putInt("mEstadoConexion", connectionState);
                mMensaje.setData(mParametros);
                qrCodeMessenger.send(mMensaje);
            }
            if (moreOptionsMessenger!=null) {
                Message mMensaje = Message.obtain(null, 2, 0, 0);
                Bundle mParametros = new Bundle();
                mParametros.putInt("mEstadoConexion", connectionState);
                mMensaje.setData(mParametros);
                moreOptionsMessenger.send(mMensaje);
            }
            if (alarmMessenger!=null) {
                Message mMensaje = Message.obtain(null, 2, 0, 0);
                Bundle mParametros = new Bundle();
                mParametros.putInt("mEstadoConexion", connectionState);
                mMensaje.setData(mParametros);
                alarmMessenger.send(mMensaje);
            }
            if (navigationMessenger!=null) {
                Message mMensaje = Message.obtain(null, 2, 0, 0);
                Bundle mParametros = new Bundle();
                mParametros.putInt("mEstadoConexion", connectionState);
                mMensaje.setData(mParametros);
                navigationMessenger.send(mMensaje);
            }
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onEnviarEstadoConexion", ex);
        }
    }

    // Writes one text message to the peer and returns whether it was written: false when the
    // acceptor is missing or not connected, or when write throws. Being synchronized, calls from
    // the main thread and the file-send thread never overlap here.
    private synchronized Boolean sendMessage(String message) {
        boolean mEnviado = false;
        try {
            if (connectionAcceptor != null && connectionAcceptor.connected) {
                mEnviado = messageChannel.write(message);
            }
        } catch (Exception ex3) {
        }
        return mEnviado;
    }

    // Writes the state value to WDEstConAm.ppg in the same external folder as saveAmazfitOptions,
    // replacing any earlier copy.
    private void saveAmazfitConnectionState(int connectionState){
        try {
            File mSD = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName());
            mSD.mkdirs();

            File mGuardarEstadoConexionWear = new File(mSD, "WDEstConAm.ppg");
            // Eliminar si existe
            if (mGuardarEstadoConexionWear.exists()) {
                mGuardarEstadoConexionWear.delete();
            }

            FileOutputStream mGuardarEstadoConexion = new FileOutputStream(mGuardarEstadoConexionWear);
            ObjectOutputStream mEscribirEstadoConexion = new ObjectOutputStream(mGuardarEstadoConexion);
            mEscribirEstadoConexion.writeObject(connectionState);
            mEscribirEstadoConexion.close();
            mGuardarEstadoConexion.close();
        }catch (Exception e){
            debugLogger.logError(logTag, "onGuardarEstadoConexionAmazfit", e);
        }
    }

    // Saves the raw option string to WDOpcStr.ppg for loadOptions, pauses, sends 301 to six
    // screens, and broadcasts the options-changed action.
    private void saveOptions(String mOpcionesStr){
        try {
            FileOutputStream mGuardarOpcionesStr = openFileOutput("WDOpcStr.ppg", Context.MODE_PRIVATE);
            ObjectOutputStream mEscribirOpcionesStr = new ObjectOutputStream(mGuardarOpcionesStr);
            mEscribirOpcionesStr.writeObject(mOpcionesStr);
            mEscribirOpcionesStr.close();
            mGuardarOpcionesStr.close();
        }catch (Exception e){
            debugLogger.logError(logTag, "onGuardarOpcionesStr", e);
        }

        try {
            // The 500 ms pause blocks the calling thread, which for a 300 command from the peer is
            // the main thread.
            Thread.sleep(500);
        }catch (Exception e){

        }

        try {
            Message mMensaje;
// Avisar a las pantallas que cambiaron las opciones
            if (mainScreenMessenger!=null){
                mMensaje = Message.obtain(null, 301, 0, 0);
                mainScreenMessenger.send(mMensaje);
            }
            if (musicMessenger!=null){
                mMensaje = Message.obtain(null, 301, 0, 0);
                musicMessenger.send(mMensaje);
            }
            if (notificationOptionsMessenger!=null){
                mMensaje = Message.obtain(null, 301, 0, 0);
                notificationOptionsMessenger.send(mMensaje);
            }
            if (moreOptionsMessenger!=null){
                mMensaje = Message.obtain(null, 301, 0, 0);
                moreOptionsMessenger.send(mMensaje);
            }
            if (cameraMessenger!=null){
                mMensaje = Message.obtain(null, 301, 0, 0);
                cameraMessenger.send(mMensaje);
            }
            if (navigationMessenger!=null){
                mMensaje = Message.obtain(null, 301, 0, 0);
                navigationMessenger.send(mMensaje);
            }
        }catch (Exception e){
            debugLogger.logError(logTag, "onGuardarOpcionesStr EnvioOpc", e);
        }

        try {
            if (Build.MODEL.toUpperCase().contains("AMAZFIT")){
                saveAmazfitOptions(mOpcionesStr);
            }
            sendBroadcast(new Intent("com.ralveren.watchdroidphone.FILTER_DE_OPCIONES_CAMBIADAS"));
        }catch (Exception e){
            debugLogger.logError(logTag, "onGuardarOpcionesStr onGuardarOpcionesWidgetAmazfit", e);
        }
    }

    // A missing or unreadable file leaves serviceEnabled at its default of true.
    private void loadServiceState(){
        try {
            FileInputStream estadoDeServicioEntrada = openFileInput("WDEstSer.ppg");
            ObjectInputStream estadoDeServicioObj = new ObjectInputStream(estadoDeServicioEntrada);
            Boolean estadoDeServicio = (Boolean) estadoDeServicioObj.readObject();
            estadoDeServicioObj.close();
            estadoDeServicioEntrada.close();
            if (estadoDeServicio!=null) {
                serviceEnabled = estadoDeServicio;
            }
        } catch (Exception ex) {
        }
    }

    // On O and later, creates the channel with IMPORTANCE_NONE before posting. Tapping the
    // notification opens WDPP, and id 1411 makes each later call replace the same notification.
    private void startForegroundNotification(String message) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mCanal = new NotificationChannel("com.ralveren.watchdroidphone", "Watch Droid Service", NotificationManager.IMPORTANCE_NONE);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(mCanal);
            }
            Intent notificationIntent = new Intent(getApplicationContext(), WDPP.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification mNotiticacion = new NotificationCompat.Builder(getApplicationContext(), "com.ralveren.watchdroidphone").setSmallIcon(R.mipmap.icono_reloj_blanco).setContentTitle(getString(R.string.app_name)).setContentText(message).setContentIntent(pendingIntent).setOngoing(true).build();
            startForeground(1411, mNotiticacion);
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onInicioServicioPersistente", ex);
        }
    }

    // ENVIAR MENSAJE CARGA COMPLETADA
    private void sendChargeCompleteMessage() {
        // Sends 1150:1163 with the start time once per full charge while option 1600 is on. It is
        // called when the level first reaches full and again on each new connection.
        try {
            if (chargingActive) {
                if (!chargeCompleteSent) {
                    if (Boolean.parseBoolean(options.getOption(1600))) {
                        chargeCompleteSent = sendMessage("1150:1163:" + String.valueOf(chargeStartTime));
                    }
                }
            }
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onVerificarEnvioMensajeCargaCompleta", ex);
        }
    }
    // Applies options 1400 and 1401 (pulse alarm and interval) and 1310 (steps alarm) by comparing
    // them with the last applied values, and only reschedules or cancels on a difference. Nothing
    // runs while option 1401 is blank. Enabling cancels the old alarm first and waits 500 ms
    // before scheduling.
    private void checkSportAlarms() {
        try {
            if (options!=null){
                if (!options.getOption(1401).trim().equals("")) {
                    try {
                        // If the pulse alarm is already on with interval 30 and the options still
                        // say true and 30, nothing happens. If the interval changes to 15, the old
                        // alarm is cancelled and a new one is scheduled with 15.
                        if ((sportPulseAlarmEnabled != Boolean.parseBoolean(options.getOption(1400)) || pulseAlarmInterval != Integer.parseInt(options.getOption(1401)))) {
                            if (Boolean.parseBoolean(options.getOption(1400))) {
                                try {
                                    AlarmManager mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                    Intent intentCancel = new Intent(getApplicationContext(), WDAgendaRegistroPulsos.class);
                                    PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(getApplicationContext(), 0, intentCancel, PendingIntent.FLAG_UPDATE_CURRENT);
                                    mAlarmManager.cancel(pendingIntentCancel);
                                    Thread.sleep(500);
                                } catch (Exception ex) {
                                    debugLogger.logError(logTag, "onRevisarOpcionServicioRegistroDeportivoPulso - Cancelo", ex);
                                }
                                pulseAlarmInterval = Integer.parseInt(options.getOption(1401));
                                new WDAgendaRegistroPulsos().scheduleNextPulse(getApplicationContext(), pulseAlarmInterval);
                                sportPulseAlarmEnabled = true;
                            } else {
                                AlarmManager mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                Intent intentCancel = new Intent(getApplicationContext(), WDAgendaRegistroPulsos.class);
                                PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(getApplicationContext(), 9999, intentCancel, PendingIntent.FLAG_UPDATE_CURRENT);
                                mAlarmManager.cancel(pendingIntentCancel);
                                sportPulseAlarmEnabled = false;
                            }
                        }
                    } catch (Exception ex) {
                        debugLogger.logError(logTag, "onRevisarOpcionServicioRegistroDeportivo Pulso", ex);
                    }
                    try {
                        if (stepsAlarmEnabled != Boolean.parseBoolean(options.getOption(1310))) {
                            if (Boolean.parseBoolean(options.getOption(1310))) {
                                try {
                                    AlarmManager mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                    Intent intentCancel = new Intent(getApplicationContext(), WDAgendaRegistroPasos.class);
                                    PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(getApplicationContext(), 8888, intentCancel, PendingIntent.FLAG_UPDATE_CURRENT);
                                    mAlarmManager.cancel(pendingIntentCancel);
                                    Thread.sleep(500);
                                } catch (Exception ex) {
                                    debugLogger.logError(logTag, "onRevisarOpcionServicioRegistroDeportivo Pasos-Cancelo", ex);
                                }
                                new WDAgendaRegistroPasos().scheduleAlarm(getApplicationContext());
                                stepsAlarmEnabled = true;
                            } else {
                                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                Intent intent = new Intent(getApplicationContext(), WDAgendaRegistroPasos.class);
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 8888, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                alarmManager.cancel(pendingIntent);
                                stepsAlarmEnabled = false;
                            }
                        }
                    } catch (Exception ex) {
                        debugLogger.logError(logTag, "onRevisarOpcionServicioRegistroDeportivo Pasos", ex);
                    }
                }
            }
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onRevisarOpcionServicioRegistroDeportivo", ex);
        }
    }

    // Schedules WDVS when option 312 turns on, and cancels its broadcast PendingIntent (request
    // code 0) when it turns off; an unchanged option does nothing.
    private void checkVerificationService() {
        try {
            if (options!=null) {
                if (Boolean.parseBoolean(options.getOption(312)) != verifyServiceEnabled) {
                    if (Boolean.parseBoolean(options.getOption(312))) {
                        new WDVS().scheduleWakeup(getApplicationContext());
                        verifyServiceEnabled = true;
                    } else {
                        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        Intent intent = new Intent(getApplicationContext(), WDVS.class);
// CANCEL IT
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.cancel(pendingIntent);
                        verifyServiceEnabled = false;
                    }
                }
            }
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onRevisarOpcionVerificarServicio", ex);
        }
    }

    // Starts listening only when the service is enabled, the state is 50, and a Bluetooth adapter
    // exists and is on. stopServer first clears any old threads, then the new acceptor starts and
    // the state becomes 52. Status is sent to screens in every case.
    private synchronized void startServer() {
        try {
            sendConnectionStatus();
            if (serviceEnabled) { // Verifico que este encendido...
                if (connectionState == 50) { // Debe estar la conexion desconectada
                    BluetoothAdapter mAdaptadorBluetooth = BluetoothAdapter.getDefaultAdapter();
                    if (mAdaptadorBluetooth != null) {
                        if (mAdaptadorBluetooth.isEnabled()) {
                            synchronized (this) {
                                stopServer();
                                connectionAcceptor = new BluetoothServerThread(connectionHandler);
                                connectionAcceptor.start();
                                setConnectionState(52);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onInicioServidor", ex);
        }
    }

    // Shows a long toast; any failure is ignored, since the toast is only informational.
    private void showToast(String message) {
        try {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
        }
    }

    // Reads option 15; missing options or an unparsable value give false.
    private boolean shouldVibrate() {
        try {
            if (options!=null) {
                if (options.getOption(15) != null) {
                    if (Boolean.parseBoolean(options.getOption(15))) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onVerificaVibrarConectarDesconectar", ex);
        }
        return false;
    }

    // Decides whether to alert about an upcoming manoeuvre. A new icon arms
    // navigationDirectionChanged; then the first text is decoded and split on "-", and the part
    // before it is reduced to digits and compared with option 504. The first time the distance is
    // within the limit after arming, the flag is consumed and vibration, 1109 and a possible
    // screen wake-up follow.
    private synchronized void handleNavigationDirectionChange() {
        try {
            try {
                if (!lastNavigationIcon.equals(navigationIconBase64)){
                    navigationDirectionChanged = true;
                    lastNavigationIcon = navigationIconBase64;
                }
            } catch (Exception ex) {
                debugLogger.logError(logTag, "onNavegacionVerificoCambioDireccion-mNavegacionIconoDireccionBase64", ex);
            }

            try {
                String mTextoEnviado = "";
                try {
                    mTextoEnviado = new String(Base64.decode(navigationText1Base64, Base64.DEFAULT));
                } catch (Exception ex) {
                    debugLogger.logError(logTag, "onNavegacionVerificoCambioDireccion mNavegacionTexto1Base64", ex);
                }

                String[] mMatrizTexto = mTextoEnviado.split("-");
                // A first text of "150 -..." gives the digits 150; with option 504 set to 200 the
                // alert fires once. Text without "-" returns here with no check.
                if (mMatrizTexto.length < 2) { // No se debe realizar la verificacion de cambio de texto si no posee distancia
                    return;
                }

                String mDistanciaTexto;
                if(mMatrizTexto[0] != null){
                    mDistanciaTexto = mMatrizTexto[0];
                }else{
                    mDistanciaTexto = "";
                }

                String mTextoSoloNumeros = mDistanciaTexto.replaceAll("\\D+","");
                try {
                    // A distance containing "." is not parsed; instead it re-arms the flag.
                    if (!mDistanciaTexto.contains(".")) {
                        // Avisar el cambio de direccion al acercarse a la distancia configurada
                        int mDistanciaInt = Integer.parseInt(mTextoSoloNumeros.trim());
                        int mDistanciaMinimaInt = Integer.parseInt(options.getOption(504));
                        if (mDistanciaInt <= mDistanciaMinimaInt) {
                            if (!navigationDirectionChanged){
                                return;
                            }else{
                                navigationDirectionChanged = false;
                            }
                            if (navigationMessenger != null) {
                                if (Boolean.parseBoolean(options.getOption(503))) {
                                    int mCantidadVecesVibrar = 0;
                                    try {
                                        mCantidadVecesVibrar = Integer.parseInt(options.getOption(506));
                                    } catch (Exception ex) {
                                        debugLogger.logError(logTag, "onNavegacionVerificoCambioDireccion mCantVecesVibrar", ex);
                                    }
                                    try {
                                        Vibrator mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                                        if (mVibrator != null) {
                                            long[] pattern = new long[(mCantidadVecesVibrar * 2) + 1];
                                            pattern[0] = 0;
                                            for (int i = 1; i < pattern.length - 1; i += 1) {
                                                pattern[i] = 200;
                                                i += 1;
                                                pattern[i] = 100;
                                            }
                                            mVibrator.vibrate(pattern, -1);
                                        }
                                    } catch (Exception ex) {
                                        debugLogger.logError(logTag, "onNavegacionVerificoCambioDireccion mVibrator", ex);
                                    }
                                    if (Boolean.parseBoolean(options.getOption(505))) {
                                        Message mMensaje;
                                        if (navigationMessenger != null) {
                                            try {
                                                mMensaje = Message.obtain(null, 1109, 0, 0);
                                                navigationMessenger.send(mMensaje);
                                            } catch (Exception ex) {
                                            }
                                        }

                                        // Waking the screen through WDPMP 706 requires option 505
                                        // on, option 501 off, a registered navigation screen, and
                                        // the screen currently off.
                                        if (navigationMessenger!=null && !Boolean.parseBoolean(options.getOption(501)) && Boolean.parseBoolean(options.getOption(505))) {
                                            PowerManager mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                            boolean mPantallaEncendida = mPM.isInteractive();
                                            if (!mPantallaEncendida) {
                                                try {
                                                    // Encender la pantalla
                                                    Intent mIntentInicioVentana = new Intent(getApplicationContext(), WDPMP.class);
                                                    mIntentInicioVentana.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    Bundle mParametrosMensaje = new Bundle();
                                                    mParametrosMensaje.putInt("parametro_1", 706);
                                                    mIntentInicioVentana.putExtras(mParametrosMensaje);
                                                    startActivity(mIntentInicioVentana);
                                                }catch (Exception ex){
                                                    debugLogger.logError(logTag, "onNavegacionVerificoCambioDireccion-ENCENDER_PANTALLA", ex);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (!navigationDirectionChanged) {
                            navigationDirectionChanged = true;
                        }
                    }
                } catch (Exception ex) {
                    debugLogger.logError(logTag, "onNavegacionVerificoCambioDireccion mDistanciaInt", ex);
                }
            } catch (Exception ex) {
                debugLogger.logError(logTag, "mMessage mMatrizTexto1", ex);
            }
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onNavegacionVerificoCambioDireccion", ex);
        }
    }

    // Maps the language code in option 120 to a Locale and serializes it to WDLocale.ppg. Unknown
    // codes keep the current configuration locale; "zh-rTW" gives zh_TW.
    private void saveLocale(){
        try {
// Guardar el lenguaje actual
            if (options!=null){
                String mLang = options.getOption(120);
                Locale LocaleBckup = getResources().getConfiguration().locale;
                LocaleBckup = mLang.equals("ar") ? new Locale("ar", "AR") : LocaleBckup;
                LocaleBckup = mLang.equals("ca") ? new Locale("ca", "CA") : LocaleBckup;
                LocaleBckup = mLang.equals("cs") ? new Locale("cs", "CS") : LocaleBckup;
                LocaleBckup = mLang.equals("de") ? new Locale("de", "DE") : LocaleBckup;
                LocaleBckup = mLang.equals("el") ? new Locale("el", "EL") : LocaleBckup;
                LocaleBckup = mLang.equals("es") ? new Locale("es", "ES") : LocaleBckup;
                LocaleBckup = mLang.equals("en") ? new Locale("en", "EN") : LocaleBckup;
                LocaleBckup = mLang.equals("fr") ? new Locale("fr", "FR") : LocaleBckup;
                LocaleBckup = mLang.equals("hi") ? new Locale("hi", "HI") : LocaleBckup;
                LocaleBckup = mLang.equals("hu") ? new Locale("hu", "HU") : LocaleBckup;
                LocaleBckup = mLang.equals("in") ? new Locale("in", "IN") : LocaleBckup;
                LocaleBckup = mLang.equals("it") ? new Locale("it", "IT") : LocaleBckup;
                LocaleBckup = mLang.equals("iw") ? new Locale("iw", "IW") : LocaleBckup;
                LocaleBckup = mLang.equals("ja") ? new Locale("ja", "JA") : LocaleBckup;
                LocaleBckup = mLang.equals("ko") ? new Locale("ko", "KO") : LocaleBckup;
                LocaleBckup = mLang.equals("lt") ? new Locale("lt", "LT") : LocaleBckup;
                LocaleBckup = mLang.equals("nl") ? new Locale("nl", "NL") : LocaleBckup;
                LocaleBckup = mLang.equals("pl") ? new Locale("pl", "PL") : LocaleBckup;
                LocaleBckup = mLang.equals("pt") ? new Locale("pt", "PT") : LocaleBckup;
                LocaleBckup = mLang.equals("ro") ? new Locale("ro", "RO") : LocaleBckup;
                LocaleBckup = mLang.equals("ru") ? new Locale("ru", "RU") : LocaleBckup;
                LocaleBckup = mLang.equals("sl") ? new Locale("sl", "SL") : LocaleBckup;
                LocaleBckup = mLang.equals("tr") ? new Locale("tr", "TR") : LocaleBckup;
                LocaleBckup = mLang.equals("vi") ? new Locale("vi", "VI") : LocaleBckup;
                LocaleBckup = mLang.equals("zh") ? new Locale("zh", "CH") : LocaleBckup;
                LocaleBckup = mLang.equals("zh-rTW") ? new Locale("zh", "TW") : LocaleBckup;
                FileOutputStream mGuardarIdioma = openFileOutput("WDLocale.ppg", Context.MODE_PRIVATE);
                ObjectOutputStream mEscribirIdioma = new ObjectOutputStream(mGuardarIdioma);
                mEscribirIdioma.writeObject(LocaleBckup);
                mEscribirIdioma.close();
                mGuardarIdioma.close();
            }
        }catch (Exception ex){
            debugLogger.logError(logTag, "onVerificarLenguaje", ex);
        }
    }

    // Builds a Base64 folder listing: entries sorted by upper-cased name, folders (type 1) before
    // files (type 2), each name followed by the type separators. An empty, missing or unreadable
    // folder yields one placeholder "S/D" entry with type 99, and an exception yields "".
    private String listFolderContents(String mRuta){
        String mContenidoCarpetaBase64 = "";
        String mContenidoCarpeta;
        try {
            File list[] = new File(mRuta).listFiles();
            mContenidoCarpeta = "S/D////WD_SEP_AR_DI////99////WD_SEP_AR_DI_TIPO////";
            if (list!=null) {
                if (list.length > 0) {
                    // Ordenar los archivos
                    Arrays.sort(list, new Comparator<File>() {
                        @Override
                        public int compare(File o1, File o2) {
                            return o1.getName().toUpperCase().compareTo(o2.getName().toUpperCase());
                        }
                    });

                    mContenidoCarpeta = ""; // Restear la cadena
                    // Primero las carpetas y luego los archivos
                    for (File f : list) {
                        if (f.isDirectory()) {
                            mContenidoCarpeta = mContenidoCarpeta + f.getName() + "////WD_SEP_AR_DI////1////WD_SEP_AR_DI_TIPO////";
                        }
                    }

                    for (File f : list) {
                        if (f.isFile()) {
                            mContenidoCarpeta = mContenidoCarpeta + f.getName() + "////WD_SEP_AR_DI////2////WD_SEP_AR_DI_TIPO////";
                        }
                    }
                }
            }
        }catch (Exception ex){
            debugLogger.logError(logTag, "onObtenerContenidoCarpeta", ex);
            return mContenidoCarpetaBase64;
        }
        try {
            mContenidoCarpetaBase64 = Base64.encodeToString(mContenidoCarpeta.getBytes("UTF-8"), Base64.DEFAULT);
        }catch (Exception ex){
        }
        return mContenidoCarpetaBase64;
    }

    // Starts the channel's thread only while the acceptor reports connected; connectionHandler
    // case 3 calls it right after building the channel.
    private synchronized void startListening() {
        try {
            if (connectionAcceptor != null) {
                if (connectionAcceptor.connected) {
                    messageChannel.start();
                }
            }
        } catch (Exception ex) {
            debugLogger.logError(logTag, "onQuedoEscuchando", ex);
        }
    }

    // Deletes the temporary APK. If WDABTxAct.ppg holds true, it writes false and turns Bluetooth
    // on when it is off, so one pending flag triggers this only once.
    private void cleanupOnStart(){
        try {
            // Eliminar la APK
            File mApkBorrar = new File("WatchDroidAssistantTmp.apk");
            if (mApkBorrar.exists()) {
                mApkBorrar.delete();
            }
            // Fin - Eliminar la APK
        }catch (Exception ex) {

        }

        try {
            // Existe actualizacion pendiente de la APK
            FileInputStream mUltimaActualizacionEntrada = openFileInput("WDABTxAct.ppg");
            ObjectInputStream mUltimoUltimaActualizacionObj = new ObjectInputStream(mUltimaActualizacionEntrada);
            Boolean mActualizacionPendiente = (Boolean) mUltimoUltimaActualizacionObj.readObject();
            mUltimoUltimaActualizacionObj.close();
            mUltimaActualizacionEntrada.close();

            if (mActualizacionPendiente!=null) {
                if (mActualizacionPendiente) {
                    FileOutputStream mGuardarRespuestaDeActualizacionExito = openFileOutput("WDABTxAct.ppg", Context.MODE_PRIVATE);
                    ObjectOutputStream mEscribirRespuestaDeActualizacionExito = new ObjectOutputStream(mGuardarRespuestaDeActualizacionExito);
                    mEscribirRespuestaDeActualizacionExito.writeObject(Boolean.FALSE);
                    mEscribirRespuestaDeActualizacionExito.close();
                    mGuardarRespuestaDeActualizacionExito.close();

                    BluetoothAdapter mAdaptadorBluetooth = BluetoothAdapter.getDefaultAdapter();
                    if (mAdaptadorBluetooth != null) {
                        if (!mAdaptadorBluetooth.isEnabled()) {
                            mAdaptadorBluetooth.enable();
                        }
                    }
                }
            }
            // Fin - Existe actualizacion pendiente de la APK
        }catch (Exception ex) {

        }
    }

    // Always creates an OptionsStore, then fills it from WDOpcStr.ppg. A missing file leaves the
    // store empty but non-null, and both event flags stay false.
    private void loadOptions() {
        try {
            options = new OptionsStore(getApplicationContext());
            FileInputStream mDatosEntrada = openFileInput("WDOpcStr.ppg");
            ObjectInputStream mDatosLeidos = new ObjectInputStream(mDatosEntrada);
            String mDatos = (String)  mDatosLeidos.readObject();
            mDatosLeidos.close();
            mDatosEntrada.close();
            if (mDatos!=null) {
                options.setOptions(mDatos);
                systemEventsEnabled = Boolean.parseBoolean(options.getOption(1520));
                navigationEventsEnabled = Boolean.parseBoolean(options.getOption(1530));
            }
        } catch (Exception ex2) {
        }
    }

    // Returns 0 when the file is missing or unreadable, which is how a first navigation start
    // begins counting.
    private int loadNavigationCount(){
        try {
            FileInputStream mDatosEntrada = openFileInput("WDNoMasNotNav.ppg");
            ObjectInputStream mDatosLeidos = new ObjectInputStream(mDatosEntrada);
            int mCantidadPruebas = (Integer) mDatosLeidos.readObject();
            mDatosLeidos.close();
            mDatosEntrada.close();
            return mCantidadPruebas;
        } catch (Exception ex2) {
            return 0;
        }
    }
}

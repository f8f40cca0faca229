package com.ralveren.watchdroidassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.widget.ImageView;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

// El enlace con el telefono: servicio de conexion, encendido/apagado desde la pantalla principal y opciones.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommAdapter.class)
public class ConnectionJobsTest {

    /**
     * Reads one Java-serialized object from the app's private files, where the service keeps its
     * state.
     */
    private static Object readFile(String name) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(AndroidSystem.app().openFileInput(name))) {
            return in.readObject();
        }
    }

    private static WDPP mainScreen() {
        WDPP main = Robolectric.buildActivity(WDPP.class).setup().get();
        Phone.idle(0);
        return main;
    }

    private static int background(WDPP main, int id) {
        // The resource id the background was created from tells the button styles apart.
        return shadowOf(((ImageView) main.findViewById(id)).getBackground()).getCreatedFromResId();
    }

    @Test
    public void linksWithThePhoneSendsTheHandshakeAndSavesItsOptions() throws Exception {
        Phone phone = AndroidSystem.bootAndConnect();

        // The boot's sticky battery: 80, unplugged (10).
        assertEquals("35:36:80:10", phone.receive("35:36", 5000));
        // 20:23 fields: 4 protocol 15, 5 manufacturer and 6 model in UTF-8 Base64, 7 normal, 8 SDK
        // level.
        String[] version = phone.receive("20:23", 5000).split(":");
        assertEquals("15", version[4]);
        assertEquals(Build.MANUFACTURER, new String(Base64.decode(version[5], Base64.DEFAULT), "UTF-8"));
        assertEquals(Build.MODEL, new String(Base64.decode(version[6], Base64.DEFAULT), "UTF-8"));
        assertEquals("normal", version[7]);
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), version[8]);
        // Link state file: 51 while linked, 50 when lost or turned off, 52 when listening again.
        assertEquals(51, readFile("WDEstCon.ppg"));

        phone.sendOptions("12:25");
        Phone.idle(300);
        // The options 12:25 are stored after the 300:62:false prefix.
        assertEquals("300:62:false:12:25", readFile("WDOpcStr.ppg"));
    }

    @Test
    public void listensAgainAfterTheLinkIsLostAndFollowsBluetooth() throws Exception {
        Phone phone = AndroidSystem.bootAndConnect();
        assertNotNull(phone.receive("20:23", 5000));

        phone.disconnect();
        // Idle lets the lost-link message reach the service before the state file is read.
        Phone.idle(300);
        assertEquals(50, readFile("WDEstCon.ppg"));
        Phone again = Phone.connect(5000);
        assertNotNull(again.receive("35:36", 5000));
        assertEquals(51, readFile("WDEstCon.ppg"));

        AndroidSystem.bluetooth(false);
        assertEquals(50, readFile("WDEstCon.ppg"));
        AndroidSystem.bluetooth(true);
        assertEquals(52, readFile("WDEstCon.ppg"));
        assertNotNull(Phone.connect(5000).receive("20:23", 5000));
    }

    @Test
    public void theWatchdogRestartsTheServiceWhenOption312IsOn() throws Exception {
        Phone phone = AndroidSystem.bootAndConnect();
        // Option 312 arms an alarm; firing its PendingIntent must start WDS again.
        phone.sendOptions("312:true");
        Phone.idle(300);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) AndroidSystem.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        alarm.operation.send();
        Phone.idle(0);
        Intent restarted = shadowOf(AndroidSystem.app()).getNextStartedService();
        assertEquals(WDS.class.getName(), restarted.getComponent().getClassName());
    }

    @Test
    public void theCentreButtonTurnsTheServiceOffAndOn() throws Exception {
        AndroidSystem.boot();
        WDPP main = mainScreen();
        assertEquals(R.drawable.estilo_boton_redondo_3d_amarillo, background(main, R.id.imageViewPantGenericaLinCentCent));

        main.findViewById(R.id.imageViewPantGenericaLinCentCent).performClick();
        // Turning the service off needs the dialog's confirmation; turning it back on below needs
        // none.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle(0);
        assertEquals(false, readFile("WDEstSer.ppg"));
        assertEquals(50, readFile("WDEstCon.ppg"));
        assertEquals(R.mipmap.icono_serv_apagado,
                shadowOf(((ImageView) main.findViewById(R.id.imageViewPantGenericaLinCentCent)).getDrawable()).getCreatedFromResId());

        main.findViewById(R.id.imageViewPantGenericaLinCentCent).performClick();
        Phone.idle(0);
        assertEquals(true, readFile("WDEstSer.ppg"));
        assertEquals(52, readFile("WDEstCon.ppg"));
    }

    @Test
    public void theFirstTimeDialogShowsOnlyUntilThePhoneSendsOptions() throws Exception {
        Phone phone = AndroidSystem.bootAndConnect();
        mainScreen();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(AndroidSystem.app().getString(R.string.txt_pant_principal_primera_vez), shadowOf(first).getMessage());
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle(0);
        assertEquals(WDPQRC.class.getName(), shadowOf(AndroidSystem.app()).getNextStartedActivity().getComponent().getClassName());

        phone.sendOptions("");
        Phone.idle(300);
        // Forgets earlier dialogs so the latest one belongs to the second main screen.
        ShadowAlertDialog.reset();
        mainScreen();
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        // Another dialog may show, as long as it is not the first-time one.
        assertTrue(later == null || !AndroidSystem.app().getString(R.string.txt_pant_principal_primera_vez).equals(shadowOf(later).getMessage()));
    }

    @Test
    public void aLinkWhoseStreamsDoNotOpenIsReportedLostAndItsThreadEnds() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothSocket socket = shadowOf(adapter.listenUsingRfcommWithServiceRecord("prueba", UUID.randomUUID()))
                .deviceConnected(adapter.getRemoteDevice(Phone.ADDRESS));
        // Bytes without the expected header make the stream setup fail.
        shadowOf(socket).getInputStreamFeeder().write("sin cabecera".getBytes("UTF-8"));
        List<Integer> received = new ArrayList<>();
        ConnectionThread thread = new ConnectionThread(socket, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(msg.what);
            }
        });
        thread.start();
        // Bounded join; the thread must end by itself after the error.
        thread.join(2000);
        Phone.idle(0);
        assertFalse(thread.isAlive());
        assertEquals(Arrays.asList(6, 4), received); // aviso del error, conexion perdida
    }
}

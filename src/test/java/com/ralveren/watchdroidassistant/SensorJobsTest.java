package com.ralveren.watchdroidassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

// Consultas de sensores y permisos (1500:1510/1512/1520/1521/1530), sesion manual de pulso WDSDRPM
// (1500:1540/1551/1545/1550) y registros automaticos de pasos y pulso por alarma.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommAdapter.class)
public class SensorJobsTest {

    private final Sensor steps = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    private final Sensor heart = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);

    @Before
    public void sensors() {
        shadowOf(sensorManager()).addSensor(steps);
        shadowOf(sensorManager()).addSensor(heart);
    }

    private static SensorManager sensorManager() {
        return (SensorManager) AndroidSystem.app().getSystemService(Context.SENSOR_SERVICE);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) AndroidSystem.app().getSystemService(Context.ALARM_SERVICE));
    }

    private static void feed(Sensor sensor, float value) {
        // Idling runs the main-looper work triggered by the event, such as the send to the phone.
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{value}).build());
        Phone.idle(0);
    }

    /** El reloj contesta en orden: cuando llega el 35:38 ya atendio lo enviado antes. */
    private static void sync(Phone phone) throws Exception {
        phone.send("35:38");
        assertNotNull(phone.receive("35:38", 5000));
    }

    /** Crea y arranca, como Android, el siguiente servicio que pidio la app. */
    private static <T extends Service> ServiceController<T> startNext(Class<T> type) {
        // getNextStartedService consumes the queue, so each call returns the following request.
        Intent intent = shadowOf(AndroidSystem.app()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Robolectric does not start services itself. The test builds the service from the app's
        // own intent, with flags 0 and startId 1.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Android informa los servicios en marcha (ActivityManager.getRunningServices). */
    private static void running(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(AndroidSystem.app(), service);
            list.add(info);
        }
        // Robolectric tracks no running services. The app's checks see only this list.
        shadowOf((ActivityManager) AndroidSystem.app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    private static int count(int type) {
        EventRecordStore store = new EventRecordStore(AndroidSystem.app());
        // The clause is appended to the query, so it must begin with " AND ".
        int n = store.countUnsynced(" AND tipo_evento = " + type);
        store.close();
        return n;
    }

    private static String[] record(String manualSync) {
        // Fields are split on ;SDE;. Field 2 is a type code (610 for steps, 510 for pulse), field
        // 3 the value, and field 4 the session.
        return manualSync.substring("1150:1153:".length()).split(";SDE;");
    }

    @Test
    public void phoneQueriesPermissionsAndSensorsAndReadsTheSteps() throws Exception {
        Phone phone = AndroidSystem.link("");
        phone.send("1500:1510");
        // 1510 is answered directly; no service is started.
        assertEquals("1500:1510:true", phone.receive("1500:1510", 5000));

        phone.send("1500:1520");
        // Waiting for 35:38 ensures the service request for 1520 has already been made before
        // startNext reads it.
        sync(phone);
        startNext(WDSDDOL.class);
        assertEquals("1500:1520:true", phone.receive("1500:1520", 5000));

        phone.send("1500:1521");
        sync(phone);
        startNext(WDSDDOL.class);
        feed(steps, 4000);
        String[] reading = record(phone.receive("1150:1153", 5000));
        assertEquals("610", reading[2]);
        assertEquals("4000", reading[3]);
        // One step reading adds one unsynced event of type 320 and one of type 330.
        assertEquals(1, count(320));
        assertEquals(1, count(330));
    }

    @Test
    public void sensorQueriesAnswerFalseWithoutTheSensorOrThePermission() throws Exception {
        shadowOf(sensorManager()).removeSensor(steps);
        shadowOf(sensorManager()).removeSensor(heart);
        Phone phone = AndroidSystem.link("");
        // Without the step sensor, 1521 is answered with the 1520 code, not its own.
        String[][] answers = {{"1520", "1500:1520:false"}, {"1521", "1500:1520:false"}, {"1530", "1500:1530:false"}};
        for (String[] query : answers) {
            phone.send("1500:" + query[0]);
            sync(phone);
            startNext(WDSDDOL.class);
            // The prefix 1500:15 matches every answer code, so the test can check which one
            // arrives.
            assertEquals(query[1], phone.receive("1500:15", 5000));
        }

        shadowOf(AndroidSystem.app()).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        phone.send("1500:1520");
        sync(phone);
        startNext(WDSDDOL.class);
        // With the permission refused, 1520 answers 1510:false. The permission answer comes before
        // the sensor answer.
        assertEquals("1500:1510:false", phone.receive("1500:15", 5000));
    }

    @Test
    public void stepCounterCheckEndsItsService() throws Exception {
        Phone phone = AndroidSystem.link("");
        phone.send("1500:1520");
        sync(phone);
        ServiceController<WDSDDOL> service = startNext(WDSDDOL.class);
        assertEquals("1500:1520:true", phone.receive("1500:1520", 5000));
        // The service stops itself once it has answered; nothing else stops it.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stepReadingWithoutTheSensorEndsItsService() throws Exception {
        shadowOf(sensorManager()).removeSensor(steps);
        Phone phone = AndroidSystem.link("");
        phone.send("1500:1521");
        sync(phone);
        ServiceController<WDSDDOL> service = startNext(WDSDDOL.class);
        assertEquals("1500:1520:false", phone.receive("1500:1520", 5000));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void refusedActivityPermissionsOpenThePromptThatAnswersThePhone() throws Exception {
        Phone phone = AndroidSystem.link("");
        shadowOf(AndroidSystem.app()).denyPermissions(Manifest.permission.BODY_SENSORS, Manifest.permission.ACTIVITY_RECOGNITION);
        phone.send("1500:1510");
        assertEquals("1500:1510:false", phone.receive("1500:1510", 5000));

        WDSVPDPa prompt = AndroidSystem.launchNext();
        String[] asked = shadowOf(prompt).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);
        // Robolectric shows no system dialog, so the result is delivered by hand.
        prompt.onRequestPermissionsResult(1411, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("1500:1511:false", phone.receive("1500:1511", 5000));
        assertTrue(prompt.isFinishing());
        assertEquals(prompt.getString(R.string.txt_sin_permisos_seguimiento_actividad), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedBodySensorPermissionOpensItsPromptAndAGrantIsReported() throws Exception {
        Phone phone = AndroidSystem.link("");
        shadowOf(AndroidSystem.app()).denyPermissions(Manifest.permission.BODY_SENSORS);
        phone.send("1500:1512");
        assertEquals("1500:1512:false", phone.receive("1500:1512", 5000));

        WDSVPDPu prompt = AndroidSystem.launchNext();
        String[] asked = shadowOf(prompt).getLastRequestedPermission().requestedPermissions;
        assertEquals(Collections.singletonList(Manifest.permission.BODY_SENSORS), Arrays.asList(asked));
        // Granted before the callback, so a re-check inside the prompt sees the permission
        // granted.
        shadowOf(AndroidSystem.app()).grantPermissions(Manifest.permission.BODY_SENSORS);
        prompt.onRequestPermissionsResult(1411, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("1500:1511:true", phone.receive("1500:1511", 5000));
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void permissionPromptsWithThePermissionsAlreadyGrantedAnswerAndClose() throws Exception {
        Phone phone = AndroidSystem.link("");
        // Opened directly, with nothing denied, the prompt answers 1511:true and closes without
        // asking.
        WDSVPDPa prompt = Robolectric.buildActivity(WDSVPDPa.class).setup().get();
        assertEquals("1500:1511:true", phone.receive("1500:1511", 5000));
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void bodySensorPromptWithThePermissionAlreadyGrantedAnswersAndCloses() throws Exception {
        Phone phone = AndroidSystem.link("");
        WDSVPDPu prompt = Robolectric.buildActivity(WDSVPDPu.class).setup().get();
        assertEquals("1500:1511:true", phone.receive("1500:1511", 5000));
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void refusedStorageOpensThePromptForReadAndWrite() throws Exception {
        Phone phone = AndroidSystem.link("");
        shadowOf(AndroidSystem.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        phone.send("370:371");
        // A refused storage check answers 370:372:359 and then opens the prompt.
        assertEquals("370:372:359", phone.receive("370:372", 5000));

        WDSPEA prompt = AndroidSystem.launchNext();
        String[] asked = shadowOf(prompt).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);
        prompt.onRequestPermissionsResult(1411, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(prompt.isFinishing());
        assertEquals(prompt.getString(R.string.txt_mensaje_sin_permisos_lectura_escritura), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStoragePromptClosesWhenThePermissionsWereGrantedMeanwhile() throws Exception {
        Phone phone = AndroidSystem.link("");
        shadowOf(AndroidSystem.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        phone.send("370:371");
        assertEquals("370:372:359", phone.receive("370:372", 5000));

        // Granted before the prompt starts, so it must close without asking again.
        shadowOf(AndroidSystem.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        WDSPEA prompt = AndroidSystem.launchNext();
        assertNull(shadowOf(prompt).getLastRequestedPermission());
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void manualPulseSessionSendsReadingsAnswersItsStatusAndStopsOnRequest() throws Exception {
        // 1540 takes two numbers, here 0 and 10. The timed test sends 30000:0 and ends on an
        // alarm; the 0:2 test ends after its readings.
        Phone phone = AndroidSystem.link("1402:20000");
        phone.send("1500:1540:0:10");
        sync(phone);
        ServiceController<WDSDRPM> service = startNext(WDSDRPM.class);
        // Status queries report the session only while the service appears in this list. Before
        // the start, 1551 answers 1556:0.
        running(WDSDRPM.class);
        // Field 3 of 1500:1551:1557:<session> is the session id, which every reading repeats.
        String session = phone.receive("1500:1551:1557", 5000).split(":")[3];

        feed(heart, 72);
        String[] reading = record(phone.receive("1150:1153", 5000));
        assertEquals("510", reading[2]);
        assertEquals("72", reading[3]);
        assertEquals(session, reading[4]);

        phone.send("1500:1551");
        assertEquals("1500:1551:1557:" + session, phone.receive("1500:1551", 5000));
        phone.send("1500:1545");
        sync(phone);
        // 1545 makes the app stop the service, but Robolectric does not destroy it. destroy() runs
        // the teardown that sends 1550.
        assertEquals(WDSDRPM.class.getName(), shadowOf(AndroidSystem.app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals("1500:1550", phone.receive("1500:1550", 5000));
        assertEquals(1, count(505));
        assertEquals(1, count(515));
        // Ending the session must unregister the heart rate listener.
        assertTrue(shadowOf(sensorManager()).getListeners().isEmpty());
    }

    @Test
    public void manualPulseSessionEndsAfterItsReadingsAndIsNotStartedTwice() throws Exception {
        Phone phone = AndroidSystem.link("1402:20000");
        phone.send("1500:1551");
        assertEquals("1500:1551:1556:0", phone.receive("1500:1551", 5000));
        phone.send("1500:1540:0:2");
        sync(phone);
        startNext(WDSDRPM.class);
        running(WDSDRPM.class);
        String session = phone.receive("1500:1551:1557", 5000).split(":")[3];

        phone.send("1500:1540:0:2");
        // A second start while the session runs answers 1557 with the current session instead of
        // starting another.
        assertEquals("1500:1557:" + session, phone.receive("1500:1557", 5000));
        for (int ppm : new int[]{70, 71, 72}) feed(heart, ppm);
        assertEquals("1500:1550", phone.receive("1500:1550", 5000));
        // Three readings, 70, 71 and 72, are all recorded before the session ends.
        assertEquals(3, count(510));
    }

    @Test
    public void timedPulseSessionKeepsOption1410BetweenRecordsAndEndsOnItsAlarm() throws Exception {
        // Option 1410 is the minimum gap between stored records; readings inside it are only sent
        // for display.
        Phone phone = AndroidSystem.link("1402:20000:1410:60000");
        phone.send("1500:1540:30000:0");
        sync(phone);
        startNext(WDSDRPM.class);

        feed(heart, 70);
        assertNotNull(phone.receive("1150:1153", 5000));
        feed(heart, 75);   // antes del minimo: solo se muestra
        assertEquals("1500:1542:75", phone.receive("1500:1542", 5000));
        assertEquals(1, count(510));

        ShadowAlarmManager.ScheduledAlarm end = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Only the alarm whose action ends in POR_TIEMPO ends the session; other scheduled
            // alarms are skipped.
            if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith("POR_TIEMPO")) end = alarm;
        }
        alarms().fireAlarm(end);
        assertEquals("1500:1550", phone.receive("1500:1550", 5000));
    }

    @Test
    public void automaticStepAndPulseRecordsRunOnTheirAlarms() throws Exception {
        // 1310 and 1400 each schedule one alarm, one for steps and one for pulse.
        AndroidSystem.link("1310:true:1400:true:1401:900000");
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());

        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            alarms().fireAlarm(alarm);
            Phone.idle(0);
            // The steps alarm targets WDAgendaRegistroPasos; the other one is the pulse alarm.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(WDAgendaRegistroPasos.class.getName())) {
                startNext(WDSDRDDPa.class);
                feed(steps, 4321);
            } else {
                startNext(WDSDRDDPu.class);
                // Three pulse readings, the first of them 0, yield a single record of type 500.
                feed(heart, 0);
                feed(heart, 66);
                feed(heart, 67);
            }
        }
        assertEquals(1, count(600));
        assertEquals(1, count(500));
        assertTrue(shadowOf(sensorManager()).getListeners().isEmpty());
        assertEquals(2, alarms().getScheduledAlarms().size());   // las dos alarmas se vuelven a programar
    }

    @Test
    public void pulseRecordAlarmKeepsItsIntervalInAFreshProcess() throws Exception {
        AndroidSystem.link("1400:true:1401:900000");
        assertEquals(1, alarms().getScheduledAlarms().size());
        // The alarm must be rescheduled even when the static interval no longer holds its value.
        ReflectionHelpers.setStaticField(WDAgendaRegistroPulsos.class, "intervalMillis", 0);   // el proceso murio entre alarmas
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        Phone.idle(0);
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void automaticStepsSkipAnUnchangedCountUnlessForcedAndMarkOption1540() throws Exception {
        AndroidSystem.link("1540:true");
        // Same count, 5000, each time. The second unforced run sees no change and stores no 600
        // record; the forced run stores one anyway.
        for (boolean forced : new boolean[]{false, false, true}) {
            new WDAgendaRegistroPasos().onReceive(AndroidSystem.app(),
                    new Intent(AndroidSystem.app(), WDAgendaRegistroPasos.class).putExtra("mRegistroForzado", forced));
            startNext(WDSDRDDPa.class);
            feed(steps, 5000);
        }
        assertEquals(2, count(600));
        // Every run, skipped or not, adds one 300 and one 310 event.
        assertEquals(3, count(300));
        assertEquals(3, count(310));
    }

    @Test
    public void automaticRecordsEndWithoutSensorOrPermission() throws Exception {
        AndroidSystem.link("");
        shadowOf(sensorManager()).removeSensor(steps);
        // onReceive is called directly, so the intent needs no component.
        new WDAgendaRegistroPasos().onReceive(AndroidSystem.app(), new Intent().putExtra("mRegistroForzado", false));
        startNext(WDSDRDDPa.class);
        // Without the step sensor, the run ends after one 300 event.
        assertEquals(1, count(300));

        shadowOf(AndroidSystem.app()).denyPermissions(Manifest.permission.BODY_SENSORS);
        new WDAgendaRegistroPasos().onReceive(AndroidSystem.app(), new Intent().putExtra("mRegistroForzado", false));
        startNext(WDSDRDDPa.class);
        // With BODY_SENSORS refused, the step run records a 400 event.
        assertEquals(1, count(400));

        new WDAgendaRegistroPulsos().onReceive(AndroidSystem.app(), new Intent());
        startNext(WDSDRDDPu.class);
        assertTrue(shadowOf(sensorManager()).getListeners().isEmpty());
        // The pulse run registers no listener and stores no 500 record without the permission.
        assertEquals(0, count(500));
    }

    @Test
    public void stepsAreReadBeforeShutdownWhileStepRecordsAreOn() throws Exception {
        Phone phone = AndroidSystem.link("1310:true:1401:900000:1520:true");
        // With 1310 on, shutdown triggers a step read through WDSDDOL, recorded as a 110 event and
        // sent as 610.
        AndroidSystem.app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        Phone.idle(0);
        startNext(WDSDDOL.class);
        feed(steps, 8000);

        String[] reading = record(phone.receive("1150:1153", 5000));
        assertEquals("610", reading[2]);
        assertEquals("8000", reading[3]);
        assertEquals(1, count(110));
    }

    @Test
    public void turningTheRecordOptionsOffCancelsTheirAlarms() throws Exception {
        Phone phone = AndroidSystem.link("1310:true:1400:true:1401:900000");
        assertEquals(2, alarms().getScheduledAlarms().size());
        // Turning both options off must cancel both alarms. The sync waits until the options are
        // applied.
        phone.sendOptions("1310:false:1400:false:1401:900000");
        sync(phone);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}

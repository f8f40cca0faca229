package com.ralveren.watchdroidassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

// Pantalla de deporte WDPDe (pasos de hoy contra el objetivo, ultimo pulso) y pulso en vivo WDPDPA (premium).
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommAdapter.class)
public class SportJobsTest {

    /**
     * Each test instance gets new sensors, and they are added before every test, so removing one
     * in a test does not affect the others.
     */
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

    /**
     * Sends a one-value reading to every listener registered for this sensor.
     */
    private static void feed(Sensor sensor, float value) {
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{value}).build());
    }

    /**
     * Advances the main looper's clock, so delayed posts and animations due within this many
     * milliseconds run.
     */
    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Each value is stored as its own record of this type. The store is closed so the activity's
     * own store sees the rows.
     */
    private static void record(int type, int... values) {
        EventRecordStore store = new EventRecordStore(AndroidSystem.app());
        for (int value : values) store.registerEvent(false, type, value, "");
        store.close();
    }

    private static int count(int type) {
        EventRecordStore store = new EventRecordStore(AndroidSystem.app());
        // The type is appended as a raw integer to the filter on unsynced records.
        int n = store.countUnsynced(" AND tipo_evento = " + type);
        store.close();
        return n;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** El pulso en vivo anima sin fin: el Choreographer solo avanza con run(ms) y la pantalla no se hace visible. */
    private static ActivityController<WDPDPA> heartRate(Intent intent) {
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(WDPDPA.class, intent).create().start().resume();
    }

    @Test
    public void sportScreenShowsTodaysStepsAgainstTheGoalAndTheLastPulse() throws Exception {
        // With these options the goal shown is 5000 rather than the default of 10000.
        AndroidSystem.link("1311:5000");
        record(600, 1000);
        record(500, 72);
        WDPP main = Robolectric.buildActivity(WDPP.class).setup().get();
        // Lets the messages already queued from the link run before the main screen is used.
        Phone.idle(0);

        main.findViewById(R.id.imageViewPantGenericaLinCentDer).performClick();
        WDPDe sport = AndroidSystem.launchNext();
        feed(steps, 3500);
        // The first step reading is taken after the 500 ms animation delay, so two seconds cover
        // it.
        run(2000);

        // Today's steps are the counter minus the first stored value: 3500 - 1000 = 2500.
        assertEquals("2500 / 5000", text(sport, R.id.textViewPantDeportePasosObjetivo));
        // Percentages are padded to three characters, so 50 shows as " 50 %" and 100 shows as "100
        // %".
        assertEquals(" 50 %", text(sport, R.id.textViewPantDeportePasos));
        assertEquals("72", text(sport, R.id.textViewPantDeportePulso));
        assertFalse(text(sport, R.id.textViewPantDeporteHoraPulso).isEmpty());
        // Showing the steps stores exactly one record of this type.
        assertEquals(1, count(610));
    }

    @Test
    public void stepsCountAcrossCounterResetsAndTheArcStopsAtTheDefaultGoal() {
        AndroidSystem.boot();
        // Steps add up across a reset. 1000 to 9000 adds 8000, the drop to 500 adds 500, and the
        // reading of 4000 adds 3500, for 12000 in total.
        record(600, 1000, 9000, 500);   // el contador volvio a cero tras 9000
        WDPDe sport = Robolectric.buildActivity(WDPDe.class).setup().get();
        feed(steps, 4000);
        run(2000);

        assertEquals("12000 / 10000", text(sport, R.id.textViewPantDeportePasosObjetivo));
        // Above the goal, the percentage stops at 100.
        assertEquals("100 %", text(sport, R.id.textViewPantDeportePasos));
        // With no pulse stored, the pulse shows "0" and its date stays empty.
        assertEquals("0", text(sport, R.id.textViewPantDeportePulso));
        assertEquals("", text(sport, R.id.textViewPantDeporteFechaPulso));
    }

    @Test
    public void sportScreenClosesWhenActivityRecognitionIsRefused() {
        AndroidSystem.boot();
        shadowOf(AndroidSystem.app()).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        WDPDe sport = Robolectric.buildActivity(WDPDe.class).setup().get();

        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION,
                shadowOf(sport).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric does not answer the request, so the result is delivered by hand.
        sport.onRequestPermissionsResult(1411, new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A refusal closes the screen and shows the no-permission toast.
        assertTrue(sport.isFinishing());
        assertEquals(sport.getString(R.string.txt_sin_permisos_corporales), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantingTheActivityPermissionRegistersTheStepCounter() {
        AndroidSystem.boot();
        shadowOf(AndroidSystem.app()).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        WDPDe sport = Robolectric.buildActivity(WDPDe.class).setup().get();
        // The grant is made before the result is delivered, so the app's permission state matches
        // the result it receives.
        shadowOf(AndroidSystem.app()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        sport.onRequestPermissionsResult(1411, new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(sensorManager()).hasListener(sport));
    }

    @Test
    public void aStepReadingAfterTheDelayedAnimationIsShown() {
        AndroidSystem.boot();
        record(600, 1000);
        WDPDe sport = Robolectric.buildActivity(WDPDe.class).setup().get();
        run(2000);   // la primera lectura llega despues de los 500 ms
        feed(steps, 3500);
        run(2000);
        assertEquals("2500 / 10000", text(sport, R.id.textViewPantDeportePasosObjetivo));
    }

    @Test
    public void liveHeartRateShowsReadingsAverageAndChartAndRecordsTheSession() throws Exception {
        AndroidSystem.link("62:true:1402:20000");
        WDPDe sport = Robolectric.buildActivity(WDPDe.class).setup().get();
        sport.findViewById(R.id.linearLayoutPantDeportePulso).performClick();
        ActivityController<WDPDPA> controller = heartRate(shadowOf(AndroidSystem.app()).getNextStartedActivity());
        WDPDPA live = controller.get();
        // Opening the live screen stores one record of type 505 before any reading arrives.
        assertEquals(1, count(505));

        for (int ppm : new int[]{70, 80, 90}) {
            feed(heart, ppm);
            // 300 ms lets each reading be drawn before the next one comes.
            run(300);
        }
        // The current value is the latest reading, and the average is (70 + 80 + 90) / 3 = 80.
        assertEquals("90", text(live, R.id.textViewPantDeportePulsoAcutualPulso));
        assertEquals(live.getString(R.string.txt_promedio, "80"), text(live, R.id.textViewPantDeportePulsoAcutualPulsoPromedio));
        assertEquals(View.VISIBLE, live.findViewById(R.id.linearLayoutPantDeportePulsoActualLeyendaPulsoTomado).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.linearLayoutPantDeportePulsoActualLeyendaChequeando).getVisibility());
        com.github.mikephil.charting.charts.LineChart chart = live.findViewById(R.id.lineChartPantDeportePulsoAcutual);
        // The chart holds one point per reading, and each reading is also stored once.
        assertEquals(3, chart.getData().getDataSetByIndex(0).getValues().size());
        assertEquals(3, count(510));

        live.findViewById(R.id.imageButtonPantDeportePulsoAcutualSalir).performClick();
        assertTrue(live.isFinishing());
        // The lifecycle must reach destroy before the listener is gone. The session end is still
        // stored only once after both exit and destroy.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(sensorManager()).hasListener(live));
        assertEquals(1, count(515));
    }

    @Test
    public void liveHeartRateIsRefusedWithoutPremium() throws Exception {
        // Empty options give no premium. The screen closes before it registers a sensor or stores
        // anything.
        AndroidSystem.link("");
        WDPDPA live = heartRate(new Intent(AndroidSystem.app(), WDPDPA.class)).get();

        assertTrue(live.isFinishing());
        assertEquals(live.getString(R.string.txt_opcion_premium), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(sensorManager()).hasListener(live));
        assertEquals(0, count(505));
    }

    @Test
    public void liveHeartRateClosesWithoutAHeartSensor() throws Exception {
        shadowOf(sensorManager()).removeSensor(heart);
        // Premium without a heart sensor closes the screen with the Android version toast.
        AndroidSystem.link("62:true");
        WDPDPA live = heartRate(new Intent(AndroidSystem.app(), WDPDPA.class)).get();

        assertTrue(live.isFinishing());
        assertEquals(live.getString(R.string.txt_version_android_pulso), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(505));
    }

    @Test
    public void grantingTheBodySensorPermissionRegistersTheHeartSensorAgain() throws Exception {
        AndroidSystem.link("62:true:1402:20000");
        shadowOf(AndroidSystem.app()).denyPermissions(Manifest.permission.BODY_SENSORS);
        shadowOf(sensorManager()).setForceListenersToFail(true);   // sin el permiso Android no registra el sensor
        WDPDPA live = heartRate(new Intent(AndroidSystem.app(), WDPDPA.class)).get();
        // Failure is turned off again so that the registration after the grant can succeed.
        shadowOf(sensorManager()).setForceListenersToFail(false);
        shadowOf(AndroidSystem.app()).grantPermissions(Manifest.permission.BODY_SENSORS);
        live.onRequestPermissionsResult(1411, new String[]{Manifest.permission.BODY_SENSORS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(sensorManager()).hasListener(live));
    }

    @Test
    public void maxTimeAsksWhenNoPulseCameAndEndsTheSessionOtherwise() throws Exception {
        AndroidSystem.link("62:true:1402:20000");
        WDPDPA live = heartRate(new Intent(AndroidSystem.app(), WDPDPA.class)).get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) live.getSystemService(Context.ALARM_SERVICE));
        // Opening the screen schedules exactly one alarm for the maximum session time.
        assertEquals(1, alarms.getScheduledAlarms().size());

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());   // sin pulsos: pregunta si seguir
        run(100);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        // Choosing to go on replaces the fired alarm with a new one, so the count stays at one and
        // the sensor stays registered.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(shadowOf(sensorManager()).hasListener(live));

        feed(heart, 75);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());   // con pulsos: termina
        run(100);
        assertFalse(shadowOf(sensorManager()).hasListener(live));
        assertEquals(1, count(515));
    }

    @Test
    public void liveHeartRateStopsAfterFortyOneReadings() throws Exception {
        AndroidSystem.link("62:true:1402:20000");
        WDPDPA live = heartRate(new Intent(AndroidSystem.app(), WDPDPA.class)).get();
        // Forty readings keep the session open.
        for (int i = 0; i < 40; i++) feed(heart, 60 + i);
        assertTrue(shadowOf(sensorManager()).hasListener(live));

        // The 41st reading ends the session: the listener is removed, all 41 readings are stored,
        // and one end record is written.
        feed(heart, 100);
        assertFalse(shadowOf(sensorManager()).hasListener(live));
        assertEquals(41, count(510));
        assertEquals(1, count(515));
    }
}

/*
 * Runs a timed heart-rate session and shows it live. onCreate checks setting 62 and registers a
 * listener on the default heart-rate sensor. It records a start event, schedules an alarm
 * broadcast that limits the session, and starts a pulse animation that reschedules itself. Each
 * positive reading updates the text, the chart and the average, and records an event. The first
 * positive reading restarts the alarm window and swaps the legends. stopMeasurement tears down the
 * listener, alarm, animation handler, wake lock and window flags; it runs on the 41st reading,
 * when the alarm fires after a reading, and from onDestroy.
 */
package com.ralveren.watchdroidassistant;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.ArrayList;
import java.util.Calendar;

public class HeartRateActivity extends LocaleBaseActivity implements SensorEventListener{

    /**
     * Used both as the log tag and as the wake lock tag.
     */
    private String tag = "PantDeportePulsoActual";
    private DebugLogStore logger;
    private AppHelper options;
    private EventRecordStore eventStore;

    /**
     * Flips on every animatePulse call. The arc is rebuilt only on calls that start with this
     * false, which is the shrunk-to-expanded step.
     */
    private boolean pulseExpanded = false;
    /**
     * Flips on each arc rebuild, so the red and grey roles of the two arcs swap every 1600 ms.
     */
    private boolean arcToggle = false;
    /**
     * Set once, on the first positive reading. It decides whether the stop broadcast ends the
     * session or asks the user to wait longer.
     */
    private boolean pulseReceived = false;

    /**
     * readCount is compared with a strict greater-than, so the session stops on the 41st counted
     * reading.
     */
    private int maxReadCount = 40;
    private int readCount = 0;
    /**
     * The default width applies until measureStrokeWidth replaces it from the screen size.
     */
    private float strokeWidth = 13;
    /**
     * Epoch millis of the first positive reading. Chart x values are measured from it, and the
     * marker view receives it.
     */
    private long lastPulseTime = 0;
    /**
     * Epoch millis when the sensor listener was registered. It is sent as the text of every
     * session event so those events share one key.
     */
    private long startTime = 0;

    private SensorManager sensorManager;
    private Sensor heartSensor;
    private TextView heartRateView;
    private TextView averageView;
    private PowerManager.WakeLock wakeLock;

    private LineChart chart;
    private ArrayList<Entry> readings;
    private Handler animationHandler;

    /**
     * Handles the broadcast that the alarm from scheduleMaxTime sends when the allowed time runs
     * out.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("com.ralveren.watchdroidphone.FILTER_DE_TERMINAR_REGISTRO_DEPORTE_PULSO_ACTUAL")) {
                    if (pulseReceived) stopMeasurement(true);
                    else {
                        Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                        if (v != null) {
                            // Pattern: no delay, 100 ms on, 50 ms off, 100 ms on; the -1 plays it
                            // once without repeating.
                            long[] pattern = new long[]{0,100,50,100};
                            v.vibrate(pattern, -1);
                        }

                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(HeartRateActivity.this);
                        builder.setMessage(getString(R.string.txt_sin_recibir_pulsos));
                        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Starts a fresh time window (alarm and optional wake lock) while
                                // the sensor listener stays registered.
                                try{scheduleMaxTime();}catch(Exception ee){logger.logError(tag,"onClick-onVerificarPermisosEjecutarActivityDesdeServicio", ee);}
                            }
                        });
                        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Ends without the vibration. finish then leads to onDestroy,
                                // whose second stopMeasurement call finds the sensor cleared, so
                                // the end event is not recorded twice.
                                stopMeasurement(false);
                                finish();
                            }
                        });
                        builder.setIcon(android.R.drawable.ic_dialog_info);
                        builder.show();
                    }
                }
            } catch (Exception ignored) {}
        }
    };

    @Override
    public void onAccuracyChanged(Sensor s, int a){}

    /**
     * Re-entry point for the animation loop; each animatePulse run posts this runnable again.
     */
    private final Runnable pulseRunnable = new Runnable() {
        public void run() {
            try { animatePulse(); }
            catch (Exception ex) { logger.logError(tag, "mAnimacionPulso", ex); }
        }
    };

    /**
     * Appends the reading, then rescans every stored reading to get the sum, min and max. From
     * these it sets the average text and the shared y-axis bounds, then either feeds the existing
     * data set or builds the chart.
     */
    private void updateChart(long elapsedMillis, int ppm)
    {
        try
        {
            Entry value = new Entry(elapsedMillis, ppm);
            readings.add(value);
            long sum = 0;
            // A min of 0 means "unset", which works because callers only pass positive ppm values.
            int min = 0, max = 0;
            for (Entry entry : readings) {
                int reading = (int)entry.getY();
                sum += reading;
                if (max < reading) max = reading;
                if (min > reading || min == 0) min = reading;
            }
            // Integer division truncates: readings 70 and 71 give 141 / 2 = 70.
            if (readings.size() > 0) averageView.setText(getString(R.string.txt_promedio, String.valueOf(sum / readings.size())));

            // The lower bound is the min minus 20, clamped to 0..20. For example, min 72 gives 52,
            // clamped to 20; min 15 gives -5, clamped to 0.
            float mMinimoChart = min - 20;
            if(mMinimoChart < 0)mMinimoChart = 0;
            if(mMinimoChart > 20)mMinimoChart = 20;

            // The upper bound is the max plus 10, e.g. 95 gives 105. The value 120 is used only
            // when max stayed 0.
            float mMaximoChart = max + 10;
            if(mMaximoChart == 10)mMaximoChart = 120;

            YAxis axisRight = chart.getAxisRight();
            axisRight.setTextColor(Color.parseColor("#FFFFFF"));
            axisRight.setAxisMinimum(mMinimoChart);               // min
            axisRight.setAxisMaximum(mMaximoChart);              // max

            YAxis axisLeft = chart.getAxisLeft();
            axisLeft.setDrawAxisLine(true);
            axisLeft.setAxisMinimum(mMinimoChart);               // min
            axisLeft.setAxisMaximum(mMaximoChart);              // max
            axisLeft.setEnabled(false);

            // Once a data set exists, the same list is pushed into it and the chart is told to
            // recompute, rather than rebuilding styling and marker.
            if(chart.getData() != null && chart.getData().getDataSetCount() > 0)
            {
                LineDataSet set = (LineDataSet)chart.getData().getDataSetByIndex(0);
                set.setValues(readings);
                set.notifyDataSetChanged();
                chart.getData().notifyDataChanged();
                chart.notifyDataSetChanged();
            }
            else
            {
                chart.getDescription().setEnabled(false);
                chart.getLegend().setEnabled(false);

                AxisBase xAxis = chart.getXAxis();
                xAxis.setDrawAxisLine(false);
                xAxis.setDrawGridLines(false);
                chart.enableScroll();

                LineDataSet dataSet = new LineDataSet(readings,"");
                // The marker is created with the lastPulseTime in effect at setup, i.e. the first
                // reading's time.
                MarkerView mv = new TimeMarkerView(this, lastPulseTime, false, " " + getString(R.string.txt_ppm));
                mv.setChartView(chart);
                chart.setMarker(mv);

                dataSet.setColor(Color.parseColor("#FF8A80"));
                dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                dataSet.setCubicIntensity(0.5f);
                dataSet.setDrawCircles(false);
                dataSet.setDrawValues(false);
                dataSet.setDrawHighlightIndicators(false);
                dataSet.setLineWidth(1f);

                // The gradient fill drawable is applied only on API 18 and above; older devices
                // get an unfilled line.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                    Drawable drawable = ContextCompat.getDrawable(this, R.drawable.estilo_llenado_grafico_pulso);
                    dataSet.setFillDrawable(drawable);
                    dataSet.setDrawFilled(true);
                }

                ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                // The first call has a single reading, so the chart gets an empty LineData. The
                // data set count is then 0, so the second reading runs this setup branch again and
                // the line first appears then.
                if(dataSet.getValues().size() > 1)dataSets.add(dataSet);
                LineData data = new LineData(dataSets);
                chart.setData(data);
                // fitScreen resets any zoom so the newly set data fills the view.
                chart.fitScreen();
            }
            chart.invalidate();
        }
        catch (Exception ex){logger.logError(tag, "onCrearGrafico", ex);}
    }

    /**
     * Passes the screen's pixel height and width to the helper to size the arc stroke used by
     * animatePulse.
     */
    private void measureStrokeWidth()
    {
        try
        {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            strokeWidth = options.computeLineWidth(displayMetrics.heightPixels, displayMetrics.widthPixels);
        }
        catch (Exception ex){logger.logError(tag,"onBuscarGruesoLinea", ex);}
    }

    /**
     * Bounds the session. Setting 1402 is read as milliseconds, and an RTC_WAKEUP alarm broadcasts
     * the stop action after that delay. If parsing fails, the error is logged and no alarm or wake
     * lock is set.
     */
    private void scheduleMaxTime()
    {
        try
        {
            long max = Long.parseLong(options.getSettings().getValue(1402));
            // Enforces at least 10 s, e.g. a configured 5000 becomes 10000.
            if(max < 10000)max = 10000;
            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            Intent intento = new Intent("com.ralveren.watchdroidphone.FILTER_DE_TERMINAR_REGISTRO_DEPORTE_PULSO_ACTUAL");
            // The same action and request code 0 are used wherever this alarm is cancelled, so
            // those PendingIntents match this one.
            PendingIntent mPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intento, 0);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + max, mPendingIntent);

            // Setting 1405 adds a partial wake lock that keeps the CPU running for the same
            // duration as the alarm.
            boolean opMantenerPantallaActiva = Boolean.parseBoolean((options.getSettings().getValue(1405)));
            if(opMantenerPantallaActiva)
            {
                PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
                // This runs again on the first reading and on the dialog's OK. Releasing the
                // previous lock first stops an older held lock from being replaced while still
                // held.
                if(wakeLock != null)
                {
                    if(wakeLock.isHeld()) wakeLock.release();
                    wakeLock = null;
                }
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
                // The timeout releases the lock by itself after max ms if stopMeasurement never
                // runs.
                wakeLock.acquire(max);
            }
        }
        catch (Exception ex){logger.logError(tag,"onSetMaximoTiempo", ex);}
    }

    /**
     * Each teardown step has its own try, so a failure in one still lets the later ones run. It
     * may be called more than once per session.
     */
    private void stopMeasurement(boolean vibrate)
    {
        try{if(heartSensor != null)sensorManager.unregisterListener(this, heartSensor);}
        catch (Exception ex){try{logger.logError(tag,"onTerminoServicio mSensorManager", ex);}catch (Exception e){logger.logError(tag,"onTerminoActividad", e);}}

        try
        {
            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            Intent intento = new Intent("com.ralveren.watchdroidphone.FILTER_DE_TERMINAR_REGISTRO_DEPORTE_PULSO_ACTUAL");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intento, PendingIntent.FLAG_UPDATE_CURRENT);
            // Cancels the pending max-time alarm so a late broadcast cannot reach the receiver
            // after the session ended.
            alarmManager.cancel(pendingIntent);
        }
        catch (Exception ex){logger.logError(tag,"onTerminoActividad", ex);}

        // Removing the pending runnable stops the animation chain; clearing the handler makes
        // later calls skip this.
        try{if(animationHandler != null){animationHandler.removeCallbacks(pulseRunnable);animationHandler = null;}}
        catch (Exception ex){logger.logError(tag,"onTerminoActividad mHandlerAnimacionPulso", ex);}

        try
        {
            if(wakeLock != null)
            {
                if(wakeLock.isHeld()) wakeLock.release();
                wakeLock = null;
            }
        }
        catch (Exception ex){logger.logError(tag,"onTerminoActividad mWakeLock", ex);}

        try
        {
            if(vibrate)
            {
                Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) {
                    // Pattern: three 50 ms pulses separated by 50 ms pauses, played once.
                    long[] pattern = new long[]{0,50,50,50,50,50};
                    v.vibrate(pattern, -1);
                }
            }
            if(heartSensor != null) eventStore.registerEvent(false, 515, 0, String.valueOf(startTime)); // Solo al terminar una sesion iniciada, una vez.
            // Clearing the sensor makes any repeated call skip the unregister and the end event.
            heartSensor = null;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Exception ex){logger.logError(tag,"onTerminoActividad otros", ex);}
    }

    /**
     * Alternates the heart image between 0.8 and 1.0 scale every 800 ms. On each expand step it
     * also rebuilds the arc: a full background arc plus an arc animated from 0 to 100. The colours
     * swap each time, so the arc just drawn becomes the next background.
     */
    public void animatePulse()
    {
        try
        {
            final ImageView imageView = (ImageView) findViewById(R.id.imageViewPantDeportePulsoAcutual);
            Animation mAnimacion;

            // Shrinks from full size to 0.8, pivoting on the image centre.
            if (pulseExpanded) mAnimacion = new ScaleAnimation(1f, .8f, 1f, .8f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            else
            {
                mAnimacion = new ScaleAnimation(.8f, 1f, .8f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);

                String fullArcColor, beatArcColor;
                if (!arcToggle)
                {
                    beatArcColor = "#FFCC0000";
                    fullArcColor = "#FFB3B3B3";
                }
                else
                {
                    fullArcColor = "#FFCC0000";
                    beatArcColor = "#FFB3B3B3";
                }
                arcToggle = !arcToggle;

                final LinearInterpolator interpolator = new LinearInterpolator();
                DecoView mArcView;
                mArcView = (DecoView)findViewById(R.id.dynamicArcViewPantDeportePulsoActual);
                // deleteAll removes the previous pair of series, so only two series ever exist on
                // the view.
                mArcView.deleteAll();
                mArcView.configureAngles(360, 0);
                SeriesItem.Builder fullArcBuilder = new SeriesItem.Builder(Color.parseColor(fullArcColor));
                // The background series starts already full (initial value 100), while the beat
                // series starts at 0 and is driven to 100 by the event.
                fullArcBuilder.setRange(0, 100, 100);
                fullArcBuilder.setLineWidth(options.scaleLineWidth(strokeWidth));
                mArcView.addSeries(fullArcBuilder.build());

                SeriesItem.Builder beatArcBuilder = new SeriesItem.Builder(Color.parseColor(beatArcColor));
                beatArcBuilder.setRange(0, 100, 0);
                beatArcBuilder.setInterpolator(interpolator);
                beatArcBuilder.setLineWidth(options.scaleLineWidth(strokeWidth));
                int beatArcIndex = mArcView.addSeries(beatArcBuilder.build());

                DecoEvent.Builder event = new DecoEvent.Builder(100);
                event.setIndex(beatArcIndex);
                // 1600 ms spans the two 800 ms animation steps, so the arc finishes just as the
                // next rebuild happens.
                event.setDuration(1600);
                mArcView.addEvent(event.build());
            }

            mAnimacion.setDuration(800);
            imageView.startAnimation(mAnimacion);
            pulseExpanded = !pulseExpanded;
            // Dropping any pending run before posting keeps a single chain of callbacks, even when
            // animatePulse is called directly from onCreate.
            if(animationHandler != null){animationHandler.removeCallbacks(pulseRunnable);animationHandler = null;}
            animationHandler = new Handler();
            // The next step fires when this scale animation ends, at 800 ms.
            animationHandler.postDelayed(pulseRunnable, mAnimacion.getDuration());
        }
        catch (Exception ex){logger.logError(tag,"onAnimarPulso", ex);}
    }

    /**
     * The screen stays open only when setting 62 is true, the API level is at least 20, and a
     * heart-rate sensor exists; otherwise it shows a message and finishes. The stop receiver is
     * registered before the sensor lookup, so it is already registered when a later step finishes
     * the activity for lack of a sensor.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try
        {
            logger = new DebugLogStore(getApplicationContext());
            options = new AppHelper(getApplicationContext());
            eventStore = new EventRecordStore(getApplicationContext());
        }
        catch (Exception ex) { ex.printStackTrace(); }

        try
        {
            boolean rpantallaProximidad = Boolean.parseBoolean(options.getSettings().getValue(62));
            if (rpantallaProximidad)
            {
                // Sensor.TYPE_HEART_RATE exists only from API 20 (KITKAT_WATCH).
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
                {
                    options.showMessage(getString(R.string.txt_version_android_pulso));
                    finish();
                    return;
                }
                // These flags turn the screen on, show the activity over the lock screen and keep
                // it awake during the session; stopMeasurement and onDestroy clear them.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                setContentView(R.layout.pant_deporte_pulso_actual);

                // The permission request is asynchronous and the listener is registered below
                // anyway. onRequestPermissionsResult registers it again once the permission is
                // granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BODY_SENSORS) == PackageManager.PERMISSION_DENIED)
                        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.BODY_SENSORS}, 1411);

                IntentFilter mIntentFilter = new IntentFilter();
                mIntentFilter.addAction("com.ralveren.watchdroidphone.FILTER_DE_TERMINAR_REGISTRO_DEPORTE_PULSO_ACTUAL");
                registerReceiver(stopReceiver, mIntentFilter);

                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                heartSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);

                if (heartSensor != null)
                {
                    sensorManager.registerListener(this, heartSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    // Captured before the start event so that event and all later ones carry the
                    // same session key.
                    startTime = Calendar.getInstance().getTime().getTime();
                    eventStore.registerEvent(false, 505, 0, String.valueOf(startTime));
                    scheduleMaxTime();

                    heartRateView = (TextView) findViewById(R.id.textViewPantDeportePulsoAcutualPulso);
                    averageView = (TextView) findViewById(R.id.textViewPantDeportePulsoAcutualPulsoPromedio);
                    chart = (LineChart) findViewById(R.id.lineChartPantDeportePulsoAcutual);

                    // The readings list, views and chart exist only on this path, which is the
                    // only one that leads to onSensorChanged.
                    readings = new ArrayList<>();

                    measureStrokeWidth();
                    animatePulse();

                    // Setting 1540 decides whether event 220 is recorded here and its counterpart
                    // 230 in onDestroy.
                    boolean rappPremium = Boolean.parseBoolean((options.getSettings().getValue(1540)));
                    if(rappPremium) eventStore.registerEvent(false, 220, 0, "");
                }
                else
                {
                    options.showMessage(getString(R.string.txt_version_android_pulso));
                    finish();
                }
            }
            else
            {
                options.showMessage(getString(R.string.txt_opcion_premium));
                finish();
            }
        }
        catch (Exception ex)
        {
            logger.logError(tag,"onCreate", ex);
        }
    }

    /**
     * Clicks from any other view are ignored; the exit button goes through finish and then
     * onDestroy for cleanup.
     */
    public void onClick(View view)
    {
        try { if(view.getId() == R.id.imageButtonPantDeportePulsoAcutualSalir)finish(); }
        catch (Exception ex) { logger.logError(tag, "onClick", ex); }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try
        {
            stopMeasurement(false);
            unregisterReceiver(stopReceiver);
            // Pairs with event 220 recorded at start under the same setting.
            boolean rappPremium = Boolean.parseBoolean((options.getSettings().getValue(1540)));
            if(rappPremium) eventStore.registerEvent(false, 230, 0, "");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Exception ex){logger.logError(tag,"onDestroy", ex);}
    }

    /**
     * Handles only the request code 1411 used in onCreate. It re-checks the permission directly
     * instead of reading grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try
        {
            switch (requestCode)
            {
                case 1411:
                {
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED)
                    {
                        options.showMessage(getString(R.string.txt_sin_permisos_corporales));
                        finish();
                    }
                    // El sensor se registro antes de conceder el permiso: se vuelve a registrar.
                    else if (heartSensor != null) sensorManager.registerListener(this, heartSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    break;
                }
            }
        }
        catch (Exception ex) { logger.logError(tag, "onRequestPermissionsResult", ex); }
    }

    /**
     * Non-positive values are dropped entirely: they are not counted, charted or recorded.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        try
        {
            if (event.sensor.getType() == Sensor.TYPE_HEART_RATE)
            {
                int currentPpm = (int)event.values[0];
                if (currentPpm > 0)
                {
                    try
                    {
                        // First positive reading: stamps the chart origin, and restarts the
                        // max-time window so it counts from this reading. It also swaps the
                        // "checking" legend for the reading and average legends, and vibrates for
                        // 200 ms.
                        if (!pulseReceived)
                        {
                            lastPulseTime = Calendar.getInstance().getTime().getTime();
                            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
                            Intent intento = new Intent("com.ralveren.watchdroidphone.FILTER_DE_TERMINAR_REGISTRO_DEPORTE_PULSO_ACTUAL");
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,intento, PendingIntent.FLAG_UPDATE_CURRENT);
                            alarmManager.cancel(pendingIntent);
                            scheduleMaxTime();

                            LinearLayout linear = (LinearLayout) findViewById(R.id.linearLayoutPantDeportePulsoActualLeyendaPulsoTomado);
                            linear.setVisibility(LinearLayout.VISIBLE);

                            linear = (LinearLayout) findViewById(R.id.linearLayoutPantDeportePulsoActualLeyendaChequeando);
                            linear.setVisibility(LinearLayout.GONE);

                            linear = (LinearLayout) findViewById(R.id.linearLayoutPantDeportePulsoActualLeyendaPromedio);
                            linear.setVisibility(LinearLayout.VISIBLE);

                            pulseReceived = true;

                            Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                            if (v != null) {
                                v.vibrate(200);
                            }
                        }
                    }
                    catch (Exception ex) { logger.logError(tag, "onSensorChanged BajarTiempoSinRecibirDatos", ex); }

                    // The count is incremented before the limit check below, so readings 1 through
                    // 40 continue and the 41st stops the session.
                    readCount++;
                    heartRateView.setText(String.valueOf(currentPpm));
                    long mNow = Calendar.getInstance().getTime().getTime();
                    // x is milliseconds since the first reading, so the first point sits at about
                    // 0.
                    updateChart(mNow - lastPulseTime, currentPpm);
                    // Event 510 stores the ppm value with the session key, once per counted
                    // reading.
                    eventStore.registerEvent(false, 510, currentPpm, String.valueOf(startTime));

                    if(readCount > maxReadCount)stopMeasurement(true);
                }
            }
        }
        catch (Exception ex) { logger.logError(tag, "onSensorChanged", ex); }
    }
}

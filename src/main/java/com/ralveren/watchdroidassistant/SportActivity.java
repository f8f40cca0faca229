package com.ralveren.watchdroidassistant;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Actividad que despliega la información deportiva registrada en el celular.
 * Por el momento solo hay soporte para pasos dados y frecuencia cardiaca.
 * Desde el área del pulso se permite abrir otra actividad.
 */

public class SportActivity extends LocaleBaseActivity implements SensorEventListener {
    private String logTag = "PantDeporte";
    private EventRecordStore healthStore;
    private DebugLogStore errorLogger;
    /**
     * Default width only. adjustLayoutForScreen replaces it with a value computed from the screen
     * size.
     */
    private float arcStrokeWidth = 13f;
    private AppHelper appHelper;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    /**
     * Default step goal, used as the range of the step arcs and in the goal text. It is replaced
     * in onCreate by a positive value from setting 1311.
     */
    float stepGoal = 10000;
    private TextView pulseText; // Texto que se cambiara por medio de la animación al último valor de pulso registrado.
    private TextView stepsText; // Texto que se cambiara por medio de la animación al numero de pasos dados.
    private SensorManager sensorManager; // Interfaz de los sensores del dispositivo.
    private Sensor stepSensor;
    private HeartRateEventSql latestPulse; // Valor del último pulso programado de la BD. Para que no se este mandando a llamar la BD a cada rato.
    private int stepCount = 0; // Número de pasos dados. Se necesita para empezar la animación a partir de este numero.
    /**
     * Full-scale value of the pulse arc. The background track is drawn filled up to it.
     */
    private float pulseArcMax = 200f; // Valor máximo del arco de pulso.
    private Handler handler; // Area donde se carga la animación.
    private boolean animating = false; // Identifica si el pulso y la animación de pasos se activaron o no. (Para que no se hagan repetidas veces).
    /**
     * Posted 500 ms after onCreate. It starts the animations itself only when there is no step
     * counter. Otherwise it does nothing, and onSensorChanged starts them once the first reading
     * arrives.
     */
    private final Runnable animationTask = new Runnable(){ @Override public void run() {
        // Con podometro se espera su lectura (onSensorChanged): sin ella se mostrarian y registrarian 0 pasos.
        try{ if(((SensorManager) getSystemService(SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_STEP_COUNTER) == null) startAnimations(false); }
        catch(Exception ex){ errorLogger.logError(logTag, "mAnimacionPasos", ex); }
    }};

    /**
     * Si no se concedieron los permisos de mediciones corporales
     * y de actividad física, se avisa al usuario y se cierra la actividad.
     */
    @Override
    public void onRequestPermissionsResult(final int param_peticion, final String[] param_permisos, final int[] param_respuesta) {
        switch(param_peticion){
            // Handles the request made in checkSensorPermissions with code 1411.
            case 1411:
                try{
                    // Re-checks the real grant state instead of reading the result arrays. A
                    // denial of either permission closes the activity.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED ) {
                        appHelper.showMessage(getString(R.string.txt_sin_permisos_corporales)); finish(); return;
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                        appHelper.showMessage(getString(R.string.txt_sin_permisos_corporales)); finish(); return;
                    }
                    // Now that both permissions are granted, this call takes the branch that
                    // registers the step listener.
                    checkSensorPermissions(); // Con los permisos concedidos se registra el podometro.
                }
                catch(Exception ex){ errorLogger.logError(logTag, "onRequestPermissionsResult", ex); }
                break;
        }
    }

    /**
     * Define la acción que se llevara a cabo al registrar las nuevas acciones
     * de los sensores deportivos.
     */
    @Override
    public void onSensorChanged(SensorEvent param_evento) {
        try{
            if (param_evento.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                // TYPE_STEP_COUNTER reports a float running total in values[0], not today's count.
                // The int is handed to getStepCountToday when the animation starts.
                stepCount = (int) param_evento.values[0];
                startAnimations(true);
                // Only one reading is needed, so the listener is dropped right after the first
                // event. Setting stepSensor to null keeps onDestroy from unregistering it again.
                if(stepSensor != null){ sensorManager.unregisterListener(this, stepSensor); stepSensor = null; }
            }
        }catch (Exception ex){ errorLogger.logError(logTag, "onSensorChanged", ex); }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Se carga el layout, se dibuja el diseño de la pantalla, se dibujan los espacios
     * de los arcos que se llenaran con la animación, y se tratan de cargar
     * las animaciones con el último pulso registrado en la BD junto con la cantidad de pasos dados.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            errorLogger = new DebugLogStore(getApplicationContext());
            appHelper = new AppHelper(getApplicationContext());
            healthStore = new EventRecordStore( getApplicationContext() );
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try{
            setContentView(R.layout.pant_deporte); // Obtiene el diseño preestablecido en el layout.
            // Must run before drawBackgroundArcs, because it computes arcStrokeWidth, which the
            // arcs use for their line width.
            adjustLayoutForScreen(); // Se ve el tamaño de la pantalla del reloj.
            checkSensorPermissions(); // Se piden/verifican los permisos necesarios para usar los sensores corporales y el podometro.
            drawBackgroundArcs(); // Se dibujan los arcos que estarán en el trasfondo.
            latestPulse = healthStore.getLastValidRecord(); // Obtiene el último pulso registrado en la BD.
            pulseText = (TextView) findViewById(R.id.textViewPantDeportePulso); // Identifica el texto.
            stepsText = (TextView) findViewById(R.id.textViewPantDeportePasos);

            // ================================
            // Carga la animación.
            if(handler != null){ handler.removeCallbacks(animationTask); handler = null; }
            handler = new Handler();
            handler.postDelayed(animationTask, 500);
            // ================================

            // Toma el valor del objetivo de pasos y cambia el texto.
            if(appHelper.getSettings() != null && !appHelper.getSettings().getValue(1311).trim().equals("") && Integer.parseInt(appHelper.getSettings().getValue(1311)) > 0){
                stepGoal = Integer.parseInt(appHelper.getSettings().getValue(1311));
            }
            final TextView mTextoObjetivo = (TextView)findViewById(R.id.textViewPantDeportePasosObjetivo); // Muestra el texto.
            mTextoObjetivo.setText("0 / " + String.valueOf((int)stepGoal));
        }
        catch( Exception ex ){ errorLogger.logError(logTag, "onCreate", ex); }
    }

    /**
     * Se vuelve a ajustar el diseño al tamaño de la pantalla.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try{
            adjustLayoutForScreen();
        }
        catch( Exception ex ){ errorLogger.logError(logTag, "onResume", ex); }
    }

    /**
     * Al destruir la actividad, se elimina el sensor podometro del celular
     * y se destruye la animación de esta actividad.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            // Unregisters only if the first reading has not already removed the listener.
            if( stepSensor != null ){
                sensorManager.unregisterListener(this, stepSensor);
                stepSensor = null;
            }
            // Removes a still-pending animationTask so it cannot run after the activity is
            // destroyed.
            if(handler != null){ handler.removeCallbacks(animationTask); handler = null; }
        }
        catch( Exception ex ){ errorLogger.logError(logTag, "onDestroy", ex); }
    }

    /**
     * Define la acción a realizar según el botón que se de click de la actividad.
     * Actualmente en esta activida solo muestra la siguiente actividad el botón
     * del pulso.
     * @param v Vista de la cual representa el apuntador.
     */
    public void onClick(View v) {
        try{
            switch(v.getId()){
                case R.id.linearLayoutPantDeportePulso:
                    Intent menuIntent = new Intent(getApplicationContext(), WDPDPA.class);
                    menuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(menuIntent);
                    break;
            }
        }catch (Exception ex){ errorLogger.logError(logTag, "onClick", ex); }
    }

    /**
     * Valida los permisos correspondientes de los sensores que se usan
     * en esta actividad (ACTIVIDAD FISICA y MEDICIONES CORPORALES)
     */
    @SuppressLint("InlinedApi")
    private void checkSensorPermissions(){
        try{
            // Below Android Q, ACTIVITY_RECOGNITION is not a runtime permission. Below M, no
            // permission is requested at runtime. Either case counts as granted.
            boolean mPettionActividadFisica = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q? true :
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
            boolean mPettionMediciones = Build.VERSION.SDK_INT < Build.VERSION_CODES.M? true :
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS) == PackageManager.PERMISSION_GRANTED;
            if( !mPettionMediciones || !mPettionActividadFisica ){
                // Only the missing permissions are requested. The request code 1411 must match the
                // case in onRequestPermissionsResult.
                ActivityCompat.requestPermissions( this,
                        (!mPettionMediciones && !mPettionActividadFisica)?
                                new String[]{Manifest.permission.BODY_SENSORS, Manifest.permission.ACTIVITY_RECOGNITION} :
                                    !mPettionMediciones? new String[]{Manifest.permission.BODY_SENSORS} :
                                    new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
                        1411 );
            }
            else{
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                // Devices without a step counter register nothing. In that case the steps come
                // only from the delayed animationTask with stepCount still 0.
                if(stepSensor != null) sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }catch( Exception ex ){ errorLogger.logError(logTag, "onVerificarPermisos", ex); }
    }

    /**
     * Dibuja las areas de los arcos que tendran las animaciones.
     */
    private void drawBackgroundArcs() {
        try {
            DecoView mArcoPulso = (DecoView) findViewById(R.id.dynamicArcViewPantDeportePulso);
            mArcoPulso.deleteAll();
            // The pulse arc spans 280 degrees, while the step arc is a full 360-degree ring.
            mArcoPulso.configureAngles(280, 0);
            SeriesItem.Builder mSeriesPulso = new SeriesItem.Builder(Color.parseColor("#FFB3B3B3")); // Constructor de la serie.
            // The grey track is built with its initial value at the maximum, so it is drawn as a
            // full background arc.
            mSeriesPulso.setRange(0f, this.pulseArcMax, this.pulseArcMax);
            mSeriesPulso.setLineWidth(appHelper.scaleLineWidth(this.arcStrokeWidth));
            mArcoPulso.addSeries(mSeriesPulso.build());

            DecoView mArcoPasos = (DecoView) findViewById(R.id.dynamicArcViewPantDeportePasos);
            mArcoPasos.deleteAll();
            mArcoPasos.configureAngles(360, 0);
            SeriesItem.Builder mSeriesPasos = new SeriesItem.Builder(Color.parseColor("#FFB3B3B3")); // Constructor de la serie.
            mSeriesPasos.setRange(0f, this.stepGoal, this.stepGoal);
            mSeriesPasos.setLineWidth(appHelper.scaleLineWidth(this.arcStrokeWidth));
            mArcoPasos.addSeries(mSeriesPasos.build());
        } catch (Exception ex) {
            this.errorLogger.logError( this.logTag, "onCrearArcosFondo", ex);
        }
    }

    /**
     * Ajusta el tamaño del margen de la pantalla en relacion a la pantalla del reloj
     * para que todos los elementos del diseño se vean user-friendly.
     */
    private void adjustLayoutForScreen() {
        try {
            DisplayMetrics mDisplay = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(mDisplay);
            int mScreenHeight = mDisplay.heightPixels;
            int mScreenWidth = mDisplay.widthPixels;
            FrameLayout mMainFrameLayout = (FrameLayout) findViewById(R.id.frameLayoutPantDeporte);
            FrameLayout.LayoutParams mMainFrameLayoutParms = (FrameLayout.LayoutParams) mMainFrameLayout.getLayoutParams();
            // Margins shrink the frame to a centred square the size of the shorter side. A square
            // screen is left unchanged.
            if (mScreenHeight != mScreenWidth) {
                int mMargin;
                if (mScreenHeight > mScreenWidth) { // Pantalla más alta que ancha.
                    // For example, 400x480 gives 40 px at the top and 40 px at the bottom. With an
                    // odd difference, integer division drops one pixel.
                    mMargin = (mScreenHeight - mScreenWidth) / 2;
                    if (mMargin > 0) {
                        mMainFrameLayoutParms.setMargins(0, mMargin, 0, mMargin);
                        mMainFrameLayout.setLayoutParams(mMainFrameLayoutParms);
                    }
                } else { // Pantalla más ancha que alta.
                    mMargin = (mScreenWidth - mScreenHeight) / 2;
                    if (mMargin > 0 ) {
                        mMainFrameLayoutParms.setMargins(mMargin, 0, mMargin, 0);
                        mMainFrameLayout.setLayoutParams(mMainFrameLayoutParms);
                    }
                }
            }

            // Runs on every call, including from onStart. Arcs built later use the width for the
            // current screen.
            this.arcStrokeWidth = appHelper.computeLineWidth(mDisplay.heightPixels, mDisplay.widthPixels);
        } catch ( Exception ex ) {
            this.errorLogger.logError(this.logTag, "onDibujarPantalla", ex);
        }
    }

    /**
     * Se cargan las animaciones de los arcos de los pasos y la variable de pulso.
     *
     * @param param_startDelay Identifica si la animación debe tener un inicio de retraso de 500ms.
     */
    private void startAnimations(final boolean param_startDelay) {
        try{
            // Cancels the pending animationTask, so the sensor path and the no-sensor path never
            // both start the animations.
            if(handler != null){ handler.removeCallbacks(animationTask); handler = null; }
        }
        catch( Exception ex ){ errorLogger.logError(logTag, "onCrearAnimaciones mHandlerAnimaciones", ex); }

        long mDelay = param_startDelay? 500 : 0;
        try{
            // The animations run at most once per activity instance. This keeps later sensor
            // events or the delayed task from adding a second set of series to the arcs.
            if( !animating ){
                animating = true;
                float mStepsToday = new EventRecordStore(getApplicationContext()).getStepCountToday(stepCount);
                float mUltimoPulso = 0f;
                if( latestPulse != null){
                    mUltimoPulso = latestPulse.getHeartRate();
                    TextView mTextoPulso = (TextView)findViewById(R.id.textViewPantDeporteFechaPulso); // Muestra el texto.
                    // The date and time labels are set only for a positive timestamp. Otherwise
                    // they keep their layout text. The value is read as epoch milliseconds by
                    // Date.
                    if(latestPulse.getTimestamp() > 0) {
                        mTextoPulso.setText(dateFormat.format(new Date(latestPulse.getTimestamp())));
                        mTextoPulso = (TextView) findViewById(R.id.textViewPantDeporteHoraPulso); // Muestra el texto.
                        mTextoPulso.setText(timeFormat.format(new Date(latestPulse.getTimestamp())));
                    }
                }

                LinearInterpolator mAnInterpolator = new LinearInterpolator();

                // LA ANIMACIÓN PARA EL PULSO.
                DecoView mArcoPulso = (DecoView) findViewById(R.id.dynamicArcViewPantDeportePulso);
                SeriesItem.Builder mSeriesPulso = new SeriesItem.Builder(Color.parseColor("#CC0000")); // Constructor de la serie.
                // The coloured series starts at 0 and the event animates it up to the target. This
                // makes it fill over the grey track.
                mSeriesPulso.setRange(0f, this.pulseArcMax, 0f);
                mSeriesPulso.setInterpolator(mAnInterpolator);
                mSeriesPulso.setLineWidth(appHelper.scaleLineWidth(this.arcStrokeWidth));
                SeriesItem mSeriePulsoItem = mSeriesPulso.build();
                int mIndiceSeriePulso = mArcoPulso.addSeries(mSeriePulsoItem); // Agrega la serie al arco.
                DecoEvent.Builder mEventPulso = new DecoEvent.Builder( mUltimoPulso );
                mEventPulso.setIndex(mIndiceSeriePulso);
                mEventPulso.setDelay(mDelay);
                mEventPulso.setDuration(300L); // Duración de la animación.
                mArcoPulso.addEvent(mEventPulso.build()); // Carga el nuevo evento al arco.
                mSeriePulsoItem.addArcSeriesItemListener(new SeriesItem.SeriesItemListener() {
                    @Override
                    public void onSeriesItemAnimationProgress(float param_porcentaje, float param_valorActual) {
                        // Follows the animated value, so the pulse number counts up together with
                        // the arc.
                        try{ SportActivity.this.pulseText.setText(String.valueOf((int) param_valorActual)); }
                        catch (Exception ex){ errorLogger.logError(logTag, "onSeriesItemAnimationProgress", ex); }
                    }
                    @Override
                    public void onSeriesItemDisplayProgress(float param_porcentaje) {}
                });

                // LA ANIMACIÓN PARA EL # DE PASOS.
                ((TextView)findViewById(R.id.textViewPantDeportePasosObjetivo)).setText(String.valueOf((int)mStepsToday) + " / " + String.valueOf((int)stepGoal)); // Muestra el texto.
                // Clamped only after the text is set. The label shows the real count while the arc
                // stops at its maximum of stepGoal. For example, 12500 steps with a goal of 10000
                // shows "12500 / 10000" and a full arc.
                mStepsToday = (mStepsToday > stepGoal)? stepGoal : mStepsToday;
                DecoView mArcoPasos = (DecoView) findViewById(R.id.dynamicArcViewPantDeportePasos);
                SeriesItem.Builder mSeriesPasos = new SeriesItem.Builder(Color.parseColor("#2e427d")); // Constructor de la serie.
                mSeriesPasos.setRange(0f, stepGoal, 0f);
                mSeriesPasos.setInterpolator(mAnInterpolator);
                mSeriesPasos.setLineWidth(appHelper.scaleLineWidth( this.arcStrokeWidth ));
                SeriesItem mSeriePasosItem = mSeriesPasos.build();
                int mIndiceSeriePasos = mArcoPasos.addSeries(mSeriePasosItem); // Agrega la serie al arco.
                DecoEvent.Builder mEventPasos = new DecoEvent.Builder(mStepsToday);
                mEventPasos.setIndex( mIndiceSeriePasos );
                mEventPasos.setDelay(mDelay);
                mEventPasos.setDuration(900L); // Duración de la animación.
                mArcoPasos.addEvent(mEventPasos.build()); // Carga el nuevo evento al arco.
                mSeriePasosItem.addArcSeriesItemListener(new SeriesItem.SeriesItemListener() {
                    @Override
                    public void onSeriesItemAnimationProgress(float param_porcentaje, float param_valorActual) {
                        // The percentage is padded with spaces to three characters so the label
                        // keeps its width while it counts up. With a goal of 10000: 450 steps
                        // gives "  4 %", 5000 gives " 50 %", and 10000 gives "100 %".
                        try{SportActivity.this.stepsText.setText( (stepGoal < param_valorActual)? "100 %" :
                                (param_valorActual*100/stepGoal) < 10? "  " + String.valueOf((int)(param_valorActual*100/stepGoal)) + " %" :
                                        (param_valorActual*100/stepGoal) < 100? " " + String.valueOf((int)(param_valorActual*100/stepGoal)) + " %" :
                                                String.valueOf((int)(param_valorActual*100/stepGoal)) + " %" );}
                        catch (Exception ex){ errorLogger.logError(logTag, "onSeriesItemAnimationProgress", ex); }
                    }
                    @Override
                    public void onSeriesItemDisplayProgress(float param_porcentaje) { }
                });
            }
        } catch (Exception ex) {this.errorLogger.logError(this.logTag, "onCrearAnimaciones", ex); }
    }
}

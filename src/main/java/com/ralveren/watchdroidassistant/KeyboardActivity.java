/*
 * Presents an on-screen keyboard where each character key appends its current label to a text
 * buffer, with space, backspace, a shift toggle that rewrites all 36 key labels, and optional
 * speech recognition that replaces the buffer with the first recognized phrase. onCreate reads the
 * launch extras, loads the stored options, centres the frame, sizes the key text and may start
 * recognition at once. onStart binds to the WDS service and onStop sends it a message and unbinds.
 * Key presses are ignored while bound is false. The finish key hands the notification id and the
 * text to WDPNRC and closes this screen.
 */
package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

/**
 * Fullscreen virtual keyboard for text input.
 *
 * Provides shift support for the key labels, backspace, space and speech-to-text
 * recognition. When the user presses the finish button, the composed text is
 * forwarded to the WDPNRC screen.
 */

public class KeyboardActivity extends LocaleBasePlainActivity {

    /**
     * Created first in onCreate so that the catch blocks of every later step can log through it.
     */
    private DebugLogStore debugLogger;

    /**
     * Stores WatchDroid options.
     */
    private OptionsStore options;

    /**
     * Logging tag.
     */
    private String logTag = "PantTecladoWD";

    /**
     * Messenger to the bound WDS service.
     */
    private Messenger serviceMessenger = null;

    /**
     * Flag indicating whether this component is bound to the service.
     */
    private boolean bound;

    /**
     * Messenger the service uses to deliver replies back to this handler.
     */
    private Messenger replyMessenger = new Messenger(new ReplyHandler());

    /**
     * Flag indicating whether shift mode is active.
     */
    private boolean shiftOn=true;

    /**
     * TextView that displays the text being composed.
     */
    private TextView displayView;

    /**
     * Text being composed by the user.
     */
    private String typedText="";

    /**
     * Id of the notification answered, received in the launch arguments and forwarded to WDPNRC.
     */
    private int notificationId;

    /**
     * Calculate the empty margin height/width depending on the resolution to center the screen.
     */
    private void centerLayout(){
        // These zero defaults remain only if reading the display metrics throws; the catch then
        // logs and no margin is set.
        int vWidth=0;
        int vHeight=0;
        int vMargen=0;

        try{
            DisplayMetrics metrics = new DisplayMetrics();
            // The metrics give the full display size in pixels. Half the difference between the
            // longer and shorter side becomes the margin on both ends of the longer axis, so the
            // frame ends up square.
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            vWidth=metrics.widthPixels;
            vHeight=metrics.heightPixels;

            FrameLayout vFramePrinc = (FrameLayout) findViewById(R.id.frameLayoutPantTecladoWD);
            FrameLayout.LayoutParams vLayoutParam = (android.widget.FrameLayout.LayoutParams) vFramePrinc.getLayoutParams();

            // A square display needs no margin, so the layout params are left as the layout
            // defined them.
            if(vHeight!=vWidth){
                if(vHeight>vWidth){
                    //Portrait mode
                    vMargen = (vHeight-vWidth)/2;
                    // Example: 320 wide by 400 high gives (400-320)/2 = 40 pixels top and bottom,
                    // leaving a 320 by 320 area. A 1 pixel difference divides to 0, so the method
                    // returns without touching the layout.
                    if(vMargen > 0){
                        vLayoutParam.setMargins(0, vMargen, 0, vMargen);
                    } else {
                        return;
                    }
                } else {
                    //Landscape mode
                    vMargen = (vWidth-vHeight)/2;
                    // Example: 480 wide by 320 high gives (480-320)/2 = 80 pixels left and right.
                    // Integer division drops an odd leftover pixel.
                    if(vMargen > 0){
                        vLayoutParam.setMargins(vMargen, 0, vMargen, 0);
                    } else {
                        return;
                    }
                }
                // Assigning the modified params back makes the frame lay out again with the new
                // margins.
                vFramePrinc.setLayoutParams(vLayoutParam);
            }
        } catch (Exception e){
            // A missing frame or a failed cast ends up here and is logged, and the screen keeps
            // the layout's own margins.
            this.debugLogger.logError(this.logTag,"onDibujarPantalla",e);
        }
    }

    /**
     * Display a temporary message (toast).
     * @param pText Message text.
     */
    private void showToast(String pText){
        try{
            // Any error is swallowed because onCreate calls this only when the logger could not be
            // created, so there is nowhere to report it.
            Toast.makeText(getApplicationContext(), pText, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // No action required on error.
        }
    }

    /**
     * Update the key labels according to whether shift mode is active.
     */
    private void refreshKeyLabels(){
        try{
            Button vBtn;
            // The shift key's icon is swapped together with the labels so it shows which mode is
            // active.
            ImageButton vImgBtn = (ImageButton) findViewById(R.id.imageButtonPantTecladoWDShift);

            // This method runs only from the shift case in onClick. The labels from the layout
            // file therefore stay until the first shift press, even though shiftOn starts true.
            // Each press flips the flag and rewrites all 36 labels. Typed characters come from
            // these labels, so they decide what gets appended.
            if(shiftOn){
                vImgBtn.setImageResource(R.mipmap.icono_teclado_shift_on);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD1);
                vBtn.setText(R.string.txt_pant_teclado_wd_1);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD2);
                vBtn.setText(R.string.txt_pant_teclado_wd_2);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD3);
                vBtn.setText(R.string.txt_pant_teclado_wd_3);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD4);
                vBtn.setText(R.string.txt_pant_teclado_wd_4);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD5);
                vBtn.setText(R.string.txt_pant_teclado_wd_5);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD6);
                vBtn.setText(R.string.txt_pant_teclado_wd_6);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD7);
                vBtn.setText(R.string.txt_pant_teclado_wd_7);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD8);
                vBtn.setText(R.string.txt_pant_teclado_wd_8);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD9);
                vBtn.setText(R.string.txt_pant_teclado_wd_9);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD10);
                vBtn.setText(R.string.txt_pant_teclado_wd_10);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD11);
                vBtn.setText(R.string.txt_pant_teclado_wd_11);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD12);
                vBtn.setText(R.string.txt_pant_teclado_wd_12);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD13);
                vBtn.setText(R.string.txt_pant_teclado_wd_13);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD14);
                vBtn.setText(R.string.txt_pant_teclado_wd_14);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD15);
                vBtn.setText(R.string.txt_pant_teclado_wd_15);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD16);
                vBtn.setText(R.string.txt_pant_teclado_wd_16);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD17);
                vBtn.setText(R.string.txt_pant_teclado_wd_17);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD18);
                vBtn.setText(R.string.txt_pant_teclado_wd_18);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD19);
                vBtn.setText(R.string.txt_pant_teclado_wd_19);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD20);
                vBtn.setText(R.string.txt_pant_teclado_wd_20);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD21);
                vBtn.setText(R.string.txt_pant_teclado_wd_21);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD22);
                vBtn.setText(R.string.txt_pant_teclado_wd_22);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD23);
                vBtn.setText(R.string.txt_pant_teclado_wd_23);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD24);
                vBtn.setText(R.string.txt_pant_teclado_wd_24);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD25);
                vBtn.setText(R.string.txt_pant_teclado_wd_25);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD26);
                vBtn.setText(R.string.txt_pant_teclado_wd_26);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD27);
                vBtn.setText(R.string.txt_pant_teclado_wd_27);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD28);
                vBtn.setText(R.string.txt_pant_teclado_wd_28);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD29);
                vBtn.setText(R.string.txt_pant_teclado_wd_29);

                // From button 30 on, each button takes the string numbered one higher: 30 gets _31
                // and 36 gets _37. Keep this offset when adding or reordering keys.
                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD30);
                vBtn.setText(R.string.txt_pant_teclado_wd_31);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD31);
                vBtn.setText(R.string.txt_pant_teclado_wd_32);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD32);
                vBtn.setText(R.string.txt_pant_teclado_wd_33);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD33);
                vBtn.setText(R.string.txt_pant_teclado_wd_34);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD34);
                vBtn.setText(R.string.txt_pant_teclado_wd_35);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD35);
                vBtn.setText(R.string.txt_pant_teclado_wd_36);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD36);
                vBtn.setText(R.string.txt_pant_teclado_wd_37);

            } else {
                // With shift off, the same buttons take the _s variants of the strings, using the
                // same offset from button 30 on.
                vImgBtn.setImageResource(R.mipmap.icono_teclado_shift_off);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD1);
                vBtn.setText(R.string.txt_pant_teclado_wd_s1);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD2);
                vBtn.setText(R.string.txt_pant_teclado_wd_s2);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD3);
                vBtn.setText(R.string.txt_pant_teclado_wd_s3);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD4);
                vBtn.setText(R.string.txt_pant_teclado_wd_s4);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD5);
                vBtn.setText(R.string.txt_pant_teclado_wd_s5);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD6);
                vBtn.setText(R.string.txt_pant_teclado_wd_s6);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD7);
                vBtn.setText(R.string.txt_pant_teclado_wd_s7);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD8);
                vBtn.setText(R.string.txt_pant_teclado_wd_s8);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD9);
                vBtn.setText(R.string.txt_pant_teclado_wd_s9);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD10);
                vBtn.setText(R.string.txt_pant_teclado_wd_s10);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD11);
                vBtn.setText(R.string.txt_pant_teclado_wd_s11);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD12);
                vBtn.setText(R.string.txt_pant_teclado_wd_s12);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD13);
                vBtn.setText(R.string.txt_pant_teclado_wd_s13);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD14);
                vBtn.setText(R.string.txt_pant_teclado_wd_s14);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD15);
                vBtn.setText(R.string.txt_pant_teclado_wd_s15);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD16);
                vBtn.setText(R.string.txt_pant_teclado_wd_s16);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD17);
                vBtn.setText(R.string.txt_pant_teclado_wd_s17);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD18);
                vBtn.setText(R.string.txt_pant_teclado_wd_s18);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD19);
                vBtn.setText(R.string.txt_pant_teclado_wd_s19);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD20);
                vBtn.setText(R.string.txt_pant_teclado_wd_s20);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD21);
                vBtn.setText(R.string.txt_pant_teclado_wd_s21);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD22);
                vBtn.setText(R.string.txt_pant_teclado_wd_s22);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD23);
                vBtn.setText(R.string.txt_pant_teclado_wd_s23);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD24);
                vBtn.setText(R.string.txt_pant_teclado_wd_s24);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD25);
                vBtn.setText(R.string.txt_pant_teclado_wd_s25);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD26);
                vBtn.setText(R.string.txt_pant_teclado_wd_s26);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD27);
                vBtn.setText(R.string.txt_pant_teclado_wd_s27);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD28);
                vBtn.setText(R.string.txt_pant_teclado_wd_s28);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD29);
                vBtn.setText(R.string.txt_pant_teclado_wd_s29);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD30);
                vBtn.setText(R.string.txt_pant_teclado_wd_s31);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD31);
                vBtn.setText(R.string.txt_pant_teclado_wd_s32);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD32);
                vBtn.setText(R.string.txt_pant_teclado_wd_s33);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD33);
                vBtn.setText(R.string.txt_pant_teclado_wd_s34);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD34);
                vBtn.setText(R.string.txt_pant_teclado_wd_s35);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD35);
                vBtn.setText(R.string.txt_pant_teclado_wd_s36);

                vBtn = (Button) findViewById(R.id.buttonPantTecladoWD36);
                vBtn.setText(R.string.txt_pant_teclado_wd_s37);

            }

        } catch (Exception e){
            // A lookup or cast failure stops the relabelling at that key, so later keys keep the
            // previous mode's labels.
            this.debugLogger.logError(this.logTag,"onPresShift",e);
        }
    }


    /**
     * Load WatchDroid options from file.
     */
    private void loadOptions(){
        try{
            // The store is created before the file is read, so options stays non-null even when
            // the file is missing or unreadable, and applyTextSize still runs.
            this.options=new OptionsStore(getApplicationContext());

            String vOpcionesLeidas;
            // The file holds a single serialized String. try-with-resources closes both streams
            // even when readObject or the cast throws, and that exception then reaches the outer
            // catch.
            try (FileInputStream vFentrada = openFileInput("WDOpcStr.ppg");
                 ObjectInputStream vObjectEntrada = new ObjectInputStream(vFentrada)) {
                vOpcionesLeidas= (String) vObjectEntrada.readObject();
            }

            // A stored null leaves the store exactly as its constructor built it.
            if(vOpcionesLeidas!=null){
                this.options.setOptions(vOpcionesLeidas);
            }

        } catch (Exception e){
            // Reading failures are only logged, so the screen continues with the unloaded store.
            debugLogger.logError(this.logTag,"onRecuperarOpciones",e);
        }
    }

    /**
     * Applies the font size configured in the options to the screen elements.
     */
    private void applyTextSize(){
        int vTamanoTxt;
        Button vBoton;

        try{
            // When options is null the whole step is skipped, and every view keeps the text size
            // from the layout.
            if(this.options!=null){
                try{
                    // Option 33 holds the size as text. A null, empty or non-numeric value throws
                    // and falls back to 20.
                    vTamanoTxt=Integer.parseInt(this.options.getOption(33));
                }catch (Exception e){
                    vTamanoTxt=20;
                }

                // setTextSize(float) interprets the number as scaled pixels, so the result also
                // follows the system font scale.
                this.displayView.setTextSize(vTamanoTxt);

                // Only the 36 character keys are resized. The space, backspace, shift and finish
                // keys keep their layout sizes.
                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD1);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD2);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD3);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD4);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD5);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD6);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD7);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD8);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD9);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD10);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD11);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD12);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD13);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD14);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD15);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD16);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD17);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD18);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD19);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD20);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD21);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD22);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD23);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD24);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD25);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD26);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD27);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD28);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD29);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD30);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD31);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD32);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD33);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD34);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD35);
                vBoton.setTextSize(vTamanoTxt);

                vBoton = (Button) findViewById(R.id.buttonPantTecladoWD36);
                vBoton.setTextSize(vTamanoTxt);

            }
        } catch (Exception e){
            // A failure partway through leaves the keys before it resized and the rest unchanged.
            debugLogger.logError(this.logTag,"onRedimensionoTextos",e);
        }
    }

    @Override
    protected void onActivityResult(int pRequestCode, int pResultcode, Intent pData){
        // Calling super first keeps result delivery to the base class intact for other request
        // codes.
        super.onActivityResult(pRequestCode, pResultcode, pData);

        ArrayList<String> vMatches;

        // 2314 matches the request code onCreate uses to start speech recognition. Any other
        // result is handled only by super.
        if(pRequestCode==2314) {
            // A cancelled or failed recognition leaves the typed text untouched.
            if (pResultcode == RESULT_OK) {
                try {
                    // The first entry replaces the whole typed text rather than being appended. A
                    // null intent or an empty list throws, is logged, and leaves the text as it
                    // was.
                    vMatches = pData.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // This looks the view up again instead of using displayView. Both resolve to
                    // the same id, so either updates the same display.
                    TextView vTextView = (TextView) findViewById(R.id.textViewPantTecladoWD);
                    vTextView.setText(vMatches.get(0));
                    this.typedText=vMatches.get(0);
                } catch (Exception e) {
                    debugLogger.logError(this.logTag,"onActivityResult",e);
                }
            }
        }

    }

    public void onClick(View pView){
        try{
            // Input is dropped while bound is false, for example after onStop unbinds or when
            // bindService returned false.
            if(!this.bound){
                return;
            }

            //Process screen actions.
            switch (pView.getId()){
                case R.id.imageButtonPantTecladoWDFin:{
                    // trim makes text of only spaces count as empty. Three spaces followed by
                    // finish shows the warning instead of sending.
                    if(this.typedText.trim().equals("")){
                        //Warn that there is no text to send.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setMessage(getString(R.string.txt_pant_notif_teclado_sin_texto));
                        // OK only closes the dialog. The typed text stays, so the user can keep
                        // typing.
                        alertDialogBuilder.setPositiveButton(getString(android.R.string.ok),  new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Ignore.
                            }
                        });
                        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                        alertDialogBuilder.show();

                    } else {
                        // The intent is built on the application context and flagged to start in a
                        // new task.
                        Intent vIntent = new Intent(getApplicationContext(), WDPNRC.class);
                        vIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        Bundle vBundle = new Bundle();
                        // The key names match this screen's own launch extras. Here parametro_2
                        // carries the typed text, whereas on launch it is the speech flag.
                        vBundle.putInt("parametro_1",this.notificationId);
                        vBundle.putString("parametro_2",this.typedText);
                        vIntent.putExtras(vBundle);

                        startActivity(vIntent);

                        // finish removes this screen. Its onStop then messages the service and
                        // unbinds.
                        finish();
                    }
                    break;
                } case R.id.buttonPantTecladoWDEspacio:{
                    // Spaces are appended as plain characters. Nothing is trimmed until the empty
                    // check at finish.
                    this.typedText=this.typedText +" ";
                    this.displayView.setText(this.typedText);
                    break;
                } case R.id.imageButtonPantTecladoWDBorrar:{
                    // Backspace on empty text does nothing. Otherwise one UTF-16 unit is removed,
                    // so a character outside the basic plane, such as one from a speech result,
                    // takes two presses.
                    if(this.typedText.length()>0){
                        this.typedText=this.typedText.substring(0,this.typedText.length()-1);
                        this.displayView.setText(this.typedText);
                    }
                    break;
                } case R.id.imageButtonPantTecladoWDShift:{
                    // The flag is flipped before the relabel so refreshKeyLabels reads the new
                    // mode.
                    this.shiftOn=!this.shiftOn;
                    refreshKeyLabels();
                    break;
                } default:{
                    //Get the pressed key
                    Button vBtn=(Button) findViewById(pView.getId());
                    //Update the new text
                    this.typedText=this.typedText+vBtn.getText();
                    // Any other id is treated as a character key and its current label is
                    // appended. With text "hi", pressing the key labelled "a" gives "hia".
                    this.displayView.setText(this.typedText);

                    // Scrolling to the bottom keeps the newest text visible as it wraps. Space and
                    // backspace do not scroll.
                    ScrollView vScroll=(ScrollView) findViewById(R.id.scrollViewPantTecladoWD);
                    vScroll.fullScroll(ScrollView.FOCUS_DOWN);

                }
            }

        } catch (Exception e){
            // An id with no Button behind it fails the lookup or cast before anything is appended.
            // The error is logged and the text is unchanged.
            debugLogger.logError(this.logTag,"onClick",e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            // The logger gets its own try so that, if it fails, the error appears as a toast and
            // the rest of setup still runs.
            this.debugLogger =new DebugLogStore(getApplicationContext());
        }catch (Exception e){
            showToast("Error al crear debug."+e.getMessage());
        }

        try{
            // requestWindowFeature has to be called before setContentView, or the framework
            // throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.pant_teclado_wd);

            // This view is cached so the key handlers can update the display without repeated
            // lookups.
            displayView=(TextView) findViewById(R.id.textViewPantTecladoWD);

            //Obtain received arguments
            Bundle vBundle=getIntent().getExtras();
            // Launch extras are required. Without them getExtras returns null and the catch skips
            // the rest of setup, including options, centering and text size. A missing parametro_1
            // key alone yields 0.
            this.notificationId = vBundle.getInt("parametro_1");

            //Recover options from file
            loadOptions();

            //Center the layout and apply the text size
            centerLayout();
            // Options are loaded before this step because applyTextSize reads option 33. Centering
            // uses only the display size.
            applyTextSize();

            // On launch, parametro_2 is a boolean and defaults to false when absent. When true,
            // recognition opens immediately and its result comes back in onActivityResult under
            // 2314.
            if(vBundle.getBoolean("parametro_2")){
                Intent vIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                vIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                startActivityForResult(vIntent, 2314);
            }

        } catch (Exception e){
            // Any setup failure is logged. Steps after the failing one do not run, but the screen
            // stays open.
            this.debugLogger.logError(this.logTag,"onCreate",e);
        }

    }

    @Override
    protected void onStart(){
        super.onStart();
        try{
            // bound is true as soon as bindService accepts the request, before onServiceConnected
            // supplies serviceMessenger. onClick needs only the flag, but code that sends to the
            // service must still check serviceMessenger for null, as onStop does.
            this.bound = bindService(new Intent(this, WDS.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
        }  catch (Exception e){
            this.debugLogger.logError(this.logTag,"onStart",e);
        }
    }

    @Override
    protected void onStop(){
        // The stop message and the unbind happen on every stop, and onStart binds again when the
        // screen returns.
        super.onStop();

        Message vMsg;
        try{
            if(this.bound){
                try{
                    // Message 154 is sent only if the connection has already delivered a
                    // messenger. Send failures are ignored so the unbind below still happens.
                    if(this.serviceMessenger!=null) {
                        vMsg = Message.obtain(null, 154, 0, 0);
                        this.serviceMessenger.send(vMsg);
                    }
                }catch (Exception e){
                    //Ignore send errors.
                }
                // Detach from existing connection.
                unbindService(serviceConnection);
                // Clearing bound makes onClick ignore input until the next onStart binds again.
                this.bound = false;
            }
        } catch (Exception e){
            debugLogger.logError(this.logTag,"onStop",e);
        }

    }

    /**
     * Connection to the WDS service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder pService) {
            Message vMsg;

            try{
                // After this assignment serviceMessenger stays non-null until
                // onServiceDisconnected clears it.
                serviceMessenger = new Messenger(pService);
                bound = true;

                //Register with the service; replies go to the replyTo handler.
                vMsg = Message.obtain(null, 153,1,1);
                vMsg.replyTo=replyMessenger;
                serviceMessenger.send(vMsg);

            }catch (Exception e){
                // The anonymous class reaches the activity's logger and tag directly, so a failure
                // here is logged like any other.
                debugLogger.logError(logTag,"mConnection",e);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This runs when the connection is lost, not on unbindService. Input stays blocked
            // until onServiceConnected runs again.
            serviceMessenger = null;
            bound = false;
        }
    };


    /**
     * Receives asynchronous messages from the service.
     */
    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The handler was created while the activity's fields were initialised, so it runs on
            // the main thread's looper, and replies can touch views.
            super.handleMessage(msg);

            try{
                switch(msg.what){
                }
            }catch (Exception e){
                // Errors thrown while handling a reply are logged and do not reach the looper.
                debugLogger.logError(logTag,"HandlerReplyMsg",e);
            }

        }
    }

}

/*
 * Turns the screen into a light. On create it sets this window to full brightness and keeps it on
 * and shown over the lock screen. The on/off button then toggles between a white background at
 * full brightness and a black one at the lowest brightness, and the window flags are cleared again
 * when the activity is destroyed.
 */
package com.ralveren.watchdroidassistant;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

/** El Activity para usar la linterna.
 */
public class FlashlightActivity extends LocaleBaseActivity {

	private String tag="PantLinterna";

	/**
	 * True while lit; it starts true to match the full brightness set in onCreate, and each press
	 * of the button flips it.
	 */
	private boolean mLight= true;
	
	private DebugLogStore logger;

	private void showToast(String message){
		try{
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		}catch (Exception ex){//Por si hay algún error no hago nada.
			//Por si falla toast.
		}

	}
	
    /** Para establecer los parametros cuando se presiona un objeto.
	 * El id del objeto presionado.
	 */
    public void onClick(View v) {
		try {
			// Clicks from any other view are ignored.
			if (v.getId() == R.id.imageButtonPantLinternaOnOff) {
				mLight = !mLight;
				final RelativeLayout relativeLayout = findViewById(R.id.relativeLayoutPantLinterna);
				WindowManager.LayoutParams layoutParams;
				if (mLight) {
					relativeLayout.setBackgroundColor(Color.WHITE);
					layoutParams = getWindow().getAttributes();
					// Window brightness runs from 0 to 1 and overrides the system setting only for
					// this window.
					layoutParams.screenBrightness = 1F;
					getWindow().setAttributes(layoutParams);
				} else {
					relativeLayout.setBackgroundColor(Color.BLACK);
					layoutParams = getWindow().getAttributes();
					// Zero is the dimmest value the window allows; the screen still stays on
					// because of the keep-screen-on flag.
					layoutParams.screenBrightness = 0;
					getWindow().setAttributes(layoutParams);
				}
			}
		}catch (Exception ex){
			logger.logError(tag,"onClick",ex);	
	     }
	}
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        try {
			logger = new DebugLogStore(getApplicationContext());
		}catch (Exception ex){
			showToast("Error al crear debug."+ex.getMessage());
		}
        try {
        	setContentView(R.layout.pant_linterna);
            // Starts lit, so the first press of the button turns the light off.
            final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.screenBrightness = 1F;
            getWindow().setAttributes(layoutParams);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
	                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }catch (Exception ex){
        	logger.logError(tag,"onCreate",ex);	
        }

    }

    @Override
	protected void onDestroy() {
    	super.onDestroy();
    	try {
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
	                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    	}catch (Exception ex){
    		logger.logError(tag,"onDestroy",ex);	
    	}

    }

 }

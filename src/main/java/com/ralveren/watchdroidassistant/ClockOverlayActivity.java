/*
 * Shows a full-screen, untitled dialog over the lock screen with the current date, time and
 * battery percentage, and finishes the activity when the dialog goes away. onCreate sets the
 * window flags, registers the battery receiver and then builds the dialog. The receiver keeps the
 * last level in a shared field and redraws the text only when that level changes. The dialog
 * closes on any key press, a tap on its frame or text, or after five seconds, and each of these
 * paths dismisses the dialog before calling finish.
 */
package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ClockOverlayActivity extends LocaleBasePlainActivity {

	private String tag ="PantRelojEmergente";

	/**
	 * Set by mostrarDialog and read by mostrarFecha, so the text can only be drawn once the dialog
	 * has been built.
	 */
	private Dialog dialog;

	/**
	 * Last battery percentage seen; the first drawing shows 0% until the receiver delivers a
	 * level.
	 */
	private int bateriaAmount = 0;
	
	private DebugLogStore logger;

	private void mostrarDialog(){
		try {
			dialog = new Dialog(ClockOverlayActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Back and outside taps cannot close it; the key listener below handles keys instead,
			// so the activity is finished together with the dialog.
			dialog.setCancelable(false);
			dialog.setContentView(R.layout.pant_reloj_emergente);

			mostrarFecha();
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			    @Override
			    public boolean onKey(DialogInterface dialogInterface, int keyCode,
			    		KeyEvent event) {
			          // Any key, including back or volume keys, closes the overlay; returning true
			          // consumes the event.
			          dialog.dismiss();
			    	      finish();
				    	return true;
			    }
			});
			
			dialog.findViewById(R.id.frameLayoutPantReloj).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
			    	finish();
				}
				
			});
	
			dialog.findViewById(R.id.textViewPantRelojFechaHora).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
			    	finish();
				}
			});
	
			dialog.show();

	
			final Handler handler = new Handler();
			
		    final Runnable mOcultoDialog = new Runnable() {
		           public void run() {
		        	   // Guards against the case where a key or tap already closed the dialog
		        	   // before the timeout ran.
		        	   if(dialog.isShowing()){
		        		   	dialog.dismiss();
		        		   	finish();
		        	   }
		           }
			};
		
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					// Cancels the pending five-second timeout whenever the dialog closes another
					// way, so the runnable cannot fire afterwards.
					handler.removeCallbacks(mOcultoDialog);
				}
				
			});
			
			handler.postDelayed(mOcultoDialog, 5 * 1000);
			

		}catch (Exception ex){
			logger.logError(tag,"MostrarNotif",ex);
		}
	}

	private void showToast(String message){
		try{
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		}catch (Exception ex){
		}

	}
	
	@SuppressLint({ "SimpleDateFormat", "SetTextI18n" })
	private void mostrarFecha(){
		TextView fecha = dialog.findViewById(R.id.textViewPantRelojFechaHora);
		// Date on the first line as year/month/day and 24-hour time on the second; the text is
		// built only when this method runs, so the shown time is refreshed only when the battery
		// level changes.
		String strFecha = new SimpleDateFormat("yyyy/MM/dd\nHH:mm:ss").format(Calendar.getInstance().getTime());
		fecha.setText(strFecha+"\n"+getString(R.string.txt_pant_reloj_bateria)+" "+String.valueOf(bateriaAmount)+"%");
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        try {
			logger = new DebugLogStore(getApplicationContext());
		}catch (Exception ex){
			showToast("Error al crear debug."+ex.getMessage());
		}

		try {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
	                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			// Battery changes are a sticky broadcast, so the receiver also gets the current level
			// soon after registering, not only on the next change.
			registerReceiver(mBatInfo, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	       	mostrarDialog();
		}catch (Exception ex){
			logger.logError(tag,"onCreate",ex);
		}

    }

	@Override
	public void onDestroy() {
	   super.onDestroy();
	   try {
		   // Pairs with the registerReceiver call in onCreate; the catch covers the case where
		   // that registration never happened.
		   unregisterReceiver(mBatInfo);
	   }catch (Exception ex){
		   logger.logError(tag,"onDestroy",ex);	
	   }
	}
	
	private BroadcastReceiver mBatInfo = new BroadcastReceiver()
	{
	    @Override
		public void onReceive(Context context, Intent intent) {
	        // Defaults to 0 when the level extra is missing. Example: a reading of 85 differs from
	        // the stored 0, so it is stored and the text redrawn; another 85 does nothing.
	        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
	        if(bateriaAmount != level){
	        	bateriaAmount = level;
	        	mostrarFecha();
	        }
	    }
	};

}

/*
 * Shows a stored notification's sender and icons on a square screen area, and lets the user type
 * or dictate a reply that is passed to the WDPNRC activity. onCreate loads options, inflates the
 * layout, reads the notification whose id arrives as extra "parametro_1" and, if the boolean extra
 * "parametro_2" is set, starts speech recognition whose first result fills the reply box.
 * drawScreen sizes the views once the first layout pass gives real dimensions. While the activity
 * is visible it stays bound to WDS: onStart binds, the connection sends message 135 with a reply
 * channel, and onStop sends 136 and unbinds.
 */
package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class KeyboardReplyActivity extends LocaleBaseActivity {
	/**
	 * Tag passed with every error logged from this screen.
	 */
	private String screenTag="PantNotificacionRespuestaTeclado";
    private DebugLogStore logger;
    /**
     * Read from the starting intent in onCreate and forwarded unchanged with the reply.
     */
    private int notificationId;
    private OptionsStore settings;
	/**
	 * Set from bindService's return value in onStart, so it can be true before onServiceConnected
	 * has supplied serviceMessenger; onClick ignores every click while it is false.
	 */
	private boolean serviceBound;
	private Messenger serviceMessenger=null;
	/**
	 * Sent as replyTo in the first message to the service so that it can answer this activity.
	 */
	private Messenger replyMessenger = new Messenger(new ReplyHandler());
	
    @SuppressLint("HandlerLeak")
	private class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            try {

            }catch(Exception e){
            	logger.logError(screenTag,"HandlerReplyMsg",e);
            }
        }
    }
    
	private ServiceConnection serviceConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
			try {
		        serviceMessenger = new Messenger(service);
				serviceBound = true;

				// The first message after connecting carries replyTo; its what and arg values have
				// to match what the service expects.
				Message msg = Message.obtain(null, 135, 1, 1);
				msg.replyTo = replyMessenger;
				serviceMessenger.send(msg);
			} catch (Exception e) {
				logger.logError(screenTag,"mConnection",e);
			}
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	    	// Clearing the messenger makes onStop skip message 136 when the service has gone away.
	    	serviceMessenger=null;
	    	serviceBound = false;
	    }
	};

	private void showToast(String text){
		try {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
		}catch(Exception e){
			//ignore
		}
	}

	/**
	 * settings is created before the file is read, so if the file is missing or unreadable the
	 * error is only logged and the store keeps its constructor state. The file holds one
	 * serialized String, which is handed whole to setOptions.
	 */
	private void loadSettings(){
        try {
        	settings=new OptionsStore(getApplicationContext());
			String dataString;
			try (FileInputStream fis = openFileInput("WDOpcStr.ppg");
				 ObjectInputStream ois = new ObjectInputStream(fis)) {
				dataString=(String)ois.readObject();
			}
			if (dataString!=null){
				settings.setOptions(dataString);
			}
        }catch(Exception e){
        	logger.logError(screenTag,"onRecuperarOpciones",e);
        }		
	}
	
	
	/**
	 * Options 30, 31 and 32 give the text sizes of the sender label, reply box and send button; a
	 * value that is not an integer throws, and the sizes after it are left as they are.
	 */
	private void resizeTexts(){
        try{
        	if (settings!=null){
        		((TextView)findViewById(R.id.textViewPantNotificacionRespuestaTecladoDe)).setTextSize(Integer.parseInt(settings.getOption(30)));
        		((EditText)findViewById(R.id.editTextRespuestaTecladoTextoRespuesta)).setTextSize(Integer.parseInt(settings.getOption(31)));
        		((Button)findViewById(R.id.buttonNotificacionRespuestaTecladoEnviar)).setTextSize(Integer.parseInt(settings.getOption(32)));
        	}
        }catch(Exception e){
        	logger.logError(screenTag,"onRedimensionoTextos",e);
        }
	}
	
	/**
	 * Makes the frame square by adding equal margins on its longer side. It then divides the side
	 * length among the views by percentage, using integer arithmetic.
	 */
	private void drawScreen(){
		try{
			FrameLayout frameLayoutPantNotificacionRespuestaTeclado=(FrameLayout)findViewById(R.id.frameLayoutPantNotificacionRespuestaTeclado);
			int maxAltura=frameLayoutPantNotificacionRespuestaTeclado.getHeight();
			int maxAnchura=frameLayoutPantNotificacionRespuestaTeclado.getWidth();

			int maxMax=frameLayoutPantNotificacionRespuestaTeclado.getHeight();
		    FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) frameLayoutPantNotificacionRespuestaTeclado.getLayoutParams();
		    int margenHorizontal=0;
		    int margenVertical=0;			
			// Example: height 400 and width 320 give top and bottom margins of 40 and a working
			// height of 320; height 320 and width 400 give side margins of 40 and a working height
			// of 320.
			if (maxAltura!=maxAnchura){
				if (maxAltura>maxAnchura) {
					margenVertical=(maxAltura-maxAnchura)/2;
					if (margenVertical>0){
				        frameLayoutParams.setMargins(margenHorizontal, margenVertical, margenHorizontal, margenVertical);
						frameLayoutPantNotificacionRespuestaTeclado.setLayoutParams(frameLayoutParams);
					}
					maxAltura=maxAnchura;
				}else{
					margenHorizontal=(maxAnchura-maxAltura)/2;
					if (margenHorizontal>0){
				        frameLayoutParams.setMargins(margenHorizontal, margenVertical, margenHorizontal, margenVertical);
						frameLayoutPantNotificacionRespuestaTeclado.setLayoutParams(frameLayoutParams);
					}
				}
			} else {
				maxAltura=maxMax;
			}
			
			// Before the first layout pass, both sizes are 0, so the call made directly from
			// onCreate stops here.
			if (maxAltura<=0) return;
			
			TextView textViewPantNotificacionRespuestaTecladoDe=(TextView)findViewById(R.id.textViewPantNotificacionRespuestaTecladoDe);
			// Example: a side of 320 and a 120-pixel label give 37 percent, which is over 30, so
			// the label is clamped to 64 and 256 pixels remain; a 60-pixel label leaves 260.
			int tamDeEnPorcentaje=textViewPantNotificacionRespuestaTecladoDe.getHeight()*100/maxAltura;
			if (tamDeEnPorcentaje>30){
				tamDeEnPorcentaje=maxAltura*20/100;
				ViewGroup.LayoutParams paramsEX = textViewPantNotificacionRespuestaTecladoDe.getLayoutParams();
				paramsEX.height = tamDeEnPorcentaje;
				textViewPantNotificacionRespuestaTecladoDe.setLayoutParams(paramsEX);
				maxAltura=maxAltura-tamDeEnPorcentaje;
			}else{
				maxAltura=maxAltura-textViewPantNotificacionRespuestaTecladoDe.getHeight();
			}
			
			// The icon gets a percentage of the remaining height taken from an integer resource,
			// and its container row gets the same height.
			Integer tamImagen=maxAltura*getResources().getInteger(R.integer.peso_icono_notificacion)/100;
			ImageView imageViewPantNotificacionRespuestaTecladoIcono=(ImageView)findViewById(R.id.imageViewPantNotificacionRespuestaTecladoIcono);
			ViewGroup.LayoutParams paramsEX = imageViewPantNotificacionRespuestaTecladoIcono.getLayoutParams();
			paramsEX.height = tamImagen;
			paramsEX.width = tamImagen;
			imageViewPantNotificacionRespuestaTecladoIcono.setLayoutParams(paramsEX);
			
			ImageView imageViewPantNotificacionRespuestaTecladoIconoPaquete=(ImageView)findViewById(R.id.imageViewPantNotificacionRespuestaTecladoIconoPaquete);
			paramsEX = imageViewPantNotificacionRespuestaTecladoIconoPaquete.getLayoutParams();
			// The package icon is 1/2.5 of the main icon, truncated by intValue; for example 100
			// becomes 40. It is only resized when the result is above zero.
			Double tamImagenPaquete=tamImagen/2.5;
			if (tamImagenPaquete>0){
				paramsEX.height = tamImagenPaquete.intValue();
				paramsEX.width = tamImagenPaquete.intValue();
				imageViewPantNotificacionRespuestaTecladoIconoPaquete.setLayoutParams(paramsEX);
			}
			
			RelativeLayout relativeLayoutPantNotificacionRespuestaTecladoIcono=(RelativeLayout)findViewById(R.id.relativeLayoutPantNotificacionRespuestaTecladoIcono);
			paramsEX = relativeLayoutPantNotificacionRespuestaTecladoIcono.getLayoutParams();
			paramsEX.height = tamImagen;
			relativeLayoutPantNotificacionRespuestaTecladoIcono.setLayoutParams(paramsEX);

			// The reply box takes 55 percent and the send button 26 percent of the height left
			// after the label.
			tamImagen=maxAltura*55/100;
			EditText editTextRespuestaTecladoTextoRespuesta=(EditText)findViewById(R.id.editTextRespuestaTecladoTextoRespuesta);
			paramsEX = editTextRespuestaTecladoTextoRespuesta.getLayoutParams();
			paramsEX.height = tamImagen;
			editTextRespuestaTecladoTextoRespuesta.setLayoutParams(paramsEX);
			
			tamImagen=maxAltura*26/100;
			Button buttonNotificacionRespuestaTecladoEnviar=(Button)findViewById(R.id.buttonNotificacionRespuestaTecladoEnviar);
			paramsEX = buttonNotificacionRespuestaTecladoEnviar.getLayoutParams();
			paramsEX.height = tamImagen;
			buttonNotificacionRespuestaTecladoEnviar.setLayoutParams(paramsEX);
						
		}catch(Exception e){
			logger.logError(screenTag,"onDibujarPantalla",e);
		}			
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
		// 2314 is the request code used when onCreate starts speech recognition; cancelled or
		// other results are ignored.
		if (requestCode == 2314 && resultCode == RESULT_OK){
			try {
				ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

				EditText editTextRespuestaTecladoTextoRespuesta=(EditText)findViewById(R.id.editTextRespuestaTecladoTextoRespuesta);
				// Only the first recognised phrase is used; an empty or missing list throws and is
				// logged.
				editTextRespuestaTecladoTextoRespuesta.setText(thingsYouSaid.get(0));
	        }catch(Exception e){
	        	logger.logError(screenTag, "onActivityResult", e);
	        }
		}    	
    }

    public void onClick(View v) {
        try {
        	if (!serviceBound) return;
            int idView=v.getId();
            // Tapping the icon row reaches the finish() below and closes the screen, while an
            // unknown view returns and leaves it open.
            switch(idView) {
            	case R.id.relativeLayoutPantNotificacionRespuestaTecladoIcono:
            		//nada
            		break;
            	case R.id.buttonNotificacionRespuestaTecladoEnviar:
                	EditText editTextRespuestaTecladoTextoRespuesta=(EditText)findViewById(R.id.editTextRespuestaTecladoTextoRespuesta);
        			// A reply that is empty after trimming shows a warning and returns before
        			// finish(), so the user can keep editing.
        			if (editTextRespuestaTecladoTextoRespuesta.getText().toString().trim().equals("")){
    					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
    					.setMessage(getString(R.string.txt_pant_notif_teclado_sin_texto));
    					alertDialog.setPositiveButton(getString(android.R.string.ok),
    							new DialogInterface.OnClickListener() {
    								public void onClick(DialogInterface dialog,
    										int which){
    									//Nada
    								} 
    							});
    					alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
    					alertDialog.show();
    					return;
        			}
    		    	
      		    	Intent intentEnviar=new Intent(getApplicationContext(), WDPNRC.class);
    		    	intentEnviar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		    	Bundle bolsa_plan=new Bundle();
    		    	bolsa_plan.putInt("parametro_1", notificationId);
    		    	// The reply is sent untrimmed, under the same extra name as the id's pair in
    		    	// the starting intent.
    		    	bolsa_plan.putString("parametro_2", editTextRespuestaTecladoTextoRespuesta.getText().toString());
    			    intentEnviar.putExtras(bolsa_plan);
    			    startActivity(intentEnviar);
            		break;
            	default:
            		return;
            }
            finish();
        }catch(Exception e){
            logger.logError(screenTag, "onClick", e);
        }		
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try{
	        // The logger is created first so that the later catch blocks have somewhere to log.
	        logger= new DebugLogStore(getApplicationContext());
        } catch(Exception e) {
        	showToast("Error al crear debug."+e.getMessage());
        }
        
        try{
        	loadSettings();
			// The theme is chosen before super.onCreate, because a theme set after views are
			// created would not apply. When option 41 does not parse as true, the white-background
			// style is used.
			if (!Boolean.parseBoolean(settings.getOption(41))){
				setTheme(R.style.EstiloFondoBlanco);
			}   
		}catch(Exception e){
			logger.logError(screenTag,"onCreate Tema",e);
		}
        super.onCreate(savedInstanceState);
        try{
	        // This has to be called before setContentView, or the window rejects it.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.pant_notificacion_respuesta_teclado);
			TextView textViewPantNotificacionRespuestaTecladoDe=(TextView)findViewById(R.id.textViewPantNotificacionRespuestaTecladoDe);
			final TextView fromView=textViewPantNotificacionRespuestaTecladoDe;
			ViewTreeObserver vto = fromView.getViewTreeObserver(); 
			// The listener runs drawScreen after the first layout, when sizes are known, and then
			// removes itself so that the size changes drawScreen makes do not call it again.
			vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() 
			{ 
				@Override 
				public void onGlobalLayout () 
				{ 
					try{
						drawScreen();
			            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			            {
			                fromView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			            }
			            else
			            {
			                // Before Jelly Bean only the older, differently spelled remove method
			                // exists.
			                fromView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			            }
					}catch(Exception e) {
						logger.logError(screenTag, "onGlobalLayout", e);
					}					
		        }} );
			drawScreen();
				
	        Bundle extras = getIntent().getExtras();
	        // If the intent has no extras this throws, and the rest of the setup is skipped after
	        // the error is logged.
	        notificationId=extras.getInt("parametro_1");
	        NotificationDatabase db=new NotificationDatabase(getApplicationContext());
	        StoredNotification wdNotificationInfo=db.getNotification(notificationId);
	        // The database is closed as soon as the one record is read; the bitmaps and sender are
	        // kept in local variables.
	        db.close();
	        
            Bitmap imagen=wdNotificationInfo.icon;
            Bitmap iconoPaquete=wdNotificationInfo.packageIcon;
            String from=wdNotificationInfo.sender;
            
	        ImageView imageViewPantNotificacionRespuestaTecladoIcono=(ImageView)findViewById(R.id.imageViewPantNotificacionRespuestaTecladoIcono);
	        ImageView imageViewPantNotificacionRespuestaTecladoIconoPaquete=(ImageView)findViewById(R.id.imageViewPantNotificacionRespuestaTecladoIconoPaquete);
	        textViewPantNotificacionRespuestaTecladoDe=(TextView)findViewById(R.id.textViewPantNotificacionRespuestaTecladoDe);
	       
	        resizeTexts();
	        		
	        imageViewPantNotificacionRespuestaTecladoIcono.setImageBitmap(imagen);
	        // The package icon is only set when one was stored; the main icon is set even when it
	        // is null.
	        if (iconoPaquete!=null) imageViewPantNotificacionRespuestaTecladoIconoPaquete.setImageBitmap(iconoPaquete);
            textViewPantNotificacionRespuestaTecladoDe.setText(from);

            // When the caller asks for dictation, the free-form recogniser opens right away, and
            // its result comes back through onActivityResult.
            if (extras.getBoolean("parametro_2")){
		    	Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		    	intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		    	startActivityForResult(intent, 2314);
	        }
        } catch(Exception e) {
        	logger.logError(screenTag, "onCreate", e);
        }
    }

	@Override
    protected void onStart() {
        super.onStart();
        try {
	        Intent intent = new Intent(this,WDS.class);
	        // BIND_AUTO_CREATE starts the service if needed; the connection callback arrives later
	        // on the main thread.
	        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);        	
        }catch(Exception e) {
    		logger.logError(screenTag,"onStart",e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Message 136 is sent before unbinding, but any failure to send is ignored so that
            // unbindService still runs and the flag is reset for the next onStart.
            if (serviceBound) {
            	try{
		            if (serviceMessenger != null) {
		                Message msg = Message.obtain(null, 136, 0, 0);
		                serviceMessenger.send(msg);
		            }
            	}catch(Exception e){
            		//ignore
            	}
            	unbindService(serviceConnection);
            	serviceBound = false;
	        }
        }catch(Exception e) {
    		logger.logError(screenTag,"onStop",e);
        }
    }
}

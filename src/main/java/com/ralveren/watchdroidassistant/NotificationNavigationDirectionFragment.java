/*
 * Shows a navigation direction panel: an icon and text pushed by the WDS service, plus an HH:mm
 * clock refreshed at each minute change. onIniciarFragmento binds to WDS and starts the clock;
 * once connected, message 185 is sent with this fragment's Messenger as replyTo, and
 * HandlerRespuestaMensaje applies the replies 1108 (icon and text) and 1107 (text only) to the
 * views. onPausarFragmento stops the clock loop, sends 186 and unbinds. mDebugLog, callbacks and
 * the root view are all set in onCreateView, so the other methods rely on it having run.
 */
package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NotificationNavigationDirectionFragment extends Fragment {

    //region -----------VARIABLES----------------------
	
	private DebugLogStore mDebugLog;
	private String mTag = "PantNotificacionNavegacionFragDireccion";
	/**
	 * The host activity, cast in onCreateView; it stays null if that cast fails, and
	 * setUserVisibleHint then only logs.
	 */
	private NavigationActivity callbacks;
	/**
	 * Set from bindService's result and again on connection; cleared on unbind or disconnect.
	 */
	private boolean mBound;
	/**
	 * Messenger to the service; null until onServiceConnected and after a disconnect.
	 */
	private Messenger mService = null;
	/**
	 * Passed as replyTo so the service can post 1107 and 1108 to HandlerRespuestaMensaje.
	 */
	private Messenger mMessenger = new Messenger(new HandlerRespuestaMensaje());
	/**
	 * Holds the one pending clock refresh; null when the clock is stopped.
	 */
	private Handler mHandlerCalculoTiempo;
	
	/**
	 * Root view from onCreateView; the clock looks up its TextView here.
	 */
	private View mVistaPrincipal;
	
	//endregion
	
	//region ------------TOAST---------------------

    private void mostrarMensajeEnPantalla(String txt) {
        
        try {
            Toast.makeText(getActivity(), txt, Toast.LENGTH_LONG).show();
        } catch (Exception e) {	}
        
    }

    //endregion
    
    //region ------------RECUPERAR BITMAP-------------

    private Bitmap onRecuperarIcono(String icono) {

        // Decodes a Base64 image into a Bitmap; returns null for null or empty input, for bytes
        // BitmapFactory cannot decode, or when decoding throws, which is logged.
        Bitmap imagen = null;

        try {

            if (icono != null) {

                if (!icono.equals("")) {
                    byte[] decoded = Base64.decode(icono, Base64.DEFAULT);
                    imagen = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);

                }

            }

        } catch (Exception e) {
            mDebugLog.logError(mTag,"onRecuperarIcono",e);
        }

        return imagen;

    }

    //endregion

    //region  -----------ACTIVAR PANEL------------------

	@Override
	public void setUserVisibleHint(boolean isFragmentVisible) {
		
		super.setUserVisibleHint(isFragmentVisible);
		
		try {
		
			// Fires onDataFragmentLoaded only when the fragment is both visible and resumed; a
			// hint set before resume is picked up by onResume.
			if(isFragmentVisible && isResumed()) {
	
				callbacks.onDataFragmentLoaded();
				
			}
		
		} catch (Exception e) {
			mDebugLog.logError(mTag,"setUserVisibleHint",e);
		}
        
	 }

	@Override
	public void onResume() {

		super.onResume();

		try {

			// Re-applies the current hint so the callback also fires when the fragment resumes
			// while already visible.
			setUserVisibleHint(getUserVisibleHint());

		} catch (Exception e) {
			mDebugLog.logError(mTag,"onResume setUserVisibleHint",e);
		}

	}
	
	//endregion

    //region -----------FUNCION QUE SE EJECUTA AL VISUALIZAR EL FRAGMENTO----------

	public void onIniciarFragmento() {

		try {

			// BIND_AUTO_CREATE starts WDS if needed; mBound records whether the bind request was
			// accepted, before any connection arrives.
			mBound = getActivity().bindService(new Intent(getActivity(), WDS.class), mConnection, Context.BIND_AUTO_CREATE);

		} catch (Exception e) {
			mDebugLog.logError(mTag,"onIniciarFragmento",e);
		}
		
		//region ACTUALIZAR RELOJ

		try {

			onVerificoTiempoReloj();

		} catch (Exception e) {
			mDebugLog.logError(mTag,"onIniciarFragmento onVerificoTiempoRegistro",e);
		}
		
		//endregion

	}
	
	//region  -----------RUTINA QUE SE EJECUTA CADA MINUTO PARA REFRESCAR EL RELOJ ----------
	  
	private final Runnable mCalculoTiempo = new Runnable() {

		// Runs on mHandlerCalculoTiempo at each minute change and reschedules itself through
		// onVerificoTiempoReloj.
		public void run() {
		    
		    try {
	
		    	onVerificoTiempoReloj();
		    
				
		    } catch (Exception e) {
		    	mDebugLog.logError(mTag,"mCalculoTiempo",e);
		    }
		    
		}
		
	};
	
	//region  -----------RUTINA PARA PROGRAMAR LA ACTUALIZACION DE LA HORA EN EL PROXIMO CAMBIO DE MINUTO ----------

	private void onVerificoTiempoReloj() {

		// Adding 60 s and zeroing the seconds gives the start of the next minute; the millisecond
		// field is left unchanged. At 10:15:42.300 the target is 10:16:00.3xx, a wait of about 18
		// s, so the refresh lands just after the minute changes.
		try {
			
			Calendar calendarioActual = Calendar.getInstance();	
			
			Calendar calendarioFuturo = Calendar.getInstance();
			calendarioFuturo.setTime(new Date(calendarioActual.getTime().getTime() + 60000));
			
			Calendar calendarioAjuste = Calendar.getInstance();
			calendarioAjuste.set(calendarioFuturo.get(Calendar.YEAR), calendarioFuturo.get(Calendar.MONTH), calendarioFuturo.get(Calendar.DAY_OF_MONTH), calendarioFuturo.get(Calendar.HOUR_OF_DAY), calendarioFuturo.get(Calendar.MINUTE), 0);
			
			long mTiempo = calendarioAjuste.getTimeInMillis() - calendarioActual.getTimeInMillis();
			
			// The floor keeps the delay from being near zero or negative when the minute turns
			// between the calendar reads.
			if(mTiempo < 100)
				mTiempo=100;
			
			TextView mHora = (TextView) mVistaPrincipal.findViewById(R.id.textViewPantNotificacionNavegacionDireccionHora);
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
			mHora.setText(dateFormat.format(new Date()));
		
			// Any pending refresh is removed first, so repeated calls never leave two loops
			// running.
			if (mHandlerCalculoTiempo != null) {
				mHandlerCalculoTiempo.removeCallbacks(mCalculoTiempo);
				mHandlerCalculoTiempo=null;
			}
			mHandlerCalculoTiempo = new Handler();
			mHandlerCalculoTiempo.postDelayed(mCalculoTiempo, mTiempo);
        

		} catch (Exception e) {
			mDebugLog.logError(mTag,"onVerificoTiempoReloj",e);
		}

	}
	//endregion
	
	//endregion
	
	//region -----------FUNCION QUE SE EJECUTA AL PAUSAR EL FRAGMENTO----------

	public void onPausarFragmento() {

        //region DES-INICIAR RELOJ

        try {
            // Stops the loop first so no refresh touches the view after the pause.
            if (mHandlerCalculoTiempo != null) {
                mHandlerCalculoTiempo.removeCallbacks(mCalculoTiempo);
                mHandlerCalculoTiempo = null;
            }
        } catch (Exception e) {
            mDebugLog.logError(mTag, "onPausarFragmento mHandlerCalculoTiempo", e);
        }

        //endregion

		try{
		    if (mBound) {
		    	try {
			        if(mService != null){
			        	// Message 186 pairs with the 185 sent on connection; send errors are
			        	// ignored so the unbind still happens.
			        	Message msg = Message.obtain(null, 186, 0, 0);
			        	mService.send(msg);
			        }
		    	} catch(Exception e) {}
		        getActivity().unbindService(mConnection);
		        mBound = false;
		    }
		} catch(Exception e) {
			mDebugLog.logError(mTag,"onPausarFragmento mBound",e);
		}
		

	}


	//endregion

    //region ----------CONEXION CON SERVICIO-------------

    private ServiceConnection mConnection = new ServiceConnection() {
        
        public void onServiceConnected(ComponentName className, IBinder binder) {
    	
    		try {
	        	
		        mService = new Messenger(binder);
		        mBound = true;
		        
		        // Message 185 has arg1 and arg2 both 1 and carries mMessenger as replyTo, which
		        // tells the service where to send 1107 and 1108.
		        Message msg = Message.obtain(null, 185, 1, 1);
		        msg.replyTo = mMessenger;
		        mService.send(msg);
                
    		} catch(Exception e) {
    			mDebugLog.logError(mTag,"mConnection",e);
    		}
    		
        }
        
        public void onServiceDisconnected(ComponentName className) {
    
        	// Called on an unexpected loss of the service, not on unbindService.
        	mService = null;
        	mBound = false;
    		
        }
    };

    //endregion

    //region -----------CREAR FRAGMENTO----------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		// crear debug.
		
        try
        {
			// mDebugLog is created here, not at construction, so logging needs onCreateView to
			// have run; if creation fails, a toast is shown instead.
			mDebugLog = new DebugLogStore(getActivity());
        } catch(Exception e) {
        	mostrarMensajeEnPantalla("Error al crear debug."+e);
        }
        
		// callbacks
		try {
			callbacks = (NavigationActivity)getActivity();
		} catch (Exception e) {
			mDebugLog.logError(mTag,"onCreateView HerramientasDeportes",e);
		}

		try {
			// On an inflate failure null is returned and mVistaPrincipal stays unset, so the
			// clock's view lookup throws and is logged.
			mVistaPrincipal = inflater.inflate(R.layout.pant_notificacion_navegacion_direccion, container, false);
			return mVistaPrincipal;
		} catch (Exception e) {
			mDebugLog.logError(mTag,"onCreateView",e);
			return null;
		}
    
	}

	//endregion
	
	//region ---------RECIBIR LOS MENSAJES OBSERVADO DEL SERVICIO-------------
	
	@SuppressLint("HandlerLeak")
	private class HandlerRespuestaMensaje extends Handler {
		
		@Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            try {
            
	            // 1108 has no break: after the icon it falls through to 1107, so both messages
	            // update the text.
	            switch (msg.what) {
	                case 1108:
	                	
	                	// icono
	                	if(msg.getData().getString("mIconoDireccionBase64") != null) {
					    	// The icon is replaced only when decoding yields a bitmap; otherwise
					    	// the previous image stays.
					    	Bitmap mIcono = onRecuperarIcono(msg.getData().getString("mIconoDireccionBase64"));
					        if(mIcono != null) {
								ImageView mImageView = (ImageView) getActivity().findViewById(R.id.imageViewPantNotificacionNavegacionDireccion);
								mImageView.setImageBitmap(mIcono);
					        }
	                	}

	                	// continua con el texto
	                case 1107:
						
	                	// texto 1
						TextView mTextViewTexto = (TextView)getActivity().findViewById(R.id.textViewPantNotificacionNavegacionTexto);
						// Starts empty, so a missing or undecodable mTexto1Base64 clears the text.
						String mTextoDecodificado1 = "";
	                	try {
	                		if(msg.getData().getString("mTexto1Base64") != null) {
								// new String uses the platform default charset, UTF-8 on Android.
								mTextoDecodificado1 = new String(Base64.decode(msg.getData().getString("mTexto1Base64"), Base64.DEFAULT));
	                		}
						}catch(Exception e){
							mDebugLog.logError(mTag,"mMessage mTextoDecod1",e);
						}
						
						try {
							// Each "-" becomes a line break, so "A-B" shows on two lines; if this
							// setText throws, the unmodified text is tried.
							mTextViewTexto.setText(mTextoDecodificado1.replace("-", "\n"));
						}catch(Exception e){
							try {
								mTextViewTexto.setText(mTextoDecodificado1);
							}catch(Exception e1){
								mDebugLog.logError(mTag,"mMessage mTextViewTexto",e1);
							}
							mDebugLog.logError(mTag,"mMessage setText1",e);
						}
						
						
		        	break;     
	            }
	            
            } catch(Exception e) {
            	mDebugLog.logError(mTag,"HandlerReplyMsg",e);
            }
        }
	}
	
	//endregion

}

/*
 * Shows the first navigation action, as an icon and a text line, that a bound service sends back.
 * onIniciarFragmento binds to the WDS service. Once connected, the fragment hands the service its
 * reply Messenger in a what-189 message, and the service's what-1108 replies are parsed in
 * ReplyHandler and drawn into the activity's views. onPausarFragmento sends what 190 and unbinds,
 * so the two calls are meant to come in pairs. isBound and serviceMessenger are shared between the
 * connection callbacks and these two methods.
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

public class ExitActionFragment extends Fragment {
    private View rootView;

    private String logTag = "PantNotificacionNavegacionFragAccionSalirNav";

    private DebugLogStore logger;

    /**
     * Set from the hosting activity in onCreateView and used only to tell it, in
     * setUserVisibleHint, that this page is showing.
     */
    private NavigationActivity host;
    private boolean isBound;

    //Cliente Messenger para enviar mensajes al servicio
    private Messenger serviceMessenger = null;

    // Cliente Messenger para recibir mensajes del servicio.
    private Messenger replyMessenger = new Messenger(new ReplyHandler());

    // Clase con llamadas a estados de conexión con la clase principal.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Wraps the binder in a Messenger and sends what 189 with arg1 and arg2 of 1. replyTo is
        // set so the service has a channel for its 1108 replies. A failed send is only logged, and
        // isBound stays true.
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {

                // Creo el Messenger del servicio a partir del IBinder.
                serviceMessenger = new Messenger(service);
                isBound = true;

                // Creo un mensaje y doy formato a la información que se desea pasar al servicio.
                Message msg = Message.obtain(null,
                        189, 1, 1);
                msg.replyTo = replyMessenger;

                // Envío el mensaje al servicio.
                serviceMessenger.send(msg);

            } catch (Exception e) {
                logger.logError(logTag, "mConnection", e);
            }

        }

        // Clearing both fields here means onPausarFragmento will neither send to this binder nor
        // unbind it.
        public void onServiceDisconnected(ComponentName className) {
            serviceMessenger = null;
            isBound = false;

        }
    };

    /**
     * Each step has its own try, so a failure in the logger or in the cast does not stop
     * inflation. If inflation throws, null is returned and the page has no view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            logger = new DebugLogStore(getActivity());
        } catch (Exception e) {
            showToast("Error al crear debug." + e);
        }

        // The cast throws ClassCastException when the activity is not a NavigationActivity, and
        // host then stays null.
        try {
            host = (NavigationActivity) getActivity();
        } catch (Exception e) {
            logger.logError(logTag, "onCreateView HerramientasDeportes", e);

        }

        try {
            // Creo la vista a partir del layout para este fragmento.
            rootView = inflater.inflate(
                    R.layout.pant_notificacion_navegacion_accion_salir_nav,
                    container, false);

            return rootView;

        } catch (Exception e) {
            logger.logError(logTag, "onCreateView", e);

            return null;

        }

    }

    //Vinculo a la clase principal
    public void onIniciarFragmento() {

        // isBound takes the return value of bindService, so it is true once the bind request is
        // accepted, before onServiceConnected runs. onPausarFragmento therefore unbinds even if
        // the connection never completed.
        try {

            // Llamada al servicio.
            isBound = getActivity().bindService( new Intent(getActivity(), WDS.class), serviceConnection, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            logger.logError(logTag, "onIniciarFragmento",e);
        }

    }
    //Aviso al servicio y deshago el vínculo.
    public void onPausarFragmento() {

        try {
            // The 190 notice goes out only while a messenger exists, and a failed send is
            // swallowed so the unbind still happens. Clearing isBound afterwards makes a second
            // call do nothing.
            if (isBound) {

                try{
                    if (serviceMessenger != null ){
                        Message msg = Message.obtain(null,
                                190, 0, 0);
                        serviceMessenger.send(msg);
                    }
                }catch (Exception ignored){
                }
                getActivity().unbindService( serviceConnection );
                isBound = false;

            }
        } catch (Exception e) {
            logger.logError(logTag, "onPausarFragmento mBound", e);

        }

    }

    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 1108 is handled; any other code falls through with no effect.
            try {

                //Servicio de información
                if (msg.what == 1108) {
                    //Imagenes (Icono en bytes comprimido.)
                    Bitmap mAccionIcono= null;

                    //Información principal
                    String mAccionTexto = null;


                    // A missing payload or the marker "S/D" skips parsing. Icon and text then stay
                    // null, and the views keep what they already show.
                    if (msg.getData().getString("mNavegacionAccionesBase64") != null && !msg.getData().getString("mNavegacionAccionesBase64").equals("S/D")) {
                        String  mAccionesBase64= msg.getData().getString("mNavegacionAccionesBase64");
                        // Actions are split by one marker, and each action by a second marker into
                        // encoded text and icon. For example,
                        // "A////WD_SEPARADOR_CADENAS////B////WD_SEPARADOR_ACCIONES////C" gives two
                        // actions, of which only the first has two parts.
                        String mAccionBase64[] = mAccionesBase64.split("////WD_SEPARADOR_ACCIONES////");
                        // Both arrays are sized to the action count. split always yields at least
                        // one element, so index 0 read below always exists.
                        String mTextoAccion[] = new String[mAccionBase64.length];
                        Bitmap mAccionIconoCarga[] = new Bitmap[mAccionBase64.length];

                        // x advances only for entries with at least two parts. Valid actions are
                        // therefore packed from index 0 in order, and malformed ones are skipped
                        // without leaving gaps.
                        int x = 0;
                        for (String mAccion : mAccionBase64) {
                            String[] mAccionCodif = mAccion.split("////WD_SEPARADOR_CADENAS////");

                            if (mAccionCodif.length >= 2) {
                                try{
                                    //Recupero el dato de icono en base 64 y lo convierto en imagen.
                                    mAccionIconoCarga[x]=onRecuperarIcono(mAccionCodif[1]);

                                    //Recupero el código y texto base 64 y lo convierto en texto
                                    String mAccionEventoTextoBase64 =new String(Base64.decode(mAccionCodif[0], Base64.DEFAULT));

                                    // The decoded text holds its own fields split by the same
                                    // string marker, and only the second field is kept for
                                    // display.
                                    String[] mTextoCodif = mAccionEventoTextoBase64.split("////WD_SEPARADOR_CADENAS////");
                                    if (mTextoCodif.length >= 2) {

                                        mTextoAccion[x]=mTextoCodif[1];
                                    }
                                }catch(Exception e) {
                                    logger.logError(logTag, "cargo_lista mAccionBase64", e);
                                }
                                // x still advances when decoding throws, so that action's slots
                                // stay null rather than being reused.
                                x++;
                            }
                        }

                        // Only the first parsed action is displayed; any later ones are decoded
                        // but not used.
                        if (mAccionIconoCarga[0]!=null){
                            mAccionIcono=mAccionIconoCarga[0];
                        }

                        if (mTextoAccion[0]!=null){
                            mAccionTexto=mTextoAccion[0];
                        }

                    }

                    // The views are looked up through the activity rather than rootView, so this
                    // layout must already be attached to the activity window.
                    if (mAccionIcono!=null) {
                        ((ImageView) getActivity().findViewById(R.id.imageViewPantNotificacionNavegacionAccionSalir)).setImageBitmap(mAccionIcono);
                    }

                    if (mAccionTexto!=null) {
                        ((TextView) getActivity().findViewById(R.id.textViewPantNotificacionNavegacionAccionSalir)).setText(mAccionTexto);
                    }

                }
            } catch (Exception e) {
                logger.logError(logTag, "HandlerReplyMsg", e);
            }

        }
    }
    /**
     * Decodes Base64 text to bytes and then to a Bitmap. Null or empty input returns null, and
     * BitmapFactory also returns null when the bytes are not a readable image.
     */
    private Bitmap onRecuperarIcono (String mAccionIcono) {
        Bitmap mAccionIconoRet = null;

        try{
            // Verifico si hay icono.
            if (mAccionIcono != null && !mAccionIcono.equals("")) {
                //Convierto el icono comprimido en base64 y a array de bytes
                byte[] byteArrayIcono = Base64.decode(mAccionIcono, Base64.DEFAULT);

                //Convierto el array de bytes en una imagen de mapa de bits
                mAccionIconoRet = BitmapFactory.decodeByteArray(byteArrayIcono, 0, byteArrayIcono.length);

            }

        }catch(Exception e) {
            logger.logError(logTag, "onRecuperarIcono", e);

        }

        return mAccionIconoRet;

    }

    private void showToast(String toast){
        //Muestra un mensaje emergente
        try{
            Toast.makeText(getActivity(), toast, Toast.LENGTH_LONG).show();

        }catch (Exception ignored){

        }

    }

    /**
     * The host is notified only when the page is both visible and resumed. The hint can arrive
     * before resume, so onResume repeats the call with the stored hint.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            try {
                if (isResumed()) {
                    host.onDataFragmentLoaded();
                }
            } catch (Exception e) {
                logger.logError(logTag, "setUserVisibleHint", e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setUserVisibleHint(getUserVisibleHint());
        } catch (Exception e) {
            logger.logError(logTag, "onResume setUserVisibleHint", e);
        }
    }
}

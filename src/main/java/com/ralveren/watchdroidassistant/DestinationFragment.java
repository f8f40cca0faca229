package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Shows a destination text sent by the bound WDS service and a clock that refreshes at each minute
 * boundary. The host drives it through onIniciarFragmento and onPausarFragmento.
 */
public class DestinationFragment extends Fragment {
    private View rootView;

    private String logTag = "PantNotificacionNavegacionFragDestino";

    private DebugLogStore logger;

    private NavigationActivity host;

    private boolean isBound;

    private Handler clockHandler;

    //Cliente Messenger para enviar mensajes al servicio
    private Messenger serviceMessenger = null;

    // Cliente Messenger para recibir mensajes del servicio.
    private Messenger replyMessenger = new Messenger(new TextReplyHandler());

    // Clase con llamadas a estados de conexión con la clase principal.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {

                // Creo el Messenger del servicio a partir del IBinder.
                serviceMessenger = new Messenger(service);
                // isBound turns true only once the connection arrives. Before that,
                // onPausarFragmento skips both the closing message and the unbind.
                isBound = true;

                // Creo un mensaje y doy formato a la información que se desea pasar al servicio.
                Message msg = Message.obtain(null,
                        187, 1, 1);
                // replyTo is how the service's answers reach TextReplyHandler; without it no text
                // ever arrives.
                msg.replyTo = replyMessenger;

                // Envío el mensaje al servicio.
                serviceMessenger.send(msg);

            } catch (Exception e) {
            logger.logError(logTag, "mConnection", e);
            }

        }

        public void onServiceDisconnected(ComponentName className) {
            serviceMessenger = null;
            isBound = false;

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // The logger is created first because every later catch block writes through it.
            logger = new DebugLogStore(getActivity());
        } catch (Exception e) {
            showToast("Error al crear debug." + e);
        }

        try {
            host = (NavigationActivity) getActivity();
        } catch (Exception e) {
            logger.logError(logTag, "onCreateView HerramientasDeportes", e);

        }

        try {
            // Creo la vista a partir del layout para este fragmento.
            rootView = inflater.inflate(
                    R.layout.pant_notificacion_navegacion_destino,
                    container, false);

            return rootView;

        } catch (Exception e) {
            logger.logError(logTag, "onCreateView", e);

            return null;

        }

    }

    //Verifico tiempo
    private final Runnable mCalculoTiempo = new Runnable() {
        public void run() {
            try {
                onVerificoTiempoReloj();
            } catch (Exception e) {
                logger.logError(logTag, "mCalculoTiempo", e);
            }

        }
    };

    //Utilizo el manejador de hilo para actualizar la información del tiempo.
    private void onVerificoTiempoReloj() {

        try {
            // Obtengo la fecha del sistema.
            Calendar calendarioActual = Calendar.getInstance();

            //Obtengo la fecha del sistema con un incremento de 60 segundos
            Calendar calendarioFuturo = Calendar.getInstance();
            // Worked example: at 10:15:42.300 the future time is 10:16:42.300. The adjusted time
            // is 10:16:00 plus the milliseconds read by getInstance, because set() leaves
            // MILLISECOND untouched. So the delay is about 17,700 ms.
            calendarioFuturo.setTime(new Date(calendarioActual.getTime().getTime() + 1 * 60 * 1000));

            //Formateo la nueva fecha con segundos en cero
            Calendar calendarioAjuste = Calendar.getInstance();
            calendarioAjuste.set(calendarioFuturo.get(Calendar.YEAR), calendarioFuturo.get(Calendar.MONTH), calendarioFuturo.get(Calendar.DAY_OF_MONTH), calendarioFuturo.get(Calendar.HOUR_OF_DAY), calendarioFuturo.get(Calendar.MINUTE), 0);

            //obtengo la diferencia para forzar segundos en cero
            long milliDiff = calendarioAjuste.getTimeInMillis() - calendarioActual.getTimeInMillis();

            // Right at a minute boundary the difference can be tiny or negative. Without this
            // floor the runnable would re-post itself with no delay and loop.
            if (milliDiff < 100) {
                // Prevenir spam en caso de un desequilibrio de milisegundos.
                milliDiff=100;
            }

            ((TextView)rootView.findViewById(R.id.textViewPantNotificacionNavegacionPararHora)).setText(new SimpleDateFormat("HH:mm").format(new Date()));

            //Cancelo la actualización pendiente
            if (clockHandler != null) {
                // Removing the pending runnable first keeps a single update chain alive, even when
                // onIniciarFragmento is called again while a tick is pending.
                clockHandler.removeCallbacks(mCalculoTiempo);
                clockHandler = null;

            }

            // Programo la siguiente actualización al inicio del próximo minuto.
            clockHandler = new Handler();
            clockHandler.postDelayed(mCalculoTiempo, milliDiff);

        } catch (Exception e) {
            logger.logError(logTag, "onVerificoTiempoReloj", e);
        }

    }

    //Vinculo a la clase principal
    public void onIniciarFragmento() {

        try {

            // Llamada al servicio.
            getActivity().bindService( new Intent(getActivity(), WDS.class), serviceConnection, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            logger.logError(logTag, "onIniciarFragmento",e);
        }

        try {
            onVerificoTiempoReloj();
        } catch (Exception e) {
            logger.logError(logTag, "onIniciarFragmento onVerificoTiempoRegistro",e);
        }

    }
    //Detengo el reloj, aviso al servicio y deshago el vínculo.
    public void onPausarFragmento() {

        try {
            // Stopping the chain on pause keeps ticks from touching rootView while the fragment is
            // not shown.
            if (clockHandler != null) {
                clockHandler.removeCallbacks(mCalculoTiempo);
                clockHandler = null;
            }
        } catch (Exception e) {
            logger.logError(logTag, "onPausarFragmento mHandlerCalculoTiempo",e);
        }

        try {
            if (isBound) {

                // Message 188 is sent before unbinding, and a failed send is ignored so the unbind
                // still runs.
                try{
                    if (serviceMessenger != null ){
                        Message msg = Message.obtain(null,
                                188, 0, 0);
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
    private class TextReplyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Only message 1107 updates the text; any other code is ignored.
                if (msg.what == 1107) {
                    // Objetos poblados con los datos del servicio.
                    TextView mDestinoTexto= ((TextView) getActivity().findViewById(R.id.textViewPantNotificacionNavegacionPararTexto));
                    String mDestinoTextoString="";

                    try{
                        // If the key is missing or decoding fails, the string stays empty and the
                        // field is cleared.
                        if(msg.getData().getString("mTexto2Base64") != null){
                            mDestinoTextoString =new String(Base64.decode(msg.getData().getString("mTexto2Base64"), Base64.DEFAULT));

                        }

                    }catch (Exception e){
                    logger.logError(logTag, "mMessage mTextoDecod", e);
                    }

                    //Cargo los datos.
                    try{
                        // Each "-" becomes a line break, so "Main St-Block 5" shows on two lines.
                        mDestinoTexto.setText(mDestinoTextoString.replace("-", "\n"));//Produce saltos de calle

                    }catch (Exception e){
                        mDestinoTexto.setText(mDestinoTextoString);
                        logger.logError(logTag, "mMessage mMatrizTextos", e);

                    }

                }

            } catch (Exception e) {
                logger.logError(logTag, "HandlerReplyMsg", e);
            }

        }
    }
    private void showToast(String toast){
        //Muestra un mensaje emergente
        try{
            Toast.makeText(getActivity(), toast, Toast.LENGTH_LONG).show();

        }catch (Exception ignored){

        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            try {
                // The host is notified only while resumed. onResume calls this again with the
                // current hint, so a hint set before resume still reaches the host.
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

/*
 * Shows a version-incompatibility notice over the lock screen, worded by the "parametro_1" extra
 * (1 or 2), and vibrates for two seconds. onStart binds to WDS, and on connection it sends message
 * 141 with a reply messenger attached. A reply with what == 4 closes the screen. The update button
 * sends message 20 and greys itself out. onStop sends message 142 and unbinds, but only if the
 * connection was made.
 */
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
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ProblemaVersionActivity extends LocaleBaseActivity {

    private String tag = "PantProblemaVersion";
    private DebugLogStore logger;

    /**
     * Null until the service connects; onClick relies on the connected flag before using it.
     */
    private Messenger serviceMessenger = null;
    /**
     * Passed as replyTo on message 141 so that the service's replies arrive in ReplyHandler.
     */
    private Messenger replyMessenger = new Messenger(new ReplyHandler());
    private boolean connected;
    /**
     * Set from the launch extra; it selects the texts in onCreate and in the waiting message after
     * the update click.
     */
    private int mode;

    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try{if(msg.what == 4)finish();}
            catch (Exception ex){logger.logError(tag, "HandlerReplyMsg", ex);}
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try
            {
                serviceMessenger = new Messenger(binder);
                connected = true;
                // Announces this screen to the service with arg1 = 1 and arg2 = 1.
                Message msg = Message.obtain(null, 141, 1, 1);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            }
            catch (Exception ex){logger.logError(tag, "mConnection", ex);}
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceMessenger = null;
            connected = false;
        }
    };

    /**
     * Used only when creating the logger fails, since no logger is available then; toast errors
     * are swallowed.
     */
    private void showToast(String sMessage)
    {
        try{Toast.makeText(getApplicationContext(), sMessage, Toast.LENGTH_LONG).show();}catch (Exception sToastEx){}
    }

    public void onClick(View v)
    {
        try
        {
            // Clicks do nothing until the service is bound, since both actions below depend on the
            // connection or are skipped with it.
            if(!connected) return;
            int mId = v.getId();
            if(mId == R.id.linearLayoutPantProblemaVersionActualizar || mId == R.id.viewPantProblemaVersionActualizar)
            {
                LinearLayout myLinearLayout = (LinearLayout) findViewById(R.id.linearLayoutPantProblemaVersionActualizar);
                myLinearLayout.setBackgroundResource(R.color.color_fondo_boton_gris);
                // Greying out and disabling both views blocks a second update request, because
                // either view's click sends it.
                myLinearLayout.setEnabled(false);

                View myView = findViewById(R.id.viewPantProblemaVersionActualizar);
                myView.setBackgroundResource(R.color.color_fondo_boton_gris);
                myView.setEnabled(false);

                // Message 20 carries parametro_1 = 21 in its data bundle.
                Message msg = Message.obtain(null, 20);
                Bundle parametros = new Bundle();
                parametros.putInt("parametro_1", 21);
                msg.setData(parametros);
                serviceMessenger.send(msg);

                TextView tvMensaje = findViewById(R.id.textViewPantProblemaVersionTexto);
                // Any mode other than 1 or 2 leaves the original text in place.
                switch (mode) {
                    case 1:
                        tvMensaje.setText(getString(R.string.txt_pant_problema_version_texto_espera_reloj));
                        break;
                    case 2:
                        tvMensaje.setText(getString(R.string.txt_pant_problema_version_texto_espera_celular));
                        break;
                }
                return;
            }
            if(mId == R.id.relativeLayoutPantProblemaVersionIcono) finish();
        }
        catch (Exception ex) { logger.logError(tag, "onClick", ex);}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{logger = new DebugLogStore(getApplicationContext());}
        catch(Exception ex){showToast("Error al crear debug." + ex.getMessage());}

        try
        {
            // This must happen before setContentView, or Android throws when the feature is
            // requested.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

            setContentView(R.layout.pant_problema_version);

            // If the launch intent has no extras, this throws. The error is logged and the texts
            // and vibration below are skipped.
            mode = getIntent().getExtras().getInt("parametro_1");
            TextView tvMensaje = findViewById(R.id.textViewPantProblemaVersionTexto);
            TextView tvMensajeBtn = findViewById(R.id.textViewPantProblemaVersionActualizar);
            switch (mode)
            {
                case 2:
                    tvMensaje.setText(getString(R.string.txt_pant_problema_version_no_compatible_mas_nueva_reloj));
                    tvMensajeBtn.setText(getString(R.string.txt_pant_problema_version_actualizar_celular));
                    break;
                case 1:
                    tvMensaje.setText(getString(R.string.txt_pant_problema_version_no_compatible_mas_nueva_celular));
                    tvMensajeBtn.setText(getString(R.string.txt_pant_problema_version_actualizar_reloj));
                    break;
            }

            Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(2000);
        }
        catch (Exception ex){logger.logError(tag, "onCreate", ex);}
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding with BIND_AUTO_CREATE starts the service if needed; onStop undoes it.
        try{bindService(new Intent(this, WDS.class), serviceConnection, Context.BIND_AUTO_CREATE);}
        catch (Exception ex){logger.logError(tag, "onStart", ex);}
    }

    @Override
    protected void onStop() {
        super.onStop();
        try
        {
            if(connected)
            {
                try
                {
                    if(serviceMessenger != null)
                    {
                        // Tells the service this screen is going away before unbinding; failures
                        // here are ignored so the unbind still runs.
                        Message msg = Message.obtain(null, 142, 0, 0);
                        serviceMessenger.send(msg);
                    }
                }catch (Exception e){}
                unbindService(serviceConnection);
                connected = false;
            }
        }
        catch (Exception ex){logger.logError(tag, "onStop", ex);}
    }
}

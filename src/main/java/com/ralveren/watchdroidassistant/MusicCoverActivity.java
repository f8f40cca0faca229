/*
 * Shows a music control screen with cover art, two scrolling info lines, play/pause, previous/next
 * and volume buttons, all driven by messages exchanged with the bound WDS service. onStart binds
 * the service. Once connected, message 117 carries replyMessenger so the service can push updates,
 * which PlaybackReplyHandler applies to the views. onStop sends 118 before unbinding. Taps in
 * onClick become message 600 with a colon-separated code pair in the "parametro_1" extra. Options
 * read from the WDOpcStr.ppg file decide whether the transport buttons are enabled and how
 * transparent the cover is. The playing and noticeShown flags carry state from one handler message
 * to the next.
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
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class MusicCoverActivity extends LocaleBaseActivity {

    /**
     * Set in onCreate and used as the AlertDialog context inside the reply handler.
     */
    private MusicCoverActivity activity;
    private String logTag = "PantControlRepMusicaCover";
    private DebugLogStore debugLog;
    private Messenger serviceMessenger = null;
    /**
     * Written by both the bindService result in onStart and the connection callbacks. onClick and
     * onStop read it to decide whether to talk to the service.
     */
    private boolean connected;
    /**
     * The Handler is built without a Looper argument, so it is bound to the thread that constructs
     * the activity, and replies are handled there.
     */
    private Messenger replyMessenger = new Messenger(new PlaybackReplyHandler());
    /**
     * Boxed flag updated from field 4 of each 616 message. drawScreen reads it to pick the play or
     * pause icon.
     */
    private Boolean playing = false;
    /**
     * Comes from option 92. It stays false until loadOptions parses it, so the three transport
     * buttons start disabled.
     */
    private Boolean controlAllowed = false;
    /**
     * Becomes true after the first 616 message reaches the metadata block, so the "open player"
     * dialog can appear at most once per activity instance.
     */
    private boolean noticeShown = false;
    /**
     * Percentage from option 452. Only values 1 to 99 change the cover alpha.
     */
    private int transparency = 0;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The registration message uses arg1 = arg2 = 1 and sets replyTo. Without replyTo the
        // service would have no Messenger to send status, cover or close messages back to.
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                serviceMessenger = new Messenger(service);
                connected = true;
                Message msg = Message.obtain(null, 117, 1, 1);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (Exception e) {
                debugLog.logError(logTag, "mConnection", e);
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the messenger makes onStop skip its send. Note that connected is also
            // reset, so onClick stops sending.
            serviceMessenger = null;
            connected = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The log store is created first because every catch block below writes through it. If
            // it cannot be built, only a toast reports it.
            debugLog = new DebugLogStore(getApplicationContext());
        } catch (Exception e) {
            showToast("Error al crear debug." + e.getMessage());
        }
        try {
            activity = this;
            // The no-title feature must be requested before setContentView, or Android throws.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.pant_control_rep_musica_cover);
            TextView textViewLineaInfo1 = findViewById(R.id.textViewPantControlRepMusicaCoverLineaInfo1);
            // A TextView must be selected for marquee ellipsizing to scroll, so long titles can
            // move if the layout uses marquee.
            textViewLineaInfo1.setSelected(true);
            TextView textViewLineaInfo2 = findViewById(R.id.textViewPantControlRepMusicaCoverLineaInfo2);
            textViewLineaInfo2.setSelected(true);
            // The first draw only reflects options. Playback state, volume and text arrive later
            // through 616 messages.
            drawScreen();
        } catch (Exception e) {
            debugLog.logError(logTag, "onCreate", e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            Intent intent = new Intent(this, WDS.class);
            // A true result only means the bind was requested. serviceMessenger stays null until
            // onServiceConnected runs.
            connected = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            debugLog.logError(logTag, "onStart", e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (connected) {
                try {
                    if (serviceMessenger != null) {
                        // Message 118 carries no replyTo. A failed send is swallowed so
                        // unbindService still runs.
                        Message msg = Message.obtain(null, 118, 0, 0);
                        serviceMessenger.send(msg);
                    }
                } catch (Exception e) {}
                unbindService(serviceConnection);
                connected = false;
            }
        } catch (Exception e) {
            debugLog.logError(logTag, "onStop", e);
        }
    }

    /**
     * Re-reads the options file on every call, including each 301 message, so option changes take
     * effect without restarting the screen.
     */
    private synchronized void drawScreen() {
        try {
            loadOptions();
            ((ImageButton) findViewById(R.id.imageButtonPantControlRepMusicaCoverPrevio)).setEnabled(controlAllowed);
            ImageButton imageButton = findViewById(R.id.imageButtonPantControlRepMusicaCoverPlayPausa);
            imageButton.setEnabled(controlAllowed);
            ((ImageButton) findViewById(R.id.imageButtonPantControlRepMusicaCoverProximo)).setEnabled(controlAllowed);
            // Uses the last playing value received. Before any 616 message this is false, so the
            // play icon shows.
            if (playing)
                imageButton.setImageResource(R.mipmap.icono_musica_pausa);
            else
                imageButton.setImageResource(R.mipmap.icono_musica_play);
            // The toast is repeated on every redraw while control is not allowed.
            if (!controlAllowed)
                showToast(getString(R.string.txt_pant_rep_musica_sin_permiso_control_musica));
            ImageView imageViewCover = findViewById(R.id.imageViewPantControlRepMusicaCover);
            // Example: transparency 30 gives (100 - 30) / 100 = 0.7 alpha. A value of 0, 100 or
            // above, or a negative value leaves the cover fully opaque at 1.0.
            if (transparency > 0 && transparency < 100)
                imageViewCover.setAlpha((100 - transparency) / (float) 100);
            else
                imageViewCover.setAlpha((float) 1.0);
        } catch (Exception e) {
            debugLog.logError(logTag, "onDibujarPantalla", e);
        }
    }

    private void showToast(String mensaje) {
        try {
            Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads one serialized String from the app-private file and hands it to a fresh OptionsStore.
     * If the file is missing or unreadable, the outer catch logs it and both fields keep their
     * previous values.
     */
    private void loadOptions() {
        try {
            OptionsStore options = new OptionsStore(getApplicationContext());
            String opcionesCompletas;
            try (FileInputStream fis = openFileInput("WDOpcStr.ppg");
                 ObjectInputStream is = new ObjectInputStream(fis)) {
                opcionesCompletas = (String) is.readObject();
            }
            // readObject can yield null, in which case the store is queried without options being
            // set.
            if (opcionesCompletas != null) options.setOptions(opcionesCompletas);
            try {
                // Each option has its own try, so a bad value for one option still lets the other
                // be read. A failed parse leaves that field unchanged.
                controlAllowed = Boolean.parseBoolean(options.getOption(92)); //musica control
            } catch (Exception e) {
                debugLog.logError(logTag, "onRecuperarOpciones RecuperoPermisos", e);
            }
            try {
                transparency = Integer.parseInt(options.getOption(452)); //transparencia
            } catch (Exception e) {
                debugLog.logError(logTag, "onRecuperarOpciones mTransparecia", e);
            }
        } catch (Exception e) {
            debugLog.logError(logTag, "onRecuperarOpciones", e);
        }
    }

    public void onClick(View view) {
        try {
            // Nothing is sent before the service is bound.
            if (!connected) {
                return;
            }
            // Every view sends what=600. An id not listed below sends it with an empty bundle.
            Message msg = Message.obtain(null, 600);
            Bundle data = new Bundle();
            String valorStr = "";

            switch (view.getId()) {
                case R.id.imageButtonPantControlRepMusicaCoverPrevio:
                    //Ir al anterior
                    valorStr = "602:621";
                    data.putString("parametro_1", valorStr);
                    break;
                case R.id.imageButtonPantControlRepMusicaCoverPlayPausa:
                    //Play/Pausa
                    valorStr = "602:622";
                    data.putString("parametro_1", valorStr);
                    break;
                case R.id.imageButtonPantControlRepMusicaCoverProximo:
                    //Ir al próximo
                    valorStr = "602:623";
                    data.putString("parametro_1", valorStr);
                    break;
                case R.id.imageButtonPantControlRepMusicaCoverVolMenos:
                    //[-]
                    valorStr = "610:613";
                    data.putString("parametro_1", valorStr);
                    break;
                case R.id.imageButtonPantControlRepMusicaCoverVolMas:
                    //[+]
                    valorStr = "610:614";
                    data.putString("parametro_1", valorStr);
                    break;
                default:
                    break;
            }
            msg.setData(data);
            // Between bindService and onServiceConnected, serviceMessenger is still null. The
            // resulting exception is caught and logged below.
            serviceMessenger.send(msg);
        } catch (Exception e) {
            debugLog.logError(logTag, "onClick", e);
        }
    }

    @SuppressLint("HandlerLeak")
    private class PlaybackReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 4:
                        showToast(getString(R.string.txt_conecte_smartwatch));
                        finish();
                        return;
                    case 301:
                        drawScreen();
                        return;
                    case 616: {
                        // The payload is colon-separated. Indices 2 and 3 are current and maximum
                        // volume, 4 is the playing flag, and 5, 6 and 7 are album, artist and
                        // title. Indices 0 and 1 are not read here.
                        String valores = msg.getData().getString("parametro_1");
                        if (valores == null) return;
                        //Trozear datos
                        String[] valor = valores.split(":");
                        try {
                            //valor[2] = volumen actual, valor[3] = volumen máximo
                            int volumenActual = Integer.parseInt(valor[2]);
                            int volumenMaximo = Integer.parseInt(valor[3]);
                            ImageButton imageButtonVolMenos = findViewById(R.id.imageButtonPantControlRepMusicaCoverVolMenos);
                            ImageButton imageButtonVolMas = findViewById(R.id.imageButtonPantControlRepMusicaCoverVolMas);
                            // Volume 0 disables minus and volume equal to the maximum disables
                            // plus. A current value above the maximum leaves plus enabled.
                            if (volumenActual == 0)
                                imageButtonVolMenos.setEnabled(false);
                            else
                                imageButtonVolMenos.setEnabled(true);
                            if (volumenActual == volumenMaximo)
                                imageButtonVolMas.setEnabled(false);
                            else
                                imageButtonVolMas.setEnabled(true);
                            ((TextView) findViewById(R.id.textViewPantControlRepMusicaCoverVolumen)).setText(String.valueOf(volumenActual));
                        } catch (Exception e) {
                            debugLog.logError(logTag, "HandlerReplyMsg Vol", e);
                        }
                        try {
                            //valor[4] = playing
                            playing = Boolean.parseBoolean(valor[4]);
                            ImageButton imageButton = findViewById(R.id.imageButtonPantControlRepMusicaCoverPlayPausa);
                            if (playing)
                                imageButton.setImageResource(R.mipmap.icono_musica_pausa);
                            else
                                imageButton.setImageResource(R.mipmap.icono_musica_play);
                        } catch (Exception e) {
                            debugLog.logError(logTag, "HandlerReplyMsg Play", e);
                        }
                        try {
                            String album;
                            String artista;
                            String titulo;
                            // String.split drops trailing empty strings, so a track with an empty
                            // title yields only seven fields. The title then falls back to "".
                            if (valor.length >= 7) {
                                album = valor[5];
                                artista = valor[6];
                                titulo = valor.length > 7 ? valor[7] : ""; //Sin título split no deja el octavo campo
                                TextView textViewLineaInfo1 = findViewById(R.id.textViewPantControlRepMusicaCoverLineaInfo1);
                                // The literal text "null" counts as empty, like blank text.
                                if (titulo.equals("null") || titulo.trim().equals("")) {
                                    textViewLineaInfo1.setText("");
                                } else {
                                    // setText is skipped when the text is unchanged, so the view
                                    // is not reset on every status message.
                                    if (!textViewLineaInfo1.getText().equals(titulo))
                                        textViewLineaInfo1.setText(titulo);
                                }
                                // The second line joins album and artist with " /// " only when
                                // both are present. For example, album "" and artist "Art" gives
                                // just "Art".
                                String textactual = "";
                                if (!album.equals("null") && !album.trim().equals("")) {
                                    textactual = textactual + album;
                                }
                                if (!artista.equals("null") && !artista.trim().equals("")) {
                                    if (!textactual.trim().equals("")) textactual = textactual + " /// ";
                                    textactual = textactual + artista;
                                }
                                TextView textViewLineaInfo2 = findViewById(R.id.textViewPantControlRepMusicaCoverLineaInfo2);
                                if (!textViewLineaInfo2.getText().equals(textactual))
                                    textViewLineaInfo2.setText(textactual);
                            } else {
                                album = "";
                                artista = "";
                                titulo = "";
                            }
                            //Comprueba si está reproduciendo música o pausado.
                            if (!playing && (album.trim() + artista.trim() + titulo.trim()).trim().equals("") && !noticeShown) {
                                ((ImageView) findViewById(R.id.imageViewPantControlRepMusicaCover)).setImageResource(R.drawable.icono_rep_musica);
                                //Preguntar si se abre reproductor
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                                alertDialogBuilder.setTitle(getString(R.string.txt_pant_principal_titulo_aviso));
                                alertDialogBuilder.setMessage(getString(R.string.txt_pregunta_abrir_rep_musica));
                                alertDialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            Message msg = Message.obtain(null, 600);
                                            Bundle data = new Bundle();
                                            // The OK button sends message 600 with code "601". A
                                            // send failure is ignored.
                                            data.putString("parametro_1", "601");
                                            msg.setData(data);
                                            serviceMessenger.send(msg);
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                                alertDialogBuilder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert).show();
                            }
                            noticeShown = true;
                        } catch (Exception e) {
                            debugLog.logError(logTag, "HandlerReplyMsg Datos", e);
                        }
                        break;
                    }
                    case 624: {
                        try {
                            ImageView bitmapView = findViewById(R.id.imageViewPantControlRepMusicaCover);
                            // The payload is a Base64-encoded image. A null value or "S/D"
                            // restores the default icon. Invalid Base64 throws and is logged.
                            // Bytes that BitmapFactory cannot decode give null, so the current
                            // image stays.
                            if (msg.getData().getString("parametro_1") != null && !(msg.getData().getString("parametro_1")).trim().equals("S/D")) {
                                String iconode64=msg.getData().getString("parametro_1");
                                byte[] decodedString = Base64.decode(iconode64, Base64.DEFAULT);
                                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                if (decodedByte != null) bitmapView.setImageBitmap(decodedByte);
                            } else
                                bitmapView.setImageResource(R.drawable.icono_rep_musica);
                        } catch (Exception e) {
                            debugLog.logError(logTag, "HandlerReplyMsg Cover", e);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                debugLog.logError(logTag, "HandlerReplyMsg", e);
            }
        }
    }
}

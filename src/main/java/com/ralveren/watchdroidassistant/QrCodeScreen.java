/*
 * Shows a QR code for another device to scan. The code carries this device's Bluetooth name and,
 * on releases before Android M, its Bluetooth address, each Base64-encoded and joined by a colon.
 * onCreate keeps the screen on and visible over the lock screen, builds the bitmap with the ZXing
 * writer and shows an info dialog; if the code cannot be built, the screen closes. The activity
 * binds WDS in onStart, sends message 155 with a reply messenger on connect, and sends 156 before
 * unbinding in onStop. When the service replies with what 2 and state 51, HandlerReplyMsg closes
 * the screen.
 */
package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

public class QrCodeScreen extends LocaleBaseActivity {
    //Variables
    //Debug
    private DebugLogStore logger;
    /**
     * Tag passed first to every logError call in this class.
     */
    private String screenTag="PantQRCode";

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; onStop checks it before
     * sending.
     */
    private Messenger serviceMessenger = null;
    private boolean connected;
    /**
     * The handler is created on the main thread along with the activity, so HandlerReplyMsg runs
     * on the main looper and may call finish(). It is attached as replyTo in the first message.
     */
    private final Messenger replyMessenger = new Messenger(new HandlerReplyMsg());

    /**
     * Asks ZXing for a 400 by 400 QR matrix and copies it into an ARGB_8888 bitmap, black for set
     * modules and white otherwise. Width and height are read back from the matrix instead of
     * reusing the requested size. Any encoding or allocation failure returns null, which onCreate
     * treats as fatal.
     */
    private Bitmap createQRCodeBitmap(String qrCodeData) {
        try {
            int QRcodeWidth = 400;
            int QRcodeHeight = 400;

            com.google.zxing.common.BitMatrix matrix = new com.google.zxing.MultiFormatWriter().encode(qrCodeData, com.google.zxing.BarcodeFormat.QR_CODE, QRcodeWidth, QRcodeHeight, null);

            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];

            for (int y = 0; y < h; y++) {
                // Pixels are stored row by row, so module (x, y) goes to index y*w + x; with w
                // 400, module (3, 2) lands at 803.
                int offset = y * w;
                for (int x = 0; x < w; x++) {
                    pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;

        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The OK listener is empty, so the button only closes the dialog; failures to build or show it
     * are ignored.
     */
    private void showInfoDialog(String msg){
        try {
            AlertDialog.Builder alerta = new AlertDialog.Builder(this);
            alerta.setMessage(msg);
            alerta.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            alerta.setIcon(android.R.drawable.ic_dialog_info).show();
        }
        catch (Exception ignored) {

        }
    }

    //Toast
    private void showToast(String text) {
        try {
            Toast.makeText(this.getApplicationContext(), text, Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {}
    }

    @SuppressLint("HardwareIds")
    private String getMacAddressEncoded(){
        String macAddress = "N/N";
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                macAddress = mBluetoothAdapter.getAddress();
            }
        } catch (Exception e) {
            macAddress = "N/N";
            logger.logError(screenTag,"onRecuperarMacAddress",e);
        }
        try {
            if (macAddress.trim().equals("")) { macAddress = "N/N"; }
        } catch (Exception e) {
            logger.logError(screenTag,"onRecuperarMacAddress N",e);
            return macAddress;
        }

        try {
            return Base64.encodeToString(macAddress.getBytes("UTF-8"),Base64.DEFAULT);
        } catch (Exception e) {
            logger.logError(screenTag,"onRecuperarMacAddress N",e);
        }

        return macAddress;
    }

    /**
     * Same steps as the address method, but the name is read on every release. getDefaultAdapter
     * returns null on hardware without Bluetooth, so the call throws and N/N is used.
     */
    private String getBluetoothNameEncoded(){
        String bluetoothName = "N/N";
        try {
            final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothName = mBluetoothAdapter.getName();
        } catch (Exception e) {
            bluetoothName = "N/N";
            logger.logError(screenTag,"onRecuperarNombre",e);
        }
        try {
            // If getName returned null, trim throws here and the method returns that null without
            // encoding it.
            if (bluetoothName.trim().equals("")) { bluetoothName = "N/N"; }
        } catch (Exception e) {
            logger.logError(screenTag,"onRecuperarNombre N",e);
            return bluetoothName;
        }

        try {
            return Base64.encodeToString(bluetoothName.getBytes("UTF-8"),Base64.DEFAULT);
        } catch (Exception e) {
            logger.logError(screenTag,"onRecuperarNombre N",e);
        }

        return bluetoothName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            logger=new DebugLogStore(this.getApplicationContext());
        } catch (Exception e) {
            this.showToast("Error al crear debug." + e.getMessage());
        }
        try{
            requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            // Keeps the display on, turns it on and shows this window over the keyguard, so the
            // code can be scanned without unlocking.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            setContentView(R.layout.pant_qr_code);

            ImageView imageViewQR = findViewById(R.id.imageViewPantQRCode);
            // The payload is the encoded name, a colon, then the encoded address. Base64 output
            // contains no colon, so the colon only separates the two parts.
            Bitmap mBitmap = createQRCodeBitmap(getBluetoothNameEncoded() + ":" + getMacAddressEncoded());
            if (mBitmap != null) {
                imageViewQR.setImageBitmap(mBitmap);
            }
            else {
                showToast("Problems with the general QR code null");
                QrCodeScreen.this.finish();
            }

            showInfoDialog(getString(R.string.txt_instalar_watch_droid));

        }catch (Exception e){
            showToast("Problems with the general QR code");
            logger.logError(screenTag,"onCreate",e);
            QrCodeScreen.this.finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, WDS.class);
        // Bound on every start and released in onStop, so the screen talks to the service only
        // while it is started.
        connected = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if(connected){
                try {
                    if(serviceMessenger != null){
                        // Sent while the binder is still held, before unbindService. Send errors
                        // are ignored so that unbinding still proceeds.
                        Message mensajeRegistro = Message.obtain(null, 156, 0, 0);
                        serviceMessenger.send(mensajeRegistro);
                    }
                } catch (Exception ignored) {}
                unbindService(serviceConnection);
                connected = false;
            }
        } catch (Exception e) {
            logger.logError(screenTag,"onStop",e);
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            connected = true;
            // arg1 and arg2 are both 1, and replyTo points at replyMessenger so the service can
            // answer this screen.
            Message msg = Message.obtain(null, 155,1,1);
            msg.replyTo=replyMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
            connected = false;
        }
    };

    //Recuperar los mensajes enviados desde el servicio
    @SuppressLint("HandlerLeak")
    private class HandlerReplyMsg extends Handler {
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            try {
                if(msg.what==2){
                    int temp_estado_conexion=msg.getData().getInt("mEstadoConexion");
                    //51: conectado
                    if(temp_estado_conexion==51){
                        // The screen closes itself once the service reports state 51; onStop then
                        // sends 156 and unbinds.
                        QrCodeScreen.this.finish();
                    }
                }
            } catch (Exception e) {
                logger.logError(screenTag,"HandlerReplyMsg",e);
            }
        }
    }
}

/*
 * Decodes a Base64 string from the parametro_1 extra into a bitmap and shows it in the WDIVCZ view
 * of the preview layout. If the layout cannot be set, onCreate logs the problem and stops.
 * Decoding problems are ignored and leave the view as the layout defines it.
 */
package com.ralveren.watchdroidassistant;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.Window;
import android.widget.Toast;

/**
 * Muestra una previsualización de una imagen recibida en base64.
 */
public class ImagePreviewActivity extends LocaleBaseActivity {

    private DebugLogStore logger;
    private String tag = "PantPreviewImagen";

    private void showPreviewToast( String message ) {
        try {
            Toast aviso = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
            aviso.show();
        } catch( Exception problemas_toast) {
            // Nada
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Creo el objeto debug
        try {
            // Built even before super.onCreate, so the logger exists for every later step of
            // onCreate.
            logger = new DebugLogStore( getApplicationContext() );
        } catch( Exception problema_debug ) {
            showPreviewToast( "Error al crear debug." + problema_debug );
        }
        super.onCreate(savedInstanceState);
        try {
            requestWindowFeature( Window.FEATURE_NO_TITLE );
            setContentView(R.layout.pant_preview_imagen );
        } catch( Exception problemas_pantalla ) {
            logger.logError(tag, "onCreate", problemas_pantalla);
            // Stops here because the image view looked up below would not exist without the
            // layout.
            return;
        }
        // A missing extra, a null string or invalid Base64 all throw inside this block and are
        // silently ignored.
        try {
            String param = getIntent().getExtras().getString("parametro_1");
            // Obtengo la imagen original en base64
            byte[] decodedString = Base64.decode( param, Base64.DEFAULT );
            // decodeByteArray returns null for bytes that are not a supported image, and the check
            // below then leaves the view untouched.
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            if( decodedByte != null ) {
                WDIVCZ imagen = findViewById(R.id.imageViewPantPreviewImagen);
                imagen.setImageBitmap( decodedByte );
            }
        } catch( Exception problemas_pantalla ) {
            // Nada
        }
    }

}

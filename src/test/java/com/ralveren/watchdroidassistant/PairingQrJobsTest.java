package com.ralveren.watchdroidassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

// Vincular con el telefono: la pantalla WDPQRC muestra el QR con el nombre y la direccion Bluetooth del reloj.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommAdapter.class)
public class PairingQrJobsTest {

    /** The QR code's text, read back as the phone's camera would. */
    private static String[] scan(WDPQRC screen) throws Exception {
        // The bitmap is read back and decoded with ZXing, just as the phone's camera would.
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.imageViewPantQRCode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The text is two Base64 fields joined by ':'. The default Base64 alphabet has no ':', so
        // the split cannot cut inside a field.
        String[] fields = text.split(":");
        // Field 0 is the watch name and field 1 its address, both decoded as UTF-8.
        return new String[]{new String(Base64.decode(fields[0], Base64.DEFAULT), "UTF-8"),
                new String(Base64.decode(fields[1], Base64.DEFAULT), "UTF-8")};
    }

    @Test
    public void firstRunShowsTheWatchQrUntilThePhoneLinks() throws Exception {
        AndroidSystem.boot();
        // The name is set before the first screen is built, so the QR carries it.
        BluetoothAdapter.getDefaultAdapter().setName("Reloj de Ana");
        Robolectric.buildActivity(WDPP.class).setup();
        // Gives the first-run dialog time to be shown before it is looked up.
        Phone.idle(100);

        AlertDialog firstTime = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(AndroidSystem.app().getString(R.string.txt_pant_principal_primera_vez), shadowOf(firstTime).getMessage());
        firstTime.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before reading which activity was started.
        Phone.idle(0);
        WDPQRC qr = AndroidSystem.launchNext();
        // La direccion solo se lee antes de Android 6 (despues el sistema la oculta): N/N.
        assertEquals("Reloj de Ana", scan(qr)[0]);
        assertEquals("N/N", scan(qr)[1]);
        assertFalse(qr.isFinishing());

        Phone phone = Phone.connect(5000);
        // The watch sends 20:23 once the phone links, and only then does the QR screen close.
        assertNotNull(phone.receive("20:23", 5000));
        assertTrue(qr.isFinishing());
    }

    @Test
    public void qrFromMoreOptionsStaysOpenWhileNotLinked() throws Exception {
        AndroidSystem.boot();
        // An empty adapter name is encoded as N/N, the same placeholder used for the hidden
        // address.
        BluetoothAdapter.getDefaultAdapter().setName("");
        WDPMOL more = Robolectric.buildActivity(WDPMOL.class).setup().get();
        ListView entries = more.findViewById(R.id.listViewPantGenericaLista);
        // The QR entry is the second-to-last row of the More Options list.
        shadowOf(entries).performItemClick(entries.getCount() - 2);
        WDPQRC qr = AndroidSystem.launchNext();
        assertEquals("N/N", scan(qr)[0]);

        // A Bluetooth off/on cycle alone must not close the screen; only the link does.
        AndroidSystem.bluetooth(false); // estado 50
        AndroidSystem.bluetooth(true);  // estado 52
        assertFalse(qr.isFinishing());
        Phone.connect(5000).receive("20:23", 5000);
        assertTrue(qr.isFinishing());
    }
}

package com.ralveren.watchdroidassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowListView;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

// Cámara remota WDPC: la abre el teléfono con 110:165; la lista envía 900:902/903/904/905; 900:901 la cierra; 900:906 abre WDPPI.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommAdapter.class)
public class CameraRemoteJobsTest {

    @Test
    public void thePhoneOpensTheCameraWhoseButtonsShootAndWhosePictureIsPreviewed() throws Exception {
        Phone phone = AndroidSystem.link("");
        phone.send("110:165");
        Activity camera = AndroidSystem.launchNext(WDPC.class);
        // 110:167 tells the phone the camera opened.
        assertNotNull(phone.receive("110:167", 5000));

        ShadowListView list = shadowOf((ListView) camera.findViewById(R.id.listViewPantGenericaLista));
        list.populateItems();
        // Rows 1 to 3 send these in order; row 0 sends 902 and is tested below.
        String[] sent = {"900:904", "900:905", "900:903"};
        for (int row = 1; row <= 3; row++) {
            list.performItemClick(row);
            assertEquals(sent[row - 1], phone.receive("900", 5000));
        }

        // 900:906 carries a Base64 JPEG; an 8-pixel width shows the preview decoded it.
        phone.send("900:906:" + jpeg(8));
        Activity preview = AndroidSystem.launchNext(WDPPI.class);
        assertEquals(8, ((WDIVCZ) preview.findViewById(R.id.imageViewPantPreviewImagen)).getPhotoBitmap().getWidth());

        phone.send("900:901");
        // Idle so the close message reaches the camera screen.
        Phone.idle(500);
        assertTrue(camera.isFinishing());
    }

    @Test
    public void anOpenCameraIsNotOpenedTwiceAndItsBackRowSends902AndCloses() throws Exception {
        Phone phone = AndroidSystem.link("");
        phone.send("110:165");
        Activity camera = AndroidSystem.launchNext(WDPC.class);
        assertNotNull(phone.receive("110:167", 5000));

        phone.send("110:165");
        // A second 110:165 while the camera is open starts no new screen.
        Phone.idle(500);
        assertNull(shadowOf(AndroidSystem.app()).getNextStartedActivity());

        ShadowListView list = shadowOf((ListView) camera.findViewById(R.id.listViewPantGenericaLista));
        list.populateItems();
        list.performItemClick(0);
        assertEquals("900:902", phone.receive("900", 5000));
        assertTrue(camera.isFinishing());
    }

    /**
     * A blank square of the given size as JPEG at quality 90, in Base64.
     */
    private static String jpeg(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}

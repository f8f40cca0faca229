package com.ralveren.watchdroidassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

// Informacion WDPIf: version de la app y nombre y version del telefono conectado (Messenger 139).
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommAdapter.class)
public class InfoJobsTest {

    private static Phone linkPhone() throws Exception {
        Phone phone = AndroidSystem.bootAndConnect();
        // Waits for the watch's 20:23 greeting before replying. The reply's 2.1, 30 and 15 show on
        // screen joined by dots as 2.1.30.15.
        assertNotNull(phone.receive("20:23", 5000));
        phone.send("20:23:2.1:30:15");
        // The phone name is sent as UTF-8 Base64 with no line breaks, and the screen must show it
        // decoded. The 14 given to option 31 reappears as the text size checked later.
        phone.sendOptions("31:14:2:" + Base64.encodeToString("Pixel de Ana".getBytes("UTF-8"), Base64.NO_WRAP));
        // Lets the watch store the options before the screen reads them.
        Phone.idle(700);
        return phone;
    }

    /** Opens the info screen from its More options entry, as the user does. */
    private static WDPIf openInfo() throws Exception {
        WDPMOL more = Robolectric.buildActivity(WDPMOL.class).setup().get();
        ListView entries = more.findViewById(R.id.listViewPantGenericaLista);
        // The info entry is third from the end, so the index counts back from getCount(). Entries
        // added after it shift this.
        shadowOf(entries).performItemClick(entries.getCount() - 3);
        WDPIf info = AndroidSystem.launchNext();
        Phone.idle(100);
        return info;
    }

    private static TextView text(WDPIf info, int id) {
        return info.findViewById(id);
    }

    @Test
    public void showsAppVersionAndConnectedPhone() throws Exception {
        linkPhone();
        WDPIf info = openInfo();

        assertEquals(info.getString(R.string.txt_pant_info_desarrollada_para, "1.5.15.15"),
                text(info, R.id.textViewPantInformacionTextoIntro).getText().toString());
        TextView connected = text(info, R.id.textViewPantInformacionVersionConectado);
        assertEquals(View.VISIBLE, connected.getVisibility());
        assertEquals(info.getString(R.string.txt_pant_info_conectado_a, "Pixel de Ana", "2.1.30.15"), connected.getText().toString());
    }

    @Test
    public void connectedLineHidesWhenTheLinkDropsAndArrowCloses() throws Exception {
        Phone phone = linkPhone();
        WDPIf info = openInfo();
        TextView connected = text(info, R.id.textViewPantInformacionVersionConectado);
        // Converts pixels back to sp by dividing by scaledDensity. For example, 28 px at density 2
        // gives 14, the value sent with option 31.
        assertEquals(14f, connected.getTextSize() / info.getResources().getDisplayMetrics().scaledDensity, 0.01f);

        phone.disconnect();
        Phone.idle(300);
        assertEquals(View.INVISIBLE, connected.getVisibility());
        Phone.idle(2500); // el servicio vuelve a escuchar: sigue oculto
        assertEquals(View.INVISIBLE, connected.getVisibility());

        info.findViewById(R.id.imageViewPantInformacion).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void arrowClosesWithNoOptionsSaved() throws Exception {
        // The screen must open and close with no phone linked and no options saved.
        WDPIf info = openInfo();

        info.findViewById(R.id.imageViewPantInformacion).performClick();
        assertTrue(info.isFinishing());
    }
}

package com.ralveren.watchdroidassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

// Pantalla principal WDPP: la rejilla sigue el estado de la conexion y del Bluetooth, y sus botones abren las pantallas.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommAdapter.class)
public class MainScreenJobsTest {

    /** The launcher screen, created and shown as Android starts it. */
    private static WDPP launch() {
        // Uses the launcher intent, so WDPP sees the same action and category as a real start.
        Intent launcher = AndroidSystem.app().getPackageManager().getLaunchIntentForPackage(AndroidSystem.app().getPackageName());
        WDPP main = Robolectric.buildActivity(WDPP.class, launcher).setup().get();
        Phone.idle(100);
        return main;
    }

    private static int background(WDPP main, int id) {
        // Compares colours by the drawable resource the background was created from, not by
        // pixels.
        return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static int icon(WDPP main, int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String nextScreen() {
        Intent next = shadowOf(AndroidSystem.app()).getNextStartedActivity();
        // Null means nothing was started. Short class names begin with a dot, as in ".WDPCRM".
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Test
    public void connectedGridShowsGreenAndOpensMusic() throws Exception {
        AndroidSystem.link("");
        WDPP main = launch();

        assertEquals(R.drawable.estilo_boton_redondo_3d_verde, background(main, R.id.imageViewPantGenericaLinCentCent));
        assertTrue(main.findViewById(R.id.imageViewPantGenericaLinSupDer).isEnabled());
        main.findViewById(R.id.imageViewPantGenericaLinSupDer).performClick();
        // With no options this button opens WDPCRM. The option 450:true used below makes the same
        // button open WDPCRMC.
        assertEquals(".WDPCRM", nextScreen());
    }

    @Test
    public void gridColoursFollowTheLinkAndBluetooth() throws Exception {
        Phone phone = AndroidSystem.link("");
        WDPP main = launch();

        phone.disconnect();
        Phone.idle(300);
        assertEquals(R.drawable.estilo_boton_redondo_3d_rojo, background(main, R.id.imageViewPantGenericaLinCentCent));
        // Without a link the top-right button is disabled and greyed out, not just recoloured.
        assertFalse(main.findViewById(R.id.imageViewPantGenericaLinSupDer).isEnabled());
        assertEquals(R.drawable.estilo_boton_redondo_3d_gris, background(main, R.id.imageViewPantGenericaLinSupDer));

        Phone.idle(2500); // el servicio vuelve a escuchar a los 2 s
        assertEquals(R.drawable.estilo_boton_redondo_3d_amarillo, background(main, R.id.imageViewPantGenericaLinCentCent));

        AndroidSystem.bluetooth(false);
        // Bluetooth off greys the centre even over the yellow listening state. Turning it back on
        // restores yellow without any link.
        assertEquals(R.drawable.estilo_boton_redondo_3d_gris, background(main, R.id.imageViewPantGenericaLinCentCent));
        assertEquals(R.mipmap.icono_bluetooth_apagado, icon(main, R.id.imageViewPantGenericaLinSupIzq));

        AndroidSystem.bluetooth(true);
        assertEquals(R.drawable.estilo_boton_redondo_3d_amarillo, background(main, R.id.imageViewPantGenericaLinCentCent));
        assertEquals(R.mipmap.icono_bluetooth, icon(main, R.id.imageViewPantGenericaLinSupIzq));
    }

    @Test
    public void gridButtonsOpenTheirScreensOnceBound() throws Exception {
        AndroidSystem.link("450:true");
        // Only created, never started or resumed. A click at this stage must start nothing.
        WDPP unbound = Robolectric.buildActivity(WDPP.class).create().get();
        unbound.findViewById(R.id.imageViewPantGenericaLinCentIzq).performClick();
        assertNull(nextScreen());

        WDPP main = launch();
        main.findViewById(R.id.imageViewPantGenericaLinSupDer).performClick();
        assertEquals(".WDPCRMC", nextScreen());
        main.findViewById(R.id.imageViewPantGenericaLinCentIzq).performClick();
        assertEquals(".WDPNL", nextScreen());
        main.findViewById(R.id.imageViewPantGenericaLinCentDer).performClick();
        assertEquals(".WDPDe", nextScreen());
        main.findViewById(R.id.imageViewPantGenericaLinInfIzq).performClick();
        assertEquals(".WDPMOL", nextScreen());
        main.findViewById(R.id.imageViewPantGenericaLinSupIzq).performClick();
        // The top-left button turns Bluetooth off when it is on.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        main.findViewById(R.id.imageViewPantGenericaLinInfDer).performClick();
        // The bottom-right button closes the screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void expiredVersionOnlyShowsItsMessage() throws Exception {
        // La fecha maxima (2025/08/01) ya paso: se avisa y la pantalla sigue funcionando.
        AndroidSystem.boot();
        WDPP main = launch();

        // The toast carries the expiry text with its date filled in. The screen stays open and
        // keeps its exit icon.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.txt_fecha_maxima, "2025/08/01")));
        assertFalse(main.isFinishing());
        assertEquals(R.mipmap.icono_salir, icon(main, R.id.imageViewPantGenericaLinInfDer));
    }
}

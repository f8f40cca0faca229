package com.ralveren.watchdroidassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

// Widget WDWidget: dibuja sus botones segun el estado de la conexion y el estilo; abre WDLW (premium) o cambia el Bluetooth.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommAdapter.class)
public class WidgetJobsTest {

    /** Places the widget on the home screen, as the launcher does. */
    private static int placeWidget() {
        int id = shadowOf(AppWidgetManager.getInstance(AndroidSystem.app())).createWidget(WDWidget.class, R.layout.pant_widget);
        Phone.idle(0);
        return id;
    }

    private static View button(int widget, int id) {
        return shadowOf(AppWidgetManager.getInstance(AndroidSystem.app())).getViewFor(widget).findViewById(id);
    }

    private static int background(int widget, int id) {
        // The resource id the drawable was inflated from, so the checks compare R ids instead of
        // drawable objects.
        return shadowOf(button(widget, id).getBackground()).getCreatedFromResId();
    }

    private static int icon(int widget, int id) {
        return shadowOf(((ImageView) button(widget, id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Android hands a tap (a broadcast addressed to WDWidget) to the manifest's receiver only; Robolectric also hands it
     * to the registration WDWidget makes in code for the connection broadcasts, so each tap would arrive twice.
     */
    private static void tap(int widget, int id) {
        List<ShadowApplication.Wrapper> registered = ReflectionHelpers.getField(
                Shadow.extract(ShadowInstrumentation.getInstrumentation()), "registeredReceivers");
        // The removal holds the list's own lock, so it does not interleave with registrations made
        // on that list.
        synchronized (registered) {
            // Only the connection-state registration is dropped, so each tap reaches WDWidget
            // once, through the manifest receiver.
            registered.removeIf(w -> w.getBroadcastReceiver() instanceof WDWidget
                    && w.getIntentFilter().hasAction("com.ralveren.watchdroidphone.FILTER_DE_CAMBIO_ESTADO_CONEXION"));
        }
        button(widget, id).performClick();
        Phone.idle(0);
    }

    /** Taps a widget button and lets WDLW do what the tap asked; returns the screen WDLW opened, or null. */
    private static String tapThroughLauncher(int widget, int id) throws Exception {
        tap(widget, id);
        Activity launcher = AndroidSystem.launchNext();
        // WDLW must be the next screen, and it must finish at once, whatever it opens.
        assertTrue(launcher instanceof WDLW);
        assertTrue(launcher.isFinishing());
        // Null when WDLW started nothing, as for a refused unpaid tap.
        Intent next = shadowOf(AndroidSystem.app()).getNextStartedActivity();
        // Short class names keep the leading dot for classes in the app's package, e.g. ".WDPCRM".
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Before
    public void forgetTheEarlierAppsReceiver() {
        // WDWidget guarda su receptor para toda la app; cada prueba es una app nueva
        ReflectionHelpers.setStaticField(WDWidget.class, "registeredReceiver", null);
    }

    @Test
    public void connectedWidgetIsGreenAndUnpaidTapIsRefused() throws Exception {
        AndroidSystem.link("200:203");
        int widget = placeWidget();

        // Flat green here but 3D green with link("") below, so the style follows the options
        // passed to link.
        assertEquals(R.drawable.estilo_boton_redondo_plano_verde, background(widget, R.id.imageViewPantWidgetLinCentCent));
        assertEquals(R.mipmap.icono_bluetooth, icon(widget, R.id.imageViewPantWidgetLinSupIzq));
        // An unpaid tap opens no screen and only shows the premium toast.
        assertNull(tapThroughLauncher(widget, R.id.imageViewPantWidgetLinSupDer));
        assertEquals(AndroidSystem.app().getString(R.string.txt_widget_premium), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonsFollowTheLinkBluetoothAndStyle() throws Exception {
        Phone phone = AndroidSystem.link("");
        int widget = placeWidget();
        assertEquals(R.drawable.estilo_boton_redondo_3d_verde, background(widget, R.id.imageViewPantWidgetLinCentCent));
        assertEquals(R.drawable.estilo_boton_redondo_3d_violeta, background(widget, R.id.imageViewPantWidgetLinInfIzq));

        phone.disconnect();
        // After 300 ms the disconnect has reached the widget, so the centre is red.
        Phone.idle(300);
        assertEquals(R.drawable.estilo_boton_redondo_3d_rojo, background(widget, R.id.imageViewPantWidgetLinCentCent));
        Phone.idle(2500); // el servicio vuelve a escuchar
        assertEquals(R.drawable.estilo_boton_redondo_3d_amarillo, background(widget, R.id.imageViewPantWidgetLinCentCent));

        AndroidSystem.bluetooth(false);
        // With Bluetooth off the centre is grey whatever the link state, and the icon shows off.
        assertEquals(R.drawable.estilo_boton_redondo_3d_gris, background(widget, R.id.imageViewPantWidgetLinCentCent));
        assertEquals(R.mipmap.icono_bluetooth_apagado, icon(widget, R.id.imageViewPantWidgetLinSupIzq));
    }

    @Test
    public void bluetoothButtonTogglesTheAdapter() throws Exception {
        AndroidSystem.boot();
        int widget = placeWidget();

        // The adapter starts on, so the first tap turns it off and the second turns it back on.
        tap(widget, R.id.imageViewPantWidgetLinSupIzq);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(R.mipmap.icono_bluetooth_apagado, icon(widget, R.id.imageViewPantWidgetLinSupIzq));
        tap(widget, R.id.imageViewPantWidgetLinSupIzq);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(R.mipmap.icono_bluetooth, icon(widget, R.id.imageViewPantWidgetLinSupIzq));
    }

    @Test
    public void paidButtonsOpenTheirScreens() throws Exception {
        Phone phone = AndroidSystem.link("62:true");
        int widget = placeWidget();

        // With these options each paid button opens its own screen.
        assertEquals(".WDPCRM", tapThroughLauncher(widget, R.id.imageViewPantWidgetLinSupDer));
        assertEquals(".WDPNL", tapThroughLauncher(widget, R.id.imageViewPantWidgetLinCentIzq));
        assertEquals(".WDPIf", tapThroughLauncher(widget, R.id.imageViewPantWidgetLinCentCent));
        assertEquals(".WDPDe", tapThroughLauncher(widget, R.id.imageViewPantWidgetLinCentDer));
        assertEquals(".WDPMOL", tapThroughLauncher(widget, R.id.imageViewPantWidgetLinInfIzq));
        assertEquals(".WDPLi", tapThroughLauncher(widget, R.id.imageViewPantWidgetLinInfDer));

        // With the new options, after 700 ms, the top-right button opens .WDPCRMC instead.
        phone.sendOptions("62:true:450:true");
        Phone.idle(700);
        assertEquals(".WDPCRMC", tapThroughLauncher(widget, R.id.imageViewPantWidgetLinSupDer));
    }

    @Test
    public void connectionChangesKeepOneRegisteredWidget() throws Exception {
        Phone phone = AndroidSystem.link("");
        placeWidget();
        phone.disconnect();
        Phone.idle(300);
        AndroidSystem.bluetooth(false);
        AndroidSystem.bluetooth(true);
        // Exactly one connection-state registration must remain after the disconnect and Bluetooth
        // off and on, not one more per change.
        assertEquals(1, shadowOf(AndroidSystem.app()).getRegisteredReceivers().stream()
                .filter(w -> w.getBroadcastReceiver() instanceof WDWidget
                        && w.getIntentFilter().hasAction("com.ralveren.watchdroidphone.FILTER_DE_CAMBIO_ESTADO_CONEXION")).count());
    }
}

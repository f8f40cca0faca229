package com.ralveren.watchdroidassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

// Navegación WDPNN: 1100:1101/1113 la abren (premium 62, prueba 520 o tres intentos locales), 1106/1107 la actualizan,
// aviso de giro por opciones 503-506, 1100:1102 la termina, la acción de salida envía 1100:1110.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommAdapter.class)
public class NavigationJobsTest {

    /**
     * This separator joins an action code to its label, and the action list to its icon.
     */
    private static final String CADENAS = "////WD_SEPARADOR_CADENAS////";

    @Test
    public void premiumNavigationShowsItsPagesFollowsUpdatesSendsTheExitActionAndEnds() throws Exception {
        Phone phone = AndroidSystem.link("62:true");
        // The action code is sent back unchanged after 1100:1110 when the exit action is tapped
        // (see the check on the 1100:1110 reply).
        String actionCode = b64("ACT_SALIR" + CADENAS + "Salir");
        phone.send(navigation("1101", png(4), "900 m - Calle Uno", "Plaza Mayor - Centro", actionCode + CADENAS + png(3)));
        Activity nav = AndroidSystem.launchNext(WDPNN.class);
        assertNotNull(phone.receive("110:183", 5000));
        // The text is split on " - " into two lines: "900 m - Calle Uno" becomes "900 m \n Calle
        // Uno".
        assertEquals("900 m \n Calle Uno", text(nav, R.id.textViewPantNotificacionNavegacionTexto));
        assertEquals(4, ((BitmapDrawable) ((ImageView) nav.findViewById(R.id.imageViewPantNotificacionNavegacionDireccion)).getDrawable()).getBitmap().getWidth());

        ViewPager pager = nav.findViewById(R.id.viewPagerPantallaGenericaIndicator);
        // Three pages appear when an action is sent. With "S/D" as the actions field only two
        // appear, as the trial test shows.
        assertEquals(3, pager.getAdapter().getCount());
        showPage(pager, 1);
        assertEquals("Plaza Mayor \n Centro", text(nav, R.id.textViewPantNotificacionNavegacionPararTexto));
        phone.send(navigation("1106", png(4), "800 m - Calle Dos", "Museo - Norte", actionCode + CADENAS + png(3)));
        Phone.idle(500);
        assertEquals("Museo \n Norte", text(nav, R.id.textViewPantNotificacionNavegacionPararTexto));

        showPage(pager, 2);
        assertEquals("Salir", text(nav, R.id.textViewPantNotificacionNavegacionAccionSalir));
        nav.findViewById(R.id.linearLayoutNotificacionNavegacionAccionSalir).performClick();
        assertEquals("1100:1110:" + actionCode, phone.receive("1100:1110", 5000));

        showPage(pager, 0);
        // A 1107 message has its own layout: a 0, then two base64 texts. It updates the first
        // page.
        phone.send("1100:1107:0:" + b64("300 m - Calle Tres") + ":" + b64("Museo"));
        Phone.idle(500);
        assertEquals("300 m \n Calle Tres", text(nav, R.id.textViewPantNotificacionNavegacionTexto));

        phone.send("1100:1102");
        Phone.idle(500);
        assertTrue(nav.isFinishing());
    }

    @Test
    public void withoutPremiumTheWatchSuggestsThreeTimesThenRefusesUntilThePhoneGrantsATrial() throws Exception {
        Phone phone = AndroidSystem.link("");
        // Without premium or a trial, each 1113 is answered with 1100:1112, and the stored count
        // goes 1, 2, 3.
        for (int tries = 1; tries <= 3; tries++) {
            phone.send(navigation("1113", png(4), "900 m - Calle", "Destino", "S/D"));
            assertEquals("1100:1112", phone.receive("1100", 5000));
            assertEquals(tries, localTries());
        }
        // After three tries, 1101 gets no reply, only a toast. 1113 is still answered but opens no
        // screen.
        phone.send(navigation("1101", png(4), "900 m - Calle", "Destino", "S/D"));
        // The wait is shorter because no reply is expected.
        assertNull(phone.receive("1100", 1000));
        assertEquals(AndroidSystem.app().getString(R.string.txt_termino_prueba_navegacion), ShadowToast.getTextOfLatestToast());
        phone.send(navigation("1113", png(4), "900 m - Calle", "Destino", "S/D"));
        assertEquals("1100:1112", phone.receive("1100", 5000));
        assertNull(shadowOf(AndroidSystem.app()).getNextStartedActivity());

        // Option 520:2 grants the trial. After it, 1101 is answered with 1100:1111 and the stored
        // count reads 1.
        phone.sendOptions("520:2");
        Phone.idle(800);
        phone.send(navigation("1101", png(4), "900 m - Calle", "Destino", "S/D"));
        assertEquals("1100:1111", phone.receive("1100", 5000));
        assertEquals(1, localTries());
        Activity nav = AndroidSystem.launchNext(WDPNN.class);
        ViewPager pager = nav.findViewById(R.id.viewPagerPantallaGenericaIndicator);
        assertEquals(2, pager.getAdapter().getCount());
        showPage(pager, 1);
        nav.findViewById(R.id.linearLayoutNotificacionNavegacionSalir).performClick();
        assertTrue(nav.isFinishing());
    }

    @Test
    public void theTurnAlertFiresOnceNearEachNewTurnAndWakesTheScreenByOptions503To506() throws Exception {
        // Option 503 switches the turn alert on and 504 is set to 100. With these, 500 m stays
        // silent and 80 m vibrates.
        Phone phone = AndroidSystem.link("62:true:503:true:504:100:505:true:506:2");
        phone.send(navigation("1101", png(4), "900 m - Calle", "Destino", "S/D"));
        AndroidSystem.launchNext(WDPNN.class);
        Vibrator vibrator = (Vibrator) AndroidSystem.app().getSystemService(Context.VIBRATOR_SERVICE);
        ShadowVibrator shadowVibrator = shadowOf(vibrator);

        // The vibrator is cancelled first so isVibrating reflects only the next message.
        vibrator.cancel();
        phone.send(navigation("1106", png(4), "500 m - Calle", "Destino", "S/D"));
        Phone.idle(500);
        assertFalse(shadowVibrator.isVibrating());
        phone.send(navigation("1106", png(4), "80 m - Calle", "Destino", "S/D"));
        Phone.idle(500);
        assertTrue(shadowVibrator.isVibrating());
        assertArrayEquals(new long[]{0, 200, 100, 200, 100}, shadowVibrator.getPattern());
        assertNull(shadowOf(AndroidSystem.app()).getNextStartedActivity());

        vibrator.cancel();
        // The same turn getting closer must not vibrate a second time.
        phone.send(navigation("1106", png(4), "50 m - Calle", "Destino", "S/D"));
        Phone.idle(500);
        assertFalse(shadowVibrator.isVibrating());

        // With the screen off, the alert also starts WDPMP with parametro_1 706.
        shadowOf((PowerManager) AndroidSystem.app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // A new icon size and new text make this a new turn, so the alert fires again.
        phone.send(navigation("1106", png(5), "90 m - Otra", "Destino", "S/D"));
        Phone.idle(500);
        assertTrue(shadowVibrator.isVibrating());
        Intent wake = shadowOf(AndroidSystem.app()).getNextStartedActivity();
        assertEquals(WDPMP.class.getName(), wake.getComponent().getClassName());
        assertEquals(706, wake.getIntExtra("parametro_1", 0));

        // With 503 false, no alert fires even at 60 m.
        phone.sendOptions("62:true:503:false:504:100:505:true:506:2");
        Phone.idle(800);
        vibrator.cancel();
        phone.send(navigation("1106", png(6), "60 m - Otra mas", "Destino", "S/D"));
        Phone.idle(500);
        assertFalse(shadowVibrator.isVibrating());
    }

    // 1100:<opcion>:<x>:<y>:<icono b64>:<texto1 b64>:<texto2 b64>:<acciones>
    private static String navigation(String option, String icon, String text1, String text2, String actions) {
        // x and y are always 0. The texts are base64-encoded here, while the icon and actions are
        // passed as given.
        return "1100:" + option + ":0:0:" + icon + ":" + b64(text1) + ":" + b64(text2) + ":" + actions;
    }

    private static void showPage(ViewPager pager, int page) {
        pager.setCurrentItem(page);
        Phone.idle(500);
    }

    private static int localTries() throws Exception {
        // The try count is stored as a serialized Integer in this file.
        try (ObjectInputStream in = new ObjectInputStream(AndroidSystem.app().openFileInput("WDNoMasNotNav.ppg"))) {
            return (Integer) in.readObject();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }

    private static String png(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}

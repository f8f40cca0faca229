package com.ralveren.watchdroidassistant;

import static com.ralveren.watchdroidassistant.NotificationPhone.await;
import static com.ralveren.watchdroidassistant.NotificationPhone.b64;
import static com.ralveren.watchdroidassistant.NotificationPhone.decode;
import static com.ralveren.watchdroidassistant.NotificationPhone.icon;
import static com.ralveren.watchdroidassistant.NotificationPhone.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

// El aviso del telefono (1000:1001) abre WDPNLl con sus acciones; pulsar una envia 1000:1002; 1000:1003 lo cierra.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommAdapter.class)
public class PhoneAlertJobsTest {

    /**
     * An action is Base64(id + separator + label), then the separator, then its icon. Several
     * actions are joined with WD_SEPARADOR_ACCIONES.
     */
    private static String action(String id, String label) throws Exception {
        return b64(id + "////WD_SEPARADOR_CADENAS////" + label) + "////WD_SEPARADOR_CADENAS////" + icon();
    }

    private static void alert(Phone phone, String text, String actions) throws Exception {
        // Fields after 1000:1001 are two icons, the Base64 text and the actions field.
        phone.send("1000:1001:" + icon() + ":" + icon() + ":" + b64(text) + ":" + actions);
    }

    private static ListView rows(WDPNLl screen) {
        return screen.findViewById(R.id.listViewPantGenericaLista);
    }

    private static String row(ListView rows, int position, int textId) {
        // A null convertView makes the adapter build a fresh row, so the text reflects the current
        // data.
        View row = rows.getAdapter().getView(position, null, rows);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    @Test
    public void phoneAlertShowsItsActionsAndTheTappedOneGoesBackToThePhone() throws Exception {
        Phone phone = NotificationPhone.link("51:true");
        alert(phone, "Llamada de Ana", action("colgar", "Colgar") + "////WD_SEPARADOR_ACCIONES////" + action("silenciar", "Silenciar"));
        WDPNLl screen = NotificationPhone.launch();
        ListView rows = rows(screen);
        assertEquals(4, rows.getAdapter().getCount()); // aviso, 2 acciones, volver
        assertEquals("Llamada de Ana", row(rows, 0, R.id.textViewPantNotificacionCompletaTexto));
        assertEquals("Colgar", row(rows, 1, R.id.textViewPantOpcionesLista));
        assertEquals("Silenciar", row(rows, 2, R.id.textViewPantOpcionesLista));

        tap(rows, 2);
        String sent = phone.receive("1000:1002:", 5000);
        // "1000:1002:" is 10 characters long, so substring(10) leaves the Base64 payload. It holds
        // the tapped action's id and label.
        assertEquals("silenciar////WD_SEPARADOR_CADENAS////Silenciar", decode(sent.substring(10)));
        await(screen::isFinishing);
    }

    @Test
    public void openAlertIsUpdatedByTheNextOneAndClosedBy1003() throws Exception {
        // The expected vibration pattern adds up to option 53: 0+400+200+400+200 = 1200.
        Phone phone = NotificationPhone.link("51:true:53:1200");
        // S/D as the actions field yields no action rows.
        alert(phone, "Llamada de Ana", "S/D");
        WDPNLl screen = NotificationPhone.launch();
        assertEquals(2, rows(screen).getAdapter().getCount()); // aviso, volver
        Vibrator vibrator = (Vibrator) AndroidSystem.app().getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[]{0, 400, 200, 400, 200}, shadowOf(vibrator).getPattern());

        alert(phone, "Llamada de Luis", action("colgar", "Colgar"));
        // A second alert updates the open screen in place. The change comes from the connection,
        // so the test polls for it.
        await(() -> rows(screen).getAdapter().getCount() == 3);
        assertEquals("Llamada de Luis", row(rows(screen), 0, R.id.textViewPantNotificacionCompletaTexto));
        // No new activity is started for the update.
        assertNull(shadowOf(AndroidSystem.app()).peekNextStartedActivity());

        assertFalse(screen.isFinishing());
        phone.send("1000:1003");
        await(screen::isFinishing);
    }

    @Test
    public void alertWithAnEmptyActionsFieldShowsItsText() throws Exception {
        Phone phone = NotificationPhone.link("51:true");
        alert(phone, "Llamada de Ana", ""); // el ultimo campo vacio no llega: cinco campos
        WDPNLl screen = NotificationPhone.launch();
        assertEquals(2, rows(screen).getAdapter().getCount()); // aviso, volver
        assertEquals("Llamada de Ana", row(rows(screen), 0, R.id.textViewPantNotificacionCompletaTexto));
    }
}

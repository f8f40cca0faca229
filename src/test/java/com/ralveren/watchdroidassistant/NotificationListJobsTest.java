package com.ralveren.watchdroidassistant;

import static com.ralveren.watchdroidassistant.NotificationPhone.await;
import static com.ralveren.watchdroidassistant.NotificationPhone.b64;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

// El historial WDPNL lista las notificaciones guardadas, abre la pantalla de cada fila y las borra.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommAdapter.class)
public class NotificationListJobsTest {

    /** Stores the phone's notifications (each opens its screen, which is left unlaunched). */
    private static void notifyAll(Phone phone, String... senders) throws Exception {
        for (String sender : senders) {
            // Each notify makes the app start the notification's screen. Waiting for it and then
            // clearing it keeps a later tap from reading that Intent.
            NotificationPhone.notify(phone, "key-" + sender, sender, "Hola " + sender);
            NotificationPhone.nextStarted();
            shadowOf(AndroidSystem.app()).clearNextStartedActivities();
        }
    }

    private static WDPNL openList() throws Exception {
        WDPNL list = Robolectric.buildActivity(WDPNL.class).setup().get();
        // Idle so the list has loaded its rows before they are read.
        Phone.idle(0);
        return list;
    }

    private static ListView rows(WDPNL list) {
        return list.findViewById(R.id.listViewPantGenericaLista);
    }

    private static String sender(ListView rows, int position) {
        View row = rows.getAdapter().getView(position, null, rows);
        return ((TextView) row.findViewById(R.id.textViewPantNotifListaDe)).getText().toString();
    }

    private static Intent tap(ListView rows, int position) throws Exception {
        // With a null view, the position alone picks the row.
        rows.performItemClick(null, position, position);
        return NotificationPhone.nextStarted();
    }

    private static int storedCount() {
        NotificationDatabase database = new NotificationDatabase(AndroidSystem.app());
        int count = database.getItems().size();
        database.close();
        return count;
    }

    @Test
    public void mainScreenOpensTheHistoryWhoseRowOpensItsNotification() throws Exception {
        Phone phone = NotificationPhone.link("");
        notifyAll(phone, "Ana", "Luis");
        WDPP main = Robolectric.buildActivity(WDPP.class).setup().get();
        Phone.idle(0);

        main.findViewById(R.id.imageViewPantGenericaLinCentIzq).performClick();
        WDPNL list = NotificationPhone.launch();
        ListView rows = rows(list);
        assertEquals(5, rows.getAdapter().getCount()); // volver, 2 notificaciones, borrar, relleno
        // Newest first: Luis, sent last, is row 1.
        assertEquals("Luis", sender(rows, 1));
        assertEquals("Ana", sender(rows, 2));

        Intent opened = tap(rows, 2);
        assertEquals(WDPN.class.getName(), opened.getComponent().getClassName());
        // Ana's row passes her stored id, 1, and false as the second extra.
        assertEquals(1, opened.getIntExtra("parametro_1", -1));
        assertFalse(opened.getBooleanExtra("parametro_2", true));
    }

    @Test
    public void option12LimitsTheRowsAndEachKindOfRowOpensItsScreen() throws Exception {
        // 12:2 limits the list to the 2 newest stored rows. Of the 4 rows stored here, only the
        // multimedia row and Eva's are shown.
        Phone phone = NotificationPhone.link("12:2:63:true");
        notifyAll(phone, "Ana", "Luis", "Eva");
        NotificationDatabase database = new NotificationDatabase(AndroidSystem.app());
        // This key with a separated message makes the row open WDPNM. Its sender column is empty,
        // yet the row shows "Ana", the message's first part. Stored last, it is row 1.
        database.insertNotification("CLAVE_NOTIF_MULTIMEDIA", "com.whatsapp", "", "", "", "",
                "Ana////WD_SEPARADOR_CADENAS////foto////WD_SEPARADOR_CADENAS////playa.jpg////WD_SEPARADOR_CADENAS////1051");
        database.close();

        ListView rows = rows(openList());
        assertEquals(5, rows.getAdapter().getCount());
        assertEquals("Ana", sender(rows, 1));
        assertEquals("Eva", sender(rows, 2));
        assertEquals(WDPNM.class.getName(), tap(rows, 1).getComponent().getClassName());
        // Clears the first started Intent so the next tap's Intent is the one read.
        shadowOf(AndroidSystem.app()).clearNextStartedActivities();
        assertEquals(WDPNDD.class.getName(), tap(rows, 2).getComponent().getClassName());
    }

    @Test
    public void clearAllEmptiesTheHistoryAfterTheConfirmation() throws Exception {
        Phone phone = NotificationPhone.link("");
        notifyAll(phone, "Ana", "Luis");
        WDPNL list = openList();
        ListView rows = rows(list);

        // With 2 notifications, row 3 is "borrar". It asks for confirmation before deleting.
        rows.performItemClick(null, 3, 3);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle so the deletion runs before counting.
        Phone.idle(0);
        assertEquals(0, storedCount());
        list.onWindowFocusChanged(true); // el dialogo se cierra y la lista recupera el foco
        assertEquals(2, rows.getAdapter().getCount()); // volver, relleno
    }

    @Test
    public void phoneDeletesOneByKeyOnlyWithOption46AndAllWith509() throws Exception {
        Phone phone = NotificationPhone.link("");
        notifyAll(phone, "Ana", "Luis", "Eva");
        ListView rows = rows(openList());

        // Without option 46 the phone's delete by key is ignored. The 300 ms idle gives it time to
        // act if it were not.
        phone.send("500:514:" + b64("key-Luis"));
        Phone.idle(300);
        assertEquals(3, storedCount());

        NotificationPhone.options(phone, "46:true");
        phone.send("500:514:" + b64("key-Luis"));
        // Only Luis's row goes, and the open list refreshes without being reopened.
        await(() -> rows.getAdapter().getCount() == 5);
        assertEquals(2, storedCount());
        assertEquals("Eva", sender(rows, 1));
        assertEquals("Ana", sender(rows, 2));

        // 500:509 deletes every row and shows the deleted toast.
        phone.send("500:509");
        await(() -> rows.getAdapter().getCount() == 2);
        assertEquals(0, storedCount());
        assertEquals(AndroidSystem.app().getString(R.string.txt_servicio_notificaciones_borradas), ShadowToast.getTextOfLatestToast());
    }
}

package com.ralveren.watchdroidassistant;

import static com.ralveren.watchdroidassistant.NotificationPhone.KEY;
import static com.ralveren.watchdroidassistant.NotificationPhone.await;
import static com.ralveren.watchdroidassistant.NotificationPhone.b64;
import static com.ralveren.watchdroidassistant.NotificationPhone.decode;
import static com.ralveren.watchdroidassistant.NotificationPhone.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

// Las acciones sobre una notificacion (WDPNOL y las paginas de WDPNDD): descartar, eliminar, accion extra.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommAdapter.class)
public class NotificationActJobsTest {

    /**
     * The rows the tests here tap by position (1 extra, 2 dismiss, 3 delete, 4 dismiss and delete)
     * assume these option pairs.
     */
    private static final String ACTIONS = "48:60000:135:true:136:true:137:true:138:true";
    /**
     * The extra action is sent Base64-encoded with the notification. The phone's 519 answer shows
     * the text after the separator followed by " Ok", as in "Marcar leido Ok".
     */
    private static final String EXTRA = "leer////WD_SEPARADOR_CADENAS////Marcar leido";

    private static String text(int id) {
        return AndroidSystem.app().getString(id);
    }

    /**
     * Counts through a new handle that is closed at once, so no connection outlives the check.
     */
    private static int storedCount() {
        NotificationDatabase database = new NotificationDatabase(AndroidSystem.app());
        int count = database.getItems().size();
        database.close();
        return count;
    }

    /** WDPNOL for the phone's notification that carries the app's extra action. */
    private static ListView actions(Phone phone) throws Exception {
        // An empty first extra, then the Base64 extra action. Extras follow the fixed 500:501
        // fields built in NotificationPhone.notify.
        return NotificationPhone.actionList(phone, "", b64(EXTRA));
    }

    @Test
    public void dismissFromTheActionListSendsTheKeyAndShowsThePhoneAnswer() throws Exception {
        Phone phone = NotificationPhone.link(ACTIONS);
        ListView rows = actions(phone);
        assertEquals(6, rows.getAdapter().getCount()); // volver, extra, descartar, eliminar, descartar y eliminar, relleno

        // Dismiss sends "500:510:" plus the Base64 key. substring(8) skips that 8-character
        // prefix.
        tap(rows, 2);
        assertEquals(KEY, decode(phone.receive("500:510:", 5000).substring(8)));
        // 512 is the phone's success answer. The stored count stays 1 because a plain dismiss
        // deletes nothing locally.
        phone.send("500:510:512");
        await(() -> text(R.string.txt_msg_notificacion_descartar_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, storedCount());
    }

    @Test
    public void deleteIsLocalAndDismissAndDeleteAlsoTellsThePhone() throws Exception {
        Phone phone = NotificationPhone.link(ACTIONS);
        tap(actions(phone), 3);
        // Delete removes the local row at once and sends nothing. The 300 ms receive bounds how
        // long that absence is checked.
        assertEquals(0, storedCount());
        assertNull(phone.receive("500:510:", 300));

        // actions() stores the notification again, so the 0 after this tap shows that dismiss and
        // delete also removes it locally.
        tap(actions(phone), 4);
        assertEquals(KEY, decode(phone.receive("500:510:", 5000).substring(8)));
        assertEquals(0, storedCount());
    }

    @Test
    public void dismissErrorsAreShown() throws Exception {
        Phone phone = NotificationPhone.link(ACTIONS);
        ListView rows = actions(phone);
        // The 511 error is shown even with no dismiss pending. The toast is the error text, a
        // space, then the phone's reason.
        phone.send("500:510:511:sin acceso");
        await(() -> (text(R.string.txt_msg_notificacion_descartar_error) + " sin acceso").equals(ShadowToast.getTextOfLatestToast()));

        // Once unlinked, the dismiss row shows the no-connection toast at once, without await,
        // instead of sending.
        NotificationPhone.unlink(phone);
        tap(rows, 2);
        assertEquals(text(R.string.txt_msg_notificacion_descartar_sin_conexion), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void extraActionIsPremiumInTheActionList() throws Exception {
        Phone phone = NotificationPhone.link(ACTIONS);
        // Without 62:true the extra action only shows the premium toast and sends nothing on
        // 500:518:.
        tap(actions(phone), 1);
        assertEquals(text(R.string.txt_opcion_premium), ShadowToast.getTextOfLatestToast());
        assertNull(phone.receive("500:518:", 300));

        // ACTIONS is sent again along with 62:true, so the rows keep the positions used here.
        NotificationPhone.options(phone, "62:true:" + ACTIONS);
        tap(actions(phone), 1);
        assertEquals(EXTRA, decode(phone.receive("500:518:", 5000).substring(8)));
        phone.send("500:518:519:" + b64(EXTRA));
        await(() -> "Marcar leido Ok".equals(ShadowToast.getTextOfLatestToast()));
        // The 520 answer carries an error text, which is shown as it is.
        phone.send("500:518:520:no encontrado");
        await(() -> "no encontrado".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pagerPagesDismissAndDismissAndDeleteTheNotification() throws Exception {
        // With 63:true the notification opens in the pager WDPNDD instead of WDPN.
        Phone phone = NotificationPhone.link("63:true:" + ACTIONS);
        NotificationPhone.notify(phone, KEY, "Ana", "Hola");
        WDPNDD first = NotificationPhone.launch();
        ListView details = page(first, NotificationBodyFragment.class);
        assertEquals(6, details.getAdapter().getCount()); // cabecera, descartar, eliminar, descartar y eliminar, volver, relleno
        View header = details.getAdapter().getView(0, null, details);
        assertEquals("Hola", ((TextView) header.findViewById(R.id.textViewPantNotificacionCompletaTexto)).getText().toString());
        tap(details, 1);
        assertEquals(KEY, decode(phone.receive("500:510:", 5000).substring(8)));
        // Dismissing from a page also closes the pager.
        assertTrue(first.isFinishing());

        // This stores a second row with the same key. Only one row remains after dismiss and
        // delete, so the earlier dismiss deleted nothing and this one removes a single row.
        NotificationPhone.notify(phone, KEY, "Ana", "Hola");
        WDPNDD second = NotificationPhone.launch();
        ((ViewPager) second.findViewById(R.id.viewPagerPantallaGenerica)).setCurrentItem(2);
        // Idle so the pager creates the fragment of page 2 before it is looked up.
        Phone.idle(0);
        ListView back = page(second, NotificationActionsFragment.class);
        assertEquals(9, back.getAdapter().getCount()); // volver, 3 respuestas, descartar, eliminar, descartar y eliminar, volver, relleno
        tap(back, 6);
        assertEquals(KEY, decode(phone.receive("500:510:", 5000).substring(8)));
        assertEquals(1, storedCount());
        assertTrue(second.isFinishing());
    }

    private static ListView page(WDPNDD pager, Class<? extends Fragment> type) {
        for (Fragment fragment : pager.getSupportFragmentManager().getFragments()) {
            // Takes the first fragment of that type. Pages the pager has not created are not
            // found.
            if (type.isInstance(fragment)) return fragment.getView().findViewById(R.id.listViewPantGenericaLista);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }
}

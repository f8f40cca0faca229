package com.ralveren.watchdroidassistant;

import static com.ralveren.watchdroidassistant.NotificationPhone.KEY;
import static com.ralveren.watchdroidassistant.NotificationPhone.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

// La notificacion del telefono (500:501) se guarda y se muestra en la pantalla que piden las opciones.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommAdapter.class)
public class NotificationShowJobsTest {

    /**
     * Opens a new database for each read and closes it, so every call sees the rows the app has
     * written since the last one.
     */
    private static List<StoredNotification> stored() {
        NotificationDatabase database = new NotificationDatabase(AndroidSystem.app());
        List<StoredNotification> items = database.getItems();
        database.close();
        return items;
    }

    private static Vibrator vibrator() {
        return (Vibrator) AndroidSystem.app().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Test
    public void phoneNotificationIsStoredAndShownWithSenderTextIconsAndVibration() throws Exception {
        // Option 45 gives the 300 ms vibration checked below. Option 48 is 60000 so the screen
        // stays open while its views are read; the auto-close test uses 300.
        Phone phone = NotificationPhone.link("40:true:45:300:48:60000");
        NotificationPhone.notify(phone, KEY, "Ana", "Hola");

        WDPN screen = NotificationPhone.launch();
        List<StoredNotification> items = stored();
        assertEquals(1, items.size());
        assertEquals(KEY, items.get(0).key);
        assertEquals("Ana", ((TextView) screen.findViewById(R.id.textViewPantNotificacionDe)).getText().toString());
        assertEquals("Hola", ((TextView) screen.findViewById(R.id.textViewPantNotificacionTexto)).getText().toString());
        assertNotNull(((ImageView) screen.findViewById(R.id.imageViewPantNotificacionIcono)).getDrawable());
        assertNotNull(((ImageView) screen.findViewById(R.id.imageViewPantNotificacionIconoPaquete)).getDrawable());
        assertEquals(300, shadowOf(vibrator()).getMilliseconds());
        // Only these two bits are compared, so other window flags the screen sets do not affect
        // the result.
        int wake = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(wake, screen.getWindow().getAttributes().flags & wake);
    }

    @Test
    public void options63And65OpenThePagerAndOption66PostsASystemNotification() throws Exception {
        // Option 63 on its own makes the notification open WDPNDD instead of WDPN.
        Phone phone = NotificationPhone.link("63:true");
        NotificationPhone.notify(phone, KEY, "Ana", "uno");
        assertEquals(WDPNDD.class.getName(), NotificationPhone.nextStarted().getComponent().getClassName());
        // Cleared so that the next check sees the activity started by the next notification, not
        // this one.
        shadowOf(AndroidSystem.app()).clearNextStartedActivities();

        NotificationPhone.options(phone, "65:1");
        NotificationPhone.notify(phone, KEY, "Ana", "dos");
        assertEquals(WDPNDD.class.getName(), NotificationPhone.nextStarted().getComponent().getClassName());
        shadowOf(AndroidSystem.app()).clearNextStartedActivities();

        NotificationPhone.options(phone, "66:true");
        NotificationPhone.notify(phone, KEY, "Ana", "tres");
        NotificationManager manager = (NotificationManager) AndroidSystem.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The rows and the system notification do not appear at once, so the test polls for both.
        // Item 0 is the newest row, the one whose text is "tres".
        await(() -> stored().size() == 3 && shadowOf(manager).getNotification(stored().get(0).id) != null);
        Notification posted = shadowOf(manager).getNotification(stored().get(0).id);
        assertEquals("Ana", shadowOf(posted).getContentTitle().toString());
        assertEquals("tres", shadowOf(posted).getContentText().toString());
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(WDPN.class.getName(), opens.getComponent().getClassName());
        // parametro_1 carries the stored row id, so tapping the system notification opens that
        // exact notification.
        assertEquals(stored().get(0).id, opens.getIntExtra("parametro_1", -1));
        // With option 66 the notification is only posted; no screen is started.
        assertNull(shadowOf(AndroidSystem.app()).peekNextStartedActivity());
    }

    @Test
    public void autoCloseDeletesTheNotificationOnlyWithOption64Or65() throws Exception {
        // 48:300 lets the screen close itself quickly. Without 64 or 65 the row must survive the
        // close.
        Phone phone = NotificationPhone.link("48:300");
        NotificationPhone.notify(phone, KEY, "Ana", "se queda");
        Activity kept = NotificationPhone.launch();
        await(kept::isFinishing);
        assertEquals(1, stored().size());

        NotificationPhone.options(phone, "48:300:64:true");
        NotificationPhone.notify(phone, KEY, "Ana", "se borra");
        Activity deleted = NotificationPhone.launch();
        await(deleted::isFinishing);
        // Still one row: the "se borra" row was deleted on close and only the first one remains.
        assertEquals(1, stored().size());
        assertEquals("se queda", stored().get(0).message);

        NotificationPhone.options(phone, "48:300:65:1");
        NotificationPhone.notify(phone, KEY, "Ana", "pager");
        Activity pager = NotificationPhone.launch();
        // With option 65 the launched screen is the pager, and its auto-close also deletes its
        // row.
        assertTrue(pager instanceof WDPNDD);
        await(pager::isFinishing);
        assertEquals(1, stored().size());
    }

    @Test
    public void vibrationIsSkippedInSilentModeUnlessOption49() throws Exception {
        ((AudioManager) AndroidSystem.app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Phone phone = NotificationPhone.link("45:300:48:60000:49:false");
        NotificationPhone.notify(phone, KEY, "Ana", "silencio");
        NotificationPhone.launch();
        // With 49 false, silent mode suppresses the vibration from option 45.
        assertFalse(shadowOf(vibrator()).isVibrating());

        NotificationPhone.options(phone, "45:300:48:60000:49:true");
        NotificationPhone.notify(phone, KEY, "Ana", "vibra igual");
        NotificationPhone.launch();
        assertEquals(300, shadowOf(vibrator()).getMilliseconds());
    }

    @Test
    public void extrasAreKeptAndTheTimeIsShownOnlyWithPremiumAndOption69() throws Exception {
        // A fixed instant, so the expected date prefix is formatted from the same value the phone
        // sends.
        long time = 1700000000000L;
        Phone phone = NotificationPhone.link("48:60000:69:true");
        // The two empty strings are extra fields; the last field is the time in milliseconds.
        NotificationPhone.notify(phone, KEY, "Ana", "Hola", "", "", String.valueOf(time));
        WDPN unpaid = NotificationPhone.launch();
        assertEquals("Hola", ((TextView) unpaid.findViewById(R.id.textViewPantNotificacionTexto)).getText().toString());
        int id = stored().get(0).id;
        // The extras file is named after the row id, for example WDListExtNot7.ppg for id 7. It is
        // written even without the premium option.
        assertTrue(AndroidSystem.app().getFileStreamPath("WDListExtNot" + id + ".ppg").exists());

        // 62:true is the premium option the test name refers to. With it, option 69 adds the time
        // to the text.
        NotificationPhone.options(phone, "62:true:48:60000:69:true");
        NotificationPhone.notify(phone, KEY, "Ana", "Hola", "", "", String.valueOf(time));
        WDPN paid = NotificationPhone.launch();
        String shown = ((TextView) paid.findViewById(R.id.textViewPantNotificacionTexto)).getText().toString();
        // The shown text is the formatted time, a blank line, then the message.
        assertTrue(shown, shown.endsWith("\n\nHola"));
        // Both sides use SimpleDateFormat with the default time zone, so the date prefix matches
        // on any machine.
        assertTrue(shown, shown.startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(time))));
    }
}

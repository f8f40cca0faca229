package com.ralveren.watchdroidassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListView;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

// Buscar teléfono (Más opciones envía 700:702), buscar reloj (700:701 hace sonar WDPMP hasta Aceptar)
// y antiolvido (opción 80: al perder el enlace suena WDPMP 705 hasta Aceptar o la reconexión).
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommAdapter.class)
public class FindAndAntiForgetJobsTest {

    /**
     * Position of the find-phone entry in the More options list. Adding or moving entries above it
     * makes this test click a different row.
     */
    private static final int FIND_PHONE_ROW = 4;

    @Test
    public void findPhoneFromMoreOptionsAsksThePhoneToRingOnlyAfterOk() throws Exception {
        Phone phone = AndroidSystem.link("");
        ShadowListView list = moreOptionsList();

        list.performItemClick(FIND_PHONE_ROW);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A full second with no 700 message proves that Cancel sends nothing. The same row with OK
        // then has to send 700:702.
        assertNull(phone.receive("700", 1000));

        list.performItemClick(FIND_PHONE_ROW);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("700:702", phone.receive("700", 5000));
    }

    @Test
    public void findWatchRingsAtFullVolumeUntilOk() throws Exception {
        Phone phone = AndroidSystem.link("");
        AudioManager audio = (AudioManager) AndroidSystem.app().getSystemService(Context.AUDIO_SERVICE);
        // The ring volume starts low and the ringer starts silent. ringing() can then only pass if
        // the alarm raised both, and the checks after OK prove both were put back.
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        phone.send("700:701");
        Activity alarm = launchNext(701);
        assertTrue(ringing(audio));

        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dismissal run before the screen, the vibrator and the audio settings are
        // checked.
        Phone.idle(100);
        assertTrue(alarm.isFinishing());
        assertFalse(vibrating());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void withOption80LosingTheLinkRingsUntilThePhoneReconnects() throws Exception {
        // Option 80 is on from the first link, so losing the link alone must open WDPMP with type
        // 705.
        Phone phone = AndroidSystem.link("80:true");
        phone.disconnect();
        Activity alarm = launchNext(705);
        assertTrue(ringing((AudioManager) AndroidSystem.app().getSystemService(Context.AUDIO_SERVICE)));

        // No button is pressed here, so only the reconnection can have ended the alarm.
        Phone.connect(10000);
        Phone.idle(500);
        assertTrue(alarm.isFinishing());
        assertFalse(vibrating());
    }

    @Test
    public void antiForgetStaysQuietWithoutOption80AndItsAlarmStopsOnOk() throws Exception {
        Phone phone = AndroidSystem.link("");
        phone.disconnect();
        // Without option 80, a second after the drop must still have opened no screen.
        Phone.idle(1000);
        assertNull(shadowOf(AndroidSystem.app()).getNextStartedActivity());

        phone = Phone.connect(10000);
        phone.sendOptions("80:true");
        // Gives the watch time to store option 80 before the link drops. Otherwise the drop would
        // still see the old options and stay quiet.
        Phone.idle(800);
        phone.disconnect();
        Activity alarm = launchNext(705);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle(100);
        assertTrue(alarm.isFinishing());
        assertFalse(vibrating());
    }

    private static ShadowListView moreOptionsList() {
        Activity more = Robolectric.buildActivity(WDPMOL.class).setup().get();
        // Lets the screen fill its list. populateItems then builds the rows so that
        // performItemClick can find the position.
        Phone.idle(500);
        ShadowListView list = shadowOf((ListView) more.findViewById(R.id.listViewPantGenericaLista));
        list.populateItems();
        return list;
    }

    // Espera la alarma WDPMP que abrió la app (con su tipo) y la crea como lo haría Android.
    private static Activity launchNext(int alarmType) throws Exception {
        Intent intent = null;
        // Checks up to 100 times at 50 ms, about 5 s, for the alarm the app asked Android to open.
        for (int i = 0; i < 100 && intent == null; i++) {
            Phone.idle(50);
            intent = shadowOf(AndroidSystem.app()).getNextStartedActivity();
        }
        assertNotNull(intent);
        assertEquals(WDPMP.class.getName(), intent.getComponent().getClassName());
        // The type travels in parametro_1. A missing extra reads as 0 and fails against 701 or
        // 705.
        assertEquals(alarmType, intent.getIntExtra("parametro_1", 0));
        // Robolectric does not create started activities, so WDPMP is built here from the same
        // intent to keep its extras.
        Activity activity = Robolectric.buildActivity(WDPMP.class, intent).setup().get();
        Phone.idle(500);
        return activity;
    }

    private static boolean ringing(AudioManager audio) {
        // Counts as ringing only when all three hold: vibrating, ringer normal, and ring stream at
        // its maximum.
        return vibrating() && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                && audio.getStreamVolume(AudioManager.STREAM_RING) == audio.getStreamMaxVolume(AudioManager.STREAM_RING);
    }

    private static boolean vibrating() {
        return shadowOf((Vibrator) AndroidSystem.app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }
}

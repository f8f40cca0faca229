package com.ralveren.watchdroidassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

// Estado de la bateria (35:36, 35:38, 35:39, 1150:1163) y sincronizacion del registro de eventos (1150).
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommAdapter.class)
public class BatterySyncJobsTest {

    /**
     * Appended to the store's own query, hence the leading space and AND; 10, 11 and 12 are the
     * status codes the 35:36 tests show.
     */
    private static final String BATTERY_FILTER = " AND tipo_evento IN (10, 11, 12, 14, 19)";

    /**
     * Scale 100 makes the level a direct percentage.
     */
    private static void battery(int level, int plugged) {
        AndroidSystem.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
    }

    private static String b64(String text) {
        // Platform default charset; the filters here are ASCII, so any charset gives the same
        // bytes.
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }

    private static int count(String filter) {
        // A fresh store per count, closed afterwards, so each count sees what the service has
        // written.
        EventRecordStore store = new EventRecordStore(AndroidSystem.app());
        int n = store.countUnsynced(filter);
        store.close();
        return n;
    }

    @Test
    public void batteryChangeIsPushedRecordedAndAnsweredInFull() throws Exception {
        Phone phone = AndroidSystem.link("");

        battery(75, BatteryManager.BATTERY_PLUGGED_USB);
        // 35:36 is level then status: 12 on USB, 11 on AC, 10 unplugged.
        assertEquals("35:36:75:12", phone.receive("35:36", 5000));
        assertEquals(1, count(" AND tipo_evento = 12 AND valor = 75"));

        phone.send("35:38");
        // 35:38 fields: 2 level, 3 scale, 4 status, 7 technology in Base64.
        String[] state = phone.receive("35:38", 5000).split(":");
        assertEquals("75", state[2]);
        assertEquals("100", state[3]);
        assertEquals("12", state[4]);
        assertEquals("Li-ion", new String(Base64.decode(state[7], Base64.DEFAULT)));
    }

    @Test
    public void averagesWaitForAFourPercentChangeSincePlugging() throws Exception {
        Phone phone = AndroidSystem.link("");

        battery(77, 0);   // 3 % desde el 80 del arranque: sin promedio
        assertEquals("35:36:77:10", phone.receive("35:36", 5000));
        phone.send("35:38");
        // Prefix 35:3 would also catch a 35:39, so getting 35:38 here proves no average was
        // pushed.
        assertTrue(phone.receive("35:3", 5000).startsWith("35:38:"));

        battery(76, 0);   // 4 %: promedio de descarga
        assertEquals("35:36:76:10", phone.receive("35:36", 5000));
        // No 35:38 was sent this time; the 35:39 averages arrive unasked.
        String[] averages = phone.receive("35:3", 5000).split(":");
        assertEquals("39", averages[1]);
        assertTrue(Float.parseFloat(averages[2]) > 0);
        // While unplugged, the third averages field is exactly 0.
        assertEquals(0f, Float.parseFloat(averages[3]), 0f);

        battery(80, BatteryManager.BATTERY_PLUGGED_AC);   // enchufado: vuelve a contar desde aqui
        assertEquals("35:36:80:11", phone.receive("35:36", 5000));
        phone.send("35:38");
        // After plugging, 80 is the new start, so no average is pushed yet.
        assertTrue(phone.receive("35:3", 5000).startsWith("35:38:"));
    }

    @Test
    public void chargeCompleteNeedsOption1600AndWaitsForTheLink() throws Exception {
        Phone phone = AndroidSystem.link("1600:false");
        battery(100, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals("35:36:100:11", phone.receive("35:36", 5000));
        phone.send("35:38");
        // An empty prefix takes whatever message comes next.
        assertTrue(phone.receive("", 5000).startsWith("35:38:"));   // nada de 1150:1163 antes

        // The option is turned on after the charge already completed; the notice only goes out on
        // the next link.
        phone.sendOptions("1600:true");
        phone.disconnect();
        phone = Phone.connect(5000);   // el servidor se vuelve a armar a los 2 s
        String complete = phone.receive("1150:1163", 5000);
        assertNotNull(complete);
        // The third field must parse as a positive long.
        assertTrue(Long.parseLong(complete.split(":")[2]) > 0);
    }

    @Test
    public void linkAndScreenEventsFollowOption1520() throws Exception {
        Phone phone = AndroidSystem.link("1520:false");
        AndroidSystem.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Phone.idle(0);
        // With 1520 off, screen-off (710) is not recorded.
        assertEquals(0, count(" AND tipo_evento = 710"));

        phone.sendOptions("1520:true");
        // The 35:38 round trip makes sure 1520:true was applied before the screen broadcasts.
        phone.send("35:38");
        assertNotNull(phone.receive("35:38", 5000));
        AndroidSystem.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AndroidSystem.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        phone.disconnect();
        // Waits up to 250 x 20 ms for the lost-link event 160 to be written.
        for (int i = 0; i < 250 && count(" AND tipo_evento = 160") == 0; i++) Phone.idle(20);   // enlace perdido
        assertEquals(1, count(" AND tipo_evento = 710"));
        assertEquals(1, count(" AND tipo_evento = 700"));
        assertEquals(1, count(" AND tipo_evento = 160"));
    }

    @Test
    public void phonePagesThroughUnsyncedEventsAndMarksThemSynced() throws Exception {
        Phone phone = AndroidSystem.link("");
        battery(75, 0);
        assertNotNull(phone.receive("35:36:75", 5000));

        // 1151 carries the filter and a second filter, both Base64; with S/C as the second one,
        // only the two battery events come back.
        phone.send("1150:1151:" + b64(BATTERY_FILTER) + ":" + b64("S/C"));
        // 1152 fields: 2 the echoed filter, 3 the unsynced total, 4 records joined by ;SRE;, each
        // split by ;SDE; into 0 id, 2 type, 3 value.
        String[] page = phone.receive("1150:115", 5000).split(":");
        assertEquals("1152", page[1]);
        assertEquals(BATTERY_FILTER, new String(Base64.decode(page[2], Base64.DEFAULT)));
        assertEquals("2", page[3]);
        String[] records = page[4].split(";SRE;");
        assertEquals(2, records.length);
        String[] first = records[0].split(";SDE;");
        assertEquals("10", first[2]);
        // The first record is the boot's unplugged 80; the change to 75 comes second.
        assertEquals("80", first[3]);

        String ids = first[0] + "," + records[1].split(";SDE;")[0];
        // 1154 sends back the echoed filter and comma-separated ids to mark them synced; with
        // nothing left the watch answers 1156.
        phone.send("1150:1154:" + page[2] + ":" + ids);
        assertEquals("1150:1156", phone.receive("1150:115", 5000));
        assertEquals(0, count(BATTERY_FILTER));
    }

    @Test
    public void pagesFollowOption1560AndAddTheRecordsOfTheSecondFilter() throws Exception {
        Phone phone = AndroidSystem.link("1560:5");
        EventRecordStore store = new EventRecordStore(AndroidSystem.app());
        // Twelve type-900 events for the first filter and one type-500 event for the second.
        for (int i = 1; i <= 12; i++) store.registerEvent(false, 900, i, "");
        store.registerEvent(false, 500, 70, "");
        store.close();

        phone.send("1150:1151:" + b64(" AND tipo_evento = 900") + ":" + b64("tipo_evento = 500"));
        String[] page = phone.receive("1150:1152", 5000).split(":");
        // The total counts all 13 unsynced records even though the page carries fewer.
        assertEquals("13", page[3]);
        String[] records = page[4].split(";SRE;");
        assertEquals(11, records.length);   // el del segundo filtro y 5 x 2 del primero
        // The second filter's record comes first, followed by the first filter's records.
        assertEquals("500", records[0].split(";SDE;")[2]);
        assertEquals("900", records[10].split(";SDE;")[2]);
    }

    @Test
    public void phoneMarksResetsAndCountsEvents() throws Exception {
        Phone phone = AndroidSystem.link("");
        // 1161 counts the records matching the filter (the boot's 80), 1155 marks one id synced,
        // and 1158 resets them all to unsynced.
        phone.send("1150:1161:" + b64(BATTERY_FILTER));
        assertEquals("1150:1162:1", phone.receive("1150:1162", 5000));
        phone.send("1150:1151:" + b64(BATTERY_FILTER) + ":" + b64("S/C"));
        String id = phone.receive("1150:1152", 5000).split(":")[4].split(";SDE;")[0];

        phone.send("1150:1155:" + id);
        phone.send("1150:1161:" + b64(BATTERY_FILTER));
        assertEquals("1150:1162:0", phone.receive("1150:1162", 5000));

        phone.send("1150:1158");
        assertEquals("1150:1159:true", phone.receive("1150:1159", 5000));
        assertEquals(1, count(BATTERY_FILTER));
    }

    @Test
    public void syncScreenShowsWhileSyncingWithTheScreenOffUntilTheEnd() throws Exception {
        Phone phone = AndroidSystem.link("1562:true");
        phone.send("1150:1151:" + b64(BATTERY_FILTER) + ":" + b64("S/C"));
        assertNotNull(phone.receive("1150:1152", 5000));
        // No sync screen opens while the device is interactive.
        assertNull(shadowOf(AndroidSystem.app()).getNextStartedActivity());   // pantalla encendida

        // Non-interactive, so option 1562 makes the sync open WDPS.
        shadowOf((PowerManager) AndroidSystem.app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        phone.send("1150:1151:" + b64(BATTERY_FILTER) + ":" + b64("S/C"));
        assertNotNull(phone.receive("1150:1152", 5000));
        WDPS syncing = AndroidSystem.launchNext();
        assertFalse(syncing.isFinishing());

        // 1156 from the phone ends the sync; the 35:38 round trip makes sure it was handled before
        // the screen is checked.
        phone.send("1150:1156");
        phone.send("35:38");
        assertNotNull(phone.receive("35:38", 5000));
        Phone.idle(0);
        assertTrue(syncing.isFinishing());
    }

    @Test
    public void syncScreenClosesAtOnceWhenTheSyncAlreadyEnded() throws Exception {
        Phone phone = AndroidSystem.link("1562:true");
        shadowOf((PowerManager) AndroidSystem.app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // Type 999 matches nothing, so the watch answers 1156 at once.
        phone.send("1150:1151:" + b64(" AND tipo_evento = 999") + ":" + b64("S/C"));
        assertEquals("1150:1156", phone.receive("1150:115", 5000));
        phone.send("1150:1156");
        phone.send("35:38");
        assertNotNull(phone.receive("35:38", 5000));

        // The screen opens after the sync has already ended and must finish by itself.
        WDPS syncing = AndroidSystem.launchNext();
        Phone.idle(0);
        assertTrue(syncing.isFinishing());
    }
}

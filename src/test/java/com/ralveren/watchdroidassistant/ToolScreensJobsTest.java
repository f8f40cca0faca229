package com.ralveren.watchdroidassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

// Herramientas de Mas opciones: linterna WDPLi (premium), reloj y bateria WDPRE, desinstalar apps WDPD.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommAdapter.class)
public class ToolScreensJobsTest {

    private static void linkPhone(String options) throws Exception {
        Phone phone = AndroidSystem.bootAndConnect();
        // The watch opens with "20:23". The reply's last field, 15, matches its protocol, so no
        // version prompt interferes.
        assertNotNull(phone.receive("20:23", 5000));
        phone.send("20:23:1.0:1:15");
        phone.sendOptions(options);
        // Gives the watch time to apply the options before a screen is opened.
        Phone.idle(700);
    }

    /** Taps the More options entry that shows this label. */
    private static WDPMOL tapMoreOptions(int label) {
        WDPMOL more = Robolectric.buildActivity(WDPMOL.class).setup().get();
        Phone.idle(100);
        ListView entries = more.findViewById(R.id.listViewPantGenericaLista);
        for (int i = 0; i < entries.getCount(); i++) {
            // The entry is found by its label rather than its position, because the options change
            // which entries are listed.
            if (more.getString(label).equals(entries.getAdapter().getItem(i))) {
                shadowOf(entries).performItemClick(i);
                Phone.idle(0);
                return more;
            }
        }
        // Fails fast when the label is missing, for example when the options hide the entry.
        throw new AssertionError("no entry " + more.getString(label));
    }

    /**
     * Opens the clock popup. Android hands a receiver the sticky battery broadcast after onCreate;
     * Robolectric would call it inside registerReceiver, before the popup exists, so it is handed on afterwards.
     */
    private static Dialog openClock() throws Exception {
        tapMoreOptions(R.string.txt_pant_mas_opciones_fecha_hora);
        // Robolectric keeps sticky broadcasts in a private map. Removing the battery one keeps
        // registerReceiver from delivering it too early.
        Map<String, Intent> sticky = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "stickyIntents");
        Intent battery = sticky.remove(Intent.ACTION_BATTERY_CHANGED);
        AndroidSystem.launchNext();
        // Resending it after launch reaches the receiver once the popup exists.
        AndroidSystem.app().sendStickyBroadcast(battery);
        Phone.idle(0);
        return ShadowDialog.getLatestDialog();
    }

    private static String clockText(Dialog clock) {
        return ((TextView) clock.findViewById(R.id.textViewPantRelojFechaHora)).getText().toString();
    }

    private static void install(String packageName, String label, int flags) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        app.applicationInfo.nonLocalizedLabel = label;
        app.applicationInfo.flags = flags;
        shadowOf(AndroidSystem.app().getPackageManager()).installPackage(app);
    }

    /** The uninstall list once its loading task is done. */
    private static ListView appList(WDPD screen) {
        ListView list = screen.findViewById(R.id.listViewPantGenericaLista);
        // Wall time bounds the wait, so a loading task that never finishes fails the test instead
        // of hanging it.
        long end = System.currentTimeMillis() + 5000;
        while (list.getAdapter() == null && System.currentTimeMillis() < end) Phone.idle(20);
        return list;
    }

    private static List<Object> rows(ListView list) {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(list.getAdapter().getItem(i));
        return rows;
    }

    private static int light(WDPLi flashlight) {
        return ((ColorDrawable) flashlight.findViewById(R.id.relativeLayoutPantLinterna).getBackground()).getColor();
    }

    @Test
    public void paidFlashlightTogglesTheScreenLight() throws Exception {
        linkPhone("62:true");
        tapMoreOptions(R.string.txt_pant_mas_opciones_linterna);
        WDPLi flashlight = AndroidSystem.launchNext();
        // The flashlight opens lit, at full brightness.
        assertEquals(1f, flashlight.getWindow().getAttributes().screenBrightness, 0f);

        // Each tap swaps between a white screen at brightness 1 and a black screen at brightness
        // 0.
        flashlight.findViewById(R.id.imageButtonPantLinternaOnOff).performClick();
        assertEquals(Color.BLACK, light(flashlight));
        assertEquals(0f, flashlight.getWindow().getAttributes().screenBrightness, 0f);
        flashlight.findViewById(R.id.imageButtonPantLinternaOnOff).performClick();
        assertEquals(Color.WHITE, light(flashlight));
        assertEquals(1f, flashlight.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void unpaidFlashlightIsRefused() throws Exception {
        linkPhone("");
        WDPMOL more = tapMoreOptions(R.string.txt_pant_mas_opciones_linterna);
        assertEquals(more.getString(R.string.txt_opcion_premium), ShadowToast.getTextOfLatestToast());
        // Without premium only the toast appears, and no activity is started.
        assertNull(shadowOf(AndroidSystem.app()).getNextStartedActivity());
    }

    @Test
    public void clockPopupShowsDateTimeAndBattery() throws Exception {
        AndroidSystem.boot();
        Dialog clock = openClock();

        assertTrue(clock.isShowing());
        String[] lines = clockText(clock).split("\n");
        assertTrue(lines[0].matches("\\d{4}/\\d{2}/\\d{2}"));
        assertTrue(lines[1].matches("\\d{2}:\\d{2}:\\d{2}"));
        // The third line is the battery label followed by the level from the sticky broadcast.
        assertEquals(AndroidSystem.app().getString(R.string.txt_pant_reloj_bateria) + " 80%", lines[2]);
    }

    @Test
    public void clockFollowsTheBatteryAndCloses() throws Exception {
        AndroidSystem.boot();
        Dialog clock = openClock();
        // A new battery broadcast updates the open popup, so the popup keeps its receiver while
        // shown.
        AndroidSystem.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 35));
        Phone.idle(0);
        assertTrue(clockText(clock).endsWith(" 35%"));

        // Tapping the text closes the popup.
        clock.findViewById(R.id.textViewPantRelojFechaHora).performClick();
        assertFalse(clock.isShowing());

        Dialog untouched = openClock();
        // Left alone, the popup closes by itself within five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(untouched.isShowing());
    }

    @Test
    public void uninstallListsUserAppsAndAsksToRemoveTheTappedOne() throws Exception {
        AndroidSystem.boot();
        install("com.example.notas", "Notas", 0);
        tapMoreOptions(R.string.txt_pant_mas_opciones_desintalar);
        WDPD screen = AndroidSystem.launchNext();
        ListView list = appList(screen);

        int notas = rows(list).indexOf("Notas");
        shadowOf(list).performItemClick(notas);
        Intent remove = shadowOf(AndroidSystem.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, remove.getAction());
        // Removal uses the package URI of the tapped row.
        assertEquals("package:com.example.notas", remove.getDataString());
    }

    @Test
    public void uninstallLeavesOutSystemAppsAndKeepsItsEdgeRows() throws Exception {
        AndroidSystem.boot();
        install("com.example.notas", "Notas", 0);
        // Apps flagged as system apps are left out of the list.
        install("com.example.sistema", "Sistema", ApplicationInfo.FLAG_SYSTEM);
        WDPD screen = Robolectric.buildActivity(WDPD.class).setup().get();
        ListView list = appList(screen);

        List<Object> rows = rows(list);
        assertTrue(rows.contains("Notas"));
        assertFalse(rows.contains("Sistema"));
        // The first and last rows are null edge rows, so label indexes are shifted by one.
        assertNull(rows.get(0));
        assertNull(rows.get(rows.size() - 1));
        // The last edge row does nothing, while the first closes the screen.
        shadowOf(list).performItemClick(rows.size() - 1);
        assertNull(shadowOf(AndroidSystem.app()).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        shadowOf(list).performItemClick(0);
        assertTrue(screen.isFinishing());
    }
}

package com.ralveren.watchdroidassistant;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

/**
 * Starts the watch app as Android would (boot, service, launcher screen), links the phone's stand-in and
 * shows the result: run with `mvn -B test -Dtest=WatchDroidStart`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommAdapter.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchDroidStart {

    @Test
    public void start() throws Exception {
        AndroidSystem.boot();
        // The main screen is resolved from the launcher intent, so the run follows whatever the
        // manifest declares.
        Intent launcher = AndroidSystem.app().getPackageManager().getLaunchIntentForPackage(AndroidSystem.app().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(type, launcher).setup().get();

        Phone phone = Phone.connect(5000);
        System.out.println("watch -> phone: " + phone.receive("35:36", 5000));
        System.out.println("watch -> phone: " + phone.receive("20:23", 5000).replace("\n", ""));
        phone.send("20:23:1.0:1:15");
        // The name is sent Base64 encoded without line breaks, so it fits in one message.
        phone.sendOptions("2:" + Base64.encodeToString("Phone".getBytes("UTF-8"), Base64.NO_WRAP));
        Phone.idle(500);
        // These are private fields, read by reflection for the printout only.
        System.out.println("main screen " + type.getSimpleName() + ": connection state "
                + ReflectionHelpers.getField(main, "connectionState")
                + ", service on " + ReflectionHelpers.getField(main, "serviceConnectionsOn"));

        // Native graphics mode is needed for the drawing to produce real pixels.
        View screen = main.getWindow().getDecorView();
        // A zero width or height would make createBitmap throw, so the window must already be laid
        // out.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, which is the project root under Maven.
        File png = new File("target/watchdroid-main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("main screen picture: " + png.getAbsolutePath());
    }
}

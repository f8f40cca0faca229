package com.ralveren.watchdroidassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

// Mando de música WDPCRM y con carátula WDPCRMC (opción 450): registro 110:117, botones 600:..., datos 600:616 y 600:624.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommAdapter.class)
public class MusicRemoteJobsTest {

    @Test
    public void musicRemoteFromTheMainScreenSendsButtonsShowsPlaybackAndClosesOnLinkLoss() throws Exception {
        Phone phone = AndroidSystem.link("92:true");
        Activity music = openFromMainScreen().get();
        assertEquals(WDPCRM.class, music.getClass());
        assertNotNull(phone.receive("110:117", 5000));

        int[] buttons = {R.id.imageViewPantGenericaLinSupIzq, R.id.imageViewPantGenericaLinSupDer, R.id.imageViewPantGenericaLinCentIzq,
                R.id.imageViewPantGenericaLinCentCent, R.id.imageViewPantGenericaLinCentDer, R.id.imageViewPantGenericaLinInfIzq};
        // sent[i] must stay paired with buttons[i]; both arrays are walked in the same order.
        String[] sent = {"600:610:613", "600:610:614", "600:602:621", "600:602:622", "600:602:623", "600:601"};
        for (int i = 0; i < buttons.length; i++) {
            music.findViewById(buttons[i]).performClick();
            assertEquals(sent[i], phone.receive("600", 5000));
        }

        // The first field is 0 here, which turns off the button that sends 600:610:613. The "true"
        // field shows the pause icon. The last three fields become the toast, one per line.
        phone.send("600:616:0:15:true:Album:Artist:Title");
        Phone.idle(500);
        assertEquals("Album\nArtist\nTitle", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.icono_musica_pausa, resourceOf((ImageView) music.findViewById(R.id.imageViewPantGenericaLinCentCent)));
        assertFalse(music.findViewById(R.id.imageViewPantGenericaLinSupIzq).isEnabled());
        assertTrue(music.findViewById(R.id.imageViewPantGenericaLinSupDer).isEnabled());

        // Losing the link finishes the screen and tells the user to connect.
        phone.disconnect();
        Phone.idle(1000);
        assertTrue(music.isFinishing());
        assertEquals(music.getString(R.string.txt_conecte_smartwatch), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void coverRemoteWithOption450ShowsTrackVolumeAndCoverAndUnregistersOnLeaving() throws Exception {
        Phone phone = AndroidSystem.link("92:true:450:true");
        ActivityController<Activity> controller = openFromMainScreen();
        Activity cover = controller.get();
        assertEquals(WDPCRMC.class, cover.getClass());
        assertNotNull(phone.receive("110:117", 5000));

        int[] buttons = {R.id.imageButtonPantControlRepMusicaCoverPrevio, R.id.imageButtonPantControlRepMusicaCoverPlayPausa,
                R.id.imageButtonPantControlRepMusicaCoverProximo, R.id.imageButtonPantControlRepMusicaCoverVolMenos,
                R.id.imageButtonPantControlRepMusicaCoverVolMas};
        String[] sent = {"600:602:621", "600:602:622", "600:602:623", "600:610:613", "600:610:614"};
        for (int i = 0; i < buttons.length; i++) {
            cover.findViewById(buttons[i]).performClick();
            assertEquals(sent[i], phone.receive("600", 5000));
        }

        phone.send("600:616:15:15:true:Album:Artist:Title");
        Phone.idle(500);
        assertEquals("Title", text(cover, R.id.textViewPantControlRepMusicaCoverLineaInfo1));
        assertEquals("Album /// Artist", text(cover, R.id.textViewPantControlRepMusicaCoverLineaInfo2));
        assertEquals("15", text(cover, R.id.textViewPantControlRepMusicaCoverVolumen));
        assertFalse(cover.findViewById(R.id.imageButtonPantControlRepMusicaCoverVolMas).isEnabled());
        assertTrue(cover.findViewById(R.id.imageButtonPantControlRepMusicaCoverVolMenos).isEnabled());
        assertEquals(R.mipmap.icono_musica_pausa, resourceOf((ImageView) cover.findViewById(R.id.imageButtonPantControlRepMusicaCoverPlayPausa)));

        ImageView art = cover.findViewById(R.id.imageViewPantControlRepMusicaCover);
        // A 6×6 PNG is sent, so a width of 6 shows the decoded image replaced the cover.
        phone.send("600:624:" + png(6));
        Phone.idle(500);
        assertEquals(6, ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth());
        // "S/D" in place of image data puts back the default cover drawable.
        phone.send("600:624:S/D");
        Phone.idle(500);
        assertEquals(R.drawable.icono_rep_musica, resourceOf(art));

        // Leaving the screen must send 110:118, which pairs with the 110:117 sent on entry.
        controller.pause().stop();
        assertNotNull(phone.receive("110:118", 5000));
    }

    @Test
    public void withoutOption92TheTrackButtonsAreOffOnBothScreens() throws Exception {
        AndroidSystem.link("");
        Activity music = Robolectric.buildActivity(WDPCRM.class).setup().get();
        Phone.idle(500);
        // Without option 92, a toast explains the refusal and only the track buttons are off;
        // volume stays usable.
        assertEquals(music.getString(R.string.txt_pant_rep_musica_sin_permiso_control_musica), ShadowToast.getTextOfLatestToast());
        assertFalse(music.findViewById(R.id.imageViewPantGenericaLinCentIzq).isEnabled());
        assertFalse(music.findViewById(R.id.imageViewPantGenericaLinCentCent).isEnabled());
        assertFalse(music.findViewById(R.id.imageViewPantGenericaLinCentDer).isEnabled());
        assertTrue(music.findViewById(R.id.imageViewPantGenericaLinSupIzq).isEnabled());

        Activity cover = Robolectric.buildActivity(WDPCRMC.class).setup().get();
        Phone.idle(500);
        assertFalse(cover.findViewById(R.id.imageButtonPantControlRepMusicaCoverPrevio).isEnabled());
        assertFalse(cover.findViewById(R.id.imageButtonPantControlRepMusicaCoverPlayPausa).isEnabled());
        assertFalse(cover.findViewById(R.id.imageButtonPantControlRepMusicaCoverProximo).isEnabled());
        assertTrue(cover.findViewById(R.id.imageButtonPantControlRepMusicaCoverVolMas).isEnabled());
    }

    @Test
    public void coverOffersToOpenThePlayerOnceWhenNothingPlays() throws Exception {
        Phone phone = AndroidSystem.link("92:true");
        Robolectric.buildActivity(WDPCRMC.class).setup();
        assertNotNull(phone.receive("110:117", 5000));

        // A "false" field means nothing is playing, which offers to open the player.
        phone.send("600:616:5:15:false");
        Phone.idle(500);
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(offer);
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("600:601", phone.receive("600", 5000));

        phone.send("600:616:5:15:false");
        Phone.idle(500);
        // A second identical message must not raise a new dialog, so the same instance is still
        // the latest.
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aTrackWithoutTitleStillUpdatesTheRemote() throws Exception {
        Phone phone = AndroidSystem.link("92:true");
        Activity music = openFromMainScreen().get();
        assertNotNull(phone.receive("110:117", 5000));

        // This message has one field fewer than usual. The remote must still update and must not
        // fail on the missing title.
        phone.send("600:616:0:15:true:Album:Artist");
        Phone.idle(500);
        assertEquals("Album\nArtist", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.icono_musica_pausa, resourceOf((ImageView) music.findViewById(R.id.imageViewPantGenericaLinCentCent)));
        assertFalse(music.findViewById(R.id.imageViewPantGenericaLinSupIzq).isEnabled());
    }

    @Test
    public void aTrackWithoutTitleStillShowsAlbumAndArtistOnTheCover() throws Exception {
        Phone phone = AndroidSystem.link("92:true:450:true");
        Activity cover = openFromMainScreen().get();
        assertNotNull(phone.receive("110:117", 5000));

        phone.send("600:616:5:15:true:Album:Artist");
        Phone.idle(500);
        assertEquals("", text(cover, R.id.textViewPantControlRepMusicaCoverLineaInfo1));
        assertEquals("Album /// Artist", text(cover, R.id.textViewPantControlRepMusicaCoverLineaInfo2));
    }

    @Test
    public void aMusicScreenOpenedWithoutThePhoneClosesAtOnce() throws Exception {
        AndroidSystem.boot();
        Activity music = Robolectric.buildActivity(WDPCRM.class).setup().get();
        Phone.idle(500);
        assertTrue(music.isFinishing());
        assertEquals(music.getString(R.string.txt_conecte_smartwatch), ShadowToast.getTextOfLatestToast());
    }

    // Arranque, enlace y opciones del teléfono (62 queda en false salvo que el test lo pida).
    // El usuario pulsa el botón de música de la pantalla principal; se abre la pantalla que pidió la app.
    private static ActivityController<Activity> openFromMainScreen() throws Exception {
        Activity main = Robolectric.buildActivity(WDPP.class).setup().get();
        Phone.idle(500);
        // This follows the intent the main screen really fired, so option 450 picks which class
        // opens. The screen is built from that intent so its extras are kept.
        main.findViewById(R.id.imageViewPantGenericaLinSupDer).performClick();
        Intent intent = shadowOf(AndroidSystem.app()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Phone.idle(500);
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int resourceOf(ImageView view) {
        // This gives the resource id the drawable was created from, so icons can be compared by
        // id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static String png(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}

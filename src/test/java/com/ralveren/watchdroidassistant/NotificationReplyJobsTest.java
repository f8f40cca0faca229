package com.ralveren.watchdroidassistant;

import static com.ralveren.watchdroidassistant.NotificationPhone.await;
import static com.ralveren.watchdroidassistant.NotificationPhone.decode;
import static com.ralveren.watchdroidassistant.NotificationPhone.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

// Responder una notificacion (respuestas rapidas, teclados, emoji, voz) y la confirmacion que envia 500:503.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommAdapter.class)
public class NotificationReplyJobsTest {

    /**
     * With these pairs, action-list row 1 opens the replies (voice with 131:true), row 2 the emoji
     * keyboard (with 62:true) and row 3 a keyboard.
     */
    private static final String REPLY_ROWS = "48:60000:132:true:133:true:134:true";
    /**
     * Option 4 holds the quick replies joined by WatchDroidSeparadorRR. The WDDPWD marker inside a
     * reply becomes ":" on the watch, so the first reply reads "Voy a las 5:30".
     */
    private static final String QUICK = "4:Voy a las 5////WDDPWD////30////WatchDroidSeparadorRR////No puedo";

    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Checks the confirm screen's Intent: parametro_1 is the stored notification's id and
     * parametro_2 is the reply.
     */
    private static String replyOf(Intent confirm, int id) {
        assertEquals(WDPNRC.class.getName(), confirm.getComponent().getClassName());
        assertEquals(id, confirm.getIntExtra("parametro_1", -1));
        return confirm.getStringExtra("parametro_2");
    }

    private static String storedReplyId() {
        NotificationDatabase database = new NotificationDatabase(AndroidSystem.app());
        // Notification 1 is the first one a test stores.
        String replyId = database.getNotification(1).replyId;
        database.close();
        return replyId;
    }

    private static int background(Activity confirm) {
        View bar = confirm.findViewById(R.id.progressBarNotificacionRespuestaConfirmaCancelar);
        // The drawable the bar was created from tells whether the send succeeded or failed.
        return shadowOf(bar.getBackground()).getCreatedFromResId();
    }

    @Test
    public void quickReplyIsConfirmedSentToThePhoneAndItsAnswerShown() throws Exception {
        Phone phone = NotificationPhone.link(REPLY_ROWS + ":" + QUICK);
        tap(NotificationPhone.actionList(phone), 1);
        WDPNRL replies = NotificationPhone.launch();
        ListView rows = replies.findViewById(R.id.listViewPantGenericaLista);
        assertEquals(4, rows.getAdapter().getCount()); // volver, 2 respuestas, relleno

        tap(rows, 1);
        WDPNRC confirm = NotificationPhone.launch();
        assertEquals("Voy a las 5:30", shown(confirm, R.id.textViewPantNotificacionRespuestaConfirmaTexto));
        // Sent as 500:503:<replyId>:<reply>, both Base64. Base64 has no ':', so splitting leaves
        // them at indexes 2 and 3.
        String[] sent = phone.receive("500:503:", 6000).split(":");
        // sent[2] decodes to the stored replyId value itself.
        assertEquals(storedReplyId(), decode(sent[2]));
        assertEquals("Voy a las 5:30", decode(sent[3]));

        // The 504 answer gives the sent toast and then the ok icon.
        phone.send("500:503:504");
        await(() -> AndroidSystem.app().getString(R.string.txt_pant_notif_respuesta_confirma_enviada).equals(ShadowToast.getTextOfLatestToast()));
        await(() -> background(confirm) == R.drawable.icono_envio_ok);
    }

    @Test
    public void pagerRepliesPageOpensTheConfirmScreen() throws Exception {
        // Without the reply-row pairs, the pager's replies page still lists the option 4 quick
        // replies.
        Phone phone = NotificationPhone.link("63:true:48:60000:" + QUICK);
        NotificationPhone.notify(phone, NotificationPhone.KEY, "Ana", "Hola");
        WDPNDD pager = NotificationPhone.launch();
        ((ViewPager) pager.findViewById(R.id.viewPagerPantallaGenerica)).setCurrentItem(1);
        Phone.idle(0);
        NotificationResponsesFragment page = null;
        for (Fragment fragment : pager.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NotificationResponsesFragment) page = (NotificationResponsesFragment) fragment;
        }
        ListView rows = page.getView().findViewById(R.id.listViewPantGenericaLista);
        assertEquals(4, rows.getAdapter().getCount()); // volver, 2 respuestas, relleno
        tap(rows, 2);
        // Row 2 is "No puedo". Choosing it opens the confirm screen for notification 1 and closes
        // the pager.
        assertEquals("No puedo", replyOf(NotificationPhone.nextStarted(), 1));
        assertTrue(pager.isFinishing());
    }

    @Test
    public void option43ChoosesTheWatchKeyboardOrTheTextReply() throws Exception {
        Phone phone = NotificationPhone.link(REPLY_ROWS + ":43:true");
        tap(NotificationPhone.actionList(phone), 3);
        WDPTWD keyboard = NotificationPhone.launch();
        // Keys 11, space and 12 type "Q W".
        keyboard.findViewById(R.id.buttonPantTecladoWD11).performClick();
        keyboard.findViewById(R.id.buttonPantTecladoWDEspacio).performClick();
        keyboard.findViewById(R.id.buttonPantTecladoWD12).performClick();
        assertEquals("Q W", shown(keyboard, R.id.textViewPantTecladoWD));
        keyboard.findViewById(R.id.imageButtonPantTecladoWDFin).performClick();
        assertEquals("Q W", replyOf(NotificationPhone.nextStarted(), 1));
        // Clears the started Intent so the next launch takes the text screen.
        shadowOf(AndroidSystem.app()).clearNextStartedActivities();

        // The second actionList stores another notification, id 2, which the text reply confirms.
        NotificationPhone.options(phone, REPLY_ROWS + ":43:false");
        tap(NotificationPhone.actionList(phone), 3);
        WDPNRT text = NotificationPhone.launch();
        assertEquals("Ana", shown(text, R.id.textViewPantNotificacionRespuestaTecladoDe));
        ((EditText) text.findViewById(R.id.editTextRespuestaTecladoTextoRespuesta)).setText("Ahora voy");
        text.findViewById(R.id.buttonNotificacionRespuestaTecladoEnviar).performClick();
        assertEquals("Ahora voy", replyOf(NotificationPhone.nextStarted(), 2));
    }

    @Test
    public void keyboardsRefuseToSendAnEmptyReply() throws Exception {
        Phone phone = NotificationPhone.link(REPLY_ROWS + ":43:true");
        tap(NotificationPhone.actionList(phone), 3);
        WDPTWD keyboard = NotificationPhone.launch();
        // An empty reply only shows the dialog. The screen stays open and nothing is started.
        keyboard.findViewById(R.id.imageButtonPantTecladoWDFin).performClick();
        assertEquals(AndroidSystem.app().getString(R.string.txt_pant_notif_teclado_sin_texto),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(!keyboard.isFinishing() && shadowOf(AndroidSystem.app()).peekNextStartedActivity() == null);

        NotificationPhone.options(phone, REPLY_ROWS);
        tap(NotificationPhone.actionList(phone), 3);
        WDPNRT text = NotificationPhone.launch();
        // Reset so the assertion sees the text screen's dialog, not the keyboard's.
        ShadowAlertDialog.reset();
        text.findViewById(R.id.buttonNotificacionRespuestaTecladoEnviar).performClick();
        assertEquals(AndroidSystem.app().getString(R.string.txt_pant_notif_teclado_sin_texto),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(!text.isFinishing() && shadowOf(AndroidSystem.app()).peekNextStartedActivity() == null);
    }

    @Test
    public void emojiKeyboardTypesTheTappedEmojiIntoTheReply() throws Exception {
        Phone phone = NotificationPhone.link("62:true:" + REPLY_ROWS);
        tap(NotificationPhone.actionList(phone), 2);
        WDPTE emoji = NotificationPhone.launch();
        // Any emoji will do. firstKey takes the first TextView found depth first.
        TextView key = firstKey(emoji.findViewById(R.id.scrollViewPantTecladoEmojiTeclas));
        key.performClick();
        String typed = key.getText().toString();
        assertEquals(typed, shown(emoji, R.id.textViewPantTecladoEmoji));
        emoji.findViewById(R.id.imageViewPantTecladoEmojiEnviar).performClick();
        assertEquals(typed, replyOf(NotificationPhone.nextStarted(), 1));
    }

    /**
     * Depth first. Returns null when the tree has no TextView.
     */
    private static TextView firstKey(View view) {
        if (view instanceof TextView) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView key = firstKey(((ViewGroup) view).getChildAt(i));
                if (key != null) return key;
            }
        }
        return null;
    }

    @Test
    public void voiceReplyFillsTheTextWithWhatWasSaid() throws Exception {
        // Registers an activity for ACTION_RECOGNIZE_SPEECH so the voice reply has one to resolve.
        ComponentName recognizer = new ComponentName("com.voz", "com.voz.Reconocer");
        shadowOf(AndroidSystem.app().getPackageManager()).addActivityIfNotPresent(recognizer);
        IntentFilter speech = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speech.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(AndroidSystem.app().getPackageManager()).addIntentFilterForActivity(recognizer, speech);
        Phone phone = NotificationPhone.link("131:true:" + REPLY_ROWS);
        tap(NotificationPhone.actionList(phone), 1);
        WDPNRT text = NotificationPhone.launch();

        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(AndroidSystem.app()).getNextStartedActivity().getAction());
        ArrayList<String> said = new ArrayList<>();
        said.add("Llego en diez minutos");
        // Delivers the recognizer's result by hand. The first result fills the reply text.
        text.onActivityResult(2314, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));
        text.findViewById(R.id.buttonNotificacionRespuestaTecladoEnviar).performClick();
        assertEquals("Llego en diez minutos", replyOf(NotificationPhone.nextStarted(), 1));
    }

    /** The confirm screen as the reply screens open it, for the stored notification 1. */
    private static WDPNRC confirm(String reply) {
        // Built with the extras the reply screens pass, without going through those screens.
        Intent intent = new Intent(AndroidSystem.app(), WDPNRC.class).putExtra("parametro_1", 1).putExtra("parametro_2", reply);
        WDPNRC confirm = Robolectric.buildActivity(WDPNRC.class, intent).setup().get();
        Phone.idle(0);
        return confirm;
    }

    @Test
    public void sendErrorsAreShownAndATapCancelsTheCountdown() throws Exception {
        Phone phone = NotificationPhone.link("48:60000");
        NotificationPhone.notify(phone, NotificationPhone.KEY, "Ana", "Hola");
        // The notification's screen is left unlaunched. Only storing notification 1 matters here.
        NotificationPhone.nextStarted();

        WDPNRC refused = confirm("si");
        // Waits for the send before answering with the 505 error.
        phone.receive("500:503:", 6000);
        phone.send("500:503:505:sin red");
        await(() -> (AndroidSystem.app().getString(R.string.txt_pant_notif_respuesta_confirma_error) + " sin red").equals(ShadowToast.getTextOfLatestToast()));
        await(() -> background(refused) == R.drawable.icono_envio_error);

        WDPNRC cancelled = confirm("no");
        // A tap on the bar cancels. The screen closes and nothing arrives within 3.5 s.
        cancelled.findViewById(R.id.progressBarNotificacionRespuestaConfirmaCancelar).performClick();
        assertTrue(cancelled.isFinishing());
        assertNull(phone.receive("500:503:", 3500));

        // With no link, opening the confirm screen shows the no-connection toast and the error
        // icon.
        NotificationPhone.unlink(phone);
        WDPNRC unlinked = confirm("tarde");
        await(() -> AndroidSystem.app().getString(R.string.txt_msg_notificacion_responder_sin_conexion).equals(ShadowToast.getTextOfLatestToast()));
        await(() -> background(unlinked) == R.drawable.icono_envio_error);
    }
}

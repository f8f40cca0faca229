/*
 * Shows an emoji keyboard where the user builds a short text and sends it, with a notification id
 * read from the launching intent, to the WDPNRC activity. onCreate picks the code-point lists by
 * SDK level, reads the options before the theme is set, restores per-emoji use counts and opens
 * either the most-used page or the first category. One click listener serves every key: the
 * category button cycles through nine pages drawn into the same scroll view, and key taps append
 * to typedText while typedMarks keeps one mark per entry so delete knows how much to remove. Use
 * counts are saved back in onDestroy.
 */
package com.ralveren.watchdroidassistant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.emoji.widget.EmojiAppCompatTextView;
import androidx.emoji.widget.EmojiButton;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class EmojiKeyboardActivity extends LocaleBasePlainActivity {
    /**
     * Set to this activity in onCreate and used as the context for the empty-text AlertDialog,
     * which needs an activity rather than the application context.
     */
    private EmojiKeyboardActivity hostActivity;
    /**
     * Read from the launching intent's "parametro_1" extra in onCreate and passed back unchanged
     * as "parametro_1" to WDPNRC when the text is sent.
     */
    private int notificationId;
    /**
     * Created first in onCreate so every later catch block can log through it; if its constructor
     * throws, a toast is shown instead and it stays null.
     */
    private DebugLogStore logger;
    /**
     * Tag passed with every logged error so entries from this screen can be grouped.
     */
    private String logTag = "PantTecladoEmoji";
    /**
     * Each category array holds Unicode code points, not chars; loadEmojiCategory turns each one
     * into a String with Character.toChars. All seven are filled in onCreate from one of two sets
     * chosen by SDK level.
     */
    private int[] peopleEmojis;
    private int[] animalEmojis;
    private int[] foodEmojis;
    private int[] sportsEmojis;
    private int[] transportEmojis;
    private int[] objectEmojis;
    private int[] symbolEmojis;
    /**
     * Text size for every key and for the typed-text view; setTextSize(float) treats it as sp.
     * Stays 20 unless option 34 parses as an int.
     */
    private int emojiTextSize = 20;
    /**
     * From option 41; true keeps the default theme and swaps in the white send icon, false applies
     * the Holo Light theme.
     */
    private boolean whiteSendIcon = false;
    /**
     * Current page, 0 to 8: 0 is most-used, 1 to 7 the code-point categories in the order people,
     * animals, food, sports, transport, objects, symbols, and 8 the character grid. The click
     * handler also uses it to tell emoji taps from character taps.
     */
    private int categoryIndex = 0;
    /**
     * Maps the exact emoji text to how many times it was tapped; this whole map is what gets
     * serialized to and from private storage.
     */
    private Map<String, Integer> usedEmojiCounts = new HashMap<String, Integer>();

    /**
     * Draws the character page: each non-empty string becomes a plain Button, and every
     * separatorToken closes the current row and starts the next. Each row is framed by a 40-pixel
     * spacer at each end so keys are not flush with the edge.
     */
    private void loadButtonGrid(String[] symbols) {
        try {

            ScrollView scrollViewKeys = (ScrollView) findViewById(R.id.scrollViewPantTecladoEmojiTeclas);
            HorizontalScrollView horizontalScrollViewKeys = (HorizontalScrollView) findViewById(R.id.horizontalScrollViewPantTecladoEmojiTeclas);
            // A ScrollView accepts only one direct child, so the previous page must be removed
            // before the new table is added.
            scrollViewKeys.removeAllViews();
            TableLayout linearLayoutKeys = new TableLayout(this);

            // The first row starts with its leading spacer; later rows get theirs when a separator
            // is met.
            TableRow tableRow = new TableRow(this);
            View view = new View(this);
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.addView(view, new LinearLayout.LayoutParams(40, LinearLayout.LayoutParams.WRAP_CONTENT));
            tableRow.addView(linearLayout);

            // Empty strings are skipped, so a resource that resolves to "" adds no key and does
            // not change the row layout.
            for (String letter : symbols) {
                if (!letter.equals("")) {
                    // Separator case: adds the trailing spacer, commits the row to the table, then
                    // creates a new row and prepares its leading spacer in linearLayout, which the
                    // shared addView below places into the new row.
                    if (letter.equals(separatorToken)) {
                        View view2 = new View(this);
                        LinearLayout linearLayout2 = new LinearLayout(this);
                        linearLayout2.setOrientation(LinearLayout.VERTICAL);
                        linearLayout2.addView(view2, new LinearLayout.LayoutParams(40, LinearLayout.LayoutParams.WRAP_CONTENT));
                        tableRow.addView(linearLayout2);
                        linearLayoutKeys.addView(tableRow);
                        tableRow = new TableRow(this);
                        View view3 = new View(this);
                        linearLayout = new LinearLayout(this);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayout.addView(view3, new LinearLayout.LayoutParams(40, LinearLayout.LayoutParams.WRAP_CONTENT));
                    } else {
                        // Plain Button is used here rather than EmojiButton because this page
                        // holds ordinary characters; the shared listener tells them apart through
                        // categoryIndex == 8, not through the button type.
                        Button button = new Button(this);
                        button.setText(letter);
                        button.setTextSize(emojiTextSize);
                        button.setOnClickListener(emojiClickListener);
                        linearLayout = new LinearLayout(this);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        // Each key sits in its own vertical LinearLayout; the negative margins
                        // pull neighbouring keys together so more fit on a row.
                        LinearLayout.LayoutParams parametros = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        parametros.setMargins(-5, -10, -5, -10);
                        linearLayout.addView(button, parametros);
                    }
                    // Adds either the key's wrapper or, after a separator, the new row's leading
                    // spacer; both cases end by assigning linearLayout, so one call serves both.
                    tableRow.addView(linearLayout);
                }
            }

            // Closes the last row with its trailing spacer. When the list ends with
            // separatorToken, as the category-8 call does, this last row holds only the two
            // spacers.
            View view2 = new View(this);
            LinearLayout linearLayout2 = new LinearLayout(this);
            linearLayout2.setOrientation(LinearLayout.VERTICAL);
            linearLayout2.addView(view2, new LinearLayout.LayoutParams(40, LinearLayout.LayoutParams.WRAP_CONTENT));
            tableRow.addView(linearLayout2);
            linearLayoutKeys.addView(tableRow);
            scrollViewKeys.addView(linearLayoutKeys);
            // Resets both scroll positions so a new page always opens at its top-left corner, not
            // where the previous page was left.
            scrollViewKeys.fullScroll(ScrollView.FOCUS_UP);
            horizontalScrollViewKeys.fullScroll(HorizontalScrollView.FOCUS_LEFT);
        } catch (Exception e) {
            // Any failure while building the page is only logged; the scroll view may then be left
            // empty.
            logger.logError(logTag, "onCargoLetras", e);
        }
    }

    /**
     * Restores the use-count map saved by saveUsedEmojis. A missing file on first launch, or
     * unreadable contents, throws and is ignored, leaving the empty map, which onCreate reads as
     * "no history" and opens the people page instead.
     */
    private void loadUsedEmojis() {
        try {
            FileInputStream fileInputStream = openFileInput("WDEmojisGuar.ppg");
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            // Unchecked cast: the file is expected to hold exactly the Map<String, Integer>
            // written by saveUsedEmojis.
            Map<String, Integer> usedEmojis = (Map<String, Integer>) objectInputStream.readObject();
            objectInputStream.close();
            fileInputStream.close();
            // A null read keeps the existing empty map rather than storing null, so later get/put
            // and isEmpty calls still work.
            if (usedEmojis != null) {
                usedEmojiCounts = usedEmojis;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Writes the whole use-count map, replacing the previous file, in app-private mode. Called
     * from onDestroy, so counts from one session appear on the next launch.
     */
    private void saveUsedEmojis() {
        try {
            FileOutputStream fileOutputStream = openFileOutput("WDEmojisGuar.ppg", Context.MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(usedEmojiCounts);
            objectOutputStream.close();
            fileOutputStream.close();
        } catch (Exception e) {
            logger.logError(logTag, "onGuardarMapEmojisGuardados", e);
        }
    }

    /**
     * Draws the most-used page: entries are sorted by count, highest first, and laid out as
     * EmojiButtons in rows of cantFila keys each, using the stored emoji text directly.
     */
    private void loadRecentEmojis() {
        try {
            ScrollView scrollViewKeys = (ScrollView) findViewById(R.id.scrollViewPantTecladoEmojiTeclas);
            HorizontalScrollView horizontalScrollViewKeys = (HorizontalScrollView) findViewById(R.id.horizontalScrollViewPantTecladoEmojiTeclas);
            scrollViewKeys.removeAllViews();

            // Copying the entries to an array allows Arrays.sort; the map itself is unordered.
            Object[] array = usedEmojiCounts.entrySet().toArray();


            // Implementar una interfaz Comparator para comparar los elementos
            Comparator<Object> cmp = new Comparator<Object>() {

                // Orders by count descending. Integer.compare avoids the overflow that subtracting
                // two counts could cause. Arrays.sort on objects is stable, so equal counts keep
                // the map's iteration order.
                public int compare(Object emoji_1, Object emoji_2) {

                    int cant_1, cant_2;


                    cant_1 = ((Map.Entry<String, Integer>) emoji_1).getValue();
                    cant_2 = ((Map.Entry<String, Integer>) emoji_2).getValue();


                    return Integer.compare(cant_2, cant_1);
                }

            };
            // Sort the values in entry depending upon a comparator
            Arrays.sort(array, cmp);

            // cantFila is the number of emojis per row, aimed at about three rows. Up to 10
            // entries it starts at 3; above that at size/3. Then it adds one unless 3*cantFila
            // equals the size. Examples: 9 entries gives 3 per row, three rows; 10 gives 4 per
            // row, rows of 4, 4, 2; 12 gives 4 per row; 13 gives 5 per row, rows of 5, 5, 3; 4
            // gives 4 per row, one row.
            int cantFila = 3;
            if (usedEmojiCounts.size() > 10) {
                cantFila = usedEmojiCounts.size() / 3;
            }
            // Si la division no es exacta agrego un fila.
            if (cantFila * 3 != usedEmojiCounts.size()) {
                // With an empty map this also runs (9 differs from 0), but the loop adds no
                // buttons, so the page is a single row of two spacers.
                cantFila++;
            }

            // Counts keys placed in the current row; reset to 0 each time a row is committed.
            int cantidad_emojis_fila_siguiente = 0;
            TableLayout tableLayout = new TableLayout(this);

            // First row with its leading spacer, matching the frame used on every other page.
            TableRow tableRow = new TableRow(this);
            View view2 = new View(this);
            LinearLayout linearLayout2 = new LinearLayout(this);
            linearLayout2.setOrientation(LinearLayout.VERTICAL);
            linearLayout2.addView(view2, new LinearLayout.LayoutParams(40, LinearLayout.LayoutParams.WRAP_CONTENT));
            tableRow.addView(linearLayout2);

            for (Object emoji : array) {
                String key = ((Map.Entry<String, Integer>) emoji).getKey();
                // EmojiButton is used so the emoji text can be drawn through the androidx emoji
                // support library.
                EmojiButton emojiButton = new EmojiButton(this);
                emojiButton.setText(key);
                emojiButton.setTextSize(emojiTextSize);
                // Transparent background keeps the keys flat; the click handler flashes it grey
                // briefly and sets it back.
                emojiButton.setBackgroundResource(R.color.color_transparente);
                emojiButton.setOnClickListener(emojiClickListener);
                tableRow.addView(emojiButton);

                cantidad_emojis_fila_siguiente++;
                // Once the row holds cantFila keys it gets its trailing spacer, is added to the
                // table, and a new row with a leading spacer is started.
                if (cantidad_emojis_fila_siguiente >= cantFila) {
                    View view = new View(this);
                    LinearLayout linearLayout = new LinearLayout(this);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.addView(view, new LinearLayout.LayoutParams(40, LinearLayout.LayoutParams.WRAP_CONTENT));
                    tableRow.addView(linearLayout);
                    tableLayout.addView(tableRow);
                    tableRow = new TableRow(this);
                    View view3 = new View(this);
                    LinearLayout linearLayout3 = new LinearLayout(this);
                    linearLayout3.setOrientation(LinearLayout.VERTICAL);
                    linearLayout3.addView(view3, new LinearLayout.LayoutParams(40, LinearLayout.LayoutParams.WRAP_CONTENT));
                    tableRow.addView(linearLayout3);
                    cantidad_emojis_fila_siguiente = 0;
                }

            }
            // Closes whichever row is still open. If the key count is an exact multiple of
            // cantFila, that row holds only the two spacers.
            View view = new View(this);
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.addView(view, new LinearLayout.LayoutParams(40, LinearLayout.LayoutParams.WRAP_CONTENT));
            tableRow.addView(linearLayout);
            tableLayout.addView(tableRow);
            // The table replaces the page removed earlier; the scroll resets that follow put the
            // view back at its top-left corner.
            scrollViewKeys.addView(tableLayout);
            scrollViewKeys.fullScroll(ScrollView.FOCUS_UP);
            horizontalScrollViewKeys.fullScroll(HorizontalScrollView.FOCUS_LEFT);

        } catch (Exception e) {
            logger.logError(logTag, "onCargoUltimosUtilizado", e);
        }
    }


    /**
     * Draws one code-point category in exactly three rows. Each row takes a cumulative end index,
     * and the third row always runs to the end of the array, so no code point is dropped.
     */
    private void loadEmojiCategory(int[] emojiArray) {
        try {
            ScrollView scrollViewKeys = (ScrollView) findViewById(R.id.scrollViewPantTecladoEmojiTeclas);
            HorizontalScrollView horizontalScrollViewKeys = (HorizontalScrollView) findViewById(R.id.horizontalScrollViewPantTecladoEmojiTeclas);
            scrollViewKeys.removeAllViews();


            // Per-row count is the length divided by 3, rounded up. Example: length 10 gives 3,
            // then 4 because 9 differs from 10; the rows end at indexes 4, 8 and 10, so they hold
            // 4, 4 and 2 keys.
            int cantidad_emojis_fila = emojiArray.length / 3;
            // Si la division no es exacta agrego un emoji a cada fila.
            if (cantidad_emojis_fila * 3 != emojiArray.length) {
                cantidad_emojis_fila++;
            }

            // 1-based position of the next code point; it carries over between rows, so each row
            // continues where the previous one stopped.
            int cantidad = 1;
            int cantidad_maxima_emojis_fila = 0;
            TableLayout tableLayout = new TableLayout(this);

            for (int i = 1; i <= 3; i++) {
                cantidad_maxima_emojis_fila = cantidad_emojis_fila * i;
                // Si es la ultima fila, la ultima posicion del array es la cantidad de emojis de la fila.
                if (i == 3) {
                    // Taking the array length here lets the last row absorb whatever remains after
                    // the first two rows.
                    cantidad_maxima_emojis_fila = emojiArray.length;
                }

                // Every row is framed by a 40-pixel spacer on each side, like the other pages.
                TableRow tableRow = new TableRow(this);
                View view2 = new View(this);
                LinearLayout linearLayout2 = new LinearLayout(this);
                linearLayout2.setOrientation(LinearLayout.VERTICAL);
                linearLayout2.addView(view2, new LinearLayout.LayoutParams(40, LinearLayout.LayoutParams.WRAP_CONTENT));
                tableRow.addView(linearLayout2);

                // Adds keys until the cumulative end for this row is reached; a row whose end is
                // not greater than the current position stays empty.
                while (cantidad <= cantidad_maxima_emojis_fila) {

                    EmojiButton emojiButton = new EmojiButton(this);
                    // cantidad is 1-based, hence the minus one.
                    int emoji = emojiArray[cantidad - 1];
                    // Code points above the Basic Multilingual Plane become a surrogate pair of
                    // two chars; the others become one char. This is why delete removes a whole
                    // code point for emoji entries.
                    String emojiDescription = new String(Character.toChars(emoji));
                    emojiButton.setText(emojiDescription);
                    emojiButton.setTextSize(emojiTextSize);
                    emojiButton.setBackgroundResource(R.color.color_transparente);
                    emojiButton.setOnClickListener(emojiClickListener);
                    tableRow.addView(emojiButton);
                    cantidad++;
                }

                View view = new View(this);
                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.addView(view, new LinearLayout.LayoutParams(40, LinearLayout.LayoutParams.WRAP_CONTENT));
                tableRow.addView(linearLayout);
                tableLayout.addView(tableRow);
            }

            // Adding the table and resetting both scroll positions shows the new category from its
            // top-left corner.
            scrollViewKeys.addView(tableLayout);
            scrollViewKeys.fullScroll(ScrollView.FOCUS_UP);
            horizontalScrollViewKeys.fullScroll(HorizontalScrollView.FOCUS_LEFT);

        } catch (Exception e) {
            logger.logError(logTag, "onCargoEmojis", e);
        }
    }

    /**
     * Marker string inside the character list given to loadButtonGrid; it ends a row and never
     * becomes a key.
     */
    private String separatorToken = "WDSep";
    /**
     * The text built so far, shown in the text view and sent to WDPNRC.
     */
    private String typedText = "";
    /**
     * Holds one letter per appended entry, in the same order as typedText: "C" for a space or a
     * character-page key, "E" for an emoji. Delete reads its last letter to choose how much of
     * typedText to remove, so both must change together.
     */
    private String typedMarks = "";
    /**
     * One listener is shared by the fixed buttons and every dynamically made key. The fixed
     * buttons are matched by layout id; dynamically made keys carry no id of their own and so
     * reach the default branch.
     */
    private View.OnClickListener emojiClickListener = new View.OnClickListener() {
        public void onClick(View vista) {
            try {
                switch (vista.getId()) {

                    // Send button: flashes grey for 100 ms, refuses empty text, otherwise hands
                    // the text to WDPNRC and closes this screen.
                    case R.id.imageViewPantTecladoEmojiEnviar:
                        try {
                            ImageView imageView = (ImageView) vista;
                            imageView.setBackgroundColor(Color.GRAY);
                            // The Handler is created on the UI thread in onClick, so the delayed
                            // runnable also resets the background on that thread.
                            Handler handler1 = new Handler();
                            handler1.postDelayed(new Runnable() {
                                public void run() {
                                    imageView.setBackgroundColor(Color.TRANSPARENT);
                                }
                            }, 100);
                        } catch (Exception excep) {
                            logger.logError(logTag, "onClick Env Efect", excep);
                        }
                        try {
                            // Trimming first means text made only of spaces counts as empty and is
                            // not sent.
                            if (typedText.trim().equals("")) {
                                // hostActivity supplies the activity context the dialog needs; the
                                // OK button does nothing but close it.
                                AlertDialog.Builder ventana_dialogo = new AlertDialog.Builder(hostActivity)
                                        .setMessage(getString(R.string.txt_pant_notif_teclado_sin_texto));
                                ventana_dialogo.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                ventana_dialogo.setIcon(android.R.drawable.ic_dialog_alert).show();
                                // Leaves the screen open with the text unchanged so the user can
                                // keep typing.
                                return;
                            }
                            Intent intent = new Intent(getApplicationContext(), WDPNRC.class);
                            // The intent is started from the application context, and Android
                            // requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                            // context that is not an activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Bundle bundle = new Bundle();
                            // The receiver reads these two keys: the notification id given to this
                            // screen and the composed text.
                            bundle.putInt("parametro_1", notificationId);
                            bundle.putString("parametro_2", typedText);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            // Finishing triggers onDestroy, which saves the updated use counts.
                            finish();
                        } catch (Exception e) {
                            logger.logError(logTag, "onClick", e);
                        }
                        break;

                    // Category button: moves to the next page, wrapping from 8 back to 0, then
                    // sets its own icon to match and rebuilds the key area.
                    case R.id.imageButtonPantTecladoEmojiCaractSelecc:
                        // Because onCreate starts at 0 with history or 1 without, the first tap
                        // shows the page after whichever one opened.
                        categoryIndex += 1;
                        if (categoryIndex > 8) {
                            categoryIndex = 0;
                        }

                        switch (categoryIndex) {
                            // Page 0 re-sorts the current counts, so taps made during this session
                            // already affect the order.
                            case 0:
                                ((ImageView) findViewById(R.id.imageButtonPantTecladoEmojiCaractSelecc)).setImageResource(R.drawable.icono_teclado_emoji_usados);
                                loadRecentEmojis();
                                break;

                            case 1:
                                ((ImageView) findViewById(R.id.imageButtonPantTecladoEmojiCaractSelecc)).setImageResource(R.drawable.icono_teclado_emoji_personas);
                                loadEmojiCategory(peopleEmojis);
                                break;

                            case 2:
                                ((ImageView) findViewById(R.id.imageButtonPantTecladoEmojiCaractSelecc)).setImageResource(R.drawable.icono_teclado_emoji_animales);
                                loadEmojiCategory(animalEmojis);
                                break;

                            case 3:
                                ((ImageView) findViewById(R.id.imageButtonPantTecladoEmojiCaractSelecc)).setImageResource(R.drawable.icono_teclado_emoji_comidas);
                                loadEmojiCategory(foodEmojis);
                                break;

                            case 4:
                                ((ImageView) findViewById(R.id.imageButtonPantTecladoEmojiCaractSelecc)).setImageResource(R.drawable.icono_teclado_emoji_deportes);
                                loadEmojiCategory(sportsEmojis);
                                break;

                            case 5:
                                ((ImageView) findViewById(R.id.imageButtonPantTecladoEmojiCaractSelecc)).setImageResource(R.drawable.icono_teclado_emoji_transportes);
                                loadEmojiCategory(transportEmojis);
                                break;

                            case 6:
                                ((ImageView) findViewById(R.id.imageButtonPantTecladoEmojiCaractSelecc)).setImageResource(R.drawable.icono_teclado_emoji_objetos);
                                loadEmojiCategory(objectEmojis);
                                break;

                            case 7:
                                ((ImageView) findViewById(R.id.imageButtonPantTecladoEmojiCaractSelecc)).setImageResource(R.drawable.icono_teclado_emoji_simbolos);
                                loadEmojiCategory(symbolEmojis);
                                break;

                            case 8:
                                ((ImageView) findViewById(R.id.imageButtonPantTecladoEmojiCaractSelecc)).setImageResource(R.drawable.icono_teclado_emoji_teclado);
                                // Each block of ten strings followed by separatorToken forms one
                                // row of the character page, eight rows in all. Taps on these keys
                                // are marked "C" because categoryIndex is 8.
                                loadButtonGrid(new String[]{
                                        getString(R.string.txt_pant_teclado_wd_11), getString(R.string.txt_pant_teclado_wd_12), getString(R.string.txt_pant_teclado_wd_13)
                                        , getString(R.string.txt_pant_teclado_wd_14), getString(R.string.txt_pant_teclado_wd_15)
                                        , getString(R.string.txt_pant_teclado_wd_16), getString(R.string.txt_pant_teclado_wd_17), getString(R.string.txt_pant_teclado_wd_18)
                                        , getString(R.string.txt_pant_teclado_wd_19), getString(R.string.txt_pant_teclado_wd_20), separatorToken

                                        , getString(R.string.txt_pant_teclado_wd_21), getString(R.string.txt_pant_teclado_wd_22), getString(R.string.txt_pant_teclado_wd_23)
                                        , getString(R.string.txt_pant_teclado_wd_24), getString(R.string.txt_pant_teclado_wd_25)
                                        , getString(R.string.txt_pant_teclado_wd_26), getString(R.string.txt_pant_teclado_wd_27), getString(R.string.txt_pant_teclado_wd_28)
                                        , getString(R.string.txt_pant_teclado_wd_29), getString(R.string.txt_pant_teclado_wd_30), separatorToken

                                        , getString(R.string.txt_pant_teclado_wd_31), getString(R.string.txt_pant_teclado_wd_32), getString(R.string.txt_pant_teclado_wd_33)
                                        , getString(R.string.txt_pant_teclado_wd_34), getString(R.string.txt_pant_teclado_wd_35)
                                        , getString(R.string.txt_pant_teclado_wd_36), getString(R.string.txt_pant_teclado_wd_37), getString(R.string.txt_pant_teclado_wd_38)
                                        , getString(R.string.txt_pant_teclado_wd_39), getString(R.string.txt_pant_teclado_wd_40), separatorToken

                                        , getString(R.string.txt_pant_teclado_wd_s11), getString(R.string.txt_pant_teclado_wd_s12), getString(R.string.txt_pant_teclado_wd_s13)
                                        , getString(R.string.txt_pant_teclado_wd_s14), getString(R.string.txt_pant_teclado_wd_s15)
                                        , getString(R.string.txt_pant_teclado_wd_s16), getString(R.string.txt_pant_teclado_wd_s17), getString(R.string.txt_pant_teclado_wd_s18)
                                        , getString(R.string.txt_pant_teclado_wd_s19), getString(R.string.txt_pant_teclado_wd_s20), separatorToken

                                        , getString(R.string.txt_pant_teclado_wd_s21), getString(R.string.txt_pant_teclado_wd_s22), getString(R.string.txt_pant_teclado_wd_s23)
                                        , getString(R.string.txt_pant_teclado_wd_s24), getString(R.string.txt_pant_teclado_wd_s25)
                                        , getString(R.string.txt_pant_teclado_wd_s26), getString(R.string.txt_pant_teclado_wd_s27), getString(R.string.txt_pant_teclado_wd_s28)
                                        , getString(R.string.txt_pant_teclado_wd_s29), getString(R.string.txt_pant_teclado_wd_s30), separatorToken

                                        , getString(R.string.txt_pant_teclado_wd_s31), getString(R.string.txt_pant_teclado_wd_s32), getString(R.string.txt_pant_teclado_wd_s33)
                                        , getString(R.string.txt_pant_teclado_wd_s34), getString(R.string.txt_pant_teclado_wd_s35)
                                        , getString(R.string.txt_pant_teclado_wd_s36), getString(R.string.txt_pant_teclado_wd_s37), getString(R.string.txt_pant_teclado_wd_s38)
                                        , getString(R.string.txt_pant_teclado_wd_s39), getString(R.string.txt_pant_teclado_wd_s40), separatorToken

                                        , getString(R.string.txt_pant_teclado_wd_1), getString(R.string.txt_pant_teclado_wd_2), getString(R.string.txt_pant_teclado_wd_3)
                                        , getString(R.string.txt_pant_teclado_wd_4), getString(R.string.txt_pant_teclado_wd_5)
                                        , getString(R.string.txt_pant_teclado_wd_6), getString(R.string.txt_pant_teclado_wd_7), getString(R.string.txt_pant_teclado_wd_8)
                                        , getString(R.string.txt_pant_teclado_wd_9), getString(R.string.txt_pant_teclado_wd_10), separatorToken

                                        , getString(R.string.txt_pant_teclado_wd_s1), getString(R.string.txt_pant_teclado_wd_s2), getString(R.string.txt_pant_teclado_wd_s3)
                                        , getString(R.string.txt_pant_teclado_wd_s4), getString(R.string.txt_pant_teclado_wd_s5)
                                        , getString(R.string.txt_pant_teclado_wd_s6), getString(R.string.txt_pant_teclado_wd_s7), getString(R.string.txt_pant_teclado_wd_s8)
                                        , getString(R.string.txt_pant_teclado_wd_s9), getString(R.string.txt_pant_teclado_wd_s10), separatorToken
                                });
                                break;
                        }
                        break;

                    // Delete: removes the last entry using the last mark in typedMarks, then drops
                    // that mark so both strings stay in step.
                    case R.id.imageButtonPantTecladoEmojiBorrar:
                        TextView textVieww;
                        if (typedText.length() > 0) {
                            // A "C" entry (space or character key) is taken as a single char, so
                            // exactly one char is removed.
                            if (typedMarks.substring(typedMarks.length() - 1).equals("C")) {
                                typedText = typedText.substring(0, typedText.length() - 1);
                            } else {
                                // An emoji may take one or two chars, so the whole last code point is removed
                                typedText = typedText.substring(0, typedText.offsetByCodePoints(typedText.length(), -1));
                            }

                            // Drop the mark only after the text, since the text step reads it.
                            typedMarks = typedMarks.substring(0, typedMarks.length() - 1);
                            textVieww = (TextView) findViewById(R.id.textViewPantTecladoEmoji);
                            textVieww.setText(typedText);
                        } else {
                            // With nothing typed, both strings are reset and the empty text
                            // redrawn, so extra delete taps do nothing else.
                            typedText = "";
                            typedMarks = "";
                            textVieww = (TextView) findViewById(R.id.textViewPantTecladoEmoji);
                            textVieww.setText(typedText);
                        }
                        break;

                    // Space: appends one space marked "C", so delete later removes exactly one
                    // char for it.
                    case R.id.imageButtonPantTecladoEmojiEspacio:
                        typedText = typedText + " ";
                        typedMarks = typedMarks + "C";
                        textVieww = (TextView) findViewById(R.id.textViewPantTecladoEmoji);
                        textVieww.setText(typedText);
                        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollViewPantTecladoEmojiTexto);
                        // Scrolls the text area to the bottom so the newest input stays visible as
                        // the text grows.
                        scrollView.fullScroll(View.FOCUS_DOWN);
                        break;

                    default:
                        // Every other view passed here is a key built on one of the pages, so it
                        // is a Button or an EmojiButton whose text is the value to append.
                        Button button = (Button) vista;
                        typedText = typedText + button.getText().toString();
                        // si el emoji es de alguna categoria
                        if (categoryIndex != 8) {
                            // Emoji taps flash the key grey for 100 ms before it goes back to
                            // transparent.
                            try {
                                button.setBackgroundColor(Color.GRAY);
                                Handler handler1 = new Handler();
                                handler1.postDelayed(new Runnable() {
                                    public void run() {
                                        button.setBackgroundColor(Color.TRANSPARENT);
                                    }
                                }, 100);
                            } catch (Exception excep) {
                                logger.logError(logTag, "onClick Efect", excep);
                            }
                            // Emoji taps count toward the most-used page, including taps made on
                            // that page itself. Example: the first tap stores 1 for that emoji
                            // text, the next tap makes it 2.
                            typedMarks = typedMarks + "E";
                            if (usedEmojiCounts.get(button.getText().toString()) == null) {
                                usedEmojiCounts.put(button.getText().toString(), 1);
                            } else {
                                // Aumento en 1 la cantidad de veces utilizado.
                                int vecesUtilizado = usedEmojiCounts.get(button.getText().toString());
                                vecesUtilizado += 1;
                                usedEmojiCounts.put(button.getText().toString(), vecesUtilizado);
                            }
                        } else {
                            // Character-page keys are marked "C" and are not counted, so they
                            // never appear on the most-used page.
                            typedMarks = typedMarks + "C";
                        }

                        // Redraws the whole text and scrolls to its end after every key.
                        textVieww = (TextView) findViewById(R.id.textViewPantTecladoEmoji);
                        textVieww.setText(typedText);
                        scrollView = (ScrollView) findViewById(R.id.scrollViewPantTecladoEmojiTexto);
                        scrollView.fullScroll(View.FOCUS_DOWN);
                }

            } catch (Exception e) {
                logger.logError(logTag, "onClick", e);
            }
        }
    };

    /**
     * Long toast on the application context. Only onCreate calls it, when the logger cannot be
     * created, so failures here are ignored rather than logged.
     */
    private void showToast(String mensaje) {
        try {
            Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the saved option string, hands it to OptionsStore and takes option 34 as the key text
     * size and option 41 as the send-icon flag. Runs before super.onCreate, since onCreate picks
     * the theme from whiteSendIcon.
     */
    private void loadOptions() {
        try {
            OptionsStore optionStore = new OptionsStore(getApplicationContext());
            // A missing or unreadable file throws, is logged, and leaves both fields at their
            // defaults: size 20 and the Holo Light theme.
            FileInputStream fileInputStream = openFileInput("WDOpcStr.ppg");
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            String resultOptions = (String) objectInputStream.readObject();
            objectInputStream.close();
            fileInputStream.close();
            // A null string leaves the defaults as they are.
            if (resultOptions == null) {
                return;
            }
            optionStore.setOptions(resultOptions);

            // Reset first so a value that fails to parse, or a missing option, still ends at 20.
            emojiTextSize = 20;
            try {
                // Example: "24" sets size 24; "abc" throws NumberFormatException, which is
                // ignored, so 20 stays.
                emojiTextSize = Integer.parseInt(optionStore.getOption(34));
            } catch (Exception e) {
            }

            try {
                // Boolean.parseBoolean returns true only for "true" in any letter case; any other
                // text, or null, gives false.
                whiteSendIcon = Boolean.parseBoolean(optionStore.getOption(41));
            } catch (Exception e) {
            }

        } catch (Exception e) {
            logger.logError(logTag, "onRecuperarOpciones", e);
        }
    }

    /**
     * Saves use counts when the screen is destroyed, whether by send or by leaving. saveUsedEmojis
     * already catches and logs its own errors.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            saveUsedEmojis();
        } catch (Exception e) {
            logger.logError(logTag, "onRecuperarOpciones", e);
        }

    }

    /**
     * Order matters: logger first, then the emoji lists, then options and theme before
     * super.onCreate, then the window feature before the layout, then the saved counts before the
     * first page is chosen.
     */
    @Override
    public void onCreate(Bundle icicle) {
        try {
            // Built before anything else because every catch block below logs through it.
            logger = new DebugLogStore(getApplicationContext());
        } catch (Exception e2) {
            showToast("Error al crear debug." + e2.getMessage());
        }
        try {
            // API level 23 and below get the first set of seven lists, newer levels the second;
            // both branches fill all seven arrays.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                peopleEmojis = new int[]{128512, 128515, 128516, 128513, 128518, 128517, 129315, 128514, 128578, 128579, 128521,
                        128522, 128519, 129392, 128525, 129321, 128536, 128535, 9786, 128538, 128537, 128523, 128539,
                        128540, 129322, 128541, 129297, 129303, 129325, 129323, 129300, 129296, 129320, 128528, 128529,
                        128566, 128527, 128530, 128580, 128556, 129317, 128524, 128532, 128554, 129316, 128564, 128567,
                        129298, 129301, 129314, 129326, 129319, 129397, 129398, 129396, 128565, 129327, 129312, 129395,
                        128526, 129299, 129488, 128533, 128543, 128577, 9785, 128558, 128559, 128562, 128563, 129402,
                        128550, 128551, 128552, 128560, 128549, 128546, 128557, 128561, 128534, 128547, 128542, 128531,
                        128553, 128555, 129393, 128548, 128545, 128544, 129324, 128520, 128127, 128128, 9760, 128169,
                        129313, 128121, 128122, 128123, 128125, 128126, 129302, 128075, 129306, 9995, 128406, 128076,
                        129295, 9996, 129310, 129311, 129304, 129305, 128072, 128073, 128070, 128405, 128071, 9757,
                        128077, 128078, 9994, 128074, 129307, 129308, 128079, 128588, 128080, 129330, 129309, 128591,
                        9997, 128133, 129331, 128170, 129470, 129471, 129461, 129462, 128066, 129467, 128067, 129504,
                        129463, 129460, 128064, 128069, 128068, 128118, 129490, 128102, 128103, 129489, 128113, 128104,
                        129492, 129491, 128116, 128117, 128589, 128590, 128581, 128582, 128129, 128587, 129487, 128583,
                        129318, 129335, 128110, 128130, 128119, 129332, 128120, 128115, 128114, 129493, 129333, 128112,
                        129328, 129329, 128124, 127877, 129334, 129464, 129497, 129498, 129499, 129500, 129501, 129502,
                        129503, 128134, 128135, 128694, 129485, 129486, 127939, 128131, 128378, 128111, 129494, 128704,
                        128716, 128109, 128107, 128108, 128143, 128145, 128106, 128100, 128101, 128099};

                animalEmojis = new int[]{128570, 128568, 128569, 128571, 128572, 128573, 128576, 128575, 128574, 128584, 128585,
                        128586, 128053, 128018, 129421, 129447, 128054, 128021, 129454, 128041, 128058, 129418, 129437,
                        128049, 128008, 129409, 128047, 128005, 128006, 128052, 128014, 129412, 129427, 129420, 128046,
                        128002, 128003, 128004, 128055, 128022, 128023, 128061, 128015, 128017, 128016, 128042, 128043,
                        129433, 129426, 128024, 129423, 129435, 128045, 128001, 128000, 128057, 128048, 128007, 129428,
                        129415, 128059, 128040, 128060, 129445, 129446, 129448, 129432, 129441, 128062, 129411, 128020,
                        128019, 128035, 128036, 128037, 128038, 128039, 129413, 129414, 129442, 129417, 129449, 129434,
                        129436, 128056, 128010, 128034, 129422, 128013, 128050, 128009, 129429, 129430, 128051, 128011,
                        128044, 128031, 128032, 128033, 129416, 128025, 128026, 128012, 129419, 128027, 128028, 128029,
                        128030, 129431, 129410, 129439, 129440, 128144, 127800, 128174, 127801, 129344, 127802, 127803,
                        127804, 127799, 127793, 127794, 127795, 127796, 127797, 127806, 127807, 9752, 127808, 127809,
                        127810, 127811};

                foodEmojis = new int[]{127815, 127816, 127817, 127818, 127819, 127820, 127821, 129389, 127822, 127823, 127824,
                        127825, 127826, 127827, 129373, 127813, 129381, 129361, 127814, 129364, 129365, 127805, 129362,
                        129388, 129382, 129476, 129477, 127812, 129372, 127792, 127838, 129360, 129366, 129384, 129391,
                        129374, 129479, 129472, 127830, 127831, 129385, 129363, 127828, 127839, 127829, 127789, 129386,
                        127790, 127791, 129369, 129478, 129370, 127859, 129368, 127858, 129379, 129367, 127871, 129480,
                        129474, 129387, 127857, 127832, 127833, 127834, 127835, 127836, 127837, 127840, 127842, 127843,
                        127844, 127845, 129390, 127841, 129375, 129376, 129377, 129408, 129438, 129424, 129425, 129450,
                        127846, 127847, 127848, 127849, 127850, 127874, 127856, 129473, 129383, 127851, 127852, 127853,
                        127854, 127855, 127868, 129371, 9749, 127861, 127862, 127870, 127863, 127864, 127865, 127866,
                        127867, 129346, 129347, 129380, 129475, 129481, 129482, 129378, 127860, 129348, 128298, 127994};


                sportsEmojis = new int[]{129495, 129338, 127943, 127938, 127940, 128675, 127946, 128692, 128693, 129336, 129340,
                        129341, 129342, 129337, 129496, 9917, 9918, 129358, 127936, 127952, 127944, 127945, 127934,
                        129359, 127923, 127951, 127953, 127954, 129357, 127955, 127992, 129354, 129355, 129349, 9971,
                        127907, 129343, 127933, 127935, 128759, 129356, 127919, 129664, 129665, 127921, 128302, 129535,
                        127918, 127920, 127922, 129513, 129528, 9824, 9829, 9830, 9827, 9823, 127183, 126980, 127924,
                        127942, 127941, 129351, 129352, 129353};

                transportEmojis = new int[]{127757, 127758, 127759, 127760, 128510, 129517, 127755, 128507, 129521, 127968, 127969,
                        127970, 127971, 127972, 127973, 127974, 127976, 127977, 127978, 127979, 127980, 127981, 127983,
                        127984, 128146, 128508, 128509, 9962, 128332, 128725, 128333, 9961, 128331, 9970, 9978, 127745,
                        127747, 127748, 127749, 127750, 127751, 127753, 9832, 127904, 127905, 127906, 128136, 127914,
                        128642, 128643, 128644, 128645, 128646, 128647, 128648, 128649, 128650, 128669, 128670, 128651,
                        128652, 128653, 128654, 128656, 128657, 128658, 128659, 128660, 128661, 128662, 128663, 128664,
                        128665, 128666, 128667, 128668, 128757, 129469, 129468, 128762, 128690, 128756, 128761, 128655,
                        9981, 128680, 128677, 128678, 128721, 128679, 9875, 9973, 128758, 128676, 9972, 128674, 9992,
                        128747, 128748, 129666, 128186, 128641, 128671, 128672, 128673, 128640, 128760, 129523};

                objectEmojis = new int[]{128083, 129405, 129404, 129466, 128084, 128085, 128086, 129507, 129508, 129509, 129510,
                        128087, 128088, 129403, 129649, 129650, 129651, 128089, 128090, 128091, 128092, 128093, 127890,
                        128094, 128095, 129406, 129407, 128096, 128097, 129648, 128098, 128081, 128082, 127913, 127891,
                        129506, 9937, 128255, 128132, 128141, 128142, 128239, 128276, 128277, 127932, 127925, 127926,
                        127908, 127911, 128251, 127927, 127928, 127929, 127930, 127931, 129685, 129345, 128241, 128242,
                        9742, 128222, 128223, 128224, 128267, 128268, 128187, 128189, 128190, 128191, 128192, 129518,
                        127909, 127916, 128250, 128247, 128248, 128249, 128252, 128269, 128270, 128161, 128294, 127982,
                        129684, 128212, 128213, 128214, 128215, 128216, 128217, 128218, 128211, 128210, 128195, 128220,
                        128196, 128240, 128209, 128278, 128176, 128180, 128181, 128182, 128183, 128184, 128179, 129534,
                        128185, 9993, 128231, 128232, 128233, 128228, 128229, 128230, 128235, 128234, 128236, 128237,
                        128238, 9999, 10002, 128221, 128188, 128193, 128194, 128197, 128198, 128199, 128200, 128201,
                        128202, 128203, 128204, 128205, 128206, 128207, 128208, 9986, 128274, 128275, 128271, 128272,
                        128273, 128296, 129683, 128299, 127993, 128295, 128297, 9881, 9878, 129455, 128279, 129520,
                        129522, 9879, 129514, 129515, 129516, 128300, 128301, 128225, 128137, 129656, 128138, 129657,
                        129658, 128682, 129681, 128701, 128703, 128705, 129682, 129524, 129527, 129529, 129530, 129531,
                        129532, 129533, 129519, 128722, 128684, 9904, 9905, 128511};

                symbolEmojis = new int[]{128139, 128140, 128152, 128157, 128150, 128151, 128147, 128158, 128149, 128159, 10083,
                        128148, 10084, 129505, 128155, 128154, 128153, 128156, 129294, 128420, 129293, 128175, 128162,
                        128165, 128171, 128166, 128168, 128163, 128172, 128173, 128164, 8987, 9203, 8986, 9200, 128347,
                        128359, 128336, 128348, 128337, 128349, 128338, 128350, 128339, 128351, 128340, 128352, 128341,
                        128353, 128342, 128354, 128343, 128355, 128344, 128356, 128345, 128357, 128346, 128358, 127761,
                        127762, 127763, 127764, 127765, 127766, 127767, 127768, 127769, 127770, 127771, 127772, 9728,
                        127773, 127774, 129680, 11088, 127775, 127776, 127756, 9729, 9925, 127744, 127752, 127746, 9730,
                        9748, 9889, 10052, 9731, 9924, 9732, 128293, 128167, 127754, 127875, 127876, 127878, 127879,
                        129512, 10024, 127880, 127881, 127882, 127883, 127885, 127886, 127887, 127888, 127889, 129511,
                        127872, 127873, 127915, 127917, 127912, 129525, 129526, 128263, 128264, 128265, 128266, 128226,
                        128227, 127975, 128686, 128688, 9855, 128697, 128698, 128699, 128700, 128702, 128706, 128707,
                        128708, 128709, 9888, 128696, 9940, 128683, 128691, 128685, 128687, 128689, 128695, 128245,
                        128286, 9762, 9763, 11014, 8599, 10145, 8600, 11015, 8601, 11013, 8598, 8597, 8596, 8617, 8618,
                        10548, 10549, 128259, 128260, 128281, 128282, 128283, 128284, 128285, 128720, 9883, 128329,
                        10017, 9784, 9775, 10013, 9766, 9770, 9774, 128334, 128303, 9800, 9801, 9802, 9803, 9804, 9805,
                        9806, 9807, 9808, 9809, 9810, 9811, 9934, 128256, 128257, 128258, 9654, 9193, 9664, 9194,
                        128316, 9195, 128317, 9196, 127910, 128261, 128262, 128246, 128243, 128244, 9792, 9794, 10006,
                        10133, 10134, 10135, 9854, 8252, 8265, 10067, 10068, 10069, 10071, 12336, 128177, 128178, 9877,
                        9851, 9884, 128305, 128219, 128304, 11093, 9989, 9745, 10004, 10060, 10062, 10160, 10175, 12349,
                        10035, 10036, 10055, 169, 174, 8482, 128288, 128289, 128290, 128291, 128292, 127344, 127374,
                        127345, 127377, 127378, 127379, 8505, 127380, 9410, 127381, 127382, 127358, 127383, 127359,
                        127384, 127385, 127386, 127489, 127490, 127543, 127542, 127535, 127568, 127545, 127514, 127538,
                        127569, 127544, 127540, 127539, 127546, 127541, 128308, 128992, 128993, 128994, 128309, 128995,
                        128996, 9899, 9898, 128997, 128999, 129000, 129001, 128998, 129002, 129003, 11035, 11036, 9724,
                        9723, 9726, 9725, 9642, 9643, 128310, 128311, 128312, 128313, 128314, 128315, 128160, 128280,
                        128307, 128306};

            } else {

                peopleEmojis = new int[]{128512, 128515, 128516, 128513, 128518, 128517, 129315, 128514, 128578, 128579, 128521,
                        128522, 128519, 129392, 128525, 129321, 128536, 128535, 9786, 128538, 128537, 128523, 128539,
                        128540, 129322, 128541, 129297, 129303, 129325, 129323, 129300, 129296, 129320, 128528, 128529,
                        128566, 128527, 128530, 128580, 128556, 129317, 128524, 128532, 128554, 129316, 128564, 128567,
                        129298, 129301, 129314, 129326, 129319, 129397, 129398, 129396, 128565, 129327, 129312, 129395,
                        128526, 129299, 129488, 128533, 128543, 128577, 9785, 128558, 128559, 128562, 128563, 129402,
                        128550, 128551, 128552, 128560, 128549, 128546, 128557, 128561, 128534, 128547, 128542, 128531,
                        128553, 128555, 129393, 128548, 128545, 128544, 129324, 128520, 128127, 128128, 9760, 128169,
                        129313, 128121, 128122, 128123, 128125, 128126, 129302, 128075, 129306, 128400, 9995, 128406,
                        128076, 129295, 9996, 129310, 129311, 129304, 129305, 128072, 128073, 128070, 128405, 128071,
                        9757, 128077, 128078, 9994, 128074, 129307, 129308, 128079, 128588, 128080, 129330, 129309,
                        128591, 9997, 128133, 129331, 128170, 129470, 129471, 129461, 129462, 128066, 129467, 128067,
                        129504, 129463, 129460, 128064, 128065, 128069, 128068, 128118, 129490, 128102, 128103, 129489,
                        128113, 128104, 129492, 129491, 128116, 128117, 128589, 128590, 128581, 128582, 128129, 128587,
                        129487, 128583, 129318, 129335, 128110, 128373, 128130, 128119, 129332, 128120, 128115, 128114,
                        129493, 129333, 128112, 129328, 129329, 128124, 127877, 129334, 129464, 129497, 129498, 129499,
                        129500, 129501, 129502, 129503, 128134, 128135, 128694, 129485, 129486, 127939, 128131, 128378,
                        128372, 128111, 129494, 128704, 128716, 128109, 128107, 128108, 128143, 128145, 128106, 128483,
                        128100, 128101, 128099};

                animalEmojis = new int[]{128570, 128568, 128569, 128571, 128572, 128573, 128576, 128575, 128574, 128584, 128585,
                        128586, 128053, 128018, 129421, 129447, 128054, 128021, 129454, 128041, 128058, 129418, 129437,
                        128049, 128008, 129409, 128047, 128005, 128006, 128052, 128014, 129412, 129427, 129420, 128046,
                        128002, 128003, 128004, 128055, 128022, 128023, 128061, 128015, 128017, 128016, 128042, 128043,
                        129433, 129426, 128024, 129423, 129435, 128045, 128001, 128000, 128057, 128048, 128007, 128063,
                        129428, 129415, 128059, 128040, 128060, 129445, 129446, 129448, 129432, 129441, 128062, 129411,
                        128020, 128019, 128035, 128036, 128037, 128038, 128039, 128330, 129413, 129414, 129442, 129417,
                        129449, 129434, 129436, 128056, 128010, 128034, 129422, 128013, 128050, 128009, 129429, 129430,
                        128051, 128011, 128044, 128031, 128032, 128033, 129416, 128025, 128026, 128012, 129419, 128027,
                        128028, 128029, 128030, 129431, 128375, 128376, 129410, 129439, 129440, 128144, 127800, 128174,
                        127989, 127801, 129344, 127802, 127803, 127804, 127799, 127793, 127794, 127795, 127796, 127797,
                        127806, 127807, 9752, 127808, 127809, 127810, 127811};

                foodEmojis = new int[]{127815, 127816, 127817, 127818, 127819, 127820, 127821, 129389, 127822, 127823, 127824,
                        127825, 127826, 127827, 129373, 127813, 129381, 129361, 127814, 129364, 129365, 127805, 127798,
                        129362, 129388, 129382, 129476, 129477, 127812, 129372, 127792, 127838, 129360, 129366, 129384,
                        129391, 129374, 129479, 129472, 127830, 127831, 129385, 129363, 127828, 127839, 127829, 127789,
                        129386, 127790, 127791, 129369, 129478, 129370, 127859, 129368, 127858, 129379, 129367, 127871,
                        129480, 129474, 129387, 127857, 127832, 127833, 127834, 127835, 127836, 127837, 127840, 127842,
                        127843, 127844, 127845, 129390, 127841, 129375, 129376, 129377, 129408, 129438, 129424, 129425,
                        129450, 127846, 127847, 127848, 127849, 127850, 127874, 127856, 129473, 129383, 127851, 127852,
                        127853, 127854, 127855, 127868, 129371, 9749, 127861, 127862, 127870, 127863, 127864, 127865,
                        127866, 127867, 129346, 129347, 129380, 129475, 129481, 129482, 129378, 127869, 127860, 129348,
                        128298, 127994};


                sportsEmojis = new int[]{129495, 129338, 127943, 9975, 127938, 127948, 127940, 128675, 127946, 9977, 127947,
                        128692, 128693, 129336, 129340, 129341, 129342, 129337, 129496, 9917, 9918, 129358, 127936,
                        127952, 127944, 127945, 127934, 129359, 127923, 127951, 127953, 127954, 129357, 127955, 127992,
                        129354, 129355, 129349, 9971, 9976, 127907, 129343, 127933, 127935, 128759, 129356, 127919,
                        129664, 129665, 127921, 128302, 129535, 127918, 128377, 127920, 127922, 129513, 129528, 9824,
                        9829, 9830, 9827, 9823, 127183, 126980, 127924, 127894, 127942, 127941, 129351, 129352, 129353};

                transportEmojis = new int[]{127757, 127758, 127759, 127760, 128506, 128510, 129517, 127956, 9968, 127755, 128507,
                        127957, 127958, 127964, 127965, 127966, 127967, 127963, 127959, 129521, 127960, 127962, 127968,
                        127969, 127970, 127971, 127972, 127973, 127974, 127976, 127977, 127978, 127979, 127980, 127981,
                        127983, 127984, 128146, 128508, 128509, 9962, 128332, 128725, 128333, 9961, 128331, 9970, 9978,
                        127745, 127747, 127961, 127748, 127749, 127750, 127751, 127753, 9832, 127904, 127905, 127906,
                        128136, 127914, 128642, 128643, 128644, 128645, 128646, 128647, 128648, 128649, 128650, 128669,
                        128670, 128651, 128652, 128653, 128654, 128656, 128657, 128658, 128659, 128660, 128661, 128662,
                        128663, 128664, 128665, 128666, 128667, 128668, 127950, 127949, 128757, 129469, 129468, 128762,
                        128690, 128756, 128761, 128655, 128739, 128740, 128738, 9981, 128680, 128677, 128678, 128721,
                        128679, 9875, 9973, 128758, 128676, 128755, 9972, 128741, 128674, 9992, 128745, 128747, 128748,
                        129666, 128186, 128641, 128671, 128672, 128673, 128752, 128640, 128760, 128718, 129523};

                objectEmojis = new int[]{128083, 128374, 129405, 129404, 129466, 128084, 128085, 128086, 129507, 129508, 129509,
                        129510, 128087, 128088, 129403, 129649, 129650, 129651, 128089, 128090, 128091, 128092, 128093,
                        128717, 127890, 128094, 128095, 129406, 129407, 128096, 128097, 129648, 128098, 128081, 128082,
                        127913, 127891, 129506, 9937, 128255, 128132, 128141, 128142, 128239, 128276, 128277, 127932,
                        127925, 127926, 127897, 127898, 127899, 127908, 127911, 128251, 127927, 127928, 127929, 127930,
                        127931, 129685, 129345, 128241, 128242, 9742, 128222, 128223, 128224, 128267, 128268, 128187,
                        128421, 128424, 9000, 128433, 128434, 128189, 128190, 128191, 128192, 129518, 127909, 127902,
                        128253, 127916, 128250, 128247, 128248, 128249, 128252, 128269, 128270, 128367, 128161, 128294,
                        127982, 129684, 128212, 128213, 128214, 128215, 128216, 128217, 128218, 128211, 128210, 128195,
                        128220, 128196, 128240, 128478, 128209, 128278, 127991, 128176, 128180, 128181, 128182, 128183,
                        128184, 128179, 129534, 128185, 9993, 128231, 128232, 128233, 128228, 128229, 128230, 128235,
                        128234, 128236, 128237, 128238, 128499, 9999, 10002, 128395, 128394, 128396, 128397, 128221,
                        128188, 128193, 128194, 128450, 128197, 128198, 128466, 128467, 128199, 128200, 128201, 128202,
                        128203, 128204, 128205, 128206, 128391, 128207, 128208, 9986, 128451, 128452, 128465, 128274,
                        128275, 128271, 128272, 128273, 128477, 128296, 129683, 9935, 9874, 128736, 128481, 9876,
                        128299, 127993, 128737, 128295, 128297, 9881, 128476, 9878, 129455, 128279, 9939, 129520,
                        129522, 9879, 129514, 129515, 129516, 128300, 128301, 128225, 128137, 129656, 128138, 129657,
                        129658, 128682, 128719, 128715, 129681, 128701, 128703, 128705, 129682, 129524, 129527, 129529,
                        129530, 129531, 129532, 129533, 129519, 128722, 128684, 9904, 9905, 128511};

                symbolEmojis = new int[]{128139, 128140, 128152, 128157, 128150, 128151, 128147, 128158, 128149, 128159, 10083,
                        128148, 10084, 129505, 128155, 128154, 128153, 128156, 129294, 128420, 129293, 128175, 128162,
                        128165, 128171, 128166, 128168, 128371, 128163, 128172, 128488, 128495, 128173, 128164, 8987,
                        9203, 8986, 9200, 9201, 9202, 128368, 128347, 128359, 128336, 128348, 128337, 128349, 128338,
                        128350, 128339, 128351, 128340, 128352, 128341, 128353, 128342, 128354, 128343, 128355, 128344,
                        128356, 128345, 128357, 128346, 128358, 127761, 127762, 127763, 127764, 127765, 127766, 127767,
                        127768, 127769, 127770, 127771, 127772, 127777, 9728, 127773, 127774, 129680, 11088, 127775,
                        127776, 127756, 9729, 9925, 9928, 127780, 127781, 127782, 127783, 127784, 127785, 127786,
                        127787, 127788, 127744, 127752, 127746, 9730, 9748, 9969, 9889, 10052, 9731, 9924, 9732, 128293,
                        128167, 127754, 127875, 127876, 127878, 127879, 129512, 10024, 127880, 127881, 127882, 127883,
                        127885, 127886, 127887, 127888, 127889, 129511, 127872, 127873, 127895, 127903, 127915, 127917,
                        128444, 127912, 129525, 129526, 128263, 128264, 128265, 128266, 128226, 128227, 127975, 128686,
                        128688, 9855, 128697, 128698, 128699, 128700, 128702, 128706, 128707, 128708, 128709, 9888,
                        128696, 9940, 128683, 128691, 128685, 128687, 128689, 128695, 128245, 128286, 9762, 9763, 11014,
                        8599, 10145, 8600, 11015, 8601, 11013, 8598, 8597, 8596, 8617, 8618, 10548, 10549, 128259,
                        128260, 128281, 128282, 128283, 128284, 128285, 128720, 9883, 128329, 10017, 9784, 9775, 10013,
                        9766, 9770, 9774, 128334, 128303, 9800, 9801, 9802, 9803, 9804, 9805, 9806, 9807, 9808, 9809,
                        9810, 9811, 9934, 128256, 128257, 128258, 9654, 9193, 9197, 9199, 9664, 9194, 9198, 128316,
                        9195, 128317, 9196, 9208, 9209, 9210, 9167, 127910, 128261, 128262, 128246, 128243, 128244,
                        9792, 9794, 10006, 10133, 10134, 10135, 9854, 8252, 8265, 10067, 10068, 10069, 10071, 12336,
                        128177, 128178, 9877, 9851, 9884, 128305, 128219, 128304, 11093, 9989, 9745, 10004, 10060,
                        10062, 10160, 10175, 12349, 10035, 10036, 10055, 169, 174, 8482, 128288, 128289, 128290, 128291,
                        128292, 127344, 127374, 127345, 127377, 127378, 127379, 8505, 127380, 9410, 127381, 127382,
                        127358, 127383, 127359, 127384, 127385, 127386, 127489, 127490, 127543, 127542, 127535, 127568,
                        127545, 127514, 127538, 127569, 127544, 127540, 127539, 12951, 12953, 127546, 127541, 128308,
                        128992, 128993, 128994, 128309, 128995, 128996, 9899, 9898, 128997, 128999, 129000, 129001,
                        128998, 129002, 129003, 11035, 11036, 9724, 9723, 9726, 9725, 9642, 9643, 128310, 128311,
                        128312, 128313, 128314, 128315, 128160, 128280, 128307, 128306};

            }

        } catch (Exception e) {
            // If filling the lists fails, the arrays stay null and opening a category can only
            // fail and be logged.
            logger.logError(logTag, "onCreate-onCargoEmojis", e);
        }
        try {
            synchronized (this) {
                try {
                    // setTheme only takes effect if called before super.onCreate and before any
                    // view exists, which is why options are read here.
                    loadOptions();
                    if (!whiteSendIcon) {
                        setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
                    }

                } catch (Exception e2) {
                    logger.logError(logTag, "onCreate Tema", e2);

                }
                // Called even if options or theme failed, so the activity is always set up by its
                // superclass.
                super.onCreate(icicle);
                try {
                    // requestWindowFeature must run before setContentView; afterwards Android
                    // throws.
                    requestWindowFeature(Window.FEATURE_NO_TITLE);
                    setContentView(R.layout.pant_teclado_emoji);
                    hostActivity = this;
                    // The launching intent must carry extras with "parametro_1"; without extras
                    // this throws, and the catch below skips the rest of the setup.
                    notificationId = getIntent().getExtras().getInt("parametro_1");
                    // Counts are loaded before the first page is chosen, since an empty map
                    // decides which page opens.
                    loadUsedEmojis();
                    ImageButton imageButtonCaractSelecc = (ImageButton) findViewById(R.id.imageButtonPantTecladoEmojiCaractSelecc);
                    imageButtonCaractSelecc.setOnClickListener(emojiClickListener);
                    // With no saved history the most-used page would be empty, so the people page
                    // opens and categoryIndex is set to match; otherwise it stays 0 for the
                    // most-used page.
                    if (usedEmojiCounts.isEmpty()) {
                        imageButtonCaractSelecc.setImageResource(R.drawable.icono_teclado_emoji_personas);
                        loadEmojiCategory(peopleEmojis);
                        categoryIndex = 1;
                    } else {
                        imageButtonCaractSelecc.setImageResource(R.drawable.icono_teclado_emoji_usados);
                        loadRecentEmojis();
                    }
                    ImageButton imageButtonBorrar = (ImageButton) findViewById(R.id.imageButtonPantTecladoEmojiBorrar);
                    imageButtonBorrar.setOnClickListener(emojiClickListener);
                    ImageButton imageButtonEspacio = (ImageButton) findViewById(R.id.imageButtonPantTecladoEmojiEspacio);
                    imageButtonEspacio.setOnClickListener(emojiClickListener);
                    ImageView imageViewEnvi = (ImageView) findViewById(R.id.imageViewPantTecladoEmojiEnviar);
                    imageViewEnvi.setOnClickListener(emojiClickListener);
                    // Only the icon changes here; the theme choice for the same flag was already
                    // made before super.onCreate.
                    if (whiteSendIcon) {
                        imageViewEnvi.setImageResource(R.mipmap.icono_teclado_enviar_blanco);
                    }
                    EmojiAppCompatTextView textViewEmojiTexto = (EmojiAppCompatTextView) findViewById(R.id.textViewPantTecladoEmoji);
                    // The typed-text view uses the same size as the keys, so text and keys look
                    // alike.
                    textViewEmojiTexto.setTextSize(emojiTextSize);

                } catch (Exception e2) {
                    logger.logError(logTag, "onCreate Conf", e2);
                }
            }
        } catch (Exception e) {
            logger.logError(logTag, "onCreate", e);
        }
    }

}

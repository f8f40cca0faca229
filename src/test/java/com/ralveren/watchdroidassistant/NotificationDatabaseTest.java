package com.ralveren.watchdroidassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// La tabla Notificaciones tal como la leen las pantallas: cada columna, la fila que falta, borrados, limite y orden.
@RunWith(RobolectricTestRunner.class)
public class NotificationDatabaseTest {

    /**
     * One handle per test instance, closed after each test by close().
     */
    private final NotificationDatabase database = new NotificationDatabase(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        database.close();
    }

    /**
     * Empty replies and icons. This is the case that stores no icon and has no responses.
     */
    private int insert(String key) {
        return database.insertNotification(key, "com.whatsapp", "", "", "", "Ana", "Hola");
    }

    @Test
    public void insertedRowIsReadByItsIdWithEveryColumnFilled() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String icon = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
        String replies = Base64.encodeToString("Si;No".getBytes(), Base64.DEFAULT);

        // A first row, so the tested id is 2: ids start at 1 and follow insertion order.
        insert("0|com.otro|1|null|0");
        int id = database.insertNotification("0|com.whatsapp|7|null|0", "com.whatsapp", replies, icon, icon, "Ana", "Hola");
        assertEquals(2, id);

        StoredNotification item = database.getNotification(id);
        assertEquals(id, item.id);
        assertEquals("0|com.whatsapp|7|null|0", item.key);
        assertEquals("com.whatsapp", item.packageName);
        assertEquals(replies, item.replyId);
        assertNotNull(item.icon);
        assertNotNull(item.packageIcon);
        assertEquals("Ana", item.sender);
        assertEquals("Hola", item.message);
        // True here with replies set. The next test shows it is false when replies are empty.
        assertTrue(database.hasResponses(id));
        assertEquals(id, database.getNotification(id).id);
    }

    @Test
    public void missingRowIsAnEmptyItemWithoutIcons() {
        int id = insert("clave");
        assertNull(database.getNotification(id).icon);
        assertEquals(false, database.hasResponses(id));

        // An id past the last row still returns an item, with null fields rather than null.
        StoredNotification missing = database.getNotification(id + 1);
        assertNull(missing.key);
    }

    @Test
    public void deletesByKeyByIdAndAll() {
        int first = insert("descartada");
        int second = insert("otra");
        // A duplicate key. deleteByKey removes every row with that key (ids 1 and 3) and leaves
        // the rest newest first.
        insert("descartada");
        int fourth = insert("ultima");

        database.deleteByKey("descartada");
        assertEquals(Arrays.asList(fourth, second), database.getIds());

        database.deleteNotification(second);
        assertNull(database.getNotification(second).key);
        // Deleted rows read like missing ones.
        assertNull(database.getNotification(first).key);

        database.deleteAll();
        assertTrue(database.getItems().isEmpty());
    }

    @Test
    public void limitedListIsNewestFirstWithIdsInTheSameOrder() {
        for (int i = 0; i < 5; i++) {
            insert("n" + i);
        }
        // Only the newest 3 of the 5 rows are kept. Ids run one ahead of the loop index, so id 5
        // holds key "n4".
        database.setLimit(3);

        List<Integer> ids = database.getIds();
        List<StoredNotification> items = database.getItems();
        assertEquals(Arrays.asList(5, 4, 3), ids);
        assertEquals(3, items.size());
        for (int i = 0; i < ids.size(); i++) {
            assertEquals((int) ids.get(i), items.get(i).id);
        }
        assertEquals("n4", items.get(0).key);
    }
}

/*
 * Exercises the history content provider through the application's ContentResolver under
 * Robolectric, and its database helper directly. The row helper builds a history record, and query
 * reads it back through a fixed three-column projection. Tests insert at the collection URI,
 * update by the row URI that insert returned, and delete by selection. They also check that a
 * second insert with an existing serial leaves a single row with a new id, that an upgrade leaves
 * the table empty, and that inserting at a row URI throws.
 */
package com.drasavik.flashshare.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlashShareProviderTest {

    /**
     * Builds a history row keyed by serial; username and direction are fixed, and filepath is
     * derived from filename, so "a.txt" gives "/sdcard/FlaShare/a.txt".
     */
    private static ContentValues row(String serial, String filename, int result) {
        ContentValues values = new ContentValues();
        values.put("serial", serial);
        values.put("username", "peer");
        values.put("direction", 1);
        values.put("result", result);
        values.put("filename", filename);
        values.put("filepath", "/sdcard/FlaShare/" + filename);
        return values;
    }

    /**
     * The projection fixes the column indexes the assertions use: 0 is serial, 1 filename, 2
     * result; with no selection or sort order, rows come in the provider's default order.
     */
    private static Cursor query(ContentResolver resolver, Uri uri) {
        return resolver.query(uri, new String[] {"serial", "filename", "result"}, null, null, null);
    }

    @Test
    public void historyRowsAreInsertedQueriedUpdatedAndDeleted() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri first = resolver.insert(HistUri.HIST_URI, row("s1", "a.txt", 0));
        resolver.insert(HistUri.HIST_URI, row("s2", "b.txt", 0));

        Cursor all = query(resolver, HistUri.HIST_URI);
        assertEquals(2, all.getCount());
        all.moveToFirst();
        // After inserting s1 then s2, the first row must be "s2", so the default order has to put
        // the later insert first.
        assertEquals("s2", all.getString(0));
        all.close();

        ContentValues done = new ContentValues();
        done.put("result", 1);
        // Update on the row URI from the first insert touches only that row; only result changes,
        // and filename stays as inserted.
        assertEquals(1, resolver.update(first, done, null, null));
        Cursor one = query(resolver, first);
        assertTrue(one.moveToFirst());
        assertEquals("a.txt", one.getString(1));
        assertEquals(1, one.getInt(2));
        one.close();

        // Delete by selection at the collection URI removes s2's row, so one row, s1, remains.
        assertEquals(1, resolver.delete(HistUri.HIST_URI, "serial=?", new String[] {"s2"}));
        assertEquals(1, query(resolver, HistUri.HIST_URI).getCount());
    }

    @Test
    public void sameSerialReplacesItsRow() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri first = resolver.insert(HistUri.HIST_URI, row("s1", "a.txt", 0));
        // The second insert reuses serial s1 with result 2.
        Uri second = resolver.insert(HistUri.HIST_URI, row("s1", "a.txt", 2));
        // A different id plus a single remaining row carrying result 2 shows that the old row was
        // replaced, not updated in place.
        assertTrue(ContentUris.parseId(second) != ContentUris.parseId(first));
        Cursor all = query(resolver, HistUri.HIST_URI);
        assertEquals(1, all.getCount());
        all.moveToFirst();
        assertEquals(2, all.getInt(2));
        all.close();
    }

    @Test
    public void upgradeDropsAndRecreatesTheTable() {
        // The helper works on its own database file, "old.db", apart from the provider's database.
        HistDatabaseHelper helper = new HistDatabaseHelper(RuntimeEnvironment.getApplication(), "old.db");
        SQLiteDatabase db = helper.getWritableDatabase();
        db.insert("hist", null, row("s1", "a.txt", 0));
        // Runs the upgrade from version 1 to 2 directly on an open database that holds one row.
        helper.onUpgrade(db, 1, 2);
        // insert returns the new row id; getting 1 rather than 2 shows that the table was
        // recreated empty.
        assertEquals(1, db.insert("hist", null, row("s2", "b.txt", 0)));
        db.close();
    }

    @Test(expected = IllegalArgumentException.class)
    public void insertOnARowUriIsRefused() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A row URI with id 1 appended; only the collection URI accepts inserts, so this must
        // throw IllegalArgumentException.
        resolver.insert(ContentUris.withAppendedId(HistUri.HIST_URI, 1), row("s1", "a.txt", 0));
    }
}

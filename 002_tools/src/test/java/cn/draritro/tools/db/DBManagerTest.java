/*
 * Tests DBManager, a shared manager reached through getInstance and pointed by init at a database
 * file and version. Tables are built from model classes, and rows go in as ContentValues keyed by
 * field name and come back as filled model objects. Each test gets its own file name. The upgrade
 * test calls init again on the same file with a higher version and then calls createTable with a
 * wider class, expecting the old rows to stay and the new columns to work.
 */
package cn.draritro.tools.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    /**
     * V1.Book and V2.Book share a simple name and must map to one table, because the upgrade test
     * reads a row written through V1.Book back through V2.Book.
     */
    public static class V1 {
        public static class Book {
            int id;
            String title;
            double price;
            String isbn13;
        }
    }

    public static class V2 {
        public static class Book {
            int id;
            String title;
            double price;
            String isbn13;
            /**
             * This is the column V2 adds; a row stored before the upgrade reads back here as 0.
             */
            int pages;
            // A part of an existing column's name.
            String isbn;
        }
    }

    /**
     * Fills only the id, title and price keys, so rows made here leave isbn13 unset.
     */
    private static ContentValues book(int id, String title, double price) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("title", title);
        values.put("price", price);
        return values;
    }

    @Test
    public void tableFromModelClassKeepsRows() {
        // Every test gets the same instance, so init is what ties it to this test's file name and
        // version.
        DBManager db = DBManager.getInstance();
        db.init(RuntimeEnvironment.getApplication(), "books.db", 1);
        db.createTable(V1.Book.class, "id");
        // Both insert outcomes come back as a boolean, so the duplicate key below yields false
        // rather than an exception.
        assertTrue(db.insert(V1.Book.class, book(1, "Dune", 9.5)));
        assertTrue(db.insert(V1.Book.class, book(2, "Emma", 4.25)));
        // The primary key is unique.
        assertFalse(db.insert(V1.Book.class, book(2, "Again", 1)));

        List<V1.Book> all = db.queryAll(V1.Book.class);
        assertEquals(2, all.size());
        // The key value is passed as a string; the result is a new Book filled from the matching
        // row, or null when there is none, as checked below.
        V1.Book emma = db.queryByPrimaryKey(V1.Book.class, "id", "2");
        assertEquals("Emma", emma.title);
        assertEquals(4.25, emma.price, 0);

        ContentValues change = new ContentValues();
        change.put("title", "Emma, revised");
        assertTrue(db.updateByPrimaryKey(V1.Book.class, change, "id", "2"));
        assertEquals("Emma, revised", db.<V1.Book>queryByPrimaryKey(V1.Book.class, "id", "2").title);

        assertTrue(db.deleteByPrimaryKey(V1.Book.class, "id", "1"));
        assertNull(db.queryByPrimaryKey(V1.Book.class, "id", "1"));
        assertEquals(1, db.queryAll(V1.Book.class).size());
        // Once the table is dropped, queryAll gives an empty list instead of throwing.
        assertTrue(db.deleteTable(V1.Book.class));
        assertTrue(db.queryAll(V1.Book.class).isEmpty());
        // Every cursor has been closed.
        assertEquals(Collections.emptyList(), ShadowCloseGuard.getErrors());
    }

    @Test
    public void failedStatementsStillEndTheirTransaction() {
        DBManager db = DBManager.getInstance();
        db.init(RuntimeEnvironment.getApplication(), "shelf.db", 1);
        // deleteTable answers false, not an exception, for a class that has no table.
        db.createTable(V1.Book.class, "id");
        // No table is named after the test class.
        assertFalse(db.deleteTable(DBManagerTest.class));
        try {
            // The where clause names a column the table lacks, so SQLite throws; the insert and
            // query that follow only pass if the failed delete still ended its transaction.
            db.delete(V1.Book.class, "shelf = 1", null);
            fail();
        } catch (SQLiteException expected) {
        }
        assertTrue(db.insert(V1.Book.class, book(1, "Dune", 9.5)));
        assertEquals(1, db.queryAll(V1.Book.class).size());
    }

    @Test
    public void upgradeAddsTheNewField() {
        DBManager db = DBManager.getInstance();
        db.init(RuntimeEnvironment.getApplication(), "library.db", 1);
        db.createTable(V1.Book.class, "id");
        assertTrue(db.insert(V1.Book.class, book(1, "Dune", 9.5)));

        // Same file with version 2, so opening it takes the upgrade path; the createTable call
        // after it must add pages and isbn and keep the row written under version 1.
        db.init(RuntimeEnvironment.getApplication(), "library.db", 2);
        db.createTable(V2.Book.class, "id");
        V2.Book dune = db.queryByPrimaryKey(V2.Book.class, "id", "1");
        assertEquals("Dune", dune.title);
        assertEquals(0, dune.pages);

        ContentValues withPages = book(2, "Emma", 4.25);
        withPages.put("pages", 474);
        // isbn is contained in the existing column name isbn13, so this checks that it became a
        // separate column that stores and returns its own value.
        withPages.put("isbn", "0141439580");
        assertTrue(db.insert(V2.Book.class, withPages));
        V2.Book emma = db.queryByPrimaryKey(V2.Book.class, "id", "2");
        assertEquals(474, emma.pages);
        assertEquals("0141439580", emma.isbn);
    }
}

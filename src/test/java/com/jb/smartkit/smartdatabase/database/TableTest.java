/*
 * Tests Table's raw where-text helpers, a model whose only column is its key, and the having
 * template of a reference. setUp registers both models in a database file, reads Note's table from
 * the cache, and inserts notes with texts a, b and c. Each test then checks results against those
 * rows.
 */
package com.jb.smartkit.smartdatabase.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;
import com.jb.smartkit.smartdatabase.annotations.datasmart.TableName;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Table's where-text helpers, the having form of a reference and a model of keys only. */
@RunWith(RobolectricTestRunner.class)
public class TableTest {

    /** Keys only. */
    @TableName("tags")
    static class Tag extends SmartModel {
        @Column(value = "name", primaryKey = true) String name;
    }

    @TableName("notes")
    static class Note extends SmartModel {
        @Column(value = "id", primaryKey = true) int id;
        @Column("text") String text;
        @Column("tag") Tag tag;
    }

    private Table notes;

    @Before
    public void setUp() {
        SmartQuery.initDatabase(RuntimeEnvironment.getApplication(), "table.db", Tag.class, Note.class);
        notes = Table.DATABASE_TABLES_CACHE.get(Note.class);
        for (String text : Arrays.asList("a", "b", "c")) {
            Note note = new Note();
            note.text = text;
            note.insert();
        }
    }

    @Test
    public void whereTextFiltersCountExistsAndDelete() {
        assertEquals(2, notes.countWhere("text IN ('a', 'b')"));
        assertTrue(notes.exists("text = 'c'"));
        assertFalse(notes.exists("text = 'd'"));
        // Returns the number of rows removed, so only b and c remain and countAll gives 2.
        assertEquals(1, notes.deleteByWhere("text = 'a'"));
        assertEquals(2, notes.countAll());
    }

    @Test
    public void modelOfKeysOnlyIsUpdatedByItsKeys() {
        Tag tag = new Tag();
        tag.name = "red";
        assertTrue(tag.insert());
        assertTrue(tag.update());
        tag.name = "blue";
        // Update matches the row by key: no stored row has key blue, so nothing changes and false
        // comes back.
        assertFalse(tag.update());
    }

    @Test
    public void havingFormOfReferenceHoldsKeyValue() {
        String having = notes.foreignKeysMap.get("tag").getForeignColumnsForHaving(Condition.Type.EQUAL);
        // The template holds a format placeholder; filling it with red gives the Tag key column
        // under the tag_ prefix.
        assertEquals("tag_name = 'red'", String.format(having, "red"));
    }
}

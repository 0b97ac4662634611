/*
 * Checks queries over a fixed set of rows: each test registers the tables and inserts four novels
 * whose writers are inserted with them. Ann wrote Dune with 400 pages and Gatsby with 100, Bob
 * wrote Emma with 300, and Cid wrote Faust with 200. Ann and Cid are active, and Bob is not. The
 * tests cover filters, ordering, limits, sub-selects, grouping, cursors, distinct, joins, update
 * and delete queries, and their background forms.
 */
package com.jb.smartkit.smartdatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jb.smartkit.smartdatabase.Models.Novel;
import com.jb.smartkit.smartdatabase.Models.Shelf;
import com.jb.smartkit.smartdatabase.Models.Writer;
import com.jb.smartkit.smartdatabase.database.Limit;
import com.jb.smartkit.smartdatabase.database.Query;
import com.jb.smartkit.smartdatabase.database.Select;
import com.jb.smartkit.smartdatabase.database.SmartCursor;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/** Select, cursor, join, delete and update queries. */
@RunWith(RobolectricTestRunner.class)
public class QueryTest {

    /**
     * The writers and novels that setUp creates, kept so that the tests can compare ids and pass
     * models as query values.
     */
    private Writer ann;
    private Writer bob;
    private Writer cid;
    private Novel dune;
    private Novel emma;
    private Novel faust;
    private Novel gatsby;

    @Before
    public void setUp() {
        Models.init();
        ann = new Writer("Ann", new Date(1000), true);
        bob = new Writer("Bob", new Date(2000), false);
        cid = new Writer("Cid", new Date(3000), true);
        dune = new Novel("Dune", 400, ann);
        emma = new Novel("Emma", 300, bob);
        faust = new Novel("Faust", 200, cid);
        gatsby = new Novel("Gatsby", 100, ann);
        // Ann is the writer of two novels, yet the tests expect only three writers in total, so
        // she is stored once.
        for (Novel novel : Arrays.asList(dune, emma, faust, gatsby))
            novel.insert();
    }

    private static List<String> titles(List<Novel> novels) {
        List<String> titles = new LinkedList<>();
        for (Novel novel : novels)
            titles.add(novel.title);
        return titles;
    }

    private static List<String> names(List<Writer> writers) {
        List<String> names = new LinkedList<>();
        for (Writer writer : writers)
            names.add(writer.name);
        return names;
    }

    @Test
    public void selectFiltersOrdersAndLimits() {
        // pages above 150 keeps Dune, Emma and Faust, the IN list drops Emma, and ordering by
        // pages gives Faust 200 then Dune 400; an offset of -1 means no offset, and the limit of 5
        // is never reached.
        List<Novel> novels = Query.select(Novel.class)
                .whereGrater("pages", 150)
                .whereIn("title", Arrays.asList("Dune", "Faust", "Gatsby"))
                .orderBy("pages")
                .limit(new Limit(-1, 5))
                .findList();

        assertEquals(Arrays.asList("Faust", "Dune"), titles(novels));
        assertEquals(cid.id, novels.get(0).writer.id);
    }

    @Test
    public void selectComparesBooleansDatesAndLikePatterns() {
        // active true gives Ann and Cid, and born up to Date(2000) includes Bob's equal date,
        // giving Ann and Bob.
        assertEquals(Arrays.asList("Ann", "Cid"),
                names(Query.select(Writer.class).whereEqual("active", true).orderBy("name").findList()));
        assertEquals(Arrays.asList("Ann", "Bob"),
                names(Query.select(Writer.class).whereLessOrEqual("born", new Date(2000)).orderBy("name").findList()));
        // Em matches the start of Emma, ust the end of Faust, and tsb the inside of Gatsby.
        assertEquals(Arrays.asList("Emma"), titles(Query.select(Novel.class).whereStartsLike("title", "Em").findList()));
        assertEquals(Arrays.asList("Faust"), titles(Query.select(Novel.class).whereEndsLike("title", "ust").findList()));
        assertEquals(Arrays.asList("Gatsby"), titles(Query.select(Novel.class).whereLike("title", "tsb").findList()));
    }

    @Test
    public void limitWithOffsetSkipsRows() {
        // Ordered by pages the rows are Gatsby, Faust, Emma, Dune; offset 1 skips Gatsby and limit
        // 2 keeps Faust and Emma.
        List<Novel> novels = Query.select(Novel.class).orderBy("pages").limit(new Limit(1, 2)).findList();
        assertEquals(Arrays.asList("Faust", "Emma"), titles(novels));
    }

    @Test
    public void selectBySubSelectAndByListOfModels() {
        // The sub-select yields the id of the only inactive writer, Bob, so only Emma matches.
        List<Novel> bySubSelect = Query.select(Novel.class)
                .whereIn("writer", Query.select(Writer.class, "id").whereEqual("active", false))
                .findList();
        // A list of models is used as the values of an IN test; Bob and Cid give Emma and Faust.
        List<Novel> byModels = Query.select(Novel.class)
                .whereIn("writer_id", Arrays.asList(bob, cid))
                .orderBy("title")
                .findList();

        assertEquals(Arrays.asList("Emma"), titles(bySubSelect));
        assertEquals(Arrays.asList("Emma", "Faust"), titles(byModels));
        assertEquals(Arrays.asList("Emma"), titles(Query.select(Novel.class)
                .whereEqual("writer", Query.select(Writer.class, "id").whereEqual("name", "Bob"))
                .findList()));
    }

    @Test
    public void modelValueSharesReferenceOnlyWhenEqual() {
        // Ann's id matches Dune and Gatsby, so the negated test leaves Emma and Faust.
        List<Novel> others = Query.select(Novel.class).whereNotEqual("writer", ann).orderBy("title").findList();
        List<Novel> anns = Query.select(Novel.class).whereEqual("writer", ann).findList();

        assertEquals(Arrays.asList("Emma", "Faust"), titles(others));
        assertEquals(bob.id, others.get(0).writer.id);
        assertEquals(cid.id, others.get(1).writer.id);
        assertEquals(2, anns.size());
        assertEquals(ann.id, anns.get(0).writer.id);
        // Both of Ann's novels must share one Writer instance for the same key.
        assertSame(anns.get(0).writer, anns.get(1).writer);
    }

    @Test
    public void groupByWithHavingOnModelValue() {
        // Grouping by writer joins Ann's two novels into one row, and the having clause drops it,
        // leaving Bob's Emma and Cid's Faust.
        List<Novel> novels = Query.select(Novel.class)
                .groupBy("writer")
                .havingNotEqual("writer", ann)
                .orderBy("title")
                .findList();

        assertEquals(Arrays.asList("Emma", "Faust"), titles(novels));
        assertEquals(bob.id, novels.get(0).writer.id);
        assertEquals(cid.id, novels.get(1).writer.id);
    }

    @Test
    public void listsRefuseQueryOfOnlySomeColumns() {
        // A select of only the title cannot fill whole models, so both list methods must throw.
        Select<Novel> select = Query.select(Novel.class, "title");
        assertThrows(RuntimeException.class, select::findList);
        assertThrows(RuntimeException.class, select::findListWithJoin);
    }

    @Test
    public void cursorReadsByNameIndexAndReference() {
        SmartCursor cursor = Query.select(Novel.class).whereEqual("title", "Dune").findCursor();
        assertTrue(cursor.moveToFirst());
        assertEquals("Dune", cursor.getString("title"));
        // The columns follow the declared field order id, title, pages, so index 2 reads Dune's
        // 400 pages.
        assertEquals(400, cursor.getInt(2));
        // Gives a Writer that holds only the key stored in the writer column.
        Writer writer = cursor.getReferenceWithoutData("writer", 0);
        assertEquals(ann.id, writer.id);
        // Dune's shelf column is null, so no reference is built.
        assertNull(cursor.getReferenceWithoutData("shelf", 0));
        cursor.close();

        // A cursor over just two columns still reads born back as a Date.
        SmartCursor born = Query.select(Writer.class, "name", "born").whereEqual("active", false).findCursor();
        assertTrue(born.moveToFirst());
        assertEquals("Bob", born.getString("name"));
        assertEquals(new Date(2000), born.getDate("born"));
        assertEquals(1, born.getCount());
        born.close();
    }

    @Test
    public void distinctDropsRepeatedRows() {
        // The writer column holds Ann, Ann, Bob and Cid, so distinct leaves 3 rows.
        SmartCursor cursor = Query.select(Novel.class, true, "writer").findCursor();
        assertEquals(3, cursor.getCount());
        cursor.close();
    }

    @Test
    public void joinHandsJoinedRowsSharedByKey() {
        // The join keeps only active writers, so Emma drops out and Dune, Faust and Gatsby remain
        // in title order.
        Select<Novel> select = Query.select(Novel.class)
                .join(Query.select(Writer.class).whereEqual("active", true), "writer")
                .orderBy("title");
        int writerIndex = select.getJoinIndex("writer");

        List<Select.QueryPacket<Novel>> packets = select.findListWithJoin();

        assertEquals(3, packets.size());
        assertEquals("Dune", packets.get(0).getMainObject().title);
        Writer first = packets.get(0).getJoinObject(writerIndex);
        Writer second = packets.get(1).getJoinObject(writerIndex);
        Writer third = packets.get(2).getJoinObject(writerIndex);
        assertEquals("Ann", first.name);
        assertEquals("Cid", second.name);
        // Dune and Gatsby both join Ann and must get the same object, while Cid's row gets a
        // different one.
        assertSame(first, third);
        assertNotSame(first, second);
    }

    @Test
    public void deleteQueryRemovesMatchingRows() {
        // Ann's Dune and Gatsby match, so 2 rows go.
        int deleted = Query.delete(Novel.class).whereEqual("writer", ann).delete();

        assertEquals(2, deleted);
        assertEquals(Arrays.asList("Emma", "Faust"),
                titles(Query.select(Novel.class).orderBy("title").findList()));
    }

    @Test
    public void updateQuerySetsValuesOfMatchingRows() {
        // Ann's two novels move to Bob and get 999 pages, so Bob then has Dune, Emma and Gatsby.
        int updated = Query.update(Novel.class)
                .set("writer", bob)
                .set("pages", 999)
                .whereEqual("writer", ann)
                .update();
        // Ann and Cid become inactive; Bob already was, so all three writers are then inactive.
        int writers = Query.update(Writer.class)
                .set("active", false)
                .set("born", new Date(5000))
                .whereIn("name", Arrays.asList("Ann", "Cid"))
                .update();

        assertEquals(2, updated);
        assertEquals(2, writers);
        assertEquals(Arrays.asList("Dune", "Emma", "Gatsby"),
                titles(Query.select(Novel.class).whereEqual("writer", bob).orderBy("title").findList()));
        assertEquals(2, Query.select(Novel.class).whereEqual("pages", 999).findList().size());
        assertEquals(Arrays.asList("Ann", "Bob", "Cid"),
                names(Query.select(Writer.class).whereEqual("active", false).orderBy("name").findList()));
        assertEquals(2, Query.select(Writer.class).whereEqual("born", new Date(5000)).findList().size());

        Shelf shelf = new Shelf();
        // A key that contains a quote must survive being written as a reference value by an update
        // query.
        shelf.code = "O'Brien";
        shelf.insert();
        assertEquals(1, Query.update(Novel.class).set("shelf", shelf).whereEqual("title", "Dune").update());
        assertEquals("O'Brien", Query.select(Novel.class).whereEqual("title", "Dune").findList().get(0).shelf.code);
    }

    @Test
    public void backgroundJobsReportOnMainLooper() throws Exception {
        final List<Object> results = new ArrayList<>();
        final List<Boolean> onMain = new ArrayList<>();

        Query.select(Novel.class).whereEqual("writer", ann).orderBy("title").findInBackground(result -> {
            onMain.add(Looper.myLooper() == Looper.getMainLooper());
            results.add(titles(result));
        });
        // The callback has not run yet, because it waits on the main looper until awaitResults
        // lets that looper run.
        assertTrue(results.isEmpty());
        Models.awaitResults(results, 1);
        Query.select(Novel.class).join(Query.select(Writer.class), "writer").whereEqual("title", "Emma")
                .findWithJoinInBackground(result -> {
                    onMain.add(Looper.myLooper() == Looper.getMainLooper());
                    // This select has a single join, so its index is 0; Emma's writer is Bob.
                    results.add(((Writer) result.get(0).getJoinObject(0)).name);
                });
        Models.awaitResults(results, 2);
        // The count arrives as a long, which is why the expected list below holds 2L rather than
        // 2.
        Query.update(Novel.class).set("pages", 1).whereEqual("writer", ann).updateInBackground(count -> {
            onMain.add(Looper.myLooper() == Looper.getMainLooper());
            results.add(count);
        });
        Models.awaitResults(results, 3);
        // After the update, only Ann's two novels have 1 page, so the delete removes 2 rows.
        Query.delete(Novel.class).whereEqual("pages", 1).deleteInBackground(count -> {
            onMain.add(Looper.myLooper() == Looper.getMainLooper());
            results.add(count);
        });
        Models.awaitResults(results, 4);

        assertEquals(Arrays.asList(Arrays.asList("Dune", "Gatsby"), "Bob", 2L, 2L), results);
        assertFalse(onMain.contains(false));
        // Only Bob's and Cid's novels are left.
        assertEquals(Arrays.asList("Emma", "Faust"), titles(Query.select(Novel.class).orderBy("title").findList()));
    }
}

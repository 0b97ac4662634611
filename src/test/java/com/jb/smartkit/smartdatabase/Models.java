/*
 * Declares the models the tests register, each with a different kind of key: int, String, long
 * with two references, a key made of a number and a reference, two ints, and a Date. init
 * registers all of them in the file library.db. awaitResults lets the tests wait for callbacks
 * that background jobs post to the main looper.
 */
package com.jb.smartkit.smartdatabase;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;
import com.jb.smartkit.smartdatabase.annotations.datasmart.TableName;
import com.jb.smartkit.smartdatabase.database.SmartModel;
import com.jb.smartkit.smartdatabase.database.SmartQuery;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

/** Models the tests register, as an app would. */
final class Models {

    @TableName("writers")
    static class Writer extends SmartModel {
        @Column(value = "id", primaryKey = true) int id;
        @Column("name") String name;
        @Column("born") Date born;
        @Column("active") boolean active;

        /**
         * Tests use this constructor to build an empty model and set only its key before fetch.
         */
        Writer() {
        }

        Writer(String name, Date born, boolean active) {
            this.name = name;
            this.born = born;
            this.active = active;
        }
    }

    /** String key: generated as a UUID. */
    @TableName("shelves")
    static class Shelf extends SmartModel {
        @Column(value = "code", primaryKey = true) String code;
        @Column("label") String label;
    }

    @TableName("novels")
    static class Novel extends SmartModel {
        @Column(value = "id", primaryKey = true) long id;
        @Column("title") String title;
        @Column("pages") int pages;
        /**
         * A reference column; the tests set it to a saved or unsaved writer, or to null.
         */
        @Column("writer") Writer writer;
        /**
         * Left null unless a test sets it, which lets the tests check how a null reference is
         * stored and read.
         */
        @Column("shelf") Shelf shelf;

        Novel() {
        }

        Novel(String title, int pages, Writer writer) {
            this.title = title;
            this.pages = pages;
            this.writer = writer;
        }
    }

    /** Key made of an own column and a reference. */
    @TableName("editions")
    static class Edition extends SmartModel {
        @Column(value = "number", primaryKey = true) int number;
        /**
         * A primary key part that is itself a reference, so the row is found by this novel's key
         * together with number.
         */
        @Column(value = "novel", primaryKey = true) Novel novel;
        @Column("copies") int copies;
    }

    /** Two numeric keys. */
    @TableName("cells")
    static class Cell extends SmartModel {
        @Column(value = "x", primaryKey = true) int x;
        @Column(value = "y", primaryKey = true) int y;
        @Column("content") String content;

        Cell() {
        }

        Cell(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /** Date key: generated from the time. */
    @TableName("events")
    static class Event extends SmartModel {
        @Column(value = "at", primaryKey = true) Date at;
        @Column("note") String note;
    }

    static void init() {
        // initDatabase builds every table before it prepares any, and the list holds every class
        // that another model refers to.
        SmartQuery.initDatabase(RuntimeEnvironment.getApplication(), "library.db",
                Writer.class, Shelf.class, Novel.class, Edition.class, Cell.class, Event.class);
    }

    /** Lets the paused main looper run posted callbacks until the list holds count results. */
    static void awaitResults(List<?> results, int count) throws InterruptedException {
        // Ten seconds gives background jobs time to finish before the wait gives up.
        long end = System.currentTimeMillis() + 10000;
        while (results.size() < count && System.currentTimeMillis() < end) {
            // The sleep gives worker threads time to post, and idle then runs everything posted to
            // the main looper so far.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After a timeout the test fails and shows the results that did arrive.
        assertTrue("callbacks arrived: " + results, results.size() >= count);
    }

    private Models() {
    }
}

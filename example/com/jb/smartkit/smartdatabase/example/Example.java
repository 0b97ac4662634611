/*
 * Plays a small app against a fresh database file: it registers the author and book models, stores
 * three books, renames one, and reads back the books from 1816 on joined with their authors. It
 * then deletes one author's books and prints the rest. Each step prints its result to standard
 * output, so the order of calls matters: later reads see the rows that earlier inserts, the update
 * and the delete left behind.
 */
package com.jb.smartkit.smartdatabase.example;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;
import com.jb.smartkit.smartdatabase.annotations.datasmart.TableName;
import com.jb.smartkit.smartdatabase.database.Query;
import com.jb.smartkit.smartdatabase.database.Select;
import com.jb.smartkit.smartdatabase.database.SmartModel;
import com.jb.smartkit.smartdatabase.database.SmartQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays an app that keeps authors and their books. Run it with
 * {@code mvn -B -q test -Dtest=Example}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @TableName("authors")
    public static class Author extends SmartModel {
        @Column(value = "id", primaryKey = true) int id;
        @Column("name") String name;
    }

    @TableName("books")
    public static class Book extends SmartModel {
        @Column(value = "id", primaryKey = true) long id;
        @Column("title") String title;
        @Column("year") int year;
        /**
         * A column whose type is another model holds a reference to that model's row rather than
         * plain data.
         */
        @Column("author") Author author;
    }

    private static Book book(String title, int year, Author author) {
        Book book = new Book();
        book.title = title;
        book.year = year;
        book.author = author;
        return book;
    }

    @Test
    public void run() throws Exception {
        // Must run before any insert or query, because it creates the tables and registers both
        // model classes.
        SmartQuery.initDatabase(RuntimeEnvironment.getApplication(), "example.db", Author.class, Book.class);

        Author austen = new Author();
        austen.name = "Jane Austen";
        Author herbert = new Author();
        herbert.name = "Frank Herbert";
        // inserting a book inserts its unsaved author first
        book("Emma", 1815, austen).insert();
        book("Persuasion", 1817, austen).insert();
        Book dune = book("Dune", 1964, herbert);
        dune.insert();
        System.out.println("inserted " + dune.toJSON());

        dune.title = "Dune (first edition)";
        // Prints what update returns; the tests treat it as a boolean.
        System.out.println("updated: " + dune.update());

        // With Emma 1815, Persuasion 1817 and Dune 1964, the bound 1816 keeps Persuasion and Dune,
        // and ordering by year prints Persuasion first.
        Select<Book> query = Query.select(Book.class)
                .whereGraterOrEqual("year", 1816)
                .join(Query.select(Author.class), "author")
                .orderBy("year");
        // The index picks this join's author out of each row that findListWithJoin returns.
        int author = query.getJoinIndex("author");
        for (Select.QueryPacket<Book> row : query.findListWithJoin()) {
            Author writer = row.getJoinObject(author);
            System.out.println("read back: " + row.getMainObject().title + " (" + row.getMainObject().year
                    + ") by " + writer.name);
        }

        // Prints the number of deleted rows; Emma and Persuasion are the two rows that match here.
        System.out.println("deleted books of " + austen.name + ": "
                + Query.delete(Book.class).whereEqual("author", austen).delete());
        for (Book book : Query.select(Book.class).findList()) {
            // A book read by a plain select carries an author that may hold only its key, so it is
            // filled before its name is printed.
            book.author.fetchIfEmpty();
            System.out.println("left: " + book.title + " by " + book.author.name);
        }
    }
}

/*
 * Checks single-model operations against the tables that Models.init registers before each test:
 * keys that continue after a restart, generated keys, insertion of unsaved references, update,
 * delete, fetch, toJSON and equality. The send tests start a local HTTP server on a free port,
 * which records the request it receives. Reply collects each callback result and notes whether it
 * ran on the main looper. Models.awaitResults runs that looper until the expected number of
 * results has arrived.
 */
package com.jb.smartkit.smartdatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jb.smartkit.smartdatabase.Models.Cell;
import com.jb.smartkit.smartdatabase.Models.Edition;
import com.jb.smartkit.smartdatabase.Models.Event;
import com.jb.smartkit.smartdatabase.Models.Novel;
import com.jb.smartkit.smartdatabase.Models.Shelf;
import com.jb.smartkit.smartdatabase.Models.Writer;

import android.os.Looper;

import com.jb.smartkit.smartdatabase.database.SmartException;
import com.jb.smartkit.smartdatabase.database.SmartQuery;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/** Start, insert, update, delete, fetch and toJSON of single models. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Before
    public void setUp() {
        // Each test starts with every model table registered and its statements prepared.
        Models.init();
    }

    /**
     * Loads a novel by its key and fails the test if no row has that key.
     */
    private static Novel fetchNovel(long id) {
        Novel novel = new Novel();
        novel.id = id;
        assertTrue(novel.fetch());
        return novel;
    }

    @Test
    public void restartKeepsRowsAndContinuesKeyCounter() {
        Writer first = new Writer("Ann", null, true);
        assertTrue(first.insert());

        // Running init again, as after an app restart, reloads the key counters from
        // SharedPreferences, so Bob gets Ann's id plus one, for example 1 then 2.
        Models.init();
        Writer second = new Writer("Bob", null, true);
        assertTrue(second.insert());

        assertEquals(first.id + 1, second.id);
        Writer stored = new Writer();
        stored.id = first.id;
        assertTrue(stored.fetch());
        assertEquals("Ann", stored.name);
    }

    @Test
    public void insertGeneratesKeysAndInsertsUnsavedReferences() {
        // Date(1000) and true are checked after a round trip through the database, which shows the
        // date and boolean columns store and restore their values.
        Writer writer = new Writer("Ann", new Date(1000), true);
        Novel novel = new Novel("Dune", 412, writer);
        // The shelf is unsaved and has a String key, which the test expects to be generated as a
        // UUID when the novel is inserted.
        novel.shelf = new Shelf();
        novel.shelf.label = "top";
        // An Event has only a Date key left null, so a non-null key after insert shows the key was
        // generated.
        Event event = new Event();

        assertTrue(novel.insert());
        assertTrue(event.insert());

        assertNotEquals(0, novel.id);
        assertNotEquals(0, writer.id);
        // UUID.fromString throws on text that is not a UUID, and toString gives back the same text
        // only when the code is in canonical form.
        assertEquals(novel.shelf.code, UUID.fromString(novel.shelf.code).toString());
        assertNotNull(event.at);
        Writer stored = new Writer();
        stored.id = writer.id;
        assertTrue(stored.fetch());
        assertEquals(new Date(1000), stored.born);
        assertTrue(stored.active);
        Shelf shelf = new Shelf();
        shelf.code = novel.shelf.code;
        assertTrue(shelf.fetch());
        assertEquals("top", shelf.label);
    }

    @Test
    public void updateWritesPlainColumnsAndReference() {
        Novel novel = new Novel("Dune", 412, new Writer("Ann", null, true));
        novel.insert();
        // Bob is never inserted here, so the matching writer id after the update shows that update
        // stored the new reference.
        Writer other = new Writer("Bob", null, false);

        novel.title = "Dune Messiah";
        novel.writer = other;
        assertTrue(novel.update());

        Novel stored = fetchNovel(novel.id);
        assertEquals("Dune Messiah", stored.title);
        assertEquals(other.id, stored.writer.id);
    }

    /**
     * Every edition gets number 1, so two editions differ only in the novel part of their key.
     */
    private static Edition edition(Novel novel, int copies) {
        Edition edition = new Edition();
        edition.number = 1;
        edition.novel = novel;
        edition.copies = copies;
        return edition;
    }

    @Test
    public void updateAndFetchFindRowWhoseKeyIncludesReference() {
        // Neither novel is inserted first; inserting each edition is expected to store its novel
        // and give it its own id.
        Novel dune = new Novel("Dune", 412, null);
        Novel emma = new Novel("Emma", 300, null);
        Edition first = edition(dune, 100);
        first.insert();
        edition(emma, 200).insert();

        // If the update matched only on number, Emma's edition would also become 250; the check
        // below that it stays 200 guards against that.
        first.copies = 250;
        assertTrue(first.update());

        Edition stored = edition(emma, 0);
        assertTrue(stored.fetch());
        assertEquals(200, stored.copies);
        assertEquals(emma.id, stored.novel.id);
        stored = edition(dune, 0);
        assertTrue(stored.fetch());
        assertEquals(250, stored.copies);
    }

    @Test
    public void deleteRemovesOnlyThatRow() {
        Writer ann = new Writer("Ann", null, true);
        Writer bob = new Writer("Bob", null, true);
        ann.insert();
        bob.insert();

        assertTrue(ann.delete());
        // The row is already gone, so a second delete reports false.
        assertFalse(ann.delete());

        Writer gone = new Writer();
        gone.id = ann.id;
        assertFalse(gone.fetch());
        Writer kept = new Writer();
        kept.id = bob.id;
        assertTrue(kept.fetch());
    }

    @Test
    public void fetchGivesReferenceWithKeysOnlyThatFillsItself() {
        Writer writer = new Writer("Ann", null, true);
        Novel novel = new Novel("Dune", 412, writer);
        novel.insert();

        Novel stored = new Novel();
        stored.id = novel.id;
        assertTrue(stored.fetchIfEmpty());
        // The first call loads the row; the second finds the model already filled and returns
        // false.
        assertFalse(stored.fetchIfEmpty());

        assertEquals("Dune", stored.title);
        assertEquals(412, stored.pages);
        assertEquals(writer.id, stored.writer.id);
        // The fetched reference holds only the writer's key, so name stays null until the writer
        // fetches itself.
        assertNull(stored.writer.name);
        // The shelf was never set, so the null column comes back as a null reference.
        assertNull(stored.shelf);
        assertTrue(stored.writer.fetchIfEmpty());
        assertEquals("Ann", stored.writer.name);
    }

    @Test
    public void fetchOfKeyNotStoredReturnsFalse() {
        Writer writer = new Writer();
        writer.id = 42;
        // Fetching a key with no row returns false and leaves the other fields as they were.
        assertFalse(writer.fetch());
        assertNull(writer.name);
    }

    @Test
    public void toJSONNestsSetReferenceAndWritesNullReference() throws Exception {
        Novel novel = new Novel("Dune", 412, new Writer("Ann", null, true));
        novel.insert();

        JSONObject json = novel.toJSON();

        assertEquals(novel.id, json.getLong("id"));
        assertEquals("Dune", json.getString("title"));
        assertEquals("Ann", json.getJSONObject("writer").getString("name"));
        assertEquals(novel.writer.id, json.getJSONObject("writer").getInt("id"));
        assertTrue(json.has("shelf"));
        // A null reference is written as JSONObject.NULL, so the key is present rather than left
        // out.
        assertSame(JSONObject.NULL, json.get("shelf"));
    }

    @Test
    public void equalityFollowsEveryKey() {
        // Keys 1,23 and 12,3 would both read 123 if the key values were joined as text, so
        // equality and hashCode must keep each key separate.
        assertNotEquals(new Cell(1, 23), new Cell(12, 3));
        assertNotEquals(new Cell(1, 23).hashCode(), new Cell(12, 3).hashCode());
        assertEquals(new Cell(1, 23), new Cell(1, 23));
        assertEquals(new Cell(1, 23).hashCode(), new Cell(1, 23).hashCode());
    }

    /** Collects what reaches a send callback, and whether it arrived on the main looper. */
    private static final class Reply implements SmartQuery.CallbackResult {
        final List<Object> results = new ArrayList<>();
        /**
         * The flag starts true and is only ANDed, so one callback off the main looper leaves it
         * false for good.
         */
        boolean onMain = true;

        @Override
        public void onResult(JSONObject response) {
            onMain &= Looper.myLooper() == Looper.getMainLooper();
            results.add(response);
        }

        @Override
        public void onError(SmartException error) {
            onMain &= Looper.myLooper() == Looper.getMainLooper();
            results.add(error);
        }
    }

    /**
     * Port 0 lets the system pick a free port; the handler records the method with the
     * Content-Type, then the body, and answers with the given status and reply.
     */
    private static HttpServer startServer(final int status, final String reply, final List<String> received) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type"));
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent so that the client reads the reply completely.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String url(HttpServer server) {
        // The handler is bound at the root, so this path and any other reach it.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/novels";
    }

    @Test
    public void sendPostsJSONAndHandsReplyToMainLooper() throws Exception {
        Novel novel = new Novel("Dune", 412, new Writer("Ann", null, true));
        novel.insert();
        List<String> received = new ArrayList<>();
        HttpServer server = startServer(201, "{\"saved\": true}", received);
        Reply reply = new Reply();
        try {
            novel.send(url(server), reply);
            // send returns before the reply arrives, because the callback is posted to the main
            // looper and runs only when awaitResults lets that looper run.
            assertTrue(reply.results.isEmpty());
            Models.awaitResults(reply.results, 1);
        } finally {
            // Stopping the server in finally frees it even when the wait fails.
            server.stop(0);
        }

        assertTrue(((JSONObject) reply.results.get(0)).getBoolean("saved"));
        assertTrue(reply.onMain);
        // startsWith is used because the Content-Type also carries a charset.
        assertTrue(received.get(0).startsWith("POST application/json"));
        JSONObject body = new JSONObject(received.get(1));
        assertEquals("Dune", body.getString("title"));
        assertEquals("Ann", body.getJSONObject("writer").getString("name"));
    }

    @Test
    public void sendReportsFailuresToOnError() throws Exception {
        Writer writer = new Writer("Ann", null, true);
        writer.insert();
        int closedPort;
        // Binding to port 0 and closing the socket at once leaves a port with nothing listening,
        // so the first send is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        HttpServer failing = startServer(500, "{}", new ArrayList<>());
        // With the refused port, these servers give three failures: a refused connection, status
        // 500 and a 200 reply that is not JSON.
        HttpServer notJson = startServer(200, "saved", new ArrayList<>());
        Reply reply = new Reply();
        try {
            writer.send("http://127.0.0.1:" + closedPort + "/writers", reply);
            writer.send(url(failing), reply);
            writer.send(url(notJson), reply);
            Models.awaitResults(reply.results, 3);
        } finally {
            failing.stop(0);
            notJson.stop(0);
        }

        for (Object result : reply.results)
            assertTrue(String.valueOf(result), result instanceof SmartException);
        assertTrue(reply.onMain);
    }
}

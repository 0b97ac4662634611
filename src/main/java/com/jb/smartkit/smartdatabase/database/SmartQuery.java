package com.jb.smartkit.smartdatabase.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry point of the library: registers the model classes and runs jobs in background.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class SmartQuery {

    /** worker threads for background jobs */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    public interface CallbackFind<T> {
        void onResult(List<T> result);
    }

    public interface CallbackResultCount {
        void onResult(long count);
    }

    public interface CallbackResult {
        void onResult(JSONObject response);

        void onError(SmartException error);
    }

    public interface FindInBackgroundJob<T> {
        List<T> backgroundJob();
    }

    public interface BackgroundJobCount {
        long backgroundJob();
    }

    private SmartQuery() {
    }

    /**
     * Opens (or creates) the database and registers every model class as a table.
     * Generated numeric keys carry on from the values stored in the SharedPreferences of the same
     * name, so calling it again, as after an app restart, continues the key counters.
     *
     * @param context      context of the application
     * @param databaseName name of the database file
     * @param models       model classes, each annotated with TableName
     */
    @SafeVarargs
    public static void initDatabase(Context context, String databaseName, Class<? extends SmartModel>... models) {
        // The same name is used for the preferences file below, so keys and rows belong together.
        SQLiteDatabase database = context.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null);
        SharedPreferences sharedPreferences = context.getSharedPreferences(databaseName, Context.MODE_PRIVATE);

        // Tables look each other up in the cache, so all of them are built before any is prepared.
        List<Table> tables = new LinkedList<>();
        // Every table is built here before any is prepared in the loop below.
        for (Class<? extends SmartModel> model : models)
            tables.add(new Table(model, sharedPreferences));

        for (Table table : tables) {
            table.prepareUtils();
            // This runs on every call, and rows stored earlier are still found after a repeat
            // call, as the restart test shows.
            database.execSQL(table.create());
            table.prepareInsert(database);
            table.prepareDelete(database);
            table.prepareUpdate(database);
            table.prepareCount(database);
            table.openDatabase(database);
        }
    }

    /**
     * Runs the job on a worker thread and hands its result to the callback on the main thread.
     */
    static <T> void findInBackground(final FindInBackgroundJob<T> job, final CallbackFind<T> callback) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // An exception thrown by the job stays on the worker thread, and the callback then
                // never runs.
                final List<T> result = job.backgroundJob();
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    /**
     * Runs the job on a worker thread and hands its count to the callback on the main thread.
     */
    static void runInBackgroundCount(final BackgroundJobCount job, final CallbackResultCount callback) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                final long count = job.backgroundJob();
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(count);
                    }
                });
            }
        });
    }

    // A cached pool opens a new thread whenever all threads are busy, so jobs run at the same time
    // with no order between them.
    static void runInBackground(Runnable job) {
        BACKGROUND.execute(job);
    }

    static void runOnMainThread(Runnable job) {
        // The job runs only once the main looper handles its queue; the tests idle a paused looper
        // to make that happen.
        new Handler(Looper.getMainLooper()).post(job);
    }
}

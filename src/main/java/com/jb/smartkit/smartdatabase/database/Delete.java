package com.jb.smartkit.smartdatabase.database;

import android.database.sqlite.SQLiteStatement;

/**
 * Builds and runs DELETE FROM on the model's table, adding the WHERE of this query and of its
 * joined queries. With no conditions every row is deleted.
 */
public class Delete<T extends SmartModel> extends Query<T, Delete<T>> {

    protected Delete(Class<T> table) {
        super(table);
    }

    /**
     * Creates delete query from current Query object
     * @return query String
     */
    @Override
    public String toString() {
        String mTable = table.tableName;
        String mWhere = getWhere();
        return String.format("DELETE FROM %s%s", mTable, mWhere);
    }

    /**
     * Make query to database to complete this delete
     * @return number of deleted rows
     */
    public int delete() {
        // The statement is closed when the block exits. The result is the number of rows removed.
        try (SQLiteStatement statement = table.databaseInstance.compileStatement(toString())) {
            return statement.executeUpdateDelete();
        }
    }

    /**
     * Runs {@link Delete#delete()} in background and reports to callback.
     */
    public void deleteInBackground(SmartQuery.CallbackResultCount callback) {
        SmartQuery.runInBackgroundCount(new SmartQuery.BackgroundJobCount() {

            @Override
            public long backgroundJob() {
                return delete();
            }
        }, callback);
    }

}

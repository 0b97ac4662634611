/*
 * Builds and runs an UPDATE on one mapped table. set collects column and value pairs, SetValue
 * renders each pair as SQL text, toString joins them with the where text inherited from Query, and
 * update compiles and runs the result. Values are written into the SQL text instead of being
 * bound, and a model value expands into one assignment per key column of the referenced table.
 */
package com.jb.smartkit.smartdatabase.database;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Update<T extends SmartModel> extends Query<T, Update<T>> {

    private List<SetValue> setValues = new LinkedList<>();

    protected Update(Class<T> table) {
        super(table);
    }

    /**
     * Returns this so calls can be chained. Pairs keep their call order, and a column set twice
     * appears twice.
     */
    public Update<T> set(String column, Object value) {
        setValues.add(new SetValue(column, value, this));
        return this;
    }

    private String getSet() {
        return TextUtils.join(", ", setValues);
    }

    @Override
    public String toString() {
        String mTable = table.tableName;
        String mSet = getSet();
        String mWhere = getWhere();
        return String.format("UPDATE %s SET %s%s", mTable, mSet, mWhere);
    }

    /**
     * Execute query
     *
     * @return number of affected rows
     */
    public int update() {
        // A new statement is compiled on every call and closed by try-with-resources; the result
        // is the number of rows changed.
        try (SQLiteStatement statement = table.databaseInstance.compileStatement(toString())) {
            return statement.executeUpdateDelete();
        }
    }

    /**
     * Runs update through SmartQuery's background helper and hands the row count to the callback
     * as a long.
     */
    public void updateInBackground(final SmartQuery.CallbackResultCount callback) {
        SmartQuery.runInBackgroundCount(new SmartQuery.BackgroundJobCount() {
            @Override
            public long backgroundJob() {
                return Update.this.update();
            }
        }, callback);
    }

    private static final class SetValue {
        private String column;
        private Object object;
        private Update update;

        private SetValue(String column, Object object, Update update) {
            this.column = column;
            this.object = object;
            this.update = update;
        }

        @Override
        public String toString() {
            // A null value is written as SQL null, not as a quoted string.
            if (object == null) {
                return this.column + " = null";
            } else if (object instanceof SmartModel) {
                List<String> columns = getColumnsGroupOrder(update.table, this.column);
                List<String> args = new LinkedList<>();
                Table table = Table.DATABASE_TABLES_CACHE.get(object.getClass());
                for (AColumn primaryKey : table.primaryKeys) {
                    try {
                        args.addAll(primaryKey.get(object));
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException("Get values from reference error");
                    }
                }
                return concat(columns, args, " = ", ", ");
            } else if (object.getClass() == Boolean.TYPE || object.getClass() == Boolean.class) {
                // A boolean is written as '1' or '0', and a date is written as its time in
                // milliseconds in quotes.
                return this.column + " = " + (((Boolean) object) ? "'1'" : "'0'");
            } else if (object.getClass() == Date.class) {
                return this.column + " = " + "'" + ((Date) object).getTime() + "'";
            } else {
                // Any other value goes through toString and sqlEscapeString, so it ends up quoted
                // and escaped.
                return this.column + " = " + DatabaseUtils.sqlEscapeString(object.toString());
            }
        }

        /**
         * Pairs left and right tokens until either side runs out, so the extra items of the longer
         * side are dropped. The result is empty when either side is empty.
         */
        private static String concat(Iterable tokensL, Iterable tokensR, String connection, String delimiter) {
            StringBuilder sb = new StringBuilder();
            Iterator<?> it1 = tokensL.iterator();
            Iterator<?> it2 = tokensR.iterator();
            if (it1.hasNext() && it2.hasNext()) {
                sb.append(it1.next() + connection + it2.next());
                while (it1.hasNext() && it2.hasNext()) {
                    sb.append(delimiter);
                    sb.append(it1.next() + connection + it2.next());
                }
            }
            return sb.toString();
        }
    }
}

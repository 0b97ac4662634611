/*
 * Maps an annotated model class to one SQLite table and runs that table's writes and counts. The
 * constructor sorts the annotated fields into plain keys, ordinary columns and references to other
 * models, then registers the table in a shared cache keyed by class. Later steps use that cache to
 * find referenced tables. create builds the CREATE TABLE text, and prepareUtils fixes each
 * column's bind index and the select column order. The prepare methods then compile reusable
 * statements from that order, so prepareUtils must run before prepareInsert, and referenced tables
 * must already be cached. The synchronized write methods bind model fields into those shared
 * statements, while openDatabase supplies the connection used for deletes and counts by a where
 * text.
 */
package com.jb.smartkit.smartdatabase.database;

import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;
import com.jb.smartkit.smartdatabase.annotations.datasmart.TableName;
import com.jb.smartkit.smartdatabase.utils.LibUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Table {

    /**
     * INSERT OR REPLACE lets one statement serve both new models and stored ones, because a row
     * with the same key is overwritten instead of failing.
     */
    private static final String INSERT_QUERY = "INSERT OR REPLACE INTO %s (%s) values (%s);";
    private static final String DELETE_BY_PRIMARY_KEYS_QUERY = "DELETE FROM %s WHERE %s;";
    private static final String UPDATE_BY_PRIMARY_KEYS_QUERY = "UPDATE %s SET %s WHERE %s;";
    private static final String COUNT_ALL_QUERY = "SELECT COUNT(*) FROM %s;";

    /**
     * Each constructor fills this cache. create, prepareUtils, prepareInsert and Update look
     * referenced tables up here by field type, so a referenced model's Table must be built before
     * those run on a table that refers to it.
     */
    protected static HashMap<Class<? extends SmartModel>, Table> DATABASE_TABLES_CACHE = new HashMap<>();

    protected String tableName;

    /**
     * Holds fields that are neither keys nor references; each annotated field lands in exactly one
     * of the three lists.
     */
    protected List<AColumn> columns = new LinkedList<>();
    protected List<AColumn> primaryKeys = new LinkedList<>();
    /**
     * Holds every field whose type is a model. A reference may also carry the primary key flag,
     * and then it takes part in the key conditions of delete, update, fetch and uniqueString.
     */
    protected List<AColumn> foreignKeys = new LinkedList<>();
    protected Map<String, AColumn> foreignKeysMap = new HashMap<>();

    /**
     * Holds the column names in bind order: keys, then columns, then each reference's
     * referenced-key columns. prepareUtils sets it, and the insert column list and
     * getNumberOfColumns reuse it.
     */
    protected String[] columnsForSelect;

    protected Class<? extends SmartModel> modelClass;

    protected SQLiteDatabase databaseInstance;

    /**
     * These statements are compiled once and shared, which is why the methods that bind into them
     * are synchronized.
     */
    private SQLiteStatement insertStatement;
    private SQLiteStatement deleteStatementByPrimaryKey;
    private SQLiteStatement updateStatementByPrimaryKey;
    private SQLiteStatement countStatementAll;

    private SharedPreferences sharedPreferences;

    /**
     * The model must carry a TableName annotation, since its value is read without a null check.
     * Each plain key's saved counter is restored from shared preferences under the table name.
     */
    protected Table(Class<? extends SmartModel> model, SharedPreferences sharedPreferences) {
        TableName nameAnnotation = model.getAnnotation(TableName.class);

        this.sharedPreferences = sharedPreferences;
        this.modelClass = model;
        this.tableName = nameAnnotation.value();

        List<Field> allFields = new LinkedList<>();
        getAllFields(allFields, model);
        for (Field f : allFields) {
            Column columnAnnotation = f.getAnnotation(Column.class);
            if (columnAnnotation != null) {
                AColumn column = new AColumn(sharedPreferences, f, columnAnnotation);
                // A field whose type is a model always becomes a reference, even when it is
                // flagged as a key, because the type test wins over the key flag.
                if (columnAnnotation.primaryKey() && !SmartModel.class.isAssignableFrom(f.getType())) {
                    primaryKeys.add(column);
                    column.restorePrimaryKey(tableName);
                } else if (SmartModel.class.isAssignableFrom(f.getType())) {
                    foreignKeys.add(column);
                    foreignKeysMap.put(column.getName(), column);
                    column.setReference(true);
                } else {
                    columns.add(column);
                }
            }
        }

        DATABASE_TABLES_CACHE.put(model, this);
    }

    /**
     * Collects declared fields from startClass up the superclass chain, adding subclass fields
     * before superclass fields. It stops before SmartModel, so that class's own fields are never
     * mapped.
     */
    public static void getAllFields(List<Field> toReturn, Class<?> startClass) {
        List<Field> currentClassFields = Arrays.asList(startClass.getDeclaredFields());
        toReturn.addAll(currentClassFields);
        Class<?> parentClass = startClass.getSuperclass();
        if (parentClass != null && parentClass != SmartModel.class)
            getAllFields(toReturn, parentClass);
    }

    protected String create() {
        List<String> elements = new LinkedList<>();

        List<AColumn> foreignPrimaryKeys = new LinkedList<>();
        for (AColumn column : foreignKeys) {
            if (column.isPrimaryKey())
                foreignPrimaryKeys.add(column);
        }

        // A single plain key with no key references gets its PRIMARY KEY inline in its column
        // definition; in every other case the keys go into the composite clause added below.
        for (AColumn column : primaryKeys)
            elements.add(column.columnDefPrimary(primaryKeys.size() == 1
                    && foreignPrimaryKeys.size() == 0));
        for (AColumn column : columns)
            elements.add(column.columnDef());

        // Each reference expands into columns for the referenced table's keys, so that table's
        // definition must already be cached.
        for (AColumn column : foreignKeys) {
            Table foreignTable = DATABASE_TABLES_CACHE.get(column.field.getType());
            elements.add(column.columnDefForeign(foreignTable));
        }

        for (AColumn column : foreignKeys)
            elements.add(column.getForeignConstraints(DATABASE_TABLES_CACHE.get(column.field.getType())));

        // For example, keys id and lang give PRIMARY KEY(id, lang), and a key reference appends
        // the referenced key columns that getForeignColumnsNames returns.
        if (primaryKeys.size() > 1 || foreignPrimaryKeys.size() > 0) {
            List<String> primCols = new LinkedList<>();
            for (AColumn column : primaryKeys)
                primCols.add(column.getName());
            for (AColumn column : foreignPrimaryKeys)
                primCols.addAll(column.getForeignColumnsNames());
            elements.add(String.format("PRIMARY KEY(%s)", TextUtils.join(", ", primCols)));
        }

        return String.format("CREATE TABLE IF NOT EXISTS %s(%s);", tableName, TextUtils.join(", ", elements));
    }

    /**
     * For example, one key, two columns and a reference to a table with two keys give the key
     * index 0, the columns 1 and 2, and the reference start 3, with five select names in all. A
     * reference's index marks its first slot.
     */
    protected void prepareUtils() {
        int index = 0;
        List<String> columnsNames = new LinkedList<>();
        for (AColumn column : primaryKeys) {
            columnsNames.add(column.getName());
            column.setIndex(index++);
        }
        for (AColumn column : columns) {
            columnsNames.add(column.getName());
            column.setIndex(index++);
        }
        for (AColumn column : foreignKeys) {
            Table foreignTable = DATABASE_TABLES_CACHE.get(column.field.getType());
            columnsNames.addAll(column.getForeignColumnsNames());
            column.setIndex(index);
            index += foreignTable.primaryKeys.size();
        }

        columnsForSelect = columnsNames.toArray(new String[0]);
    }


    /**
     * The placeholder count equals the length of columnsForSelect, because both add up the
     * referenced key counts; the example above yields five question marks. This must run after
     * prepareUtils.
     */
    protected void prepareInsert(SQLiteDatabase database) {
        List<String> placeholders = new LinkedList<>();
        int referenceKeyCount = 0;
        for (AColumn column : foreignKeys) {
            Table foreign = DATABASE_TABLES_CACHE.get(column.field.getType());
            referenceKeyCount += foreign.primaryKeys.size();
        }
        for (int i = 0; i < primaryKeys.size() + columns.size() + referenceKeyCount; ++i)
            placeholders.add("?");
        String qs = TextUtils.join(", ", placeholders);
        String sql = String.format(INSERT_QUERY, tableName, TextUtils.join(", ", columnsForSelect), qs);
        insertStatement = database.compileStatement(sql);
    }

    /**
     * The condition lists the plain keys first, then the columns of references flagged as key,
     * which is the same order deleteByPrimaryKey binds in.
     */
    protected void prepareDelete(SQLiteDatabase database) {
        List<String> cols = new LinkedList<>();
        for (AColumn column : primaryKeys)
            cols.add(column.getName() + " = ?");
        for (AColumn column : foreignKeys) {
            if (column.isPrimaryKey()) {
                for (String s : column.getForeignColumnsNames())
                    cols.add(s + " = ?");
            }
        }
        String deleteByKeysSql = String.format(DELETE_BY_PRIMARY_KEYS_QUERY, tableName, TextUtils.join(" AND ", cols));
        deleteStatementByPrimaryKey = database.compileStatement(deleteByKeysSql);
    }

    /**
     * Bind order matters here: columns, foreign keys, then primary keys and the foreign keys
     * marked as primary key.
     *
     * @param database
     */
    protected void prepareUpdate(SQLiteDatabase database) {
        List<String> primCols = new LinkedList<>();
        List<String> cols = new LinkedList<>();

        for (AColumn column : primaryKeys)
            primCols.add(column.getName() + " = ?");
        for (AColumn column : columns)
            cols.add(column.getName() + " = ?");
        for (AColumn column : foreignKeys) {
            cols.add(column.getForeignUpdate());
            // Only references marked as primary key identify the row, as in prepareDelete.
            if (column.isPrimaryKey()) {
                for (String s : column.getForeignColumnsNames())
                    primCols.add(s + " = ?");
            }
        }
        // A model of keys only has nothing else to set, so its keys are set to themselves.
        if (cols.isEmpty())
            for (AColumn column : primaryKeys)
                cols.add(column.getName() + " = " + column.getName());

        String sql = String.format(UPDATE_BY_PRIMARY_KEYS_QUERY, tableName,
                TextUtils.join(", ", cols),
                TextUtils.join(" AND ", primCols));

        updateStatementByPrimaryKey = database.compileStatement(sql);
    }

    protected void prepareCount(SQLiteDatabase database) {
        String countAllSql = String.format(COUNT_ALL_QUERY, tableName);
        countStatementAll = database.compileStatement(countAllSql);
    }

    /**
     * Builds a select that requires equality on every key, key references included. A null key
     * throws before any query runs. The model is marked as not empty before the query, whatever
     * its result.
     */
    protected boolean fetch(SmartModel model) {
        Select q = Select.select(model.getClass(), true);
        // set all primary keys for where, the references marked as primary key included
        List<AColumn> keys = new LinkedList<>(primaryKeys);
        for (AColumn column : foreignKeys)
            if (column.isPrimaryKey()) keys.add(column);
        for (AColumn column : keys) {
            try {
                column.field.setAccessible(true);
                Object object = column.field.get(model);
                if (object == null)
                    throw new RuntimeException("Primary key can not be null when try to fetch");
                q.whereEqual(column.getName(), object);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        model.setEmpty(false);
        // execute query
        return q.fetch(model);
    }

    /**
     * For a model that is not yet stored, each plain key first gets the next counter value, and
     * the counter is saved so keys keep rising across restarts. A stored model keeps its keys, and
     * its row is replaced. Values are bound at the indexes that prepareUtils set.
     */
    protected synchronized boolean insert(SmartModel model) throws IllegalAccessException {
        insertStatement.clearBindings();
        for (AColumn column : primaryKeys) {
            // check if object is in database
            if (!model.isInDatabase()) {
                // set auto incremented fields
                column.nextPrimaryKey(model);
                // store last auto-incremented field in shared preferences
                column.savePrimaryKey(tableName);
            }
            // continue with binding
            AColumn.bindField(insertStatement, model, column);
        }

        for (AColumn column : columns)
            AColumn.bindField(insertStatement, model, column);

        for (AColumn column : foreignKeys)
            AColumn.bindField(insertStatement, model, column);

        // executeInsert returns -1 on failure; only a success marks the model as stored and
        // filled.
        boolean toReturn = (insertStatement.executeInsert() != -1);
        if (toReturn) {
            model.setInDatabase(true);
            model.setEmpty(false);
        }
        return toReturn;
    }

    /**
     * The bind order must match the SQL from prepareUpdate: SET columns, then reference columns,
     * then keys and key references. Each bindField returns how many slots it used, which moves
     * start forward.
     */
    protected synchronized boolean updateByPrimaryKey(SmartModel model) {
        // Bind positions in SQLite statements start at 1, not 0.
        int start = 1;
        updateStatementByPrimaryKey.clearBindings();
        for (AColumn column : columns) {
            start += AColumn.bindField(updateStatementByPrimaryKey, model, start, column);
        }

        for (AColumn column : foreignKeys) {
            start += AColumn.bindField(updateStatementByPrimaryKey, model, start, column);
        }

        for (AColumn column : primaryKeys) {
            start += AColumn.bindField(updateStatementByPrimaryKey, model, start, column);
        }

        for (AColumn column : foreignKeys) {
            if (column.isPrimaryKey()) {
                start += AColumn.bindField(updateStatementByPrimaryKey, model, start, column);
            }
        }
        // The update counts as a success only when exactly one row changed; zero means that no row
        // matched the keys.
        boolean toReturn = updateStatementByPrimaryKey.executeUpdateDelete() == 1;
        if (toReturn)
            model.setEmpty(false);
        return toReturn;
    }

    protected synchronized boolean deleteByPrimaryKey(SmartModel model) {
        int start = 1;
        deleteStatementByPrimaryKey.clearBindings();
        for (AColumn column : primaryKeys) {
            start += AColumn.bindField(deleteStatementByPrimaryKey, model, start, column);
        }

        for (AColumn column : foreignKeys) {
            if (column.isPrimaryKey()) {
                start += AColumn.bindField(deleteStatementByPrimaryKey, model, start, column);
            }
        }

        // Deletion follows the same one-row rule as the update, so a missing row gives false.
        return deleteStatementByPrimaryKey.executeUpdateDelete() == 1;
    }

    /**
     * Returns true when at least one row was removed.
     */
    protected synchronized boolean deleteByWhereB(String where) {
        return deleteByWhere(where) > 0;
    }

    /**
     * Returns the number of deleted rows; with a null where, SQLiteDatabase.delete removes every
     * row.
     */
    protected synchronized int deleteByWhere(String where) {
        // The where text is a condition over the columns, so it is part of the SQL: bound as a
        // value it would be one constant string.
        return databaseInstance.delete(tableName, where, null);
    }

    /**
     * Counts every row with the precompiled statement, so no SQL is built per call.
     */
    protected synchronized long countAll() {
        return countStatementAll.simpleQueryForLong();
    }

    /**
     * The where text is the selection without arguments; a null where counts all rows.
     */
    protected synchronized long countWhere(String where) {
        return DatabaseUtils.queryNumEntries(databaseInstance, tableName, where);
    }

    protected synchronized boolean exists(String where) {
        return countWhere(where) >= 1;
    }

    /**
     * acquireReference adds a reference that the close call in closeDatabase releases, so the two
     * calls are meant to come in pairs.
     */
    protected void openDatabase(SQLiteDatabase database) {
        databaseInstance = database;
        databaseInstance.acquireReference();
    }

    protected void closeDatabase() {
        if (databaseInstance != null) {
            databaseInstance.close();
        }
    }

    /**
     * Reads only the plain keys, not key references. Each value is quoted and escaped by
     * sqlEscapeString, so an id of 7 comes back as '7'. A null key throws.
     */
    protected String[] getPrimaryValuesForWhere(Object from) {
        List<String> toReturn = new LinkedList<>();
        try {
            for (AColumn column : primaryKeys) {
                column.field.setAccessible(true);
                Object obj = column.field.get(from);
                if (obj == null) {
                    throw new RuntimeException("primary key can not be null if is used in where clause");
                } else {
                    toReturn.add(DatabaseUtils.sqlEscapeString(String.valueOf(obj)));
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new RuntimeException("primary key is not accessible");
        }

        return toReturn.toArray(new String[0]);
    }

    /**
     * The arguments fill the keys in primaryKeys order, and their number must match, so two keys
     * need two arguments. A call with no arguments passes an empty array, which fits a model that
     * has no keys.
     */
    protected <T extends SmartModel> T createWithoutData(Object... args) throws IllegalAccessException {
        T obj = (T) LibUtils.createInstanceOf(modelClass);
        if (args == null && primaryKeys.size() == 0 || (args != null && args.length == primaryKeys.size())) {
            int i = 0;
            for (AColumn column : primaryKeys) {
                column.field.setAccessible(true);
                column.field.set(obj, args[i++]);
            }
        } else {
            throw new RuntimeException("Invalid number of arguments");
        }
        return obj;
    }

    protected <T extends SmartModel> JSONObject toJSON(T instance) throws IllegalAccessException, JSONException, SmartException {
        // The classes are compared for exact equality, so an instance of a subclass is rejected.
        if (instance.getClass() != modelClass)
            throw new RuntimeException("invalid argument type - classes are not same");
        JSONObject object = new JSONObject();
        for (AColumn column : primaryKeys) {
            column.field.setAccessible(true);
            object.put(column.getName(), column.field.get(instance));
        }
        for (AColumn column : columns) {
            column.field.setAccessible(true);
            object.put(column.getName(), column.field.get(instance));
        }
        // Each reference is nested as the referenced model's own JSON, and a null reference
        // becomes JSON null.
        for (AColumn column : foreignKeys) {
            column.field.setAccessible(true);
            SmartModel dependency = (SmartModel) column.field.get(instance);
            if (dependency == null) {
                object.put(column.getName(), JSONObject.NULL);
            } else {
                object.put(column.getName(), dependency.toJSON());
            }
        }
        return object;
    }

    /**
     * Appends one JOIN clause for each reference whose condition against the join query is
     * non-null, and gives an empty string when there is none.
     */
    protected String getJoinCondition(Query leftQuery, Query joinQuery) {
        StringBuilder builder = new StringBuilder();
        for (AColumn column : foreignKeys) {
            String cond = column.getForeignColumnsCondition(joinQuery, leftQuery.alias);
            if (cond != null) {
                builder.append(String.format(" JOIN %s %s ON %s", joinQuery.table.tableName, joinQuery.alias, cond));
            }
        }
        return builder.toString();
    }


    /**
     * This counts the expanded reference columns, not the fields, so it matches the width of a
     * selected row.
     */
    protected int getNumberOfColumns() {
        return columnsForSelect.length;
    }


    /**
     * Joins key values with a separator, so keys 1 and 23 give "1|23" and keys 12 and 3 give
     * "12|3". A single key gives its value alone.
     */
    protected String uniqueString(Object object)
            throws IllegalAccessException {
        // Values are joined through string concatenation, so a null key appears as "null", and a
        // key reference adds the referenced object's string form.
        List<String> tag = new LinkedList<>();
        for (AColumn prim : primaryKeys) {
            prim.field.setAccessible(true);
            tag.add("" + prim.field.get(object));
        }
        for (AColumn prim : foreignKeys) {
            if (prim.isPrimaryKey()) {
                prim.field.setAccessible(true);
                tag.add("" + prim.field.get(object));
            }
        }
        return TextUtils.join("|", tag);
    }
}

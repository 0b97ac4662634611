/*
 * Maps one annotated model field to an SQLite column: it builds the column's definition text
 * (type, constraints, primary and foreign key clauses), binds the field's value into a compiled
 * statement, renders it as SQL literal text for conditions, and fills in generated primary key
 * values. A field whose type is a SmartModel is a reference and expands into one column per
 * primary key of the referenced table, named reference name, underscore, key name. Referenced
 * tables are looked up in Table.DATABASE_TABLES_CACHE by field type, so they must be in that
 * cache. Integer key counters persist in SharedPreferences: restorePrimaryKey loads the counter
 * that nextPrimaryKey advances, and savePrimaryKey stores it.
 */
package com.jb.smartkit.smartdatabase.database;

import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public final class AColumn {

    /**
     * Created only for primary key columns; it supplies the keys of float and double key fields.
     */
    private Random random;
    /**
     * Counter behind integer keys; getNextLongKey pre-increments it, so after restorePrimaryKey
     * falls back to 1 the first key handed out is 2.
     */
    private long lastLongKey;

    /**
     * Reflected model field; its type decides SQL type, binding and key generation, and Condition
     * reads it to find a reference's target table.
     */
    protected Field field;

    private SharedPreferences sharedPreferences;
    private Column info;
    /**
     * True only for primary keys of short, int or long type (boxed or not); it gates loading and
     * saving of the key counter.
     */
    private boolean isNumeric;
    private boolean isReference;
    private boolean isBoolean;
    private boolean isDate;
    /**
     * Zero-based position of the column; getIndexForStatement converts it for statement binding.
     */
    private int index;
    /**
     * Both lists are filled on the first call of their getter and returned unchanged afterwards.
     */
    private List<Class<?>> foreignColumnTypes;
    private List<String> foreignColumnNames;

    private enum DataType {
        INTEGER, TEXT, BLOB, REAL
    }

    /**
     * random and isNumeric are set only when the annotation marks a primary key, so for other
     * columns random stays null and isNumeric false.
     */
    protected AColumn(SharedPreferences sharedPreferences, Field field, Column info) {
        this.sharedPreferences = sharedPreferences;
        Class<?> type = field.getType();
        this.field = field;
        this.info = info;

        isBoolean = type == boolean.class || type == Boolean.class;
        isDate = type == Date.class;
        if (info.primaryKey()) {
            random = new Random();
            isNumeric = type == short.class || type == Short.class
                    || type == int.class || type == Integer.class
                    || type == long.class || type == Long.class;
        }
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * SQLiteStatement bind parameters start at 1, so index 0 binds as parameter 1.
     */
    public int getIndexForStatement() {
        return index + 1;
    }

    protected String columnDef() {
        return columnDef(null, false);
    }

    /**
     * With a prefix the column name becomes prefix, underscore, own name, and constraints are
     * dropped unless forced; e.g. an int key "id" with prefix "owner" gives "owner_id INTEGER"
     * plus, when forced, its own NOT NULL or UNIQUE text.
     */
    protected String columnDef(String foreignFieldName, boolean forceConstraints) {
        return String.format("%s %s%s",
                (!TextUtils.isEmpty(foreignFieldName)) ? foreignFieldName + "_" + getName() : getName(),
                getSqliteType(),
                (!TextUtils.isEmpty(foreignFieldName) && !forceConstraints) ? "" : getSimpleConstraints());
    }

    /**
     * PRIMARY KEY is added only when singlePrimary is true; otherwise the plain definition is
     * returned.
     */
    protected String columnDefPrimary(boolean singlePrimary) {
        return String.format("%s%s", columnDef(), getPrimaryKeyConstraints(singlePrimary));
    }

    /**
     * Builds one definition per primary key of the referenced table, each prefixed with this
     * reference's name and with that key column's constraints forced on.
     */
    protected String columnDefForeign(final Table table) {
        if (table == null) throw new RuntimeException("No such Table - forget about register model?");
        return ColumnUtils.merge(table.primaryKeys, null, ", ", new ColumnUtils.ValueGetter<AColumn>() {

            @Override
            public String value(AColumn from) {
                return from.columnDef(getName(), true);
            }
        });
    }

    /**
     * Each part starts with a space so the result can follow the type directly; CHECK and DEFAULT
     * text is inserted exactly as written in the annotation.
     */
    private String getSimpleConstraints() {
        return String.format("%s%s%s%s",
                (info.notNull()) ? " NOT NULL" : "",
                (info.unique()) ? " UNIQUE" : "",
                (!TextUtils.isEmpty(info.check())) ? " CHECK " + info.check() : "",
                (!TextUtils.isEmpty(info.defaultValue())) ? " DEFAULT " + info.defaultValue() : "");
    }

    private String getPrimaryKeyConstraints(boolean singlePrimaryKey) {
        return (singlePrimaryKey) ? String.format(" PRIMARY KEY%s", (info.autoIncrement() ? " AUTOINCREMENT" : "")) : "";
    }

    /**
     * The local column list comes from getForeignNames, so nested references contribute their own
     * expanded names.
     */
    protected String getForeignConstraints(Table table) {
        String myTableCols = getForeignNames();
        String foreignTableCols = ColumnUtils.merge(table.primaryKeys, null, ", ", null);

        return String.format("FOREIGN KEY(%s) REFERENCES %s(%s)", myTableCols, table.tableName, foreignTableCols);
    }

    /**
     * For a referenced key that is itself a reference, its expanded names are taken without this
     * column's prefix; e.g. reference "order" to a table keyed by "id" gives ["order_id"], while a
     * key referencing a table keyed by "id" through "customer" adds "customer_id".
     */
    protected List<String> getForeignColumnsNames() {
        if (foreignColumnNames == null) {
            foreignColumnNames = new LinkedList<>();
            Table foreignTable = Table.DATABASE_TABLES_CACHE.get(field.getType());
            for (AColumn foreignColumn : foreignTable.primaryKeys) {
                if (SmartModel.class.isAssignableFrom(foreignColumn.field.getType())) {
                    foreignColumnNames.addAll(foreignColumn.getForeignColumnsNames());
                } else {
                    foreignColumnNames.add(getName() + "_" + foreignColumn.getName());
                }
            }
        }
        return foreignColumnNames;
    }

    protected List<AColumn> getForeignColumns() {
        Table foreignTable = Table.DATABASE_TABLES_CACHE.get(field.getType());
        return foreignTable.primaryKeys;
    }

    /**
     * Returns null when the join query is for another table; otherwise one equality per key, e.g.
     * leftAlias "w", join alias "w1", key "id" gives "w.owner_id = w1.id", joined by AND.
     */
    protected String getForeignColumnsCondition(Query joinQuery, String leftAlias) {
        StringBuilder builder = new StringBuilder();
        Table foreignTable = Table.DATABASE_TABLES_CACHE.get(field.getType());
        // Compares Table instances by identity, both coming from the same cache.
        if (foreignTable != joinQuery.table) return null;

        boolean first = true;
        for (AColumn foreignColumn : foreignTable.primaryKeys) {
            if (!first) {
                builder.append(" AND ");
            } else {
                first = false;
            }
            builder.append(leftAlias + "." + getName() + "_" + foreignColumn.getName()
                    + " = " + joinQuery.alias + "." + foreignColumn.getName());
        }
        return builder.toString();
    }

    protected List<Class<?>> getForeignColumnsTypes(Table table) {
        if (foreignColumnTypes == null) {
            foreignColumnTypes = new LinkedList<>();
            for (AColumn foreignColumn : table.primaryKeys) {
                foreignColumnTypes.add(foreignColumn.field.getType());
            }
        }
        return foreignColumnTypes;
    }

    protected String getForeignNames() {
        return ColumnUtils.merge(getForeignColumnsNames(), null, ", ", null);
    }

    /**
     * Produces SET-style assignments with one placeholder per expanded reference column.
     */
    protected String getForeignUpdate() {
        return ColumnUtils.merge(getForeignColumnsNames(), " = ?", ", ", null);
    }

    /**
     * The result still holds one %s per key column, to be filled by String.format with the
     * referenced key values, as Condition does.
     */
    protected String getForeignColumnsForWhere(Condition.Type conditionType) {
        return ColumnUtils.merge(getForeignColumnsNames(), " " + conditionType.getConn() + " %s", " AND ", null);
    }

    protected String getForeignColumnsForHaving(final Condition.Type conditionType) {
        // each referenced key column takes the value format of its own type
        return ColumnUtils.merge(getForeignColumns(), null, " AND ", new ColumnUtils.ValueGetter<AColumn>() {

            @Override
            public String value(AColumn from) {
                return getName() + "_" + from.getName() + " " + conditionType.getConn() + " " + from.getFormat();
            }
        });
    }

    /**
     * Returns a String.format specifier; booleans, dates, blobs and other types get an empty
     * string.
     */
    protected String getFormat() {
        Class<?> type = field.getType();
        if (type == int.class || type == Integer.class) {
            return "%d";
        } else if (type == short.class || type == Short.class) {
            return "%d";
        } else if (type == long.class || type == Long.class) {
            return "%d";
        } else if (type == float.class || type == Float.class) {
            return "%f";
        } else if (type == double.class || type == Double.class) {
            return "%f";
        } else if (type == String.class) {
            return "'%s'";
        } else {
            return "";
        }
    }

    /**
     * Booleans are stored as 0 or 1 and dates as epoch milliseconds, both in INTEGER columns; any
     * other type, SmartModel references included, throws here.
     */
    private String getSqliteType() {
        Class<?> type = field.getType();
        if (type == int.class || type == Integer.class) {
            return DataType.INTEGER.name();
        } else if (type == short.class || type == Short.class) {
            return DataType.INTEGER.name();
        } else if (type == long.class || type == Long.class) {
            return DataType.INTEGER.name();
        } else if (type == float.class || type == Float.class) {
            return DataType.REAL.name();
        } else if (type == double.class || type == Double.class) {
            return DataType.REAL.name();
        } else if (type == String.class) {
            return DataType.TEXT.name();
        } else if (type == Byte[].class || type == byte[].class) {
            return DataType.BLOB.name();
        } else if (type == boolean.class || type == Boolean.class) {
            if (info.primaryKey())
                throw new RuntimeException("Primary Key can not be boolean");
            return DataType.INTEGER.name();
        } else if (type == Date.class) {
            return DataType.INTEGER.name();
        } else throw new RuntimeException("Not supported column type");
    }

    /**
     * args are passed to createWithoutData to build the referenced object; fetch loads its content
     * only when withFetchContent is true.
     */
    protected <T extends SmartModel> T fetchReference(Object[] args, boolean withFetchContent) throws IllegalAccessException {
        if(!SmartModel.class.isAssignableFrom(field.getType())) return null;

        Table referenceTable = Table.DATABASE_TABLES_CACHE.get(field.getType());
        T obj = (T) referenceTable.createWithoutData(args);
        if (withFetchContent) obj.fetch();

        return obj;
    }

    protected static int bindField(SQLiteStatement statement, Object object, AColumn column) throws NullPointerException {
        return bindField(statement, object, column.getIndexForStatement(), column);
    }

    /**
     * Returns how many parameters were bound: 1 for a plain value, or the referenced table's key
     * count for a reference, so callers can advance their next index by it.
     */
    protected static int bindField(SQLiteStatement statement, Object object, int idx, AColumn column) throws NullPointerException {
        int updated = 1;
        // Needed so private model fields can be read reflectively.
        column.field.setAccessible(true);
        Class<?> type = column.field.getType();
        try {

            // Primitive fields are unboxed from the reflected value; wrapper, String, blob and
            // Date fields bind NULL when the value is null.
            if (type == int.class) {
                statement.bindLong(idx, (Integer) column.field.get(object));
            }
            if (type == short.class) {
                statement.bindLong(idx, (Short) column.field.get(object));
            }
            if (type == long.class) {
                statement.bindLong(idx, (Long) column.field.get(object));
            }
            if (type == double.class) {
                statement.bindDouble(idx, (Double) column.field.get(object));
            }
            if (type == float.class) {
                statement.bindDouble(idx, (Float) column.field.get(object));
            }
            if (type == boolean.class) {
                statement.bindLong(idx, (Boolean) column.field.get(object) ? 1 : 0);
            }
            if (type == byte[].class) {
                byte[] tmp = (byte[]) column.field.get(object);
                if (tmp == null) {
                    statement.bindNull(idx);
                } else {
                    statement.bindBlob(idx, tmp);
                }
            }

            if (type == Integer.class || type == Short.class || type == Long.class) {
                Number number = (Number) column.field.get(object);
                if (number == null) {
                    statement.bindNull(idx);
                } else {
                    statement.bindLong(idx, number.longValue());
                }
            }
            if (type == Double.class || type == Float.class) {
                Number number = (Number) column.field.get(object);
                if (number == null) {
                    statement.bindNull(idx);
                } else {
                    statement.bindDouble(idx, number.doubleValue());
                }
            }
            if (type == String.class) {
                String tmp = (String) column.field.get(object);
                if (tmp == null) {
                    statement.bindNull(idx);
                } else {
                    statement.bindString(idx, tmp);
                }
            }
            if (type == Boolean.class) {
                Boolean tmp = (Boolean) column.field.get(object);
                if (tmp == null) {
                    statement.bindNull(idx);
                } else {
                    statement.bindLong(idx, tmp ? 1 : 0);
                }
            }
            if (type == Date.class) {
                Date tmp = (Date) column.field.get(object);
                if (tmp == null) {
                    statement.bindNull(idx);
                } else {
                    // Dates are bound as milliseconds since the epoch, matching their INTEGER
                    // column type.
                    statement.bindLong(idx, tmp.getTime());
                }
            }
            if (SmartModel.class.isAssignableFrom(type)) {
                Table referenceTable = Table.DATABASE_TABLES_CACHE.get(column.field.getType());

                SmartModel reference = (SmartModel) column.field.get(object);

                // An unsaved reference is inserted first, so the row it points to exists before
                // this row refers to it.
                if (reference != null && !reference.isInDatabase())
                    referenceTable.insert(reference);

                int offset = 0;
                for (AColumn referenceColumn : referenceTable.primaryKeys) {

                    if (reference == null) {
                        // A null reference still binds NULL to each key column, keeping the
                        // parameter count the same as for a set reference.
                        statement.bindNull(idx + offset++);
                    } else {
                        bindField(statement, reference, idx + offset++, referenceColumn);
                    }
                }
                updated = referenceTable.primaryKeys.size();
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return updated;
    }

    private String getNextStringKey() {
        // String keys are random UUID text.
        return UUID.randomUUID().toString();
    }

    /**
     * Returns the next numeric key.
     *
     * @return last key increased by one
     */
    private long getNextLongKey() {
        return ++lastLongKey;
    }

    /**
     * Yields a value in [0, 1).
     */
    private double getNextDoubleKey() {
        return random.nextDouble();
    }

    private long getNextDateKey() {
        return System.currentTimeMillis();
    }

    /**
     * Assigns a key only when the field is unset: zero for primitives, null for wrappers, String
     * and Date; an existing value is kept. Int and short keys are cast from the long counter, e.g.
     * counter 41 sets an int field to 42. Boolean and blob fields are left alone.
     */
    public void nextPrimaryKey(Object object) throws IllegalAccessException {
        field.setAccessible(true);
        Class<?> type = field.getType();

        if (type == int.class || type == Integer.class) {
            if (type == int.class && (Integer) field.get(object) != 0) return;
            if (type == Integer.class && field.get(object) != null) return;
            field.set(object, (int) getNextLongKey());
        } else if (type == short.class || type == Short.class) {
            if (type == short.class && (Short) field.get(object) != 0) return;
            if (type == Short.class && field.get(object) != null) return;
            field.set(object, (short) getNextLongKey());
        } else if (type == long.class || type == Long.class) {
            if (type == long.class && (Long) field.get(object) != 0) return;
            if (type == Long.class && field.get(object) != null) return;
            field.set(object, getNextLongKey());
        } else if (type == float.class || type == Float.class) {
            if (type == float.class && (Float) field.get(object) != 0) return;
            if (type == Float.class && field.get(object) != null) return;
            field.set(object, (float) getNextDoubleKey());
        } else if (type == double.class || type == Double.class) {
            if (type == double.class && (Double) field.get(object) != 0) return;
            if (type == Double.class && field.get(object) != null) return;
            field.set(object, getNextDoubleKey());
        } else if (type == String.class) {
            if (field.get(object) != null) return;
            field.set(object, getNextStringKey());
        } else if (type == Date.class) {
            if (field.get(object) != null) return;
            field.set(object, new Date(getNextDateKey()));
        }
    }

    /**
     * Returns SQL literal text for the field's value: one entry for a plain value, or the
     * referenced object's key values, expanded recursively, for a reference.
     */
    public List<String> get(Object object) throws IllegalAccessException {
        List<String> data = new LinkedList<>();
        field.setAccessible(true);
        try {
            Object obj = field.get(object);

            if (obj instanceof SmartModel) {
                Table table = Table.DATABASE_TABLES_CACHE.get(obj.getClass());
                for (AColumn column : table.primaryKeys) {
                    data.addAll(column.get(obj));
                }
            } else if (obj.getClass() == boolean.class || obj.getClass() == Boolean.class) {
                data.add(((Boolean) obj) ? "'1'" : "'0'");
            } else if (obj.getClass() == Date.class) {
                data.add("'" + ((Date) obj).getTime() + "'");
            } else {
                // sqlEscapeString wraps the text in single quotes and doubles any quotes inside
                // it.
                data.add(DatabaseUtils.sqlEscapeString(obj.toString()));
            }
        } catch (NullPointerException ex) {
            data.add("null");
        }
        return data;
    }

    public boolean isPrimaryKey() {
        return info.primaryKey();
    }

    protected String getName() {
        return info.value();
    }

    protected void setReference(boolean isReference) {
        this.isReference = isReference;
    }

    @Override
    public String toString() {
        return getName();
    }

    protected boolean isBoolean() {
        return isBoolean;
    }

    public void restorePrimaryKey(String tableName) {
        if (isNumeric) {
            // Falls back to 1 when nothing is stored; the preference key uses the table name and
            // the Java field name, not the column name.
            lastLongKey = sharedPreferences.getLong("LAST_LONG_KEY_" + tableName + "_" + field.getName(), 1);
        }
    }

    public void savePrimaryKey(String tableName) {
        if (isNumeric) {
            // commit writes synchronously, so the counter is stored when this returns.
            sharedPreferences.edit()
                    .putLong("LAST_LONG_KEY_" + tableName + "_" + field.getName(), lastLongKey)
                    .commit();
        }
    }
}

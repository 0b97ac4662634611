package com.jb.smartkit.smartdatabase.database;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;

import com.jb.smartkit.smartdatabase.utils.LibUtils;

import java.util.Date;
import java.util.List;

/**
 * Let you get values from {@link android.database.Cursor}.
 * Columns referencing other tables can be read as SmartModel objects.
 */
@SuppressWarnings("unused")
public class SmartCursor {
    /** cursor with data */
    private Cursor data;
    /** object with cursor data */
    private Table table;

    /**
     * Creates SmartCursor. {@link android.database.Cursor} with table information needed for creating
     * references
     *
     * @param data cursor with data.
     * @param table table with information about cursor data.
     */
    public SmartCursor(Cursor data, Table table) {
        // The table gives the foreign key layout that the reference helpers use.
        this.data = data;
        this.table = table;
    }

    /**
     * Returns value of table short/smallint column as short<br>
     * @throws IllegalArgumentException if the column name does not exist
     */
    public short getShort(String columnName) {
        return getShort(data.getColumnIndexOrThrow(columnName));
    }

    /**
     * Returns value of table int/integer column as int<br>
     * @throws IllegalArgumentException if the column name does not exist
     */
    public int getInt(String columnName) {
        return getInt(data.getColumnIndexOrThrow(columnName));
    }

    /**
     * Returns value of table long/bigint column as long<br>
     * @throws IllegalArgumentException if the column name does not exist
     */
    public long getLong(String columnName) {
        return getLong(data.getColumnIndexOrThrow(columnName));
    }

    /**
     * Returns value of float column as float<br>
     * @throws IllegalArgumentException if the column name does not exist
     */
    public float getFloat(String columnName) {
        return getFloat(data.getColumnIndexOrThrow(columnName));
    }

    /**
     * Returns value of double column as double<br>
     * @throws IllegalArgumentException if the column name does not exist
     */
    public double getDouble(String columnName) {
        return getDouble(data.getColumnIndexOrThrow(columnName));
    }

    /**
     * Returns value of boolean column as boolean<br>
     * @throws IllegalArgumentException if the column name does not exist
     */
    public boolean getBoolean(String columnName) {
        return getBoolean(data.getColumnIndexOrThrow(columnName));
    }

    /**
     * Returns the value of the requested column as a short.
     * The result is undefined if the actual return type is not a short.
     * @throws android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException if the column name does not exist
     */
    public short getShort(int idx) {
        return data.getShort(idx);
    }

    /**
     * Returns the value of the requested column as a int.
     * The result is undefined if the actual return type is not a int.
     * @throws android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException if the column name does not exist
     */
    public int getInt(int idx) {
        return data.getInt(idx);
    }

    /**
     * Returns the value of the requested column as a long.
     * The result is undefined if the actual return type is not a long.
     * @throws android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException if the column name does not exist
     */
    public long getLong(int idx) {
        return data.getLong(idx);
    }

    /**
     * Returns the value of the requested column as a float.
     * The result is undefined if the actual return type is not a float.
     * @throws android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException if the column name does not exist
     */
    public float getFloat(int idx) {
        return data.getFloat(idx);
    }

    /**
     * Returns the value of the requested column as a double.
     * The result is undefined if the actual return type is not a double.
     * @throws android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException if the column name does not exist
     */
    public double getDouble(int idx) {
        return data.getDouble(idx);
    }

    /**
     * Returns the value of the requested column as a boolean.
     * The result is undefined if the actual return type is not a boolean.
     * @throws android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException if the column name does not exist
     */
    public boolean getBoolean(int idx) {
        // NULL is read as false, and only a stored 1 counts as true. Any other number, such as 2,
        // is also false.
        if(data.isNull(idx)){
            return false;
        }else{
            return data.getInt(idx) == 1;
        }
    }

    /**
     * Returns value of table short/smallint column as short, or null if value is null<br>
     * @throws IllegalArgumentException if the column name does not exist
     */
    public Short getShortO(String columnName) {
        return getShortO(data.getColumnIndexOrThrow(columnName));
    }

    /**
     * Returns value of table int/integer column as int, or null if value is null<br>
     * @throws IllegalArgumentException if the column name does not exist
     */
    public Integer getIntO(String columnName) {
        return getIntO(data.getColumnIndexOrThrow(columnName));
    }

    /**
     * Returns value of table long/bigint column as long, or null if value is null<br>
     * @throws IllegalArgumentException if the column name does not exist
     */
    public Long getLongO(String columnName) {
        return getLongO(data.getColumnIndexOrThrow(columnName));
    }

    /**
     * Returns value of float column as float, or null if value is null<br>
     * @throws IllegalArgumentException if the column name does not exist
     */
    public Float getFloatO(String columnName) {
        return getFloatO(data.getColumnIndexOrThrow(columnName));
    }

    /**
     * Returns value of double column as double, or null if value is null<br>
     * @throws IllegalArgumentException if the column name does not exist
     */
    public Double getDoubleO(String columnName) {
        return getDoubleO(data.getColumnIndexOrThrow(columnName));
    }

    /**
     * Returns value of boolean column as boolean, or null if value is null<br>
     * @throws IllegalArgumentException if the column name does not exist
     */
    public Boolean getBooleanO(String columnName) {
        return getBooleanO(data.getColumnIndexOrThrow(columnName));
    }

    /**
     * Returns value of blob column as blob, or null if value is null<br>
     * @throws IllegalArgumentException if the column name does not exist
     */
    public byte[] getBlob(String columnName) {
        return getBlob(data.getColumnIndexOrThrow(columnName));
    }

    /**
     * Returns value of text column as String, or null if value is null<br>
     * @throws IllegalArgumentException if the column name does not exist
     */
    public String getString(String columnName) {
        return getString(data.getColumnIndexOrThrow(columnName));
    }

    /**
     * Returns value of timestamp column as Date, or null if value is null<br>
     * @throws IllegalArgumentException if the column name does not exist
     */
    public Date getDate(String columnName) {
        return getDate(data.getColumnIndexOrThrow(columnName));
    }

    /**
     * Returns the value of the requested column as a short, or null if value is null<br>
     * The result is undefined if the actual return type is not a short.
     * @throws android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException if the column name does not exist
     */
    public Short getShortO(int idx) {
        if(data.isNull(idx)){
            return null;
        }else{
            return data.getShort(idx);
        }
    }

    /**
     * Returns the value of the requested column as a int, or null if value is null<br>
     * The result is undefined if the actual return type is not a int.
     * @throws android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException if the column name does not exist
     */
    public Integer getIntO(int idx) {
        if(data.isNull(idx)){
            return null;
        }else{
            return data.getInt(idx);
        }
    }

    /**
     * Returns the value of the requested column as a long, or null if value is null<br>
     * The result is undefined if the actual return type is not a long.
     * @throws android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException if the column name does not exist
     */
    public Long getLongO(int idx) {
        if(data.isNull(idx)){
            return null;
        }else{
            return data.getLong(idx);
        }
    }

    /**
     * Returns the value of the requested column as a float, or null if value is null<br>
     * The result is undefined if the actual return type is not a float.
     * @throws android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException if the column name does not exist
     */
    public Float getFloatO(int idx) {
        if(data.isNull(idx)){
            return null;
        }else{
            return data.getFloat(idx);
        }
    }

    /**
     * Returns the value of the requested column as a double, or null if value is null<br>
     * The result is undefined if the actual return type is not a double.
     * @throws android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException if the column name does not exist
     */
    public Double getDoubleO(int idx) {
        if(data.isNull(idx)){
            return null;
        }else{
            return data.getDouble(idx);
        }
    }

    /**
     * Returns the value of the requested column as boolean, or null if value is null<br>
     * The result is undefined if the actual return type is not boolean.
     * @throws android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException if the column name does not exist
     */
    public Boolean getBooleanO(int idx) {
        if(data.isNull(idx)){
            return null;
        }else{
            // Only 1 maps to true, the same rule as getBoolean.
            return data.getInt(idx) == 1;
        }
    }

    /**
     * Returns the value of the requested column as blob, or null if value is null<br>
     * The result is undefined if the actual return type is not blob.
     * @throws android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException if the column name does not exist
     */
    public byte[] getBlob(int idx) {
        if(data.isNull(idx)){
            return null;
        }else{
            return data.getBlob(idx);
        }
    }

    /**
     * Returns the value of the requested column as a string, or null if value is null<br>
     * The result is undefined if the actual return type is not a string.
     * @throws android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException if the column name does not exist
     */
    public String getString(int idx) {
        if(data.isNull(idx)){
            return null;
        }else{
            return data.getString(idx);
        }
    }

    /**
     * Returns the value of the requested column as a Date, or null if value is null<br>
     * The result is undefined if the actual return type is not a Date.
     * @throws android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException if the column name does not exist
     */
    public Date getDate(int idx) {
        if(data.isNull(idx)){
            return null;
        }else{
            // The stored value is read as milliseconds since the epoch, the unit java.util.Date
            // uses.
            long time = data.getLong(idx);
            return new Date(time);
        }
    }

    /**
     * returns reference to other object with only its primary keys set,
     * or null if the column is not a foreign key
     */
    public <T extends SmartModel> T getReferenceWithoutData(String columnName, int offset) {
        AColumn c = table.foreignKeysMap.get(columnName);
        if(c == null){
            return null;
        }

        return getReferenceWithoutData(c, offset);
    }

    /**
     * @see #getReferenceWithoutData(String, int)
     */
    protected  <T extends SmartModel> T getReferenceWithoutData(AColumn c, int offset) {
        // The referenced table is found by the declared field type, so that type must be
        // registered in the cache.
        Table instanceTable = Table.DATABASE_TABLES_CACHE.get(c.field.getType());
        List<AColumn> foreignColumns = c.getForeignColumns();
        int i = 0;

        Object[] prims = new Object[foreignColumns.size()];

        for(AColumn column : foreignColumns) {
            // The key columns of a foreign key follow the column's own index. For example, a
            // reference at index 4 with two key columns reads cursor columns 4 and 5, plus the
            // offset.
            Object fk = getObject(c.getIndex() + column.getIndex() + offset, column.field.getType());

            // If any key column is null, the reference is treated as absent and null is returned.
            if (fk == null) {
                return null;
            }

            prims[i++] = fk;
        }

        /* create instance of the class I am referencing to */
        T instance = (T) LibUtils.createInstanceOf(c.field.getType());

        /* construct primary keys from saved data */
        i = 0;
        // The key values are assigned by position. This assumes the referenced table lists its
        // primary keys in the same order as the foreign columns.
        for(AColumn prim : instanceTable.primaryKeys){
            prim.field.setAccessible(true);
            try {
                prim.field.set(instance, prims[i++]);
            } catch (IllegalAccessException e) {
                e.printStackTrace();

                return null;
            }
        }

        // The instance holds only its keys and isEmpty stays true, so fetchIfEmpty can load the
        // rest later.
        instance.setInDatabase(true);

        return instance;
    }

    /**
     * Returns SmartModel from cursor with whole data about fields.
     *
     * @param columnName column name.
     * @param <T> type of object.
     * @return SmartModel from cursor with whole data about fields
     */
    private<T extends SmartModel> T getReferenceWithContent(String columnName) throws SmartException {
        return getReference(columnName, true);
    }

    /**
     * Returns empty reference from cursor on columnName
     *
     * @param columnName string name of the column
     * @param <T> type of object.
     * @return SmartModel from cursor. Just primary keys are set.
     */
    private<T extends SmartModel> T getReferenceWithoutContent(String columnName) throws SmartException {
        return getReference(columnName, false);
    }

    /**
     * Returns reference from cursor on columnName
     *
     * @param columnName string name of the column
     * @param withContent should return reference and contents
     * @param <T> type of object.
     * @return SmartModel from cursor.
     */
    private<T extends SmartModel> T getReference(String columnName, boolean withContent) throws SmartException {
        // Reads by column name, not by index, so it only works when the cursor's column names are
        // unique.
        AColumn c = table.foreignKeysMap.get(columnName);
        if(c == null){
            return null;
        }

        List<Class<?>> foreignColumnsTypes = c.getForeignColumnsTypes(Table.DATABASE_TABLES_CACHE.get(c.field.getType()));
        List<String> foreignColumns = c.getForeignColumnsNames();
        int i = 0;

        Object[] args = new Object[foreignColumns.size()];

        for(String column : foreignColumns) {
            // The index is incremented while reading the type, so the value is stored at i - 1.
            Class<?> columnType = foreignColumnsTypes.get(i++);
            Object fk = getObject(column, columnType);

            if (fk == null) {
                return null;
            }

            args[i - 1] = fk;
        }

        try {
            return c.fetchReference(args, withContent);
        } catch (Exception e) {
            throw new SmartException(e);
        }
    }

    /**
     * returns data as object.
     */
    public Object getObject(String name, Class<?> type) {
        // The by-name reader and the index reader below must support the same set of types. Any
        // other type throws.
        if (type == int.class || type == Integer.class) {
            return getIntO(name);
        } else if (type == short.class || type == Short.class) {
            return getShortO(name);
        } else if (type  == long.class || type  == Long.class) {
            return getLongO(name);
        } else if (type == float.class || type  == Float.class) {
            return getFloatO(name);
        } else if (type == double.class || type == Double.class) {
            return getDoubleO(name);
        } else if (type == String.class) {
            return getString(name);
        } else if (type == Byte[].class || type == byte[].class) {
            return getBlob(name);
        } else if (type == boolean.class || type == Boolean.class) {
            return getBooleanO(name);
        } else if (type == Date.class) {
            return getDate(name);
        }

        throw new RuntimeException("Not supported column type");
    }

    /**
     * returns data as object.
     */
    public Object getObject(int idx, Class<?> type) {
        // Primitive types are also returned boxed, and NULL becomes null. Setting a null value on
        // a primitive field through reflection throws.
        if (type == int.class || type == Integer.class) {
            return getIntO(idx);
        } else if (type == short.class || type == Short.class) {
            return getShortO(idx);
        } else if (type  == long.class || type  == Long.class) {
            return getLongO(idx);
        } else if (type == float.class || type  == Float.class) {
            return getFloatO(idx);
        } else if (type == double.class || type == Double.class) {
            return getDoubleO(idx);
        } else if (type == String.class) {
            return getString(idx);
        } else if (type == Byte[].class || type == byte[].class) {
            return getBlob(idx);
        } else if (type == boolean.class || type == Boolean.class) {
            return getBooleanO(idx);
        } else if (type == Date.class) {
            return getDate(idx);
        }

        throw new RuntimeException("Not supported column type");
    }

    /** @see Cursor#moveToNext() */
    public boolean moveToNext(){
        return data.moveToNext();
    }

    /** @see Cursor#isAfterLast() */
    public boolean isAfterLast(){
        return data.isAfterLast();
    }

    /** @see Cursor#moveToFirst() */
    public boolean moveToFirst() {
        return data.moveToFirst();
    }

    /** @see Cursor#moveToLast() */
    public boolean moveToLast() {
        return data.moveToLast();
    }

    /** @see Cursor#move(int) */
    public boolean move(int offset) {
        return data.move(offset);
    }

    /** @see Cursor#moveToPosition(int) */
    public boolean moveToPosition(int position) {
        return data.moveToPosition(position);
    }

    /** @see Cursor#moveToPrevious */
    public boolean moveToPrevious() {
        return data.moveToPrevious();
    }

    /** @see Cursor#isFirst() */
    public boolean isFirst() {
        return data.isFirst();
    }

    /** @see Cursor#isLast() */
    public boolean isLast() {
        return data.isLast();
    }

    /** @see Cursor#isBeforeFirst() */
    public boolean isBeforeFirst() {
        return data.isBeforeFirst();
    }

    /** @see Cursor#getColumnCount() */
    public int getColumnCount() {
        return data.getColumnCount();
    }

    /** @see Cursor#close() */
    public void close() {
        data.close();
    }

    /** @see Cursor#isClosed() */
    public boolean isClosed() {
        return data.isClosed();
    }

    /** @see Cursor#getCount() */
    public int getCount() {
        return data.getCount();
    }

    /** @see Cursor#registerContentObserver(ContentObserver) */
    public void registerContentObserver(ContentObserver observer) {
        data.registerContentObserver(observer);
    }

    /** @see Cursor#unregisterContentObserver(ContentObserver) */
    public void unregisterContentObserver(ContentObserver observer) {
        data.unregisterContentObserver(observer);
    }

    /** @see Cursor#registerDataSetObserver(DataSetObserver) */
    public void registerDataSetObserver(DataSetObserver observer) {
        data.registerDataSetObserver(observer);
    }

    /** @see Cursor#unregisterDataSetObserver(DataSetObserver)  */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        data.unregisterDataSetObserver(observer);
    }
}

package com.jb.smartkit.smartdatabase.database;

import android.text.TextUtils;

import com.jb.smartkit.smartdatabase.utils.LibUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Lets you query the database.
 *
 * <p>This class represents query in SqLite meaning that it is the same as SqLite.</p>
 * <p>One major difference is that when you call select method, it automatically
 * joins with all tables that are nested and takes Ids. This way you get whole
 * SmartModel tree.</p>
 * <p>You can turn off this behaviour by protected selectOnly(String ...column)
 *
 * @param <T> type of objects that query supports {@link com.jb.smartkit.smartdatabase.database.SmartModel}
 * @see {@link com.jb.smartkit.smartdatabase.database.SmartModel}
 * @see {@link com.jb.smartkit.smartdatabase.database.Query}
 */
@SuppressWarnings("unused")
public class Select<T extends SmartModel> extends Query<T, Select<T>> {

    /**
     * This class let you obtain whole SmartModel tree
     */
    public static class QueryPacket<T extends SmartModel> {
        private T mainObject;
        private SmartModel[] joinObjects;

        /**
         * Creates QueryPacket easy to get joined data and main data.
         * Count param indicates how many joined objects it will be in query
         */
        private QueryPacket(int count) {
            joinObjects = new SmartModel[count];
        }

        private void addJoinObject(SmartModel joinObject, int i){
            joinObjects[i] = joinObject;
        }

        public T getMainObject(){
            return mainObject;
        }

        @SuppressWarnings("unchecked")
        public <E extends SmartModel> E getJoinObject(int id){
            return (E) joinObjects[id];
        }
    }

    /** clause distinct */
    private boolean distinct;
    /** having clause conditions */
    private Condition havingConditions = new Condition(this);

    /** group by clause */
    private List<String> groupby = new LinkedList<>();
    /** order clause */
    private List<String> orderby = new LinkedList<>();
    /** limit clause */
    private Limit limit ;



    /** cache of joined tags */
    private Map<String, Integer> tagConnections = new HashMap<>();
    /**
     * stores referenced objects shared between loaded rows
     */
    private Map<AColumn, Object> dependenciesMap = new HashMap<>();

    /** indicates if SqLite select is nested */
    private boolean withJoin;
    /** specify which columns should be queried if not null */
    private String[] selectOnly;

    /**
     * Represents Select query in SqLite.
     *
     * @param table Class of objects that represents tables.
     */
    protected Select(Class<T> table) {
        // Delegates with distinct off, so the query starts as a plain SELECT.
        this(table, false);
    }

    /**
     * Represents Select query in SqLite.
     *
     * @param table Class of objects that represents tables.
     * @param distinct distinct clause
     */
    protected Select(Class<T> table, boolean distinct) {
        super(table);
        // The flag only adds the DISTINCT keyword in toString; the row mapping does not change.
        this.distinct = distinct;
    }

    /**
     * Unlike SqLite Smartdatabase does not look for all nested tables, this method gives
     * possibility to turn off this behaviour and query only for chosen columns.
     * However many columns are ignored and null is left in the place of them
     * which means that this method should be used with caution.
     *
     * @param column column name
     * @return this
     */
    protected Select<T> selectOnly(String ...column){
        // A name that matches a foreign key is replaced by all the columns that store that
        // reference, so a composite key is queried in full. Any other name is passed on unchanged.
        List<String> colsToAdd = new LinkedList<>();
        for (String col : column) {
            AColumn c = table.foreignKeysMap.get(col);
            if(c != null){
                colsToAdd.addAll(c.getForeignColumnsNames());
            }else {
                colsToAdd.add(col);
            }
        }

        // After this call selectOnly is non-null, and from then on findList, findListWithJoin and
        // a joined column list throw.
        selectOnly = colsToAdd.toArray(new String[0]);
        return this;
    }

    /* WARNING. Careful in the future. alias method is based on strings */
    /**
     * Let you join a query to this query so you get whole SmartModel tree.
     * <p>Alias of the query will be set automatically
     * Warning method changes query alias so changing alias afterwards may affect this entity.</p>
     *
     * @param query {@link com.jb.smartkit.smartdatabase.database.Select}
     * @param tag tag let you identify SmartModel when getting `QueryPacket`
     * @return this
     * @see {@link #findListWithJoin()}
     */
    public Select<T> join(Select<?> query, String tag) {
        // The tag maps to the position the query gets in connections. That is the same index
        // QueryPacket.getJoinObject expects. Reusing a tag overwrites it with the newer index, but
        // the older join stays in the query.
        tagConnections.put(tag, connections.size());
        connections.add(query);

        return this; // chain calling
    }

    /**
     * Let you put a limit on returned objects. SqLite limit clause.
     *
     * @param limit limit clause {@link com.jb.smartkit.smartdatabase.database.Limit}
     * @return this
     */
    public Select<T> limit(Limit limit) {
        this.limit = limit;

        return this; // chain calling
    }

    /**
     * Let you specify group by columns. SqLite groupby clause.
     *
     * @param columns group by column names
     * @return this
     */
    public Select<T> groupBy(String... columns) {
        // Replaces any earlier group by list instead of appending to it.
        groupby = getColumnsGroupOrder(table, columns);

        return this; // chain calling
    }

    /**
     * Let you specify order by columns. SqLite orderby clause.
     *
     * @param columns order by column names
     * @return this
     */
    public Select<T> orderBy(String ...columns) {
        // Replaces any earlier order by list instead of appending to it.
        orderby = getColumnsGroupOrder(table, columns);

        return this; // chain calling
    }

    /**
     * Returns SqLite query column clause.
     *
     * @return SqLite query column clause.
     */
    private String getColumns() {
        List<String> columns = new LinkedList<>();
        // Every column gets the alias of this query as a prefix, so "ptr.id" stays distinct from
        // "ptr1.id" in the joined table.
        columns.add(join(
                ", ",
                selectOnly != null ?
                        selectOnly : table.columnsForSelect,
                alias + "."));

        // withJoin is true only while findListWithJoin runs, so findList and fetch read the
        // columns of the main table only.
        if (withJoin) {
            if (selectOnly != null) {
                throw new RuntimeException("can not query with select join objects when querying for only some columns");
            }

            // Aliases are the parent alias plus a 1-based position, for example ptr1 and ptr2.
            // getJoin uses the same numbering, so the two clauses must number the joins the same
            // way.
            int idx = 1;
            for (Query join : connections) {
                join.setAlias(alias + idx++);
                // A nested join call adds its own joins, but findListWithJoin only reads
                // connections one level deep when it steps through the columns.
                columns.add(((Select) join).getColumns());
            }
        }

        return TextUtils.join(", ", columns);
    }

    /**
     * Returns SqLite query having clause.
     *
     * @return SqLite query having clause.
     */
    private String getHaving(){
        // The last argument differs from the group by and order by calls. It decides how getCond
        // combines the clauses of the joined queries, and that behaviour lives in Query.
        return getCond(
                "HAVING",
                " AND ",
                new ConditionFunc<Select>() {
                    @Override
                    public String conditionFunc(Select query) {
                        return query.havingConditions.toString();
                    }

                    @Override
                    public boolean conditionCheck(Select query) {
                        return query.havingConditions.getConditionSize() > 0;
                    }
                },
                true);
    }

    /**
     * Returns SqLite query group by clause.
     *
     * @return SqLite query group by clause.
     */
    private String getGroupBy() {
        return getCond("GROUP BY", ", ", new ConditionFunc<Select>() {
            @Override
            public String conditionFunc(Select select) {
                return Query.join(
                        ", ",
                        select.groupby,
                        select.alias + ".");
            }

            @Override
            public boolean conditionCheck(Select select) {
                return select.groupby.size() > 0;
            }
        },false);
    }

    /**
     * Returns SqLite query order by clause.
     *
     * @return SqLite query order by clause.
     */
    private String getOrderBy() {
        return getCond("ORDER BY", ", ", new ConditionFunc<Select>() {
            @Override
            public String conditionFunc(Select select) {
                return Query.join(
                        ", ",
                        select.orderby,
                        select.alias + ".");
            }

            @Override
            public boolean conditionCheck(Select select) {
                return select.orderby.size() > 0;
            }
        }, false);
    }

    /**
     * Returns SqLite query JOIN clause.
     *
     * @return SqLite query JOIN clause.
     */
    private String getJoin() {
        // Returns an empty string when there are no connections, so the FROM clause needs no extra
        // handling.
        StringBuilder mJoin = new StringBuilder();

        if (connections.size() > 0) {
            int idx = 1;

            for (Query join : connections) {
                // The alias is set again here because getJoinCondition reads both aliases. It must
                // match the name getColumns gave the same join.
                join.setAlias(alias + idx++);
                mJoin.append(table.getJoinCondition(this, join));
                mJoin.append(((Select)join).getJoin());
            }
        }

        return mJoin.toString();
    }

    /**
     * Returns SqLite query limit clause.
     *
     * @return SqLite query limit clause.
     */
    private String getLimit(){
        // Without a limit the clause is left out, so every row is returned.
        if(limit == null){
            return "";
        }

        // An offset of -1 means no offset, so the clause is " LIMIT n". Otherwise the SQLite form
        // "offset,count" is used, for example offset 20 and limit 10 give " LIMIT 20,10".
        return " LIMIT " + (limit.getOffset() == -1 ?
                String.format("%d", limit.getLimit()):
                String.format("%d,%d", limit.getOffset(), limit.getLimit())
        );
    }

    /**
     * Returns SqLite query as {@link SmartCursor}.
     *
     * @return SqLite query as {@link SmartCursor}.
     */
    public SmartCursor findCursor(){
        // No bind arguments are passed. All values must already be written into the string that
        // toString builds.
        return new SmartCursor(
                table.databaseInstance.rawQuery(
                        this.toString(),
                        null),
                table);
    }

    /**
     * Returns query result as list of objects.
     *
     * @return query result as list of objects.
     */
    public List<T> findList() {
        // With only some columns selected, the cursor indexes would not match the AColumn indexes
        // that loadDataFromCursor reads.
        if (selectOnly != null) {
            throw new RuntimeException("can not query list when only few columns are selected");
        }

        List<T> toReturn = new LinkedList<>();

        SmartCursor smartCursor = findCursor();

        /* create objects with data */
        if (smartCursor.moveToFirst()) {
            while (!smartCursor.isAfterLast()) {
                // Offset 0 is right because without withJoin the cursor holds only the columns of
                // the main table.
                T obj = loadDataFromCursor(
                        null,
                        smartCursor,
                        0,
                        (Class<T>) table.modelClass);

                // Rows loaded from the cursor are marked as filled, so fetchIfEmpty will not query
                // them again.
                obj.setEmpty(false);
                smartCursor.moveToNext();
                toReturn.add(obj);
            }
        }
        // The cursor is closed only on the normal path. An exception during loading leaves it
        // open.
        smartCursor.close();

        return toReturn;
    }

    /**
     * Returns whole SmartModel tree as list.
     *
     * @return whole SmartModel tree.
     */
    public List<QueryPacket<T>> findListWithJoin() {
        /* need to check for duplicates */

        if (selectOnly != null) {
            throw new RuntimeException("can not query list when only few columns are selected");
        }

        // This must be set before findCursor, because toString reads withJoin to add the columns
        // of the joined tables.
        withJoin = true;

        List<QueryPacket<T>> toReturn = new LinkedList<>();

        SmartCursor smartCursor = findCursor();

        /* create objects with data */
        if (smartCursor.moveToFirst()) {
            // The map is shared by all rows, so the same joined row found in several result rows
            // becomes one shared instance. The key is SmartModel.toString, which is built from
            // Table.uniqueString.
            Map<String, SmartModel> joinMap = new HashMap<>();
            while (!smartCursor.isAfterLast()) {
                // The array size equals connections.size(), so packet indexes match the join
                // indexes from getJoinIndex.
                QueryPacket<T> packet = new QueryPacket<>(connections.size());
                packet.mainObject = loadDataFromCursor(
                        null,
                        smartCursor,
                        0,
                        (Class<T>) table.modelClass);

                packet.mainObject.setEmpty(false);

                // The columns of each joined table come right after the previous block. The offset
                // moves forward by that table's column count, for example 5 main columns followed
                // by 3 joined columns puts the second join at 8.
                int offset = table.getNumberOfColumns();
                int id = 0;

                for (Query join : connections) {
                    SmartModel joinObj = loadDataFromCursor(
                            null,
                            smartCursor,
                            offset,
                            join.table.modelClass
                    );

                    String hash = joinObj.toString();
                    SmartModel tmp = joinMap.get(hash);
                    if(tmp == null){
                        joinMap.put(hash, joinObj);
                    }else {
                        joinObj = tmp;
                    }

                    joinObj.setEmpty(false);
                    packet.addJoinObject(joinObj, id++);
                    offset += join.table.getNumberOfColumns();
                }

                toReturn.add(packet);
                smartCursor.moveToNext();
            }
        }
        smartCursor.close();

        // withJoin is reset only when the method ends normally. If an exception is thrown, later
        // toString calls still add the joined columns.
        withJoin = false;

        return toReturn;
    }

    /**
     * As {@link #findList()} works in background.
     *
     * @param callbackFind returns result in callback method.
     */
    public void findInBackground(final SmartQuery.CallbackFind<T> callbackFind) {
        SmartQuery.findInBackground(new SmartQuery.FindInBackgroundJob<T>() {
            @Override
            public List<T> backgroundJob() {
                // Runs on whatever thread SmartQuery.findInBackground chooses. Select keeps
                // mutable state, so the same instance should not be used meanwhile.
                return Select.this.findList();
            }
        }, callbackFind);
    }

    /**
     * As {@link #findListWithJoin()} works in background.
     *
     * @param callbackFind returns result in callback method.
     */
    public void findWithJoinInBackground(final SmartQuery.CallbackFind<QueryPacket<T>> callbackFind) {
        SmartQuery.findInBackground(new SmartQuery.FindInBackgroundJob<QueryPacket<T>>() {
            @Override
            public List<QueryPacket<T>> backgroundJob() {
                return Select.this.findListWithJoin();
            }
        }, callbackFind);
    }

    /**
     * Let you fill values in empty object.
     *
     * @param obj empty object.
     *
     * @return indicates if data was found in database.
     */
    boolean fetch(T obj) {
        SmartCursor smartCursor = findCursor();

        /* create objects with data */
        if(smartCursor.moveToFirst()) {
            // Only the first row is used. Other rows are ignored.
            loadDataFromCursor(
                    obj,
                    smartCursor,
                    0,
                    (Class<T>) obj.getClass());

            smartCursor.close();
            return true;
        }else {
            smartCursor.close();
            return false;
        }
    }

    /**
     * Fills SmartModel with values.
     *
     * @param obj object to fill.
     * @param smartCursor cursor with data.
     * @param offset column index offset. Columns are indexed individually for each SqLite table.
     * @return filled SmartModel object.
     */
    private <E extends SmartModel> E loadDataFromCursor(E obj, SmartCursor smartCursor, int offset, Class<E> clazz) {
        // In fetch mode the object is reused, and its primary keys are not read from the cursor.
        boolean fetch = obj != null;
        // The table is looked up again by class, so a joined model uses its own column layout and
        // not the one of this query.
        Table table = Table.DATABASE_TABLES_CACHE.get(clazz);

        if(!fetch) {
            obj = (E) LibUtils.createInstanceOf(clazz);
        }

        try {
            /* primary keys */
            if(!fetch) {
                for (AColumn c : table.primaryKeys) {
                    c.field.setAccessible(true);
                    // Indexes are relative to one table. The offset moves them to that table's
                    // block in a joined row.
                    c.field.set(obj, smartCursor.getObject(c.getIndex() + offset, c.field.getType()));
                }
            }

            /* simple columns */
            for (AColumn c : table.columns) {
                c.field.setAccessible(true);
                c.field.set(obj, smartCursor.getObject(c.getIndex() + offset, c.field.getType()));
            }

            /* get foreign objects for privileged columns */
            for(AColumn c : table.foreignKeys) {
                /* privileged behaviour */
                c.field.setAccessible(true);
                // A column named in sharedDependencies is compared for equality with one model, so
                // every row holds the same key: the first reference read is cached in a map keyed
                // by the column and every later row gets that same object.
                if(sharedDependencies.contains(c.getName())){
                    Object dep = dependenciesMap.get(c);
                    if(dep == null) {
                        // This may return null when any key column is null, and null is not
                        // cached, so the next row reads the column again.
                        dep = smartCursor.getReferenceWithoutData(c, offset);
                        dependenciesMap.put(c, dep);
                    }

                    c.field.set(obj, dep);
                }else{
                    /* no sharedDependencies with current column */
                    c.field.set(obj, smartCursor.getReferenceWithoutData(c, offset));
                }
            }

            // Reflection failures are only printed, so the caller can get a partly filled object
            // that is still returned.
            obj.setInDatabase(true);

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Returns query as string in SqLite format. SqLite Select clause.
     *
     * @return query as {@link String} in SqLite format. SqLite Select clause.
     */
    @Override
    public String toString() {
        // The alias of the main table is always "ptr". Setting it here is what lets joins take
        // their derived aliases.
        String alias = "ptr";
        setAlias(alias);

        String mDistinct = distinct ? "DISTINCT " : "";
        // getColumns and getJoin both set join aliases. The order does not change the result,
        // because both use the same numbering.
        String mColumns = getColumns();
        String mTable = table.tableName + " " + alias;
        String mWhere = getWhere();
        String mHaving = getHaving();
        String mGroupBy = getGroupBy();
        String mOrderBy = getOrderBy();
        String mLimit = getLimit();
        String mJoin = getJoin();
        // SQLite needs this order: JOIN, WHERE, GROUP BY, HAVING, ORDER BY, LIMIT. Each part
        // supplies its own leading space or is an empty string.
        return String.format(
                "SELECT %s%s FROM %s%s%s%s%s%s%s",
                mDistinct,
                mColumns,
                mTable,
                mJoin,
                mWhere,
                mGroupBy,
                mHaving,
                mOrderBy,
                mLimit);
    }

    /* having conditions */
    /**
     * column = value
     */
    public Select<T> havingEqual(String column, Object value) {
        havingConditions.condition(column, value, Condition.Type.EQUAL);
        return this;
    }

    /**
     * column != value
     */
    public Select<T> havingNotEqual(String column, Object value) {
        havingConditions.condition(column, value, Condition.Type.NOT_EQUAL);
        return this;
    }

    /**
     * column > value
     */
    public Select<T> havingGrater(String column, Object value) {
        havingConditions.condition(column, value, Condition.Type.GRATER);
        return this;
    }

    /**
     * column < value
     */
    public Select<T> havingLess(String column, Object value) {
        havingConditions.condition(column, value, Condition.Type.LESS);
        return this;
    }

    /**
     * column >= value
     */
    public Select<T> havingGraterOrEqual(String column, Object value) {
        havingConditions.condition(column, value, Condition.Type.GRATER_OR_EQUAL);
        return this;
    }

    /**
     * column <= value
     */
    public Select<T> havingLessOrEqual(String column, Object value) {
        havingConditions.condition(column, value, Condition.Type.LESS_OR_EQUAL);
        return this;
    }

    /**
     * column LIKE value%
     */
    public Select<T> havingStartsLike(String column, Object value) {
        // Boolean and SmartModel values are passed on without wildcards, and a null value is
        // skipped as in the other conditions.
        havingConditions.condition(
                column, value != null && value.getClass() != Boolean.class && !(value instanceof SmartModel)?
                        value + "%":
                        value,
                Condition.Type.LIKE);
        return this;
    }

    /**
     * column LIKE %value
     */
    public Select<T> havingEndsLike(String column, Object value) {
        havingConditions.condition(
                column, value != null && value.getClass() != Boolean.class && !(value instanceof SmartModel)?
                        "%" + value:
                        value,
                Condition.Type.LIKE);
        return this;
    }

    /**
     * column LIKE %value%
     */
    public Select<T> havingLike(String column, Object value) {
        havingConditions.condition(
                column, value != null && value.getClass() != Boolean.class && !(value instanceof SmartModel)?
                        "%" + value + "%":
                        value,
                Condition.Type.LIKE);
        return this;
    }

    /**
     * column IN [values]
     */
    public Select<T> havingIn(String column, Object value) {
        havingConditions.condition(column, value, Condition.Type.IN);
        return this;
    }

    /**
     * Returns a connection identifier with respect to query objects.
     *
     * @param tag a connection identifier with respect to query objects used in
     *            QueryPacket.getJoinObject(int id) method.
     *
     * @return  a query connection identifier.
     *
     * @see {@link com.jb.smartkit.smartdatabase.database.Select.QueryPacket#getJoinObject(int)}
     */
    public int getJoinIndex(String tag) {
        // Unboxing throws NullPointerException when the tag was never passed to join.
        return tagConnections.get(tag);
    }
}

package com.jb.smartkit.smartdatabase.database;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Base of the query builders. E is the concrete builder type, so the where methods chain without
 * casts. The model class must be registered in DATABASE_TABLES_CACHE.
 */
public abstract class Query<T extends SmartModel, E extends Query<T, E>> {

    /**
     * Create Select SQL query builder
     *
     * @param table Table model class
     * @param <T>   Table model class
     * @return Select instance
     */
    public static <T extends SmartModel> Select<T> select(Class<T> table) {
        return new Select<>(table);
    }

    /**
     * Create Select SQL query builder
     *
     * @param table Table model class
     * @param <T>   Table model class
     * @return Select instance
     */
    public static <T extends SmartModel> Select<T> select(Class<T> table, boolean distinct) {
        return new Select<>(table, distinct);
    }

    /**
     * Create Select SQL query builder
     *
     * @param table       Table model class
     * @param selectOnly  selected columns
     * @param <T>         Table model class
     * @return Select instance
     */
    public static <T extends SmartModel> Select<T> select(Class<T> table, String... selectOnly) {
        return (new Select<T>(table)).selectOnly(selectOnly);
    }

    /**
     * Create Select SQL query builder
     *
     * @param table       Table model class
     * @param selectOnly  selected columns
     * @param <T>         Table model class
     * @return Select instance
     */
    public static <T extends SmartModel> Select<T> select(Class<T> table, boolean distinct, String... selectOnly) {
        return (new Select<T>(table, distinct)).selectOnly(selectOnly);
    }

    /**
     * Create Delete SQL query builder
     *
     * @param table Table model class
     * @param <T>   Table model class
     * @return Delete instance
     */
    public static <T extends SmartModel> Delete<T> delete(Class<T> table) {
        return new Delete<>(table);
    }

    /**
     * Create Update SQL query builder
     *
     * @param table Table model class
     * @param <T>   Table model class
     * @return Update instance
     */
    public static <T extends SmartModel> Update<T> update(Class<T> table) {
        return new Update<>(table);
    }

    protected Table table;

    /**
     * Created in a field initializer, before the constructor sets table. Condition reads
     * query.table only when a term is added.
     */
    private Condition whereConditions = new Condition(this);

    String alias;

    void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Joined queries whose conditions are merged into this query's clause.
     */
    List<Query> connections = new LinkedList<>();

    /**
     * Columns compared by equality with a model, where every row shares the same reference.
     */
    List<String> sharedDependencies = new LinkedList<>();

    protected Query(Class<T> table) {
        this.table = Table.DATABASE_TABLES_CACHE.get(table);
    }

    /**
     * Puts this query's own terms first, then each joined query's terms, joined by connection.
     * Joins are renamed alias + 1, alias + 2, or w1, w2 when there is no alias, and this is redone
     * on every call. Example: own "a = '1'" and one join with "b = '2'" give " WHERE a = '1' AND
     * (w1.b = '2')". The result is empty when there are no terms, and otherwise starts with a
     * space.
     */
    String getCond(String func, String connection, ConditionFunc conditionFunc, boolean withParentheses) {
        String condition = (conditionFunc.conditionCheck(this)) ? " " + func + " " + conditionFunc.conditionFunc(this) : "";
        String start = withParentheses ? "(" : "";
        String end = withParentheses ? ")" : "";
        if (connections.size() > 0) {
            int idx = 1;
            List<String> conds = new LinkedList<>();
            for (Query join : connections) {
                // The alias must be set before conditionFunc runs, because Condition.toString
                // prefixes each term with it.
                join.setAlias((TextUtils.isEmpty(alias) ? "w" : alias) + idx++);
                if (conditionFunc.conditionCheck(join))
                    conds.add(start + conditionFunc.conditionFunc(join) + end);
            }
            if (conds.size() > 0) {
                if (!TextUtils.isEmpty(condition))
                    condition += connection + TextUtils.join(connection, conds);
                else
                    condition = " " + func + " " + TextUtils.join(connection, conds);
            }
        }
        return condition;
    }

    /**
     * Only the joined queries' terms are wrapped in parentheses.
     */
    String getWhere() {
        return getCond("WHERE", " AND ", new ConditionFunc() {
            @Override
            public String conditionFunc(Query query) {
                return query.whereConditions.toString();
            }

            @Override
            public boolean conditionCheck(Query query) {
                return query.whereConditions.getConditionSize() > 0;
            }
        }, true);
    }

    /**
     * Add WHERE condition to SQL Query, joined with the other conditions by AND
     *
     * @param column is name of column that will be compared
     * @param value  is value that will be compared
     * @return this query
     */
    public E whereEqual(String column, Object value) {
        whereConditions.condition(column, value, Condition.Type.EQUAL);
        return (E) this;
    }

    /**
     * Add WHERE condition to SQL Query, joined with the other conditions by AND
     *
     * @param column is name of column that will be compared
     * @param value  is value that will be compared
     * @return this query
     */
    public E whereNotEqual(String column, Object value) {
        whereConditions.condition(column, value, Condition.Type.NOT_EQUAL);
        return (E) this;
    }

    /**
     * Add WHERE condition to SQL Query, joined with the other conditions by AND
     *
     * @param column is name of column that will be compared
     * @param value  is value that will be compared
     * @return this query
     */
    public E whereGrater(String column, Object value) {
        whereConditions.condition(column, value, Condition.Type.GRATER);
        return (E) this;
    }

    /**
     * Add WHERE condition to SQL Query, joined with the other conditions by AND
     *
     * @param column is name of column that will be compared
     * @param value  is value that will be compared
     * @return this query
     */
    public E whereLess(String column, Object value) {
        whereConditions.condition(column, value, Condition.Type.LESS);
        return (E) this;
    }

    /**
     * Add WHERE condition to SQL Query, joined with the other conditions by AND
     *
     * @param column is name of column that will be compared
     * @param value  is value that will be compared
     * @return this query
     */
    public E whereGraterOrEqual(String column, Object value) {
        whereConditions.condition(column, value, Condition.Type.GRATER_OR_EQUAL);
        return (E) this;
    }

    /**
     * Add WHERE condition to SQL Query, joined with the other conditions by AND
     *
     * @param column is name of column that will be compared
     * @param value  is value that will be compared
     * @return this query
     */
    public E whereLessOrEqual(String column, Object value) {
        whereConditions.condition(column, value, Condition.Type.LESS_OR_EQUAL);
        return (E) this;
    }

    /**
     * Add WHERE condition to SQL Query, joined with the other conditions by AND
     *
     * @param column is name of column that will be compared
     * @param value  is value that will be compared
     * @return this query
     */
    public E whereStartsLike(String column, Object value) {
        // The % wildcard is added only to values that are neither Boolean nor a model, e.g. "ab"
        // becomes "ab%".
        whereConditions.condition(column, (value != null && !(value.getClass() == Boolean.class || value instanceof SmartModel)) ? value + "%" : value, Condition.Type.LIKE);
        return (E) this;
    }

    /**
     * Add WHERE condition to SQL Query, joined with the other conditions by AND
     *
     * @param column is name of column that will be compared
     * @param value  is value that will be compared
     * @return this query
     */
    public E whereEndsLike(String column, Object value) {
        whereConditions.condition(column, (value != null && !(value.getClass() == Boolean.class || value instanceof SmartModel)) ? "%" + value : value, Condition.Type.LIKE);
        return (E) this;
    }

    /**
     * Add WHERE condition to SQL Query, joined with the other conditions by AND
     *
     * @param column is name of column that will be compared
     * @param value  is value that will be compared
     * @return this query
     */
    public E whereLike(String column, Object value) {
        whereConditions.condition(column, (value != null && !(value.getClass() == Boolean.class || value instanceof SmartModel)) ? "%" + value + "%" : value, Condition.Type.LIKE);
        return (E) this;
    }

    /**
     * Add WHERE condition to SQL Query, joined with the other conditions by AND
     *
     * @param column is name of column that will be compared
     * @param value  is value that will be compared
     * @return this query
     */
    public E whereIn(String column, Object value) {
        // value may be an Iterable, a sub-select Query or a single value, which is quoted inline.
        whereConditions.condition(column, value, Condition.Type.IN);
        return (E) this;
    }

    /**
     * Reference columns expand to their key column names, e.g. "owner" gives "owner_id". Other
     * names pass through as given.
     */
    protected static List<String> getColumnsGroupOrder(Table table, String... columns) {
        List<String> cols = new LinkedList<>();
        for (String column : columns) {
            AColumn c = table.foreignKeysMap.get(column);
            if (c != null) {
                cols.addAll(c.getForeignColumnsNames());
            } else {
                cols.add(column);
            }
        }
        return cols;
    }

    /**
     * pre goes before every token: " AND ", [a, b] and "w." give "w.a AND w.b". An empty array
     * gives "".
     */
    static String join(CharSequence delimiter, Object[] tokens, String pre) {
        StringBuilder sb = new StringBuilder();
        boolean firstTime = true;
        for (Object token : tokens) {
            if (firstTime) {
                firstTime = false;
            } else {
                sb.append(delimiter);
            }
            sb.append(pre + token);
        }
        return sb.toString();
    }

    static String join(CharSequence delimiter, Iterable tokens, String pre) {
        StringBuilder sb = new StringBuilder();
        Iterator<?> it = tokens.iterator();
        if (it.hasNext()) {
            sb.append(pre + it.next());
            while (it.hasNext()) {
                sb.append(delimiter);
                sb.append(pre + it.next());
            }
        }
        return sb.toString();
    }

    /**
     * conditionCheck decides whether a query's conditionFunc text is used at all.
     */
    interface ConditionFunc<T extends Query> {
        String conditionFunc(T query);
        boolean conditionCheck(T query);
    }

}

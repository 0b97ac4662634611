/*
 * Collects the WHERE clauses of one Query as text fragments and joins them with AND, each prefixed
 * by the query's alias when it has one. condition turns a column, value and comparison type into a
 * fragment: model values become comparisons on the reference's key columns, sub-queries get an
 * alias and parentheses, iterables become a parenthesised list, and other values become quoted
 * literals.
 */
package com.jb.smartkit.smartdatabase.database;

import android.text.TextUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class Condition {

    private Query query;

    /**
     * conn is the SQL operator placed between the column and the value.
     */
    enum Type {
        EQUAL("="),
        NOT_EQUAL("!="),
        GRATER(">"),
        LESS("<"),
        GRATER_OR_EQUAL(">="),
        LESS_OR_EQUAL("<="),
        LIKE("LIKE"),
        IN("IN");

        private String conn;

        Type(String conn) {
            this.conn = conn;
        }

        public String getConn() {
            return conn;
        }
    }

    /**
     * Fragments in the order they were added; their count also numbers sub-query aliases.
     */
    private List<String> conditions = new LinkedList<>();

    Condition(Query query) {
        this.query = query;
    }

    /**
     * A null value adds no clause, and so does a model value for a column that is not a reference.
     */
    void condition(String column, Object value, Type type) {
        if (value == null) return;

        if (value instanceof SmartModel) {
            AColumn foreignColumn = query.table.foreignKeysMap.get(column);
            if (foreignColumn == null) return;
            Table refTable = Table.DATABASE_TABLES_CACHE.get(foreignColumn.field.getType());
            conditions.add(String.format(foreignColumn.getForeignColumnsForWhere(type), refTable.getPrimaryValuesForWhere(value)));
            // Only an equal comparison gives every row the same reference, which may then be shared.
            if (type == Type.EQUAL) query.sharedDependencies.add(column);
        } else {
            if (value instanceof Query) {
                ((Query) value).setAlias("w" + conditions.size());

                // A reference column is replaced by its single expanded key column, e.g. "owner"
                // becomes "owner_id".
                AColumn refColumn = query.table.foreignKeysMap.get(column);
                if (refColumn != null) {
                    List<String> refNames = refColumn.getForeignColumnsNames();
                    if (refNames.size() > 1)
                        throw new RuntimeException("Condition for multiple primary key is not supported yet");
                    if (refNames.size() == 0)
                        throw new RuntimeException("No connection between tables");
                    column = refNames.get(0);
                }
            }

            String connArg = (type == Type.IN) ? " (%s)" : " '%s'";
            String val;

            if (value.getClass() == Boolean.class || value.getClass() == boolean.class) {
                val = (((Boolean) value) ? "1" : "0");
            } else if (value.getClass() == Date.class){
                val = "" + ((Date)value).getTime();
            } else if (value instanceof Iterable) {
                StringBuilder builder = new StringBuilder();
                Iterator iterator = ((Iterable) value).iterator();
                // Each element is quoted with inner quotes doubled, e.g. a and b'c give 'a',
                // 'b''c'; an empty iterable gives an empty list.
                if (iterator.hasNext()) {
                    builder.append("'").append(iterator.next().toString().replace("'", "''")).append("'");
                    while (iterator.hasNext()) {
                        builder.append(", ").append("'").append(iterator.next().toString().replace("'", "''")).append("'");
                    }
                }
                val = builder.toString();
                connArg = " (%s)";
            } else if (value instanceof Query) {
                val = value.toString();
                // a sub-select is compared as a query, not as a quoted text
                connArg = " (%s)";
            } else {
                val = value.toString();
                if (type == Type.IN) {
                    val = "'" + val.replace("'", "''") + "'";
                }
            }
            // quotes inside a quoted literal are doubled so the value cannot end the literal
            if (connArg.equals(" '%s'")) {
                val = val.replace("'", "''");
            }
            // For example column "name", type EQUAL and value "Jo" give "name = 'Jo'".
            conditions.add(String.format("%s " + type.conn + connArg, column, val));
        }
    }

    int getConditionSize() {
        return conditions.size();
    }

    @Override
    public String toString() {
        // With alias "w1" every fragment gets the prefix, e.g. "w1.name = 'Jo' AND w1.age > '3'".
        return Query.join(" AND ", conditions, TextUtils.isEmpty(query.alias) ? "" : query.alias + ".");
    }
}

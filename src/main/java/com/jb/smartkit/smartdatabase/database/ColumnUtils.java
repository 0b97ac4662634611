package com.jb.smartkit.smartdatabase.database;

import java.util.Iterator;

final class ColumnUtils {

    /**
     * Gives the text that stands for one item in {@link #merge}.
     */
    interface ValueGetter<T> {
        String value(T from);
    }

    private ColumnUtils() {
    }

    /**
     * Joins the items with the delimiter, each as the getter gives it (its toString where the
     * getter is null) followed by the suffix where one is given.
     */
    static <T> String merge(Iterable<T> list, String suffix, String delimiter, ValueGetter<T> getter) {
        StringBuilder builder = new StringBuilder();
        Iterator<T> it = list.iterator();
        while (it.hasNext()) {
            T item = it.next();
            builder.append(getter != null ? getter.value(item) : String.valueOf(item));
            if (suffix != null) builder.append(suffix);
            // The suffix follows every item, the last one included, but the delimiter goes only
            // between items: a and b with suffix "=?" and ", " give "a=?, b=?". An empty list
            // gives "".
            if (it.hasNext()) builder.append(delimiter);
        }
        return builder.toString();
    }
}

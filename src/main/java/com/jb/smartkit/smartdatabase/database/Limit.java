package com.jb.smartkit.smartdatabase.database;

/**
 * SqLite limit clause. An offset of -1 means no offset.
 */
public class Limit {

    /**
     * -1 leaves the offset out; Limit(1, 2) skips one row and gives the next two.
     */
    private final int offset;
    private final int limit;

    public Limit(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }
}

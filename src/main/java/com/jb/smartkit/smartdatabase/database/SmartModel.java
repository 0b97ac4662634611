package com.jb.smartkit.smartdatabase.database;

import org.json.JSONObject;

/**
 * Every model class that represents table in SqLite must extend this class.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class SmartModel {

    /** determines if object was entered into database */
    private boolean isInDatabase;
    /** Indicates that all the fields are not set with data */
    private boolean isEmpty = true;

    /**
     * Determines if object was entered into database.
     *
     * @return true if object was entered into database.
     */
    protected boolean isInDatabase() {
        // Select sets this flag to true for every object it loads from a cursor.
        return isInDatabase;
    }

    /**
     * Sets whether object was entered into database.
     *
     * @param isInDatabase true if object was entered into database
     */
    protected void setInDatabase(boolean isInDatabase) {
        this.isInDatabase = isInDatabase;
    }

    /**
     * Inserts object to database based on the class fields.
     * <p>If there is an object with the same primary keys in database it
     * is overwritten</p>.
     *
     * @see Table#insert(SmartModel)
     *
     * @return true if object was overwritten or entered into database.
     */
    protected boolean insert(Table table) {
        try {
            return table.insert(this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Inserts object to database based on the class fields.
     * <p>If there is an object with the same primary keys in database it
     * is overwritten</p>.
     * <p>Instance of database {@link Table} is from cache so initDatabase()
     * always have to be called</p>
     *
     * @see Table#insert(SmartModel)
     * @see SmartModel#insert(Table)
     *
     * @return true if object was inserted or overwritten in database.
     */
    public boolean insert() {
        // The table is looked up by the exact runtime class, so a subclass must be registered
        // itself.
        Table table = Table.DATABASE_TABLES_CACHE.get(this.getClass());
        if(table == null){
            throw new RuntimeException(" Error. Table is not registered. Forget about add .class to initDatabase()?");
        }

        return insert(table);
    }

    /**
     * Updates the database using only the primary keys to determine
     * record to update.
     *
     * @see Table#updateByPrimaryKey(SmartModel)
     *
     * @return	true if a record was found in database and updated,
     *            otherwise false
     */
    protected boolean update(Table table) {
        return table.updateByPrimaryKey(this);
    }

    /**
     * Updates the database using only the primary keys to determine record to update.
     * <p>Instance of database {@link Table} is from cache so initDatabase()
     * always have to be called</p>
     *
     * @see Table#updateByPrimaryKey(SmartModel)
     * @see SmartModel#update(Table)
     *
     * @return	true if a record was found in database and updated,
     *            otherwise false
     */
    public boolean update() {
        Table table = Table.DATABASE_TABLES_CACHE.get(this.getClass());
        if(table == null){
            throw new RuntimeException(" Error. Table is not registered. Forget about add .class to initDatabase()?");
        }

        return update(table);
    }

    /**
     * Removes record from database. Query is build based on unique indexes
     * in SmartModel object.
     *
     * @see Table#deleteByPrimaryKey(SmartModel)
     *
     * @return	true if a record was found in database and deleted,
     *            otherwise false
     */
    protected boolean delete(Table table) {
        return table.deleteByPrimaryKey(this);
    }

    /**
     * Removes record from database. Query is build based on unique indexes
     * in SmartModel object.
     * <p>Instance of database {@link Table} is from cache so initDatabase()
     * always have to be called</p>
     *
     * @see Table#deleteByPrimaryKey(SmartModel)
     * @see SmartModel#delete(Table)
     *
     * @return	true if a record was found in database and deleted,
     *            otherwise false
     */
    public boolean delete() {
        Table table = Table.DATABASE_TABLES_CACHE.get(this.getClass());
        if(table == null){
            throw new RuntimeException(" Error. Table is not registered. Forget about add .class to initDatabase()?");
        }

        return delete(table);
    }

    /**
     * Loads data from database if this object is not filled with data yet.
     *
     * @return true if was something to fetch
     */
    public boolean fetchIfEmpty() {
        // Only objects that have not been filled yet trigger a query. Objects loaded by findList
        // are marked as filled.
        if(isEmpty) {
            return fetch();
        }

        return false;
    }

    /**
     * Fetches data from database even if some fields of
     * current object are already filled with data.
     * In other words this method overwrites current data with
     * new ones.
     *
     * @return true if was something to fetch
     */
    public boolean fetch() {
        Table table = Table.DATABASE_TABLES_CACHE.get(this.getClass());
        if(table == null){
            throw new RuntimeException(" Error. Table is not registered. Forget about add .class to initDatabase()?");
        }

        return table.fetch(this);
    }

    /**
     * Converts current data to JSONObject.
     *
     * @return JSONObject.
     * @throws SmartException if the conversion fails
     */
    public JSONObject toJSON() throws SmartException {
        Table table = Table.DATABASE_TABLES_CACHE.get(this.getClass());
        if(table == null){
            throw new RuntimeException(" Error. Table is not registered. Forget about add .class to initDatabase()?");
        }

        try {
            return table.toJSON(this);
        } catch (Exception ex) {
            throw new SmartException(ex);
        }
    }

    /**
     * let you send object to server in JSON format.
     * Response should be in JSON format too
     *
     * @param url server address
     * @param callback callback from server
     */
    public void send(String url, SmartQuery.CallbackResult callback) {
        SmartApiConfig config = new SmartApiConfig(url);

        SmartApi.sendToServer(
                config,
                callback,
                this);
    }

    /**
     * Set a flag to indicate whether this SmartModel
     * is currently filled with data.
     *
     * @param empty is currently filled with data.
     */
    protected void setEmpty(boolean empty) {
        isEmpty = empty;
    }

    /**
     * This method should be overwritten in most cases.
     *
     * @return unique string representation of this object based on its table
     */
    @Override
    public String toString() {

        // toString is used as the identity for equals, hashCode and the join dedup in Select. An
        // unregistered class fails here with an exception, not with a fallback.
        Table table = Table.DATABASE_TABLES_CACHE.get(this.getClass());

        try {
            return table.uniqueString(this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            // Object.toString would call hashCode, and so this method, again
            return getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this));
        }

    }

    /**
     * This method should be overwritten in most cases.
     *
     * @param obj another object of the same.
     *
     * @return true if two objects are the same or
     * contain the same data in database representation.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == null){
            return false;
        }
        // Objects of different classes fall back to Object.equals, and that is false for separate
        // instances.
        if(obj.getClass() != this.getClass()){
            return super.equals(obj);
        }

        // Equal rows give equal strings, which keeps equals consistent with hashCode.
        return obj.toString().equals(this.toString());
    }


    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }
}

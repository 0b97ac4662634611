package com.jb.smartkit.smartdatabase.database;

/**
 * Checked exception that wraps the cause of a failed SmartModel operation.
 */
public class SmartException extends Exception {

    /**
     * Only the cause is kept, and the message is the cause's toString.
     */
    public SmartException(Throwable cause) {
        super(cause);
    }
}

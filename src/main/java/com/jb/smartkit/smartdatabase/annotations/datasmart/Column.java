package com.jb.smartkit.smartdatabase.annotations.datasmart;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a SmartModel as a table column.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    /** column name */
    String value();

    /**
     * More than one field may carry it; together those fields form the key, as with Edition and
     * Cell in the tests.
     */
    boolean primaryKey() default false;

    boolean autoIncrement() default false;

    boolean notNull() default false;

    boolean unique() default false;

    /** CHECK constraint expression, empty for none */
    String check() default "";

    /** DEFAULT value, empty for none */
    String defaultValue() default "";
}

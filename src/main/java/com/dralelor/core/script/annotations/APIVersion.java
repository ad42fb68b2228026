package com.dralelor.core.script.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for a method, allowing to specify API versions when the
 * method was changed, i.e. its original behavior or result was modified.
 * A single annotation is used to describe a single change within the
 * specified range.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR })
public @interface APIVersion {
    /**
     * 
     * @return the name of the API version, e.g. "1.0"
     */
    public String name() default "";

    /**
     * 
     * @return the name of the last API version before the changes
     *         were applied; empty if changes applied from the very
     *         beginning 
     */
    public String from() default "";
    
    /**
     * 
     * @return the name of the first API version after the changes
     *         were applied, empty if changes applied until today
     */
    public String until() default "";
    
}

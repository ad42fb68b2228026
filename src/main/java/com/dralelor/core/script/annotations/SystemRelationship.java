/*
 * Runtime-visible method annotation describing a relationship: XML export flags, detail type and
 * singular and plural names.
 */
package com.dralelor.core.script.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface SystemRelationship {

    boolean xml() default true;
    boolean xmlAuto() default true;
    // Defaults to Object.class because annotation members cannot take null.
    Class<?> detailType() default Object.class;
    String singularName() default "";
    String pluralName() default "";
    
}

/*
 * Runtime-visible method annotation describing an attribute: localized display names and units,
 * grouping and order, value type, constraints and behaviour flags.
 */
package com.dralelor.core.script.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface SystemAttribute {

    Localized[] displayName() default {};
    boolean xml() default true;
    boolean xmlAuto() default true;

    String capiName() default "";

    String group() default "";
    // The default of positive infinity lies above every finite position value.
    double position() default Double.POSITIVE_INFINITY;

    String type() default "";

    boolean readOnly() default false;
    // Array members default to an empty array, never null.
    SystemAttributeValue[] values() default {};

    Localized[] unit() default {};

    boolean localizable() default false;
    boolean siteSpecific() default false;
    boolean mandatory() default false;
    boolean direct() default true;
    boolean key() default false;

    int fieldLength() default 0;
    int fieldHeight() default 0;
    int scale() default -1;
    // NaN defaults compare false with every number, so a bound check must use Double.isNaN rather
    // than equality.
    double minValue() default Double.NaN;
    double maxValue() default Double.NaN;
    boolean valueUnitReadOnly() default false;
    boolean hidden() default false;
    boolean immutableValueList() default false;
    boolean queryable() default false;
    int reservedEnumOfInt() default -1;
    
}

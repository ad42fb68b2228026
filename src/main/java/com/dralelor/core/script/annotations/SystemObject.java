/*
 * Runtime-visible type annotation describing a scriptable object: naming, persistence classes,
 * search definition, attribute inheritance, supported flags and restricted value types.
 */
package com.dralelor.core.script.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface SystemObject {

    String polymorphicName() default "";

    Localized[] displayName() default {};
    Localized[] description() default {};
    
    boolean xml() default true;

    // Required; ormClass2 defaults to Object.class because annotation members cannot take null.
    Class<?> ormClass();
    Class<?> ormClass2() default Object.class;
    String searchDef() default "";

    boolean inheritAttributes() default true;
    boolean orderReqFlagSupported() default false;
    boolean visibleFlagSupported() default false;
    boolean preferenceContainer() default false;
    boolean contentObject() default false;
    boolean queryable() default false;
    // Takes AttributeValueType constants and is empty by default.
    AttributeValueType[] restrictedAttributeValueTypes() default {};
    boolean externallyDefinedFlagSupported() default false;
    boolean siteSpecificFlagSupported() default false;
    
}

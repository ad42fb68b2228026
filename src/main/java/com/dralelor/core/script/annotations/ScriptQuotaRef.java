package com.dralelor.core.script.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation refers to a quota defined at class level.
 * This is useful when the same quota is used multiple times.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.METHOD, ElementType.CONSTRUCTOR })
public @interface ScriptQuotaRef
{
    /**
     * The (required) name of a globally predefined quota
     * associated with a @ScriptQuota annotation at class level
     * 
     * @return The (required) name of a global predefined quota.
     */
    String name() default "";
}

package com.dralelor.core.script.annotations;

import com.dralelor.core.activity.ActivityType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *         This annotation contains meta information about maximal numbers of
 *         script method invocations to a certain activity. Its used for a method-level
 *         application of that.
 */
@Retention(RetentionPolicy.CLASS)
public @interface ScriptLimit
{
    /**
     * @return The related activity type to a certain limit.
     */
    ActivityType type() default ActivityType.DEFAULT;
    
    /**
     * @return The concrete limit.
     */
    int limit() default 0;
}

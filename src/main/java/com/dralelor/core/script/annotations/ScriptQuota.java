package com.dralelor.core.script.annotations;

import com.dralelor.kernel.quota.config.QuotaExceedAction;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation contains meta information about maximal numbers of
 * script method invocations to a certain activity. Its used for a method-level
 * application of that.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR })
public @interface ScriptQuota
{
    /**
     * @return The category of the quota, e.g. Network, IO, Query, DomainSync, etc.; default is "Other"
     */
    String category() default "Other"; 
    
    /**
     * @return The concrete base limit.
     */
    int limit() default 999999999;
    
    /**
     * @return Some subsets can have multiple limits, 
     *         typically based on user security groups.
     *         If this array is defined, the base limit attribute above is ignored.
     */
    ScriptLimit[] limits() default {};

    
    /**
     * Defines what happens when the quota limit is exceeded
     * 
     * @return QuotaExceedAction
     */
    QuotaExceedAction action() default QuotaExceedAction.warn;
    
	
	/**
	 * @return Description of a quota in terms of what the limit exists to protect
	 * and/or what the limit (and it's granularity) means in context.
	 */
	String description() default "";
}

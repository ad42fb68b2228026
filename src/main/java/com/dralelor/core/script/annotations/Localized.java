/*
 * Pairs a text with the locale it is written for; the locale falls back to "default".
 */
package com.dralelor.core.script.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Localized {
    String locale() default "default";

    String text();
}

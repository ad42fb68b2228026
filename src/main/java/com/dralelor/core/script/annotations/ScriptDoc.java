package com.dralelor.core.script.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The flag indicating whether members of a whole class should
 * be displays as 'hidden in the API', but full available in
 * terms of script-coding. To override this on the per-method-level,
 * this flag can also be applied directly to respective methods.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface ScriptDoc
{

    /**
     * SOURCE retention means the compiler discards this, so only source-level tools ever see the
     * flag.
     */
    boolean hide(); 
    
}

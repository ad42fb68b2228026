/*
 * Turns Rhino script values into rows of display strings for a debugger, and resolves
 * property-path expressions against a stack frame's scope. getScriptableValues walks an object's
 * property IDs and hands each value to processValue. processValue builds a three-string row: name,
 * display text and type name. Objects that convert to a dw.util.HashMap are listed by map entry
 * instead. Objects that carry a submittedAction property get five extra form rows from
 * processForm. getValue walks a path split on ':' or '.' through nested scriptables, and
 * getExpressionTarget returns the last segment of that same split.
 */
package com.dralelor.core.script.internal.debugger;

import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.core.script.internal.engine.ScriptObject;
import com.dralelor.core.script.util.ScriptUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.UniqueTag;
import org.mozilla.javascript.xml.XMLObject;

public class ScriptExpressionUtil
{
    /**
     * Text and property names used to build rows; STRING is the type column shown for any value
     * presented as plain text.
     */
    private static final String UNRESOLVED = "unresolved";
    private static final String DOUBLE_UNDER = "__";
    private static final String CLOSE_BRACKET = "]";
    private static final String OPEN_BRACKET = "[";
    private static final String DELIM_COLON = ":";
    private static final String DELIM_DOT = ".";
    private static final String VALID = "valid";
    private static final String ERROR = "error";
    private static final String OBJECT = "object";
    private static final String SUBMITTED_ACTION = "submittedAction";
    private static final String TRIGGERED_ACTION = "triggeredAction";
    private static final String UNDEFINED = "undefined";
    private static final String JAVA_LANG = "java.lang";
    private static final String NULL = "null";
    private static final String STRING = "String";
    


    /**
     * Returns one row per shown property, each as [name, display value, type name]. Property IDs
     * from getIds may be String names or Integer indices. A read that throws becomes an error row
     * instead of ending the listing. Function values are left out because processValue returns
     * null for them.
     */
    public static List<List<String>> getScriptableValues(Scriptable scriptable)
    {
        List<List<String>> values = new ArrayList<List<String>>();
    
        // handle hashmaps which are Java objects but appear to scripts as
        // Objects
        if (isHashMap(values,scriptable))
        {
            // isHashMap has already filled values with one row per non-null map entry, so the
            // property walk is skipped; an empty map still returns here with no rows.
            return values;
        }
        // get all the property IDs
        Object[] caIds = scriptable.getIds();

        for (int i=0;i < caIds.length;i++)
        {
            // An ID that is neither a String nor an Integer leaves valueJS null, so it is listed
            // with the value "null".
            Object oaId = caIds[i];
            
            // do not show our private variables
            if ((oaId instanceof String) && ((String)oaId).startsWith(DOUBLE_UNDER))
            {
                continue;
            }

            // get the value of the variable identifier by the
            // JavaScript object property name
            Object valueJS = null;
            try
            {
                valueJS = null;
                if (oaId instanceof String)
                {
                    // A name that getIds lists but has() rejects keeps valueJS null and is shown
                    // as "null".
                    if (scriptable.has((String)oaId,scriptable))
                    {
                        valueJS = scriptable.get((String)oaId,scriptable);
                    }
                }
                else if (oaId instanceof Integer)
                {
                    valueJS = scriptable.get(((Integer)oaId).intValue(),scriptable);
                }
            }
            catch (Throwable t)
            {
                // Keeping the Throwable as the value lets processValue render it as an "Evaluation
                // Error: <message>" row.
                valueJS = t;
            }

            List<String> list = processValue(oaId,valueJS);
            if (list != null)
            {
                values.add(list);
            }
        }
        processForm(values,scriptable);

        return values;
    }
    
    
    
    /**
     * The delimiter is chosen once for the whole expression: a colon anywhere wins, otherwise a
     * dot, so "a:b.c" splits into "a" and "b.c". For example, "order.items" reads "order" from the
     * frame scope and then "items" from that object. Missing properties come back as whatever
     * Rhino's get returns for absence, normally UniqueTag.NOT_FOUND.
     */
    public static Object getValue(ScriptDebuggerImpl.ScriptFrameImpl frame, String expression)
    {
        String delim = null;
        if (expression.indexOf(ScriptExpressionUtil.DELIM_COLON) >= 0)
        {
            delim = ScriptExpressionUtil.DELIM_COLON;
        }
        else if (expression.indexOf(ScriptExpressionUtil.DELIM_DOT) >= 0)
        {
            delim = ScriptExpressionUtil.DELIM_DOT;
        }
        
        if (delim == null)
        {
            // With no delimiter, the whole expression is a single name looked up directly in the
            // frame scope.
            Object obj = frame.scope.get(expression,frame.scope);
            if (obj instanceof Scriptable)
            {
                return (Scriptable)obj;
            }
            return obj;
        }
        
        Object target = frame.scope;
        StringTokenizer tokenizer = new StringTokenizer(expression,delim);
        // The walk stops early when an intermediate value is not a Scriptable, for example a
        // primitive or null; the return below then reports NOT_FOUND for the tokens left over.
        while (tokenizer.hasMoreElements() && (target instanceof Scriptable))
        {
            String token = tokenizer.nextToken();
            // The index form is recognised only when a whole token is bracketed, as in
            // "items.[2]". A token like "items[2]" is looked up as a plain property name. Example:
            // "[56]" becomes "56]", then "56", and element 56 is read.
            if (token.startsWith(ScriptExpressionUtil.OPEN_BRACKET) &&
                            token.endsWith(ScriptExpressionUtil.CLOSE_BRACKET))
            {
                // Seems to be a JSON property.  Ie: Foo[56].
                token = token.substring(1);
                token = token.substring(0,token.length()-1);
                int theVal = -1;
                try
                {
                    theVal = Integer.parseInt(token);
                }
                catch (NumberFormatException nfe) {}

                // A non-numeric index, and also "[-1]", yields null rather than NOT_FOUND, so
                // callers can tell a malformed index from an unfinished path.
                if (theVal == -1)
                {
                    // Invalid expression, so return value indicating that it was not found.
                    return null;
                }

                target = ((Scriptable)target).get(theVal,(Scriptable)target);
            }
            else
            {
                // Normal javascript object member.  Ie: Foo.bar
                target = ((Scriptable)target).get(token,(Scriptable)target);
            }
        }
        
        // Tokens left over mean the walk met a non-Scriptable partway through.
        return tokenizer.hasMoreTokens() ? UniqueTag.NOT_FOUND : target;
    }
    
    
    /**
     * Uses the same colon-before-dot delimiter choice as getValue and returns the last token, so
     * "order.items.[2]" gives "[2]". An expression made only of delimiters, such as "..", yields
     * no tokens and returns null.
     */
    public static String getExpressionTarget(String expression)
    {
        String delim = null;
        if (expression.indexOf(ScriptExpressionUtil.DELIM_COLON) >= 0)
        {
            delim = ScriptExpressionUtil.DELIM_COLON;
        }
        else if (expression.indexOf(ScriptExpressionUtil.DELIM_DOT) >= 0)
        {
            delim = ScriptExpressionUtil.DELIM_DOT;
        }
        
        if (delim == null)
        {
            return expression;
        }
        
        String target = null;
        StringTokenizer tokenizer = new StringTokenizer(expression,delim);
        while (tokenizer.hasMoreElements())
        {
            target = tokenizer.nextToken();
        }
        
        return target;
    }
    
    
    
    /**
     * Runs only for a ScriptObject that has submittedAction. It appends rows in a fixed order:
     * valid, error, object, submittedAction, triggeredAction. Any exception is swallowed, so rows
     * added before the failure stay and the later ones are dropped.
     */
    private static void processForm(List<List<String>> values, Scriptable scriptable)
    {
        try
        {
            if ((scriptable instanceof ScriptObject))
            {
                ScriptObject so = (ScriptObject)scriptable;
                if (so.has(SUBMITTED_ACTION,scriptable))
                {
                    Object value = so.get(VALID,scriptable);

                    List<String> list = processValue(VALID,value);
                    if (list != null)
                    {
                        values.add(list);
                    }
    
                    value = so.get(ERROR,scriptable);
                    list = processValue(ERROR,value);
                    if (list != null)
                    {
                        values.add(list);
                    }
                
                    value = so.get(OBJECT,scriptable);
                    list = processValue(OBJECT,value);
                    if (list != null)
                    {
                        values.add(list);
                    }
    
                    value = so.get(SUBMITTED_ACTION,scriptable);
                    list = processValue(SUBMITTED_ACTION,value);
                    if (list != null)
                    {
                        values.add(list);
                    }
    
                    value = so.get(TRIGGERED_ACTION,scriptable);
                    list = processValue(TRIGGERED_ACTION,value);
                    if (list != null)
                    {
                        values.add(list);
                    }
                }
            }
        }
        catch (Throwable t) {}
    }

    
    /**
     * Converts the scriptable to Java and then to its API form. When that form is a
     * dw.util.HashMap, it adds [key, value, "String"] for each entry whose value is non-null,
     * using toString on both, and returns true. Any other form returns false and adds nothing.
     */
    private static boolean isHashMap(List<List<String>> values, Scriptable scriptable)
    {
        Object valJ = ScriptUtil.toJava(scriptable);
        Object apiObj = AdapterFactory.toAPI(valJ);
        
        // handle the case of a Java hashmap
        if (apiObj instanceof dw.util.HashMap)
        {
            dw.util.HashMap map = (dw.util.HashMap)apiObj;
            dw.util.Iterator iter = map.keySet().iterator();
            while (iter != null && iter.hasNext())
            {
                Object key = iter.next();
                Object val = map.get(key);
                if (val == null) {
                    continue;
                }

                ArrayList<String> list = new ArrayList<String>();
                list.add(key.toString());
                list.add(val.toString());
                list.add(STRING);
                values.add(list);
            }
            return true;
        }
        
        return false;
    }

    
    /**
     * Returns [id, display text, type name], or null for functions so they are dropped. The checks
     * run in order. A Throwable shows its message. Undefined shows "undefined". A UniqueTag such
     * as NOT_FOUND shows "unresolved". An XMLObject shows its API form's text and is always typed
     * String.
     */
    public static List<String> processValue(Object id, Object value)
    {
        List<String> list = new ArrayList<String>();
        
        if (value == null)
        {
            list.add(id.toString());
            list.add(NULL);
            list.add(STRING);
        }
        // check for scripting error
        else if (value instanceof Throwable)
        {
            list.add(id.toString());
            list.add("Evaluation Error: " + ((Throwable)value).getMessage());
            list.add(STRING);
        }
        // check for undefined value
        else if (value instanceof Undefined)
        {
            list.add(id.toString());
            list.add(UNDEFINED);
            list.add(STRING);
        }
        else if (value instanceof UniqueTag)
        {
            list.add(id.toString());
            list.add(UNRESOLVED);
            list.add(STRING);
        }
        // convert the XMLObject to a standard string for display
        else if (value instanceof XMLObject)
        {
            Object valJ = ScriptUtil.toJava(value);
            Object apiObj = AdapterFactory.toAPI(valJ);
            list.add(id.toString());
            list.add(apiObj == null ? NULL : apiObj.toString());
            list.add(STRING);
        }
        // drop reference to functions
        else if (value instanceof Function)
        {
            return null;
        }
        else
        {
            Object valJ = ScriptUtil.toJava(value);
            Object apiObj = AdapterFactory.toAPI(valJ);

            // A value that converts to null is shown as the text "null", whose class is
            // java.lang.String, so its type column becomes "String".
            if (apiObj == null)
            {
                apiObj = NULL;
            }
            list.add(id.toString());
            list.add(apiObj.toString());

            // The type column is "String" for iterators and for any java.lang class. For example,
            // a Double 3.5 gives [id, "3.5", "String"]. Any other API object shows its fully
            // qualified class name.
            if (apiObj instanceof dw.util.Iterator)
            {
                list.add(STRING);
            }
            else if (apiObj.getClass().getPackage() != null && apiObj.getClass().getPackage().getName().equals(JAVA_LANG))
            {
                list.add(STRING);
            }
            else if (apiObj.getClass().getName().startsWith(JAVA_LANG))
            {
                list.add(STRING);
            }
            else
            {
                list.add(apiObj.getClass().getName());
            }
        }

        return list;
    }
}

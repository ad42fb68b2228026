package dw.util;

import com.dralelor.core.script.capi.adapter.API;
import com.dralelor.core.script.capi.adapter.EmptyUtil;

import org.mozilla.javascript.DralelorRhino;

/**
 * The Assert class is a helper class for a series of static methods that enable you to write unit tests.
 * Use the static methods in the Assert class to check whether a certain condition is met.
 * 
 */
public class Assert extends API
{
	private Assert() {}
	
	/**
	 * Throws an AssertionError exception.
	 */
	public static void fail()
	{
		fail ("failed.");
	}
	
	/**
	 * Throws an AssertionError exception. Appends the provided message to the exception.
	 *
	 * @param msg The message to append to the exception.
	 */
	public static void fail( String msg )
	{
		throw new AssertionError(msg+position());
	}
	
	/**
	 * Throws an AssertionError exception if the provided boolean value is not true.
	 * 
	 * @param check The boolean value to check.
	 */
	public static void isTrue(boolean check)
	{
		isTrue( check, "Expected <true>, but was <false>.");
	}
	
	/**
	 * Throws an AssertionError exception if the provided boolean value is not true.
	 * Appends the provided message to the exception.
	 * 
	 * @param check The boolean value to check.
	 * @param msg The message to append to the exception.
	 */
	public static void isTrue(boolean check, String msg)
	{
		if ( !check )
			throw new AssertionError(msg+position());
	}
	
	/**
	 * Throws an AssertionError exception if the provided boolean value is not false.
	 * 
	 * @param check The boolean value to check.
	 */
	public static void isFalse(boolean check)
	{
		isFalse(check, "Expected <false>, but was <true>.");
	}
	
	/**
	 * Throws an AssertionError exception if the provided boolean value is not false.
	 * Appends the provided message to the exception.
	 * 
	 * @param check The boolean value to check.
	 * @param msg The message to append to the exception.
	 */
	public static void isFalse(boolean check, String msg)
	{
		if ( check )
			throw new AssertionError(msg+position());
	}
	
	/**
	 * Throws an AssertionError exception if the provided value is null.
	 * 
	 * @param arg The value to check.
	 */
	public static void isNotNull(Object arg)
	{
		isNotNull(arg, "Expected <not null>, but was <null>.");
	}
	
	/**
	 * Throws an AssertionError exception if the provided value is null.
	 * Appends the provided message to the exception.
	 * 
	 * @param arg The object to check.
	 * @param msg The message to append to the exception.
	 */
	public static void isNotNull(Object arg, String msg)
	{
		if ( arg == null )
			throw new AssertionError(msg+position());
	}
	
	/**
	 * Throws an AssertionError exception if the provided value is not null.
	 * 
	 * @param arg The value to check.
	 */
	public static void isNull(Object arg)
	{
		// The default message is built before the check, so arg's toString runs even when the
		// assertion passes.
		isNull(arg, "Expected <null>, but was <"+arg+">.");
	}
	
	/**
	 * Throws an AssertionError exception if the provided value is not null.
	 * Appends the provided message to the exception.
	 * 
	 * @param arg The object to check.
	 * @param msg The message to append to the exception.
	 */
	public static void isNull(Object arg, String msg)
	{
		if ( arg != null )
			throw new AssertionError(msg+position());
	}
	
	/**
	 * Throws an AssertionError exception if the provided value is not empty.
	 * 
	 * @param arg The object to check.
	 */
	public static void isEmpty(Object arg)
	{
		isEmpty(arg,"Expected empty object, but was not empty.");
	}
	
	/**
	 * Throws an AssertionError exception if the provided value is not empty.
	 * Appends the provided message to the exception.
	 * 
	 * @param arg The object to check.
	 * @param msg The message to append to the exception.
	 */
	public static void isEmpty(Object arg, String msg)
	{
		if ( !EmptyUtil.empty(arg) )
			throw new AssertionError(msg+position());
	}
	
	/**
	 * Throws an AssertionError exception if the provided value is empty.
	 * 
	 * @param arg The object to check.
	 */
	public static void isNotEmpty(Object arg)
	{
		isNotEmpty(arg,"Expected not empty object, but was empty.");
	}
	
	/**
	 * Throws an AssertionError exception if the provided value is empty.
	 * Appends the provided message to the exception.
	 * 
	 * @param arg The object to check.
	 * @param msg The message to append to the exception.
	 */
	public static void isNotEmpty(Object arg, String msg)
	{
		if ( EmptyUtil.empty(arg) )
			throw new AssertionError(msg+position());
	}
	
	/**
	 * Throws an AssertionError exception if the provided value cannot be assigned to the provided type.
	 * 
	 * @param clazz The type for validation check.
	 * @param arg The object to check.
	 */
	public static void isInstanceOf(Object clazz, Object arg)
	{
		// The message is built eagerly here too, calling clazz's toString and arg's getClass on
		// every call.
		isInstanceOf(clazz, arg, "Expected instance of '"+clazz+", but was instanceof '" + (arg == null ? null : arg.getClass()) + "'.");
	}
	
	/**
	 * Throws an AssertionError exception if the provided value cannot be assigned to the provided type.
	 * Appends the provided message to the exception.
	 * 
	 * @param clazz The type for validation check.
	 * @param arg The object to check.
	 * @param msg The message to append to the exception.
	 */
	public static void isInstanceOf(Object clazz, Object arg, String msg)
	{
		// Passing something other than a Class is a usage error, reported as
		// IllegalArgumentException rather than AssertionError.
		if ( !(clazz instanceof Class) )
			throw new IllegalArgumentException ("Argument 'clazz' is not a class");

		// isInstance(null) is false, so a null arg always fails this assertion.
		if ( ! ((Class)clazz).isInstance(arg) )
			throw new AssertionError(msg+position());
	}

	/**
	 * Throws an AssertionError exception if the two provided object do not refer to the same location.
	 * 
	 * @param arg1 The object to compare.
	 * @param arg2 The object to compare.
	 */
	public static void areSame(Object arg1, Object arg2)
	{
		areSame(arg1, arg2, "Expected to be same, but aren't.");
	}
	
	/**
	 * Throws an AssertionError exception if the two provided object do not refer to the same location.
	 * Appends the provided message to the exception.

	 * @param arg1 The object to compare.
	 * @param arg2 The object to compare.
	 * @param msg The message to append to the exception.
	 */
	public static void areSame(Object arg1, Object arg2, String msg)
	{		
		// Reference identity: two equal strings built separately can fail this check.
		if ( arg1 != arg2 )
			throw new AssertionError(msg+position());
	}
	
	/**
	 * Throws an AssertionError exception if the two provided object do not contain equal content in terms of the equals() function.
	 * 
	 * @param arg1 The object to compare.
	 * @param arg2 The object to compare.
	 */
	public static void areEqual(Object arg1, Object arg2)
	{
		// Passes when both are null, when arg1.equals(arg2), or when both are Numbers with the
		// same double value, so Integer 1 equals Double 1.0. Only arg1's equals is consulted.
		// Longs beyond 2^53 can match after conversion: 9007199254740993L and 9007199254740992L
		// both become 9007199254740992.0.
		if (
			(arg1 == null && arg2 == null) ||
			( arg1 != null && arg1.equals(arg2) ) ||
			( arg1 != null && arg2 != null && arg1 instanceof Number && arg2 instanceof Number && ((Number)arg1).doubleValue() == ((Number)arg2).doubleValue() ) 
		  )
			return;
		
		throw new AssertionError("Expected to be <"+arg1+">, but was <"+arg2+">."+position());
	}
	
	/**
	 * Throws an AssertionError exception if the two provided object do not contain equal content in terms of the equals() function.
	 * Appends the provided message to the exception.
	 * 
	 * @param arg1 The object to compare.
	 * @param arg2 The object to compare.
	 * @param msg The message to append to the exception.
	 */
	public static void areEqual(Object arg1, Object arg2, String msg)
	{
		// Same acceptance rules as the two-argument form. The caller's message goes in front of
		// the standard expected/actual text.
		if (
			(arg1 == null && arg2 == null) ||
			( arg1 != null && arg1.equals(arg2) ) ||
			( arg1 != null && arg2 != null && arg1 instanceof Number && arg2 instanceof Number && ((Number)arg1).doubleValue() == ((Number)arg2).doubleValue() )
		  )
			return;
		
		throw new AssertionError(msg+" - Expected to be <"+arg1+">, but was <"+arg2+">."+position());
	}

	
    private  static String position()
    {
    	// This one-element array is an out parameter that receives the line number from the stack
    	// lookup.
    	int[] linep = new int[1];
    	String filename = DralelorRhino.getSourcePositionFromStack(linep);
    	return " ["+filename+"/#"+linep[0]+"]";
    }
}

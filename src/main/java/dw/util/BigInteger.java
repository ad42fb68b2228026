package dw.util;

import com.dralelor.core.script.capi.adapter.Adapter;
import com.dralelor.core.script.capi.adapter.AdapterFactory;

/**
 * The BigInteger type wraps java.math.BigInteger,
 * which represents immutable arbitrary-precision signed integers.
 *
 */
public class BigInteger extends Adapter<java.math.BigInteger>
{
	public static class Factory extends AdapterFactory<BigInteger, java.math.BigInteger>
	{
		public BigInteger ctor(java.math.BigInteger iobj) { return new BigInteger(iobj); }
		public static Factory instance = new Factory();
	}
	private BigInteger(java.math.BigInteger iobj) { super(iobj); }

	/**
	 * Compares this BigInteger with the specified value.
	 * 
	 * @return true if this is equal to other ; false otherwise.
	 */
	@Override
	public boolean equals(Object other)
	{
		// Only another wrapper of this type can be equal. A script number or a raw
		// java.math.BigInteger with the same value is not.
		if ( other instanceof BigInteger )
			return impl.equals(((BigInteger)other).impl);
		else
			return false;
	}

	/**
	 * @return A hash code for this BigInteger.
	 */
	@Override
	public int hashCode()
	{
		// Taken from the wrapped value, so it stays consistent with equals.
		return impl.hashCode();
	}

	
	/**
	 * Creates a new BigInteger with value 0.
	 */
	public BigInteger()
	{
		// Sharing ZERO is fine because java.math.BigInteger is immutable.
		super( java.math.BigInteger.ZERO );
	}
	
	/**
	 * Creates a new BigInteger with the given value.
	 * 
	 * @param val The value of this BigInteger as a string.
	 */
	public BigInteger( String val )
	{
		// Text that is not a valid integer makes the java.math constructor throw
		// NumberFormatException.
		super( new java.math.BigInteger(val) );
	}

    /**
     * Creates a new BigInteger with the given long value.
     *
     * @param val The value of this BigInteger as a long.
     */
    public BigInteger( long val ) {
    	super( java.math.BigInteger.valueOf(val) );
    }
    
    /**
     * @return Converts this BigInteger to a long.
     */
    public long get()
    {
    	// Only the low 64 bits are kept: 2^64 + 5 becomes 5, and values above Long.MAX_VALUE can
    	// turn negative.
    	return impl.longValue();
    }

    /**
     * Creates a new BigInteger whose value is this+value. 
     * 
     * @param val BigInteger or the value as a long.
     * @return this+value
     */
    public BigInteger add(long val)
    {
    	// Each operation returns a new wrapper and leaves this one unchanged.
    	return new BigInteger(impl.add(java.math.BigInteger.valueOf(val)));
    }
    public BigInteger add(BigInteger val)
    {
    	return new BigInteger(impl.add(val.impl));
    }
    
	/**
	 * Creates a new BigInteger whose value is this-value. 
	 * @param val BigInteger or the value as a long.
	 * @return this-value
	 */
    public BigInteger subtract(long val)
    {
    	return new BigInteger(impl.subtract(java.math.BigInteger.valueOf(val)));
    }
    public BigInteger subtract(BigInteger val)
    {
    	return new BigInteger(impl.subtract(val.impl));
    }
    
	/**
	 * Creates a new BigInteger whose value is this*value. 
	 * @param val BigInteger or the value as a long.
	 * @return this*value
	 */
    public BigInteger multiply(long val)
    {
    	return new BigInteger(impl.multiply(java.math.BigInteger.valueOf(val)));
    }
    public BigInteger multiply(BigInteger val)
    {
    	return new BigInteger(impl.multiply(val.impl));
    }
    
    /**
	 * Creates a new BigInteger whose value is this/value. 
     * @param val BigInteger or the value as a long.
     * @return this/value
     */
    public BigInteger divide(long val)
    {
    	// Rounds toward zero, so -7 / 2 gives -3. A zero divisor throws ArithmeticException.
    	return new BigInteger(impl.divide(java.math.BigInteger.valueOf(val)));
    }
    public BigInteger divide(BigInteger val)
    {
    	return new BigInteger(impl.divide(val.impl));
    }
    
    /**
     * @return -this
     */
    public BigInteger negate() {
    	return new BigInteger(impl.negate());
    }
    
    /**
     * @return |this|
     */
    public BigInteger abs() {
    	return new BigInteger(impl.abs());
    }
	
	/**
	 * @return Returns the value of this object as a primitive type.
	 */
	@Override
	public Object valueOf()
	{
		// Truncates like get(), so script arithmetic on the primitive loses bits beyond 64.
		// toString keeps the full value.
		return impl.longValue();
	}

	/**
	 * @return Converts this BigInteger object to a string.  
	 */
	@Override
	public String toString()
	{
		return impl.toString();
	}
	
}

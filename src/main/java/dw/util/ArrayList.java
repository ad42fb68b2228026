package dw.util;

import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.core.script.internal.engine.ScriptContext;

/**
 * Represents a dynamic array of items with an instantly accessible size and any number of iterations per request.
 * It is easy to insert or remove objects from the collection. Items are referred to by an index.
 */
public class ArrayList extends List<java.util.ArrayList<Object>>
{
	public static class Factory extends AdapterFactory<ArrayList,java.util.ArrayList<Object>> 
	{ 
		public ArrayList ctor( java.util.ArrayList<Object> iobj ) { return new ArrayList(iobj); }
		public static ArrayList.Factory instance = new ArrayList.Factory();
	}
	private ArrayList(java.util.ArrayList<Object> iobj) { super(iobj); }
	
	public ArrayList() 
	{
		super( new java.util.ArrayList<Object>() );
		// Every public constructor registers the new list with the collection quota. The private
		// one used by the factory does not, so wrapping an existing list isn't counted.
		ScriptContext.quotaCollectionCreate(this);
	}
	
	/**
	 * Creates an array containing the values of the provided <code>Collection</code>. 
	 *
	 * @param collection The collection of objects to copy.
	 */
    public ArrayList(Collection<java.util.Collection<Object>> collection) 
    {
    	// Makes a new backing list holding the source's elements, so later adds or removes on the
    	// source don't affect this list.
    	super( new java.util.ArrayList<Object>( collection.__impl() ) );
    	ScriptContext.quotaCollectionCreate(this);
    }
	
	/**
	 * Creates an array containing the values of the provided <code>Iterator</code>. 
	 *
	 * @param iterator The iterator over the objects to insert.
	 */
    public ArrayList(Iterator<java.util.Iterator<Object>> iterator) 
    {
    	super( new java.util.ArrayList<Object>() );
    	java.util.Iterator<Object> iiterator = iterator.__impl();
    	// Consumes the iterator to its end. Elements are stored as they come, without the
    	// toInternal conversion the varargs constructor applies.
    	while ( iiterator.hasNext() )
    		impl.add( iiterator.next() );
    	
    	ScriptContext.quotaCollectionCreate(this);
    }
	
	/**
	 * Creates an array containing the values of the arguments. A null argument array
	 * creates a list holding a single null value.
	 *
	 * @param varargs The objects to insert.
	 */
	public ArrayList( Object ...varargs )
	{
		// A null argument array gives capacity 1 and a single null element, not an empty list.
		super( new java.util.ArrayList<Object>( ( (varargs != null) ? varargs.length : 1) ) );
		if (varargs == null)
			impl.add(null);
		else
		{
			for ( int i = 0; i < varargs.length; i++ )
				impl.add( AdapterFactory.toInternal(varargs[i]) );
		}
		ScriptContext.quotaCollectionCreate(this);
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList clone()
	{
		// Shallow clone: the elements are shared with this list. The copy counts against the quota
		// like any new list.
		ArrayList result = ArrayList.Factory.instance.wrap((java.util.ArrayList<Object>) impl.clone());
		ScriptContext.quotaCollectionCreate(result);
		
		return result;
	}
	
}

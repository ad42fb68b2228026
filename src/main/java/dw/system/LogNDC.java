package dw.system;

import com.dralelor.core.script.capi.adapter.API;

import org.apache.log4j.NDC;

/**
 * A Nested Diagnostic Context, or NDC in short, is an instrument to distinguish interleaved log output from different sources. 
 * Appender formatter can use NDC information in all log messages.
 */

public class LogNDC extends API 
{
	/**
	 * Protected, so the shared instance from Log.getNDC is the normal way to get one.
	 */
	protected LogNDC() {};
	
	public void push( String message )
	{
		NDC.push( message );
	}
	
	public String peek()
	{
		return NDC.peek();
	}
	
	public String pop()
	{
		return NDC.pop();
	}
	
	public void remove()
	{
		// This drops the NDC storage of the current thread. Call it when a thread's work ends so
		// pooled threads don't carry old entries forward.
		NDC.remove();
	}
}

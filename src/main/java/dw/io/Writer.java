package dw.io;

import com.dralelor.core.script.capi.adapter.Adapter;
import com.dralelor.core.script.capi.adapter.AdapterFactory;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * Adapts a Writer implementation.
 */
public class Writer<T extends java.io.Writer> extends Adapter<T> {
    /**
     * Each ctor call wraps the given java.io.Writer in a new adapter; the constructor is
     * protected, so subclasses can wrap too.
     */
    public static class Factory extends AdapterFactory<Writer<java.io.Writer>, java.io.Writer> {

        @Override
        public Writer<java.io.Writer> ctor(java.io.Writer writer) {
            return new Writer<java.io.Writer>(writer);
        }

        public static Factory instance = new Factory();
    }

    protected Writer(T iobj) {
        super(iobj);
    }

	/**
	 * Creates a Writer that will write to an output stream with the
	 * default UTF-8 encoding character set.
	 *
	 * @param output The OutputStream to write to.
	 * @throws UnsupportedEncodingException
	 */
	public Writer( OutputStream output ) throws UnsupportedEncodingException {
		// UTF-8 is always supported, so this constructor does not throw
		// UnsupportedEncodingException in practice. The cast to T is unchecked.
		this( (T) new OutputStreamWriter( output.__impl( ), "UTF-8" ) );
	}

	/**
	 * Creates a Writer that will write to an output stream with the
	 * specified character set.
	 * 
	 * @param output The OutputStream to write to.
	 * @param characterSet Name of a supported character encoding.
	 * @throws UnsupportedEncodingException
	 */
	public Writer( OutputStream output, String characterSet ) throws UnsupportedEncodingException {
		// An unknown characterSet throws UnsupportedEncodingException before any adapter exists; a
		// null name throws NullPointerException.
		this( (T) new OutputStreamWriter( output.__impl( ), characterSet ) );
	}

    /**
     * Writes a string to this writer.
     * 
     * @param str { String } The String to write.
     * @throws IOException if an I/O error occurs
     */
    public void write(String str) throws IOException {
        impl.write(str);
    }

    /**
     * Writes a portion of a string to this writer.
     * 
     * @param str { String } The String to write.
     * @param off { int } The offset from which to start reading characters.
     * @param len { int } The number of characters to write.
     * @throws IOException if an I/O error occurs
     */
    public void write(String str, int off, int len) throws IOException {
        // An off or len out of range raises IndexOutOfBoundsException from the wrapped writer.
        impl.write(str, off, len);
    }

    /**
     * Flushes the stream.  If the stream has saved any characters from the 
     * various {@code write( )} methods in a buffer, write them immediately 
     * to their intended destination. Then, if that destination is another 
     * character or byte stream, flush it.
     * @throws IOException if an I/O error occurs
     */
    public void flush( ) throws IOException {
        // For stream-backed writers the encoder buffers bytes, so text may not reach the stream
        // until flush() or close().
        impl.flush( );
    }

    /**
     * Closes the stream.
     * 
     * @throws IOException if an I/O error occurs
     */
    public void close( ) throws IOException {
        impl.close( );
   }

}

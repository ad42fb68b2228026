package dw.io;

import com.dralelor.core.script.capi.adapter.Adapter;
import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.kernel.quota.Quota;

import dw.util.List;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.io.output.StringBuilderWriter;

/**
 * Adapts a Reader implementation.
 */
public class Reader<T extends java.io.Reader> extends Adapter<T> {
    public static class Factory extends AdapterFactory<Reader<java.io.Reader>, java.io.Reader> {

        @Override
        public Reader<java.io.Reader> ctor(java.io.Reader reader) {
            return new Reader<java.io.Reader>(reader);
        }

        public static Factory instance = new Factory();
    }

    /**
     * These quotas are looked up once and shared by all Reader instances; each one limits the
     * result size of one method.
     */
    private static Quota getLinesQuota = Quota.get("api.dw.io.Reader.getLines().size");
	private static Quota readLengthQuota = Quota.get("api.dw.io.Reader.read().length");
    private static Quota getStringLengthQuota = Quota.get("api.dw.io.Reader.getString().length");

    protected Reader(T iobj) {
        super(iobj);
    }

    /**
     * Creates a "reader" wrapping the specified string.
     * 
     * @param source string representing the character stream to be read.
     */
    public Reader( String source ) {
        // The cast to T is unchecked. impl is a StringReader whatever T is, so code that treats
        // impl as a narrower T gets a ClassCastException.
        super( (T) new StringReader( source ) );
    }

    /**
     * Creates a Reader that will read an input stream with the
     * default UTF-8 encoding character set.
     * 
     * @param input The InputStream to read from.
     * @throws UnsupportedEncodingException
     */
    public Reader( InputStream input ) throws UnsupportedEncodingException {
        // UTF-8 is always supported by the JVM, so this constructor does not throw
        // UnsupportedEncodingException in practice; the overload below can.
        super( (T) new InputStreamReader( input.__impl( ), "UTF-8" ) );
    }

    /**
     * Creates a Reader that will read an input stream with the
     * specified character set.
     * 
     * @param input The InputStream to read from.
     * @param characterSet Name of a supported character encoding.
     * @throws UnsupportedEncodingException
     */
    public Reader( InputStream input, String characterSet ) throws UnsupportedEncodingException {
        super( (T) new InputStreamReader( input.__impl( ), characterSet ) );
    }

    /**
     * Reads a single character and returns it as a string.
     * When the end of the stream is reached, returns null.
     * 
     * @throws IOException if an I/O error occurs
     * @return Next character in the stream, as a string.
     * <b> WARNING </b>: Not the most efficient way to read a character...
     */
    public String read( ) throws IOException {
        // Reads go through source() so characters already buffered by readLine() are not skipped.
        // A result of -1 marks end of stream; any other value fits in a char.
        int c = source().read( );
        if ( c >= 0 ) {
            return Character.toString( (char)c );
        } else {
            return null;
        }
    }

    /**
     * Reads a single fragment of characters and returns them as a string.
     * 
     * @throws IOException if an I/O error occurs
     * @return Next fragment in the stream, as a string. The length of the fragment
     * is at most the length specified as parameter, but may be shorter. If no character
     * can be read from the stream, null is returned.
     */
    public String read( int length ) throws IOException {
		// The quota is checked before allocating, so an oversized length fails without building a
		// large buffer. A negative length that gets past the quota throws
		// NegativeArraySizeException.
		readLengthQuota.check(length);
        char[] buffer = new char[length];
        int rlength = source().read( buffer );
        // A short read is returned as it is; null comes back only at end of stream.
        if ( rlength < 0 ) {
            return null;
        }
        return new String(buffer, 0, rlength);
    }
    
     /**
     * Tells whether this stream is ready to be read.
     * 
     * @throws IOException if an I/O error occurs
     */
    public boolean ready( ) throws IOException {
        return source().ready( );
    }

    /**
     * Skips n characters in the stream.
     * 
     * @param n The number of characters to skip.
     */
    public void skip( long n ) throws IOException {
        source().skip( n );
    }

    /**
     * Reads all remaining characters in the stream and returns them as a single string.
     * When the end of the stream is reached, returns an empty string.
     * 
     * @throws IOException if an I/O error occurs
     */
    public String getString( ) throws IOException {
        final int bufferSize=4096;
        // Using a buffer of 4096 chars (4K) we check the quota
        // only every 25th iteration, i.e. after about 100K chars read.
        // changing the buffer size (not recommended) will adapt this value too.
        final int checkQuotaSize=bufferSize*25;
        
        StringBuilderWriter sw = new StringBuilderWriter( );
        char[] buffer = new char[bufferSize];
        int count = 0;
        int n = 0;
        int quotaCount = 0;
        while ( -1 != ( n = source().read( buffer ) ) ) {
            sw.write(buffer, 0, n);
            count += n;
            quotaCount += n;
            // quotaCount counts characters since the last check. A check runs once it reaches
            // 102400 (4096 * 25), and it tests the running total count.
            if (quotaCount >= checkQuotaSize) {
				getStringLengthQuota.check(count);
                quotaCount = 0;
            }
        }
        String readString = sw.toString();
        // This final check covers text read after the last periodic check. Input under 102400
        // characters is checked only here, after it has been fully buffered.
        getStringLengthQuota.check(readString.length());
        return readString;
    }

    /**
     * Returns the remaining lines of the reader as a list of strings.
     * 
     * @throws IOException if an I/O error occurs
     * @return Lines of the reader, without line terminators.
     */
    @SuppressWarnings("unchecked")
    public List getLines( ) throws IOException {
        ArrayList<String> list = new ArrayList<String>( );
        // The iterator reads from source(), so lines already buffered by readLine() are included;
        // all remaining input is consumed.
        LineIterator it=IOUtils.lineIterator( source() );
        while (it.hasNext()) {
            list.add(it.nextLine());
            // The quota is checked after every line, so oversized input stops early instead of
            // after everything has been read.
            getLinesQuota.check(list.size( ));
        }
        // A raw cast is needed to pass ArrayList<String> to the untyped wrap, which is why the
        // warning is suppressed.
        return List.Factory.instance.wrap( (java.util.List) list );
    }

    /**
     * This is created lazily by the first readLine(). Once set, every read goes through it, and it
     * is never cleared.
     */
    private LineNumberReader lineNumberReader;

    /**
     * Reads a line of text.
     *
     * @return A String containing the contents of the line, not including any line-termination
     * characters, or null if the end of the stream has been reached
     * @see java.io.LineNumberReader#readLine()
     */
    public String readLine() throws IOException {
        return getLineNumberReader().readLine();
    }

    // once readLine() has buffered ahead, the other reads continue from that buffer
    private java.io.Reader source() {
        return lineNumberReader != null ? lineNumberReader : impl;
    }

    protected LineNumberReader getLineNumberReader() {
        if (lineNumberReader == null) {
            lineNumberReader = new LineNumberReader(impl);
        }
        return lineNumberReader;
    }

    /**
     * Closes the stream.
     * 
     * @throws IOException if an I/O error occurs
     */
    public void close( ) throws IOException {
        // This closes impl directly; any characters still buffered in the line reader are
        // discarded.
        impl.close( );
    }
}

package dw.io;

import com.dralelor.core.script.capi.adapter.Adapter;
import com.dralelor.core.script.capi.adapter.AdapterFactory;

/**
 * Adapts a PrintWriter implementation.
 */
public class PrintWriter extends Adapter<java.io.PrintWriter> {

    /**
     * With the constructor private, adapters are made through this factory's ctor, one new adapter
     * for each wrapped writer.
     */
    public static class Factory extends AdapterFactory<PrintWriter, java.io.PrintWriter> {

        @Override
        public PrintWriter ctor(java.io.PrintWriter pw) {
            return new PrintWriter(pw);
        }

        public static Factory instance = new Factory();
    }

    private PrintWriter(java.io.PrintWriter pw) {
        super(pw);
    }

    /**
     * Prints a string.
     * 
     * @param str The String to be printed.
     */
    public void print( String str ) {
        impl.print( str );
    }
}

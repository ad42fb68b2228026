/*
 * Wraps a java.io.OutputStream in an Adapter whose only exposed operation is close, which forwards
 * to the wrapped stream held as impl.
 */
package dw.io;

import com.dralelor.core.script.capi.adapter.Adapter;
import com.dralelor.core.script.capi.adapter.AdapterFactory;

import java.io.IOException;

/**
 * Adapts an OutputStream implementation.
 */
public class OutputStream extends Adapter<java.io.OutputStream> {

    public static class Factory extends AdapterFactory<OutputStream, java.io.OutputStream> {

        @Override
        public OutputStream ctor(java.io.OutputStream obj) {
            return new OutputStream(obj);
        }

        public static Factory instance = new Factory();
    }

    /**
     * Private, so instances come only from the nested Factory's ctor, reached through its shared
     * static instance.
     */
    private OutputStream(java.io.OutputStream iobj) {
        super(iobj);
    }
    
    /**
     * Closes this output stream.
     * 
     * @throws IOException
     *          if an I/O error occurs.
     */
    public void close( ) throws IOException {
        impl.close( );
    }
}

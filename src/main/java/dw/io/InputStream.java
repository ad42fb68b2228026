/*
 * Wraps a java.io.InputStream in an Adapter whose only exposed operation is close, which forwards
 * to the wrapped stream held as impl.
 */
package dw.io;

import com.dralelor.core.script.capi.adapter.Adapter;
import com.dralelor.core.script.capi.adapter.AdapterFactory;

import java.io.IOException;

/**
 * Adapts an InputStream implementation.
 */
public class InputStream extends Adapter<java.io.InputStream> {

    public static class Factory extends AdapterFactory<InputStream, java.io.InputStream> {

        @Override
        public InputStream ctor(java.io.InputStream obj) {
            return new InputStream(obj);
        }

        public static Factory instance = new Factory();
    }

    /**
     * Private, so instances come only from the nested Factory's ctor, reached through its shared
     * static instance.
     */
    private InputStream(java.io.InputStream iobj) {
        super(iobj);
    }
    
    /**
     * Closes this input stream.
     * 
     * @throws IOException
     *          if an I/O error occurs.
     */
    public void close( ) throws IOException {
        impl.close( );
    }
}

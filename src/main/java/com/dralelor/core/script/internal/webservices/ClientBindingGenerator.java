/*
 * Generates Java client classes from a WSDL file with the Axis WSDL2Java tool, using the DWEmitter
 * from createParser as the parser, then compiles them in-process with the platform Java compiler.
 * generate passes command-line style options through parseOption, runs the parser and hands the
 * output directory and package to compile. compile builds a class path and compiles every
 * generated .java file. Calls are serialized on the instance because option parsing changes
 * inherited tool state.
 */
package com.dralelor.core.script.internal.webservices;

import com.dralelor.core.script.internal.webservices.axisextension.DWEmitter;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.axis.utils.CLOption;
import org.apache.axis.wsdl.WSDL2Java;
import org.apache.axis.wsdl.gen.Parser;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.mozilla.javascript.ScriptRuntime;

/**
 * A client binding generator.
 * <p>
 * Generates client bindings from a WSDL file and compiles them. It is using the Axis
 * WSDL2Java tool with a custom emitter.
 */
public class ClientBindingGenerator extends WSDL2Java {

    /** The flag to define whether to use namespace binding. Otherwise use package names instead. */
    public boolean useNamespaces = false;
    /** use this prefix for the generated namespaces (i.e binding.xx.yy.zz if namespace prefix is binding */
    public final String namespacePrefix;
    
    /** Constructor. */
    public ClientBindingGenerator( boolean useNamespaces, String namespacePrefix) {
        // Stored for DWEmitter, which receives this generator; generate takes its own
        // useNamespaces argument, and that argument, not this field, picks the options.
        this.useNamespaces = useNamespaces;
        this.namespacePrefix = namespacePrefix;
    }

    /** Create the custom emitter. */
    @Override
    protected Parser createParser() {
        return new DWEmitter(this);
    }
    
    /**
     * Generate the client binding for the WSDL file into the output directory and package.
     */
    public synchronized boolean generate(String wsdlFile, String outputDir, String packageName, OutputStream errorOut, boolean useNamespaces ) {
        try {
            // The package directory is emptied first because compile picks up every .java file
            // under it recursively, so stale sources from an earlier WSDL would be compiled too.
            File packageDir = new File(outputDir, packageName.replace('.', File.separatorChar));
            if(packageDir.exists()) {
                FileUtils.cleanDirectory(packageDir);
            }
            // Sized exactly for the options set below: W, a, o, O and the trailing WSDL argument
            // make 5; without namespaces the p option with the package name is added, making 6.
            CLOption[] options = new CLOption[useNamespaces ? 5 : 6];
            int optionIndex = 0;
            options[optionIndex++] = new CLOption('W');
            options[optionIndex++] = new CLOption('a');
            options[optionIndex] = new CLOption('o');
            options[optionIndex++].addArgument(outputDir);
            
            options[optionIndex] = new CLOption('O');
            options[optionIndex++].addArgument("60");

            if( useNamespaces == false )
            {
                options[optionIndex] = new CLOption('p');
                options[optionIndex++].addArgument(packageName);
            }
            options[optionIndex] = new CLOption(wsdlFile);
            
            for (int i = 0; i < options.length; i++) {
                parseOption(options[i]);
            }

            // wsdlURI is not assigned in this class, so it comes from parsing the options above.
            parser.run(wsdlURI);

            return compile(outputDir, packageName, errorOut);
        }
        catch (Exception exc) {
            // Any failure, including the Errors caught below, reaches script code as a
            // ReferenceError carrying the cause's text; compiler errors are not exceptions and
            // come back as false instead.
            throw ScriptRuntime.constructError("ReferenceError", "Error while generating intermediate code for webservice. Reason: " + exc);
        }
        catch (Throwable t) {
            throw ScriptRuntime.constructError("ReferenceError", "Error while generating intermediate code for webservice. Reason: " + t);
        }
    }

    private boolean compile(String outputDir, String packageName, OutputStream errorOut) {
        ArrayList<String> args = new ArrayList<String>();
        args.add("-d");
        args.add(outputDir);
        
        // create class path
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path", ""));
        ClassLoader cl = this.getClass().getClassLoader();
        // The class path is java.class.path plus every file: URL of this class's loader when that
        // loader is a URLClassLoader; e.g. "a.jar" and file:/lib/x.jar give "a.jar:/lib/x.jar"
        // where the separator is ':'.
        for (URL url : cl instanceof URLClassLoader ? ((URLClassLoader)cl).getURLs() : new URL[0]) {
            if ("file".equals(url.getProtocol())) {
                if (cp.length()>0)
                    cp.append(File.pathSeparatorChar);
                cp.append(url.getPath());
            }
        }
        args.add("-cp");
        args.add(cp.toString());
        
        // add source files
        File packageDir = new File(outputDir, packageName.replace('.', File.separatorChar));
        Collection<File> files = FileUtils.listFiles(packageDir, new String[] {"java"}, true);
        // With nothing generated the compiler is not run: a message goes to errorOut and false is
        // returned. The writer is flushed, not closed, so errorOut stays open.
        if (files.size()==0) {
            PrintWriter pw = new PrintWriter(errorOut);
            pw.println("Error: no java files generated from WSDL.");
            pw.flush();
            return false;
        }
        
        for (File file : files) {
            args.add(file.toString());
        }
        
        JavaCompiler jc = ToolProvider.getSystemJavaCompiler();
        // Compiler standard output is discarded and diagnostics go to errorOut; an exit code of
        // zero means success.
        return jc.run(null, new NullOutputStream(), errorOut, args.toArray(new String[args.size()])) == 0;
    }

    /**
     * Prints each URL of the system class loader and, for file URLs, the path that compile would
     * append to the class path.
     */
    public static void main(String[] args) {
        URLClassLoader ucl = (URLClassLoader) ClassLoader.getSystemClassLoader();
        for (URL url : ucl.getURLs()) {
            System.out.println(url);
            if ("file".equals(url.getProtocol())) {
                System.out.println(url.getPath());
            }
        }
    }
}

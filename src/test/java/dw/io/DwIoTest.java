/*
 * Hands Java readers, writers and an output stream to a script and checks what the dw.io methods
 * read from or write to them. It also builds a dw.io.Writer over a stream with a UTF-8 charset.
 */
package dw.io;

import static org.junit.Assert.assertEquals;

import com.dralelor.core.script.EngineTestCase;
import com.dralelor.core.script.capi.EvalScope;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

/**
 * dw.io readers and writers over the Java readers, writers and streams handed to scripts.
 */
public class DwIoTest extends EngineTestCase
{
    @Test
    public void readerReadsTheJavaReader()
    {
        EvalScope scope = scope();
        scope.put("csv", new StringReader("id;name\n1;a\n2;b"));
        scope.put("text", new StringReader("xyz\nrest"));
        // readLine takes "id;name", and getLines returns the remaining two lines, starting with
        // "1;a". On text, read() gives "x", read(2) gives "yz" and getString() gives the rest,
        // "\nrest". read() at the end gives null, which String() turns into "null".
        assertEquals("id;name|2|1;a|x|yz|\nrest|null", scope.eval("var header = csv.readLine(), lines = csv.getLines();"
                        + " [header, lines.size(), lines[0], text.read(), text.read(2), text.getString(), String(text.read())].join('|')",
                        "test.js"));
    }

    @Test
    public void writersWriteThroughToTheJavaWriterAndStream() throws Exception
    {
        EvalScope scope = scope();
        StringWriter writer = new StringWriter();
        StringWriter printed = new StringWriter();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        scope.put("writer", writer);
        scope.put("printer", new PrintWriter(printed));
        scope.put("stream", stream);
        // write('0123', 1, 2) writes two characters from offset 1, giving "12". flush() moves the
        // buffered bytes into the stream before it is read. ä takes two bytes in UTF-8 and decodes
        // back.
        scope.eval("writer.write('abc'); writer.write('0123', 1, 2); printer.print('p');"
                        + " var out = new dw.io.Writer(stream, 'UTF-8'); out.write('h\u00e4'); out.flush();", "test.js");
        assertEquals("abc12", writer.toString());
        assertEquals("p", printed.toString());
        assertEquals("h\u00e4", stream.toString("UTF-8"));
    }
}

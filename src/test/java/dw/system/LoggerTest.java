/*
 * Captures log4j events on the script root logger while a script logs through dw.system.Logger and
 * dw.system.Log. The anonymous appender records logger name, level, rendered message and any NDC.
 * The logger is set to DEBUG for the script, and in finally the appender is removed and the
 * original level restored.
 */
package dw.system;

import static org.junit.Assert.assertEquals;

import com.dralelor.core.script.EngineTestCase;
import com.dralelor.platform.Log4jLogCallBack;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/**
 * dw.system.Logger and Log write through the environment's script log.
 */
public class LoggerTest extends EngineTestCase
{
    @Test
    public void messagesReachTheScriptLogFormattedWithTheirNdc()
    {
        final List<String> events = new ArrayList<String>();
        AppenderSkeleton appender = new AppenderSkeleton()
        {
            @Override
            protected void append(LoggingEvent event)
            {
                // " @" and the NDC are added only when an NDC is set, so messages logged before
                // the push carry none.
                events.add(event.getLoggerName() + " " + event.getLevel() + " " + event.getRenderedMessage()
                                + (event.getNDC() == null ? "" : " @" + event.getNDC()));
            }

            public boolean requiresLayout()
            {
                return false;
            }

            public void close()
            {
            }
        };
        Logger script = Logger.getLogger(Log4jLogCallBack.ROOT);
        // The original level is kept so that finally can restore it. DEBUG is needed for
        // Logger.debug('d') to be recorded.
        Level level = script.getLevel();
        script.setLevel(Level.DEBUG);
        script.addAppender(appender);
        try
        {
            // The script's value is the result of pop(), "order". {0}-style arguments are filled
            // in, with 3 giving "3 items" and the Decimal giving "a-1.5". getLogger('checkout')
            // logs as script.checkout. Only the error and checkout messages follow the push, so
            // only they carry @order.
            assertEquals("order", eval("var Logger = dw.system.Logger;"
                            + " Logger.debug('d'); Logger.info('{0} items', 3); Logger.warn('{0}-{1}', 'a', new dw.util.Decimal('1.5'));"
                            + " dw.system.Log.getNDC().push('order'); Logger.error('e');"
                            + " Logger.getLogger('checkout').info('total {0}', 'x'); dw.system.Log.getNDC().pop()"));
        }
        finally
        {
            script.removeAppender(appender);
            script.setLevel(level);
        }
        assertEquals("[script DEBUG d, script INFO 3 items, script WARN a-1.5, script ERROR e @order,"
                        + " script.checkout INFO total x @order]", events.toString());
    }
}

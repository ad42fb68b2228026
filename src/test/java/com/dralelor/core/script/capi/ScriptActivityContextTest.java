/*
 * Checks that ScriptActivityContext reads and assigns dotted expressions against a namespace
 * object, whether the value reached is a plain map, a JavaBean or an object built by the script
 * engine. Each test puts an "order" value into the namespace, writes through setWithExpr, reads
 * back through getWithExpr or eval, and confirms the Java object itself changed.
 */
package com.dralelor.core.script.capi;

import static org.junit.Assert.assertEquals;

import com.dralelor.core.script.EngineTestCase;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Expressions on a namespace object, the way templates use them.
 */
public class ScriptActivityContextTest extends EngineTestCase
{
    /**
     * JavaBean whose total is reachable only through getTotal and setTotal, so "order.total" has
     * to resolve through these accessors instead of a map lookup.
     */
    public static class Order
    {
        private int total;

        public int getTotal()
        {
            return total;
        }

        public void setTotal(int total)
        {
            this.total = total;
        }
    }

    @Test
    public void expressionsReadAndAssignMapProperties()
    {
        // The context and env both come from the base test case's kernel setup.
        ScriptActivityContext context = kernel.getBean(ScriptActivityContext.class);
        Map<String, Object> order = new HashMap<String, Object>();
        order.put("total", 10);
        Map<String, Object> ns = new HashMap<String, Object>();
        ns.put("order", order);

        // Traced: total is 10, and 10 * 2 gives 20. The result is compared through Number because
        // script arithmetic need not return an Integer.
        assertEquals(20, ((Number) context.getWithExpr(ns, "tpl", "order.total * 2", env, false)).intValue());
        // The assignment writes into the same HashMap held under "order", so the Java-side get
        // that follows sees 15.
        context.setWithExpr(ns, "tpl", "order.total", 15, env, false);
        assertEquals(15, ((Number) order.get("total")).intValue());
        // The number 15 joined with the string '!' gives "15!", using ordinary script string
        // concatenation.
        assertEquals("15!", context.eval("order.total + '!'", ns, env, false));
    }

    @Test
    public void expressionsReadAndAssignBeanAndScriptObjectProperties()
    {
        ScriptActivityContext context = kernel.getBean(ScriptActivityContext.class);
        Order order = new Order();
        Map<String, Object> ns = new HashMap<String, Object>();
        ns.put("order", order);
        context.setWithExpr(ns, "tpl", "order.total", 7, env, true);
        assertEquals(7, order.getTotal());
        assertEquals(8, ((Number) context.getWithExpr(ns, "tpl", "order.total + 1", env, true)).intValue());

        // A namespace created by the engine from an object literal, to show that the same
        // expressions work on engine-native objects as well as on Java ones.
        Object scriptNs = scope().eval("({ order: { total: 3 } })", "ns.js");
        context.setWithExpr(scriptNs, "tpl", "order.total", 4, env, false);
        assertEquals(4, ((Number) context.getWithExpr(scriptNs, "tpl", "order.total", env, false)).intValue());
    }
}

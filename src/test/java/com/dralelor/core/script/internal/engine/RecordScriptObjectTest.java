/*
 * Tests the script view of records made by Records.newRecord from interfaces. Each getter/setter
 * pair appears as a script property that converts values in both directions, enumerates in name
 * order and prints as JSON. Enum properties take and return constant names. Record, list, array
 * and map properties accept script literals and dw collections and turn them into records and Java
 * collections. c_ names reach custom properties only on records whose interface extends
 * CustomProperties. Writes to unknown or unsupported properties raise runtime exceptions, and the
 * tests inspect their messages.
 */
package com.dralelor.core.script.internal.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dralelor.core.script.EngineTestCase;
import com.dralelor.core.script.capi.EvalScope;
import com.dralelor.core.transport.data.CustomProperties;
import com.dralelor.core.transport.data.Records;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RecordScriptObjectTest extends EngineTestCase
{
    /**
     * Record interface covering String, int, boolean and BigDecimal properties, which appear in
     * scripts as city, zip, active and lat.
     */
    public interface Address
    {
        String getCity();

        void setCity(String city);

        int getZip();

        void setZip(int zip);

        boolean isActive();

        void setActive(boolean active);

        BigDecimal getLat();

        void setLat(BigDecimal lat);
    }

    public enum Color
    {
        RED, GREEN
    }

    /**
     * Extending CustomProperties is what lets a Paint record accept c_ properties, while an
     * Address record refuses them.
     */
    public interface Paint extends CustomProperties
    {
        Color getColor();

        void setColor(Color color);
    }

    /**
     * Declares the nested property shapes to be converted: a record, a list of records, a list of
     * strings, an array of records and a map.
     */
    public interface Order
    {
        Address getAddress();

        void setAddress(Address address);

        List<Address> getItems();

        void setItems(List<Address> items);

        List<String> getNames();

        void setNames(List<String> names);

        Address[] getStops();

        void setStops(Address[] stops);

        Map<String, Integer> getCounts();

        void setCounts(Map<String, Integer> counts);
    }

    /**
     * Evaluates a script that is expected to fail and returns its exception message. fail throws
     * an AssertionError, which is not a RuntimeException, so the catch below does not swallow it.
     */
    private String error(EvalScope scope, String script)
    {
        try
        {
            scope.eval(script, "test.js");
            fail();
            return null;
        }
        catch (RuntimeException exc)
        {
            return exc.getMessage();
        }
    }

    @Test
    public void scriptReadsAndWritesRecordProperties()
    {
        Address addr = Records.newRecord(Address.class);
        EvalScope scope = scope();
        scope.put("addr", addr);
        // The script sets lat to 50.9, and adding 1 through the Decimal add method gives 51.9.
        scope.eval("addr.city = 'Jena'; addr.zip = 7743; addr.active = true;"
                        + "addr.lat = 50.9; addr.lat = addr.lat.add(1);"
                        + "var keys = []; for (var k in addr) keys.push(k);"
                        + "var read = addr.city + ' ' + (addr.zip + 1) + ' ' + addr.active;"
                        + "var json = String(addr); var text = addr.toString();", "test.js");

        assertEquals("Jena", addr.getCity());
        assertEquals(7743, addr.getZip());
        assertTrue(addr.isActive());
        // BigDecimal.equals also compares scale, so the stored value must have exactly one decimal
        // place.
        assertEquals(new BigDecimal("51.9"), addr.getLat());
        assertEquals("Jena 7744 true", scope.get("read"));
        // Keys come out in alphabetical order, not in the interface's declaration order of city,
        // zip, active, lat.
        assertEquals("active,city,lat,zip", scope.eval("keys.join()", "test.js"));
        // The JSON keys are sorted the same way, and String(addr) and addr.toString() produce the
        // same text.
        String json = "{\"active\":true,\"city\":\"Jena\",\"lat\":51.9,\"zip\":7743}";
        assertEquals(json, scope.get("json"));
        assertEquals(json, scope.get("text"));
        String msg = error(scope, "addr.street = 'Main'");
        // Writing an unknown property fails instead of adding a new property.
        assertTrue(msg, msg.contains("Unknown property in Record type [Address.put(street"));
    }

    @Test
    public void enumPropertyReadsAndTakesSymbols()
    {
        Paint paint = Records.newRecord(Paint.class);
        EvalScope scope = scope();
        scope.put("paint", paint);

        // Assigning a constant's name stores the enum value, and reading the property back returns
        // the name as a string.
        assertEquals("GREEN", scope.eval("paint.color = 'GREEN'; paint.color", "test.js"));
        assertEquals(Color.GREEN, paint.getColor());
        String msg = error(scope, "paint.color = 'BLUE'");
        // The message lists the allowed constants in declaration order.
        assertTrue(msg, msg.contains("does not have a value 'BLUE'. Use one of [RED|GREEN]"));
    }

    @Test
    public void nestedRecordsAndCollections()
    {
        Order order = Records.newRecord(Order.class);
        EvalScope scope = scope();
        scope.put("order", order);
        // The object literal becomes an Address record with zip 7743 stored as an int. The arrays
        // become a List of records and an Address array, and the literal with number values
        // becomes a Map of String to Integer.
        scope.eval("order.address = {city: 'Jena', zip: 7743};"
                        + "order.items = [{city: 'A'}, {city: 'B'}];"
                        + "var names = new dw.util.ArrayList(); names.add('n1'); order.names = names;"
                        + "order.stops = [{city: 'X'}, {city: 'Y'}];"
                        + "order.counts = {a: 1, b: 2};", "test.js");

        assertEquals("Jena", order.getAddress().getCity());
        assertEquals(7743, order.getAddress().getZip());
        assertEquals(2, order.getItems().size());
        assertEquals("B", order.getItems().get(1).getCity());
        assertEquals(Arrays.asList("n1"), order.getNames());
        assertEquals("Y", order.getStops()[1].getCity());
        assertEquals(Integer.valueOf(2), order.getCounts().get("b"));
        // items reads back as a dw.util.ArrayList, stops as a script array of length 2, and counts
        // as a map that supports get.
        assertEquals("Jena B true n1 Y 2 2", scope.eval("order.address.city + ' ' + order.items.get(1).city + ' '"
                        + "+ (order.items instanceof dw.util.ArrayList) + ' ' + order.names.get(0) + ' '"
                        + "+ order.stops[1].city + ' ' + order.stops.length + ' '"
                        + "+ order.counts.get('b')", "test.js"));

        // A dw.util.HashMap can be assigned directly. Assigning items its own value read back must
        // keep the contents, so "A" is still at index 0.
        scope.eval("var m = new dw.util.HashMap(); m.put('c', 3); order.counts = m;"
                        + "order.items = order.items;", "test.js");
        assertEquals(Integer.valueOf(3), order.getCounts().get("c"));
        assertEquals("A", order.getItems().get(0).getCity());
        // An assigned HashMap reads back as a dw.util.HashMap.
        assertEquals(true, scope.eval("order.counts instanceof dw.util.HashMap", "test.js"));
    }

    @Test
    public void customPropertiesOnlyOnCustomPropertiesRecords()
    {
        Paint paint = Records.newRecord(Paint.class);
        EvalScope scope = scope();
        scope.put("paint", paint);
        scope.put("addr", Records.newRecord(Address.class));

        // The c_ prefix is stripped, so c_color is stored under the custom name "color".
        assertEquals("red", scope.eval("paint.c_color = 'red'; paint.c_color", "test.js"));
        assertEquals("red", paint.customGet("color"));
        // The Decimal keeps its scale as "1.50". c_note reads c_color back, giving "ared".
        assertEquals(true, scope.eval("paint.c_amount = new dw.util.Decimal('1.50'); paint.c_note = 'a' + paint.c_color;"
                        + "paint.c_amount instanceof dw.util.Decimal", "test.js"));
        assertEquals(Arrays.asList(new BigDecimal("1.50"), "ared"),
                        Arrays.asList(paint.customGet("amount"), paint.customGet("note")));
        // Reading a c_ name on a record without custom properties yields undefined, while writing
        // one raises the error checked below.
        assertEquals("undefined", scope.eval("typeof addr.c_color", "test.js"));
        String msg = error(scope, "addr.c_color = 'red'");
        assertTrue(msg, msg.contains("Record type does not support CustomProperties [Address.put(c_color"));
    }
}

/*
 * Maps each attribute value type to a bit position and a numeric type code, and resolves a code
 * back to its type through a lookup table built once when the class loads.
 */
package com.dralelor.core.script.annotations;

import java.util.HashMap;
import java.util.Map;

public enum AttributeValueType {

    Int(0, 1),
    Double(1, 2),
    String(2, 3),
    Text(3, 4),
    Html(4, 5),
    Date(5, 6),
    Image(6, 7),
    Boolean(7, 8),
    Money(8, 9),
    Quantity(9, 10),
    Datetime(10, 11),
    Email(11, 12),
    Password(12, 13),
    /**
     * From here the type code no longer equals bit position plus one; all codes stay distinct, so
     * no map entry overwrites another.
     */
    SetOfString(13, 23),
    SetOfInt(14, 21),
    SetOfDouble(15, 22),
    EnumOfString(16, 33),
    EnumOfInt(17, 31),

    ;

    /**
     * Enum constants initialize before this field, so values() is already complete when the map is
     * built.
     */
    private static final Map<Integer, AttributeValueType> typesByTypeCode =
            createTypesByTypeCode();

    private int bitPosition;
    private int valueTypeCode;

    AttributeValueType(final int bitPosition, final int valueTypeCode) {
        this.bitPosition = bitPosition;
        this.valueTypeCode = valueTypeCode;
    }

    /**
     * Returns the bit position of the attribute value type.
     */
    public int getBitPosition() {
        return bitPosition;
    }

    public static AttributeValueType forValueTypeCode(
        final int valueTypeCode)
    {
        // For example, code 21 returns SetOfInt, while a code no constant carries, such as 14 or
        // 0, returns null.
        return typesByTypeCode.get(valueTypeCode);
    }

    private static Map<Integer, AttributeValueType> createTypesByTypeCode() {
        HashMap<Integer, AttributeValueType> map = new HashMap<Integer, AttributeValueType>();
        for (AttributeValueType type : values()) {
            map.put(type.valueTypeCode, type);
        }
        return map;
    }
}

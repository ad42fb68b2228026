// Stand-in for the platform's transport-record library: the generic view of a record.
package com.dralelor.core.transport.data;

import com.dralelor.core.transport.schema.SchemaNativeProperty;
import com.dralelor.core.transport.schema.SchemaRecordType;

/**
 * The generic access to a record: every record made by {@link Records#newRecord(Class)} implements it, so the stub
 * is the record itself.
 */
public interface RecordStub
{

    /**
     * @return the schema of the record
     */
    SchemaRecordType recordSchemaType();

    /**
     * Reads a property as its getter would (a primitive property never set reads as its default).
     *
     * @param property a property of this record's type
     * @return the value
     */
    Object recordPropertyGet(SchemaNativeProperty property);

    /**
     * Writes a property. Numbers are converted to the property's number type, symbols to enum constants.
     *
     * @param property a property of this record's type
     * @param value the value, or null
     * @throws IllegalArgumentException when the value does not fit the property
     */
    void recordPropertySet(SchemaNativeProperty property, Object value);

}

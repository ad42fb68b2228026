/*
 * Builds record instances from plain script objects. A new record of the requested Java type is
 * created and viewed as a stub. Each property of the script object is then copied in through a
 * RecordScriptObject, so the record's own property handling applies to every value.
 */
package com.dralelor.core.script.internal.engine;

import com.dralelor.core.transport.data.RecordStub;
import com.dralelor.core.transport.data.Records;
import com.dralelor.core.transport.schema.SchemaValueType;

import org.mozilla.javascript.ScriptableObject;

public class ScriptRecordFactory
{

    public Object newRecord( Class<?> recordInterface, ScriptableObject scriptObj )
    {
        return createRecord( recordInterface, scriptObj );
    }

    Object createRecord( SchemaValueType valueType, ScriptableObject nativeObj )
    {
        Class<?> recordType = valueType.getJavaType();
        return createRecord( recordType, nativeObj );
    }

    /**
     * Each id is cast to String. The wrapper is used only to apply the values, and the record
     * itself is what gets returned.
     */
    Object createRecord( Class<?> recordType, ScriptableObject nativeObj )
    {
        RecordStub record = Records.asStub( Records.newRecord( recordType ) );
        RecordScriptObject recordScriptObject = new RecordScriptObject( record );
        for ( Object id : nativeObj.getAllIds() )
        {
            Object value = nativeObj.get( id );
            recordScriptObject.put( (String) id, recordScriptObject, value );
        }
        return record;
    }

}

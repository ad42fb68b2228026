/*
 * Presents a RecordStub to scripts as an object whose properties are the schema's Java properties,
 * plus names prefixed "c_" mapped to custom properties when the record's Java type implements
 * CustomProperties. Reads convert outward: enums become their symbols, while records, lists, maps
 * and record arrays are wrapped recursively and then passed to ScriptUtil.toScript. Writes go the
 * other way through unwrapValue, which uses the property's schema type to build records, Java
 * arrays, maps, lists, enums or scalars. Index access is rejected, and deleting a name sets it to
 * null.
 */
package com.dralelor.core.script.internal.engine;

import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.core.script.util.ScriptUtil;
import com.dralelor.core.transport.data.CustomProperties;
import com.dralelor.core.transport.data.RecordStub;
import com.dralelor.core.transport.data.Records;
import com.dralelor.core.transport.schema.SchemaArrayType;
import com.dralelor.core.transport.schema.SchemaDecimalType;
import com.dralelor.core.transport.schema.SchemaEnumType;
import com.dralelor.core.transport.schema.SchemaListType;
import com.dralelor.core.transport.schema.SchemaMapType;
import com.dralelor.core.transport.schema.SchemaNativeProperty;
import com.dralelor.core.transport.schema.SchemaProperty;
import com.dralelor.core.transport.schema.SchemaRecordType;
import com.dralelor.core.transport.schema.SchemaValueType;

import dw.util.ArrayList;
import dw.util.HashMap;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

public class RecordScriptObject extends ScriptableObject implements Scriptable, Wrapper, Serializable 
{
	/**
	 * The factory is static and not final, so replacing it changes how every instance builds
	 * records from plain script objects in unwrapValue.
	 */
	public static ScriptRecordFactory scriptRecordFactory = new ScriptRecordFactory();
	
	private static final long serialVersionUID = 1L;
	private RecordStub record;
	
	
	public RecordScriptObject(RecordStub record)
	{
		this.record = record;
	}
	
	/**
	 * Casts its argument, so anything that is not a RecordStub fails with ClassCastException.
	 */
	RecordScriptObject(Object record)
	{
		this((RecordStub)record);
	}
	
	@Override
	public Object unwrap() 
	{
		return this.record;
	}

	@Override
	public String getClassName() 
	{
		return this.getClass().getSimpleName();
	}
	
	@Override
	public Object get(String name, Scriptable start)
	{
		// Each read of toString yields a new function, and calling it returns the record as JSON.
		if("toString".equals(name))
		{
			return new BaseFunction()
			{
				private static final long serialVersionUID = 1L;
				
				@Override
				public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) 
				{
					return Records.toJson(record);
				}
			};
		}
		// For example, "c_color" reads customGet("color"). On a record type without custom
		// properties, such a name is NOT_FOUND.
		if(name.startsWith("c_"))
		{
			Class<?> javaType = record.recordSchemaType().getJavaType();
			boolean isCustomProps = CustomProperties.class.isAssignableFrom(javaType);
			if(isCustomProps)
			{
				CustomProperties cp = (CustomProperties) this.record;
				String key = name.substring(2);
				// getTopCallScope requires a script call to be in progress on the current Context.
				return ScriptUtil.toScript(ScriptRuntime.getTopCallScope(Context.getCurrentContext()), cp.customGet(key));
			}
			return NOT_FOUND;
		} 
		else 
		{
			// Any other name must match a schema Java property, or the lookup reports NOT_FOUND.
			SchemaNativeProperty javaProperty = record.recordSchemaType().getJavaProperty(name);
			if(javaProperty == null)
			{
				return NOT_FOUND;
			} 
			else
			{
				SchemaValueType propertyValueType = javaProperty.getValueType();
				if(propertyValueType instanceof SchemaEnumType)
				{
					SchemaEnumType enumType = (SchemaEnumType) propertyValueType;
					@SuppressWarnings("rawtypes")
					Enum e = (Enum) record.recordPropertyGet(javaProperty);
					// An enum property is returned as its schema symbol, not as the Java enum
					// constant.
					return enumType.getSymbol(e);
				}
				// Nested records and collections are wrapped first, so script code sees
				// RecordScriptObject values rather than raw records.
				return ScriptUtil.toScript(ScriptRuntime.getTopCallScope(Context.getCurrentContext()), wrap(record.recordPropertyGet(javaProperty)));
			}
		}
	}

    /**
     * Recurses through the value. A record becomes a RecordScriptObject. A List becomes a
     * dw.util.ArrayList, and a Map becomes a dw.util.HashMap with both keys and values wrapped. An
     * Object[] whose component type is a record type becomes a RecordScriptObject[]. Every other
     * value, including any other array, is returned unchanged.
     */
    private Object wrap(Object obj)
    {
        if (Records.isRecord(obj))
        {
            return new RecordScriptObject(Records.asStub(obj));
        }
        else if (obj instanceof List)
        {
            List<?> list = (List<?>) obj;
            ArrayList wrappedList = new ArrayList();

            for (Object item : list)
            {
                Object wrappedItem = wrap(item);
                wrappedList.add(wrappedItem);
            }

            return wrappedList;
        }
        else if (obj instanceof Map)
        {
            Map<?, ?> map = (Map<?, ?>) obj;
            HashMap wrappedMap = new HashMap();

            for (Map.Entry<?, ?> entry : map.entrySet())
            {
                Object key = wrap(entry.getKey());
                Object value = wrap(entry.getValue());

                wrappedMap.put(key, value);
            }

            return wrappedMap;
        }
        else if (obj instanceof Object[])
        {
            Class componentType = obj.getClass().getComponentType();

            if (Records.isRecordType(componentType))
            {
                Object[] array = (Object[]) obj;
                int len = array.length;

                RecordScriptObject[] wrappedArray = new RecordScriptObject[len];

                for (int i=0; i < len; i++)
                {
                    wrappedArray[i] = (RecordScriptObject)wrap(array[i]);
                }

                return wrappedArray;
            }
            else
            {
                return obj;
            }
        }
        else
        {
            return obj;
        }
    }
	@Override
	public Object get(int index, Scriptable start)
	{
		// Records have no indexed elements, so reads by index are always NOT_FOUND and has(int) is
		// always false.
		return NOT_FOUND;
	}
	
	@Override
	public boolean has(String name, Scriptable start)
	{
		// Any "c_" name counts as present on a custom-properties record, whether or not that key
		// was ever set. toString is reported absent even though get returns a function for it.
		if(name.startsWith("c_"))
		{
			Class<?> javaType = this.record.recordSchemaType().getJavaType();
			return CustomProperties.class.isAssignableFrom(javaType);
		}
		else
		{
			SchemaProperty schemaProperty = record.recordSchemaType().getJavaProperty(name);
			return (schemaProperty != null);
		}
	}
	
	@Override
	public boolean has(int index, Scriptable start)
	{
		return false;
	}
	
	@Override
	public void put(String name, Scriptable start, Object value) 
	{
		// A "c_" name on a record type without custom properties, or an unknown plain name, throws
		// EvaluatorException naming the record type.
		if(name.startsWith("c_"))
		{
			Class<?> javaType = this.record.recordSchemaType().getJavaType();
			boolean isCustomProps = CustomProperties.class.isAssignableFrom(javaType);
			if(isCustomProps)
			{
				CustomProperties cp = (CustomProperties) this.record;
				String key = name.substring(2);
				cp.customSet(key, ScriptUtil.toJava(value));
				return;
			}
			String msg = "Record type does not support CustomProperties [" + record.recordSchemaType().getName() + ".put(" + name + ",..., " + value + ")]";
			throw new EvaluatorException(msg);
		} 
		else 
		{
			SchemaNativeProperty javaProperty = record.recordSchemaType().getJavaProperty(name);
			if(javaProperty == null)
			{
				String msg = "Unknown property in Record type [" + record.recordSchemaType().getName() + ".put(" + name + ",..., " + value + ")]";
				throw new EvaluatorException(msg);
			} 
			// The value is converted according to the property's schema value type before it is
			// stored.
			Object unwrappedValue = unwrapValue(javaProperty.getValueType(), value);
			record.recordPropertySet(javaProperty, unwrappedValue);
		}
	}

	/**
	 * Converts a script value to the Java shape of the schema type. null stays null for every
	 * type. A NativeJavaObject is unwrapped before any type check. The branches are tried in
	 * order: record, array, map, list, enum, then scalar.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Object unwrapValue(SchemaValueType valueType, Object value)
	{
		if (value == null)
		{
			return null;
		}
		if (value instanceof NativeJavaObject)
		{
			value = ((NativeJavaObject) value).unwrap();
		}
		

		// A RecordScriptObject yields its own stub, and any other ScriptableObject is turned into
		// a new record by the factory. Other values fall through to the checks below.
		if (valueType.isRecordType())
		{
			if (value instanceof RecordScriptObject)
			{
				return ((RecordScriptObject) value).unwrap();
			}
			else if (value instanceof ScriptableObject)
			{
				return scriptRecordFactory.createRecord(valueType, (ScriptableObject) value);
			}
		}
		// Only a NativeArray whose first element is Scriptable is converted element by element. An
		// empty array, an array whose first element is not Scriptable, or a value that is not a
		// NativeArray goes to Context.jsToJava with the item array class.
		if (valueType instanceof SchemaArrayType)
		{
			SchemaArrayType sct = (SchemaArrayType) valueType;
			SchemaValueType itemType = sct.getItemType();
			
			if (value instanceof NativeArray)
			{
				NativeArray nativeArray = (NativeArray) value;
				int length = (int) nativeArray.getLength();
				if (length > 0 && (nativeArray.get(Integer.valueOf(0)) instanceof Scriptable))
				{
					// The cast to Object[] requires an item Java type that is not primitive.
					Object[] array = (Object[]) Array.newInstance(itemType.getJavaType(), length);
					for (int i = 0; i < length; i++)
					{
						Object item = nativeArray.get(i, nativeArray);
						Object unwrappedItem;
						if (item instanceof ScriptableObject)
						{
							ScriptableObject nativeObjItem = (ScriptableObject) item;
							// Each ScriptableObject element becomes a record of the item type, and
							// any other element is converted by jsToJava. For example, [{...}, 5]
							// yields an array of length 2 whose second slot comes from jsToJava.
							unwrappedItem = scriptRecordFactory.createRecord(itemType, nativeObjItem);
						}
						else 
						{
							unwrappedItem = Context.jsToJava(item, itemType.getJavaType());
						}
						array[i] = unwrappedItem;
					}	
					return array;
				}
			}
			Class<? extends Object> classType = Array.newInstance(itemType.getJavaType(), 0).getClass();
			return Context.jsToJava(value, classType);
		}
		else if (valueType.isMapType())
		{
			// Keys are stored as their toString form, and values are converted recursively with
			// the map's item type. A dw.util.HashMap is read through its unwrapped map, and a
			// ScriptableObject through getAllIds. Any other type, including an unwrapped
			// java.util.Map, throws EvaluatorException.
			SchemaValueType entryValueType = ((SchemaMapType) valueType).getItemType();
			java.util.Map<String, Object> toMap = new java.util.HashMap<>();
			if (value instanceof HashMap)
			{
				Map<?, ?> fromMap = (Map<?, ?>) ((HashMap) value).__unwrap();
				for (java.util.Map.Entry<?, ?> entry : fromMap.entrySet())
				{
					Object entryValue = entry.getValue();
					Object unwrappedEntryValue = unwrapValue(entryValueType, entryValue); 
					toMap.put(entry.getKey().toString(), unwrappedEntryValue);
				}
			}
			else if (value instanceof ScriptableObject)
			{
				ScriptableObject fromNative = (ScriptableObject) value;
				Object[] allIds = fromNative.getAllIds();
				for (Object id : allIds)
				{
					Object item = fromNative.get(id);
					Object unwrappedItem = unwrapValue(entryValueType, item);
					toMap.put(id.toString(), unwrappedItem);
				}
			}
			else
			{
				throw new EvaluatorException("Cannot put an object of type " + value.getClass() + " to a SchemaMapType");
			}
			
			return toMap;
		}
		else if (valueType.isCollectionType())
		{
			// Items are converted recursively with the list's item type. A dw.util.ArrayList keeps
			// its order. A NativeObject contributes its values in getAllIds order, and its keys
			// are dropped. A NativeArray contributes only its index ids. Anything else throws.
			SchemaValueType entryValueType = ((SchemaListType) valueType).getItemType();
			List<Object> toList = new java.util.ArrayList<>();
			
			if (value instanceof ArrayList)
			{
				List<?> fromList = (List<?>) ((ArrayList) value).__unwrap();
				for (Object item : fromList)
				{
					Object unwrappedItem = unwrapValue(entryValueType, item);
					toList.add(unwrappedItem);
				}
			}
			else if (value instanceof NativeObject)
			{
				NativeObject fromNative = (NativeObject) value;
				Object[] allIds = fromNative.getAllIds();
				for (Object id : allIds)
				{
					Object item = fromNative.get(id);
					Object unwrappedItem = unwrapValue(entryValueType, item);
					toList.add(unwrappedItem);
				}
			}
			else if (value instanceof NativeArray)
			{
				NativeArray fromNative = (NativeArray) value;
				Object[] allIds = fromNative.getIndexIds();
				for (Object id : allIds)
				{
					Object item = fromNative.get(id);
					Object unwrappedItem = unwrapValue(entryValueType, item);
					toList.add(unwrappedItem);
				}
			}
			else
			{
				throw new EvaluatorException("Cannot put an object of type " + value.getClass() + " to a SchemaListType");
			}
			return toList;
		}
		else if (valueType instanceof SchemaEnumType)
		{
			SchemaEnumType enumType = (SchemaEnumType) valueType;
			// The value is first converted to a string and then looked up as an enum symbol.
			String stringValue = (String) Context.jsToJava(value, String.class);
			@SuppressWarnings("rawtypes")
			Enum e = enumType.getEnum(stringValue);
			if (e == null)
			{
				StringBuilder symbols = new StringBuilder();
				for (String symbol : enumType.getSymbols())
				{
	                symbols.append(symbol).append("|");
				}
				if (symbols.length() > 0)
				{
				    // Removes the trailing separator, so symbols RED and GREEN are listed as
				    // "[RED|GREEN]".
				    symbols.deleteCharAt(symbols.lastIndexOf("|"));
				}
				throw new EvaluatorException("Enum Type " + enumType + " does not have a value '" + stringValue + "'. Use one of [" + symbols + "]");
			}
			return e;
		}
		else 
		{
			Class<?> desiredType;
			// A primitive schema type converts to its Java type, and a decimal type to BigDecimal.
			// Every other type is left to jsToJava with Object, after AdapterFactory.toInternal
			// has been applied to the value.
			if (valueType.isPrimitive())
			{
				desiredType = valueType.getJavaType();
			}
			else if (valueType instanceof SchemaDecimalType)
			{
				desiredType = BigDecimal.class;
			}
			else
			{
				desiredType = Object.class;
			}
			return Context.jsToJava(AdapterFactory.toInternal(value), desiredType);
		}
		
		
	}

	@Override
	public void put(int index, Scriptable start, Object value) 
	{
		// Indexed writes are always rejected with an error naming the record type.
		String msg = "Do not use put with an index for a record type [" + record.recordSchemaType().getName() + ".put(" + index + ",..., " + value + ")]";
		throw new EvaluatorException(msg);
	}
	
	@Override
	public void delete(String name)
	{	
		// there is no real concept of delete, so the property is set to null
		put(name,this,null);
	}
	
	@Override
	public void delete(int index)
	{	
		String msg = "Do not use delete with an index for a record type [" + record.recordSchemaType().getName() + ".delete(" + index + ")]";
		throw new EvaluatorException(msg);
	}

	@Override
	public Object[] getIds()
	{
		// Lists only the schema's Java property names; custom properties are never enumerated.
		SchemaRecordType recordType = Records.recordType(record);
		List<SchemaNativeProperty> javaProperties = recordType.getJavaProperties();
		String[] ids = new String[javaProperties.size()];
		for (int i=0; i < ids.length; i++)
		{
			ids[i] = ( javaProperties.get(i).getJavaName());
		}
		return ids;
	}
	
	

}

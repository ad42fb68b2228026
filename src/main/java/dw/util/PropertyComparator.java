package dw.util;

import com.dralelor.core.script.capi.adapter.API;
import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.core.script.capi.adapter.NamedPropertySupport;
import com.dralelor.core.script.util.ScriptUtil;

import java.util.Comparator;

import org.apache.commons.beanutils.PropertyUtils;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Orders objects by one or more named properties. Rules apply in order and the first non-zero
 * result wins; if all rules tie the result is 0.
 */
public class PropertyComparator extends API implements Comparator {
	private ComparisonRule[] comparisonRules;

	//
	// Inner classes.
	private static class ComparisonRule {
		boolean ascendingSort = true;
		boolean iscustom = false;
		boolean nullEnd = false;
		String propertyName;
	}

	//
	// Constructor definition.
	public PropertyComparator(String property, String... otherProperties) {
		// Each name may carry a "+" (ascending) or "-" (descending) prefix. Unprefixed names sort
		// ascending with nulls treated as greater. A null varargs array gives a single rule.
		if (otherProperties == null) {
			comparisonRules = new ComparisonRule[1];
		} else {
			comparisonRules = new ComparisonRule[1 + otherProperties.length];
		}

		comparisonRules[0] = parseComparisonRule(property, true, true, true);

		// Configure all secondary comparison rules.
		for (int i = 0; otherProperties != null && i < otherProperties.length; i++) {
			comparisonRules[i + 1] = parseComparisonRule(otherProperties[i],
					true, true, true);
		}

	}

	public PropertyComparator(String propertyName, boolean sortOrder) {
		this(propertyName, sortOrder, true);
	}

	/**
	 * The single rule takes its direction only from sortOrder; a "+" or "-" prefix is rejected.
	 */
	public PropertyComparator(String propertyName, boolean sortOrder,
			boolean nullGreater) {
		comparisonRules = new ComparisonRule[1];
		comparisonRules[0] = parseComparisonRule(propertyName, sortOrder, nullGreater, false);
	}

	//
	// Implementation of Comparator.
	@Override
	public int compare(Object arg1, Object arg2) {
		int result = 0;
		for (int i = 0; i < comparisonRules.length; i++) {
			result = compareProperty(arg1, arg2, comparisonRules[i]);
			if (result != 0) {
				return result;
			}
		}
		return result;
	}

	//
	// Private methods.
	private int compareProperty(Object arg1, Object arg2, ComparisonRule property) {
		//
		// Handle identical references: This handles all equality checks, which should cater for most situations.
		//
		if (arg1 == arg2) {
			return 0;
		}

		//
		// Handle the case of either of them (or both) being null.
		//
		if (arg1 == null) {
			// Null results already carry the direction through nullEnd and so skip the negation
			// below. Ascending with nullGreater puts nulls last; descending with nullGreater puts
			// them first.
			return property.nullEnd ? 1 : -1;
		}
		if (arg2 == null) {
			return property.nullEnd ? -1 : 1;
		}

		//
		// Let's get the values to compare from the objects passed in.
		//
		Object value1 = AdapterFactory.toInternal(propertyValue(arg1, property));
		Object value2 = AdapterFactory.toInternal(propertyValue(arg2, property));

		//
		// Handle identical references (again), this is usually valid for immutable objects (e.g. Numbers and Strings).
		//
		if (value1 == value2) {
			return 0;
		}

		//
		// Deal with the cases of the property value being null.
		//
		if (value1 == null) {
			return property.nullEnd ? 1 : -1;
		}
		if (value2 == null) {
			return property.nullEnd ? -1 : 1;
		}

		//
		// Perform value based comparison if both objects implement the
		// comparable interface.
		//
		if (value1 instanceof Comparable && value2 instanceof Comparable) {
			Class<?> class1 = value1.getClass();
			Class<?> class2 = value2.getClass();

			// Numbers of different classes are compared as doubles, e.g. Integer 3 against Double
			// 2.5 compares 3.0 with 2.5 and gives a positive result. Any other class mismatch
			// throws, even when both values are Comparable.
			if (class1 != class2) {
				//
				// If both are numbers, simply use doubles to compare.
				//
				if (value1 instanceof Number && value2 instanceof Number) {
					value1 = ((Number)value1).doubleValue();
					value2 = ((Number)value2).doubleValue();
				}
				else {
					throw new ClassCastException("Can't compare '" + class1
							+ "' with '" + class2 + "'.");
				}
			}

			int comparison = ((Comparable) value1).compareTo(value2);
			return property.ascendingSort ? comparison : -comparison;
		}

		//
		// In all other cases, if no valid comparison can be performed
		// on the data type, raise an error.
		//
		throw new ClassCastException("Can't compare '"
				+ value1.getClass() + "' with '"
				+ value2.getClass() + "'.");
	}

	private Object propertyValue(Object obj, ComparisonRule property) {
		Object val;
		// Script objects are read through Rhino property lookup, and nested script values are
		// converted to Java. iscustom is not consulted here, so the name without "custom." is read
		// directly.
		if (obj instanceof Scriptable) {
			val = ScriptableObject.getProperty((Scriptable) obj,
					property.propertyName);
			return (val instanceof Scriptable ? ScriptUtil.toJava(val) : val);
		}

		obj = AdapterFactory.toAPI(obj);

		// Reads the bean property "custom", then the named entry in it. Any failure, including a
		// missing or non-adapter "custom", becomes IllegalArgumentException.
		if (property.iscustom) {
			try {
				NamedPropertySupport custom = (NamedPropertySupport) PropertyUtils
						.getProperty(obj, "custom");
				return custom.__get(property.propertyName);
			} catch (Exception exc) {
				throw new IllegalArgumentException(
						"Comparison with property 'custom."
								+ property.propertyName + "' not possible.");
			}
		} else {
			// A bean getter is tried first. Adapters that support named properties, such as Map,
			// are the fallback.
			try {
				return PropertyUtils.getProperty(obj, property.propertyName);
			} catch (Exception exc) {
				if (obj instanceof NamedPropertySupport
						&& ((NamedPropertySupport) obj)
								.__has(property.propertyName)) {
					return ((NamedPropertySupport) obj)
							.__get(property.propertyName);
				}
				throw new IllegalArgumentException("Comparison with property '"
						+ property.propertyName
						+ "' not possible. Property is missing.");
			}
		}
	}

	/**
	 * Rejects null, names containing spaces, and, when allowPrefix is false, a leading "+" or "-".
	 */
	private ComparisonRule parseComparisonRule(String propertyArg, boolean sortOrder, boolean nullGreater, boolean allowPrefix) {
		//
		// Test property identifier for basic conformance.
		//
		if (propertyArg == null) {
			throw new IllegalArgumentException(
					"Property argument must not be null.");
		} else if (propertyArg.indexOf(' ') != -1) {
			throw new IllegalArgumentException("Argument [" + propertyArg
					+ "]  is illegal because it contains spaces.");
		} else if (allowPrefix == false && (propertyArg.startsWith("+") || propertyArg.startsWith("-"))) {
			throw new IllegalArgumentException("Prefix '" + propertyArg.charAt(0) + "' is not allowed for this constructor.");
		}

		ComparisonRule rule = new ComparisonRule();
		String property = propertyArg;

		//
		// Check for presence of ascending or descending modifiers.
		//
		if (property.startsWith("+")) {
			rule.ascendingSort = true;
			property = property.substring(1);
		} else if (property.startsWith("-")) {
			rule.ascendingSort = false;
			property = property.substring(1);
		} else {
			rule.ascendingSort = sortOrder;
		}

		if (property.length() == 0) {
			//
			// Ensure the property is not empty after modification.
			//
			throw new IllegalArgumentException("Argument [" + propertyArg
					+ "] does not identify a property.");
		} else if (property.startsWith("custom.")) {
			//
			// Mark the comparison rule as referring to a custom property.
			//
			rule.iscustom = true;
			// 7 is the length of "custom.", so "custom.size" yields "size".
			rule.propertyName = property.substring(7);
		} else {
			rule.iscustom = false;
			rule.propertyName = property;
		}
		// Folds the direction into nullEnd. With descending and nullGreater true, nullEnd is false
		// and nulls come first.
		rule.nullEnd = rule.ascendingSort ? nullGreater : !nullGreater;
		return rule;
	}
}

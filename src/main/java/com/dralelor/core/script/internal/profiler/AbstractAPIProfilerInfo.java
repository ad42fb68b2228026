package com.dralelor.core.script.internal.profiler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

/**
 * Base of the MBeans that show the top API calls of the {@link APIProfiler}. The MBean is read-only and has the
 * attributes {@code <timing property name>01} to {@code <timing property name>20} (e.g. {@code TOTAL01}), the n-th
 * of the calls {@link #filter(Collection)} picks, as "name: count=.., total=.. us, avg=.. us" ("" when there are
 * fewer calls).
 */
public abstract class AbstractAPIProfilerInfo implements DynamicMBean
{
	static final int TOP_ENTRIES = 20;

	protected abstract String getMXBeanDescription();

	/**
	 * @return the prefix of the attribute names
	 */
	protected abstract String getTimingPropertyName();

	/**
	 * @return the timings to show, in order
	 */
	protected abstract Collection<APIProfiler.TimingRecord> filter(Collection<APIProfiler.TimingRecord> timings);

	/**
	 * @return the timings, the greatest by the comparator first
	 */
	protected Collection<APIProfiler.TimingRecord> sort(Collection<APIProfiler.TimingRecord> timings, Comparator<APIProfiler.TimingRecord> comparator)
	{
		final List<APIProfiler.TimingRecord> sorted = new ArrayList<APIProfiler.TimingRecord>(timings);
		Collections.sort(sorted, Collections.reverseOrder(comparator));
		return sorted;
	}

	/**
	 * @return the first {@value #TOP_ENTRIES} timings
	 */
	protected Collection<APIProfiler.TimingRecord> top(Collection<APIProfiler.TimingRecord> timings)
	{
		final List<APIProfiler.TimingRecord> list = new ArrayList<APIProfiler.TimingRecord>(timings);
		return list.size() > TOP_ENTRIES ? list.subList(0, TOP_ENTRIES) : list;
	}

	private String getAttributeName(int rank)
	{
		return String.format("%s%02d", getTimingPropertyName(), rank);
	}

	@Override
	public Object getAttribute(String attribute) throws AttributeNotFoundException
	{
		for (final Attribute value : getValues())
		{
			if (value.getName().equals(attribute))
			{
				return value.getValue();
			}
		}
		throw new AttributeNotFoundException(attribute);
	}

	@Override
	public AttributeList getAttributes(String[] attributes)
	{
		final List<String> names = new ArrayList<String>();
		Collections.addAll(names, attributes);
		final AttributeList result = new AttributeList();
		for (final Attribute value : getValues())
		{
			if (names.contains(value.getName()))
			{
				result.add(value);
			}
		}
		return result;
	}

	private List<Attribute> getValues()
	{
		final List<Attribute> values = new ArrayList<Attribute>();
		for (final APIProfiler.TimingRecord record : filter(APIProfiler.getTimingRecords()))
		{
			values.add(new Attribute(getAttributeName(values.size() + 1), record.getName() + ": count=" + record.getCount()
				+ ", total=" + record.getTotalTimeMicro() + " us, avg=" + record.getAvergageTimeMicro() + " us"));
		}
		while (values.size() < TOP_ENTRIES)
		{
			values.add(new Attribute(getAttributeName(values.size() + 1), ""));
		}
		return values;
	}

	@Override
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException
	{
		throw new AttributeNotFoundException(attribute.getName() + " is read-only");
	}

	@Override
	public AttributeList setAttributes(AttributeList attributes)
	{
		return new AttributeList();
	}

	@Override
	public Object invoke(String actionName, Object[] params, String[] signature) throws ReflectionException
	{
		throw new ReflectionException(new NoSuchMethodException(actionName));
	}

	@Override
	public MBeanInfo getMBeanInfo()
	{
		final MBeanAttributeInfo[] attributes = new MBeanAttributeInfo[TOP_ENTRIES];
		for (int i = 0; i < TOP_ENTRIES; i++)
		{
			attributes[i] = new MBeanAttributeInfo(getAttributeName(i + 1), String.class.getName(), "API call #" + (i + 1),
				true, false, false);
		}
		return new MBeanInfo(getClass().getName(), getMXBeanDescription(), attributes, null, null, null);
	}
}

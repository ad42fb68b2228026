package com.dralelor.core.script.capi.adapter;

/**
 * Utility class creating arrays of index ids.
 */
public class IdArray
{
	/**
	 * Constant of an empty Id array to use
	 */
	public static final Object[] EMTPY_IDS = new Object[]{};

	/**
	 * The first 1000 ids are shared Integer instances. createIdArray(3) gives [0,1,2].
	 * createIdArray(1500) copies 1000 of them and allocates 1000..1499.
	 */
	static final int PRE_BUILT_SIZE = 1000;
	
	private static Object[] prebuilt;

	static
	{
		prebuilt = new Object[PRE_BUILT_SIZE];
		for(int i = 0; i < PRE_BUILT_SIZE; i++)
		{
			prebuilt[i] = new Integer(i);
		}
	}
	
	public static Object[] createIdArray(int size)
	{
		// Zero or a negative size returns the shared EMTPY_IDS. Larger sizes always get a fresh
		// array.
		if (size > 0)
		{
			Object[] ids = new Object[size];
			System.arraycopy(prebuilt, 0, ids, 0, size <= PRE_BUILT_SIZE ? size : PRE_BUILT_SIZE);
	
			if (size > PRE_BUILT_SIZE)
			{
				for(int i = PRE_BUILT_SIZE; i < size; i++)
				{
					// this should be very rare and shouldnt really happen
					ids[i] = new Integer(i);
				}
			}
			return ids;
		}
		else
			return EMTPY_IDS;
	}
}

/*
 * Orders FriendSuggestion objects by ascending priority, then by account text; any other object
 * type fails the cast with ClassCastException.
 */
package com.selnedor.util;

import com.selnedor.model.FriendSuggestion;

import java.util.Comparator;

@SuppressWarnings("rawtypes")
public class RankComparator implements Comparator
{

	@Override
	public int compare(Object object1, Object object2)
	{

		return compareItems((FriendSuggestion) object1, (FriendSuggestion) object2);
	}

	public int compareItems(FriendSuggestion item1, FriendSuggestion item2)
	{
		// For example, priorities 1 and 2 give -1, while equal priorities fall back to account
		// order, with "a" before "b".
		return compareIntegers(Integer.valueOf(item1.getPriority()), Integer.valueOf(item2.getPriority())) == 0 ? item1.getAccount().compareTo(item2.getAccount())
				: compareIntegers(Integer.valueOf(item1.getPriority()), Integer.valueOf(item2.getPriority()));
	}

	public int compareIntegers(Integer int1, Integer int2)
	{
		int value1 = int1;
		int value2 = int2;
		return value1 < value2 ? -1 : value1 == value2 ? 0 : 1;
	}

}

/*
 * Orders timers by ascending time; equal times compare as equal.
 */
package com.smart.light.core.model;

import java.util.Comparator;

public class TimerObjectComparator implements Comparator<TimerObject>
{
	@Override
	public int compare(TimerObject obj1, TimerObject obj2)
	{
		// 按照时间从小到大排序
		return obj2.time > obj1.time ? -1 : (obj2.time < obj1.time ? 1 : 0);
	}

}

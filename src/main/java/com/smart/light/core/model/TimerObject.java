/*
 * Timer entry for a light: a time in seconds, a target light state, a run flag, a delay and seven
 * weekday flags, loadable from a database cursor row. The week flags round-trip through a
 * seven-character string of 0s and 1s via the cursor constructor and weekToString. getTime formats
 * the stored time as a clock string whose layout depends on the current custom type.
 */
package com.smart.light.core.model;

import android.database.Cursor;

import com.smart.light.core.parameter.DefaultValue;
import com.smart.light.core.symbol.CustomType;
import com.smart.light.core.symbol.LightState;
import com.smart.light.core.utils.DateTimeUtil;

import java.util.Date;

public class TimerObject
{
	public static final String TAG = TimerObject.class.getSimpleName();
	public long id;
	public long time;
	public LightState state;
	public boolean isRun;
	public boolean[] week = new boolean[7];
	public String address;
	public int delayed;

	public TimerObject()
	{
		this.id = System.currentTimeMillis();
	}

	public TimerObject(Cursor reader)
	{
		this.id = reader.getLong(reader.getColumnIndex("id"));
		this.time = reader.getLong(reader.getColumnIndex("time"));
		// The stored integer is an ordinal into LightState, so reordering that enum changes the
		// meaning of saved rows.
		this.state = LightState.values()[reader.getInt(reader.getColumnIndex("state"))];
		this.delayed = reader.getInt(reader.getColumnIndex("delayed"));
		this.isRun = reader.getInt(reader.getColumnIndex("isRun")) == 1;
		String preWeek = reader.getString(reader.getColumnIndex("week"));
		// A week string that is null or not exactly seven characters leaves every day false.
		if (preWeek != null && preWeek.length() == 7)
		{
			for (int i = 0; i < this.week.length; i++)
			{
				this.week[i] = preWeek.substring(i, i + 1).equals("1");
			}
		}
	}

	@Override
	public TimerObject clone()
	{
		TimerObject result = new TimerObject();
		result.id = this.id;
		result.time = this.time;
		result.state = this.state;
		result.isRun = this.isRun;
		// The clone gets its own copy of the week array.
		result.week = this.week.clone();
		result.address = this.address;
		result.delayed = this.delayed;
		return result;
	}

	public void copyState(TimerObject source)
	{
		this.state = source.state;
		this.isRun = source.isRun;
		this.delayed = source.delayed;
	}

	public Date getDate()
	{
		return new Date(this.getTimeMillis());
	}

	public long getTimeMillis()
	{
		// time is held in seconds; for example, 3600 becomes 3600000 ms.
		return this.time * 1000;
	}

	public String getTime()
	{
		String timeStr = null;
		if (this.time > 0)
		{
			long preTime = this.time * 1000;
			Date date = new Date(preTime);
			if (DefaultValue.CURR_CUSTOM == CustomType.CWD)
			{
				int hour = date.getHours();
				String noon = "AM";
				// In the CWD layout, a seconds value of exactly 1 marks PM and 12 is taken off the
				// hour, so 13:05:01 becomes hour 1, minute 5, PM.
				if (date.getSeconds() == 1)
				{
					hour = hour - 12;
					noon = "PM";
				}
				timeStr = DateTimeUtil.fillNum(hour) + ":"+ DateTimeUtil.fillNum(date.getMinutes()) + " "+ noon;
			}
			else
			{
				timeStr = DateTimeUtil.fillNum(date.getHours()) + ":"
						+ DateTimeUtil.fillNum(date.getMinutes()) + ":"
						+ DateTimeUtil.fillNum(date.getSeconds());
			}
		}
		return timeStr;
	}

	public int getFirstWeek()
	{
		// Stays -1 when no day is set.
		int result = -1;
		for (int i = 0; i < this.week.length; i++)
		{
			if (this.week[i])
			{
				result = i;
				break;
			}
		}
		return result;
	}

	public String weekToString()
	{
		StringBuilder preWeek = new StringBuilder();
		for (int i = 0; i < this.week.length; i++)
		{
			preWeek.append(this.week[i] ? "1" : "0");
		}
		return preWeek.toString();
	}
}

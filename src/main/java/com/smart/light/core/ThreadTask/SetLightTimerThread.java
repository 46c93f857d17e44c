/*
 * Uploads a set of weekly timers to one light as a chain of relative delays. The constructor
 * clones the caller's timers. run closes the device's timer, expands each timer into one dated
 * entry per selected weekday, sorts the entries, and sends each enabled entry's delay from the
 * previous one through addTimer before calling startTimer. splitTimerWeek clears weekday flags and
 * removes timers from mTimerList until it is empty, so a second run would find nothing to send.
 */
package com.smart.light.core.ThreadTask;

import android.util.Log;

import com.smart.light.core.interfaces.LightOperateInterface;
import com.smart.light.core.model.TimerObject;
import com.smart.light.core.model.TimerObjectComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * @Description 设置定时线程
 */
public class SetLightTimerThread extends BaseThread {
	public static final String TAG = SetLightTimerThread.class.getSimpleName();
	
	private LightOperateInterface mOperateInterface;
	private ArrayList<TimerObject> mTimerList;
	 
	/**
     * 设置定时线程
     * @param operateInterface 设置定时对应的灯设备接口
     * @param timerList 定时列表
     */
	public SetLightTimerThread(LightOperateInterface operateInterface, ArrayList<TimerObject> timerList) {
		super();
		mOperateInterface = operateInterface;
		// Cloning lets splitTimerWeek clear flags and remove entries without touching the caller's
		// list.
		mTimerList = copyTimerList(timerList);
	}
	
	/**
	 * 获得定时列表
	 * @return 定时列表
	 */
	public ArrayList<TimerObject> getTimerList(){ return mTimerList; }
	
	/**
	 * 获得对应设备的MAC地址
	 * @return 设备MAC地址
	 */
	public String getAddress(){ return mOperateInterface.getAddress(); }
	
	/**
	 * 拷贝定时列表
	 * @param timerList 目标
	 * @return 拷贝后的列表
	 */
	public ArrayList<TimerObject> copyTimerList(ArrayList<TimerObject> timerList){
		ArrayList<TimerObject> copyList = new ArrayList<TimerObject>();
		if(timerList != null){
			// A null list gives an empty copy.
			for(TimerObject item : timerList) copyList.add(item.clone());
		}
		return copyList;
	}
	
	/**
	 * 按时间顺序将定时逐条下发到设备
	 */
	@Override
	public void run() {
		mOperateInterface.closeTimer();
		ArrayList<TimerObject> timerList = splitTimerWeek(mTimerList);
		// The delay calculation below relies on the order that TimerObjectComparator produces.
		Collections.sort(timerList, new TimerObjectComparator());
		Log.v(TAG, mOperateInterface.getAddress()+" timerList count:"+timerList.size());
		// Delays are measured from now and then from the previous sent timer, in milliseconds. For
		// example, now 1,000 with timers at 61,000 and 121,000 gives 60,000 and 60,000. A timer at
		// or before preTime gives 0 and is skipped.
		long preTime = System.currentTimeMillis();
		for(int i=0;i<timerList.size();i++){
			TimerObject timer = timerList.get(i);
			// Disabled timers are skipped without moving preTime.
			if(timer.isRun){
				int gap = 0;
				long time = timer.getTimeMillis();
				if(time > preTime){
					gap = (int) (time - preTime);
					preTime = time;
				}
				Log.v(TAG, "addTimer gap:"+gap);
				if(gap>0) mOperateInterface.addTimer(gap, timer.state, timer.delayed);
			}
		}
		mOperateInterface.startTimer();
	}
	
	/**
	 * 分离出最近执行的定时列表
	 * @param timerList 目标
	 * @return 按时间顺序的定时列表
	 */
	private ArrayList<TimerObject> splitTimerWeek(ArrayList<TimerObject> timerList){
		long time = System.currentTimeMillis();
        Date currDate = new Date(time);
		// Date.getDay gives 0 for Sunday through 6 for Saturday; Sunday is remapped to 7 below, so
		// days run 1–7.
		int currDayOfWeek = currDate.getDay();
		// From here time is in seconds, the unit that tObj.time is compared in.
		time = time/1000;
		ArrayList<TimerObject> timerNewList = new ArrayList<TimerObject>();
		while(timerList.size()>0){
			TimerObject tObj = timerList.get(0);
			int fWeek = tObj.getFirstWeek();
			// Each pass takes the head timer's first remaining weekday, adds a copy dated to that
			// day's next occurrence, clears that flag, and removes the timer once no flag remains.
			// A timer with no flag set gets today's flag and is handled on the next pass.
			if(fWeek >= 0){
				if(fWeek == 0) fWeek = 7;
				if(currDayOfWeek == 0) currDayOfWeek = 7;
				TimerObject tmpObj = new TimerObject();
				tmpObj.copyState(tObj);
				int gap = 0;
				// For example, today Wednesday (3) and first day Monday (1) give 7 - 3 + 1 = 5
				// days. The same day with a time already passed gives 7.
				if(fWeek >= currDayOfWeek){
					gap = fWeek - currDayOfWeek;
					if(gap == 0 && tObj.time <= time) gap = 7;
				}else{
					gap = 7 - currDayOfWeek + fWeek;
				}
				Log.v(TAG, "gap:"+gap);
				Log.v(TAG, "time:"+tObj.time);
				// 86400 is the number of seconds in a day.
				tmpObj.time = tObj.time + 86400 * gap;
				timerNewList.add(tmpObj);
				tObj.week[fWeek==7?0:fWeek] = false;
				if(tObj.getFirstWeek() < 0) timerList.remove(tObj);
			}else{
				tObj.week[currDayOfWeek==7?0:currDayOfWeek] = true;
			}
		}
		return timerNewList;
	}
}

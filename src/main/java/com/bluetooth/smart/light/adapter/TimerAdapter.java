/*
 * Shows a device's timers as list rows, each with its time, a state line, its active weekdays and
 * a run switch. The list starts empty. initList() loads the timers stored in SQLite for the
 * address given to the constructor, initList(list) takes them from the caller, and either call
 * triggers a redraw. Tapping a row's switch flips that timer's isRun flag and saves the timer
 * through SQLiteDataController. If a LightChangeListener was set, it is then told the new state as
 * ON or OFF.
 */
package com.bluetooth.smart.light.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bluetooth.smart.light.sqlite.SQLiteDataController;
import com.smart.light.core.interfaces.LightChangeListener;
import com.smart.light.core.model.TimerObject;
import com.smart.light.core.symbol.LightState;
import com.lorrelor.smart.light.R;

import java.util.ArrayList;

public class TimerAdapter extends BaseAdapter {
	public final static String TAG = TimerAdapter.class.getSimpleName();

	private Context mContext;
	private String mAddress;
	private LightChangeListener mLightChangeListener;

	private ArrayList<TimerObject> mTimerList;
	private LayoutInflater inflater;

	public TimerAdapter(Context context, String address) {
		mContext = context;
		mAddress = address;
		inflater = LayoutInflater.from(mContext);

		mTimerList = new ArrayList<TimerObject>();
	}

	public void setLightChangeListener(
			LightChangeListener lightChangeListener) {
		mLightChangeListener = lightChangeListener;
	}

	@Override
	public int getCount() {
		return mTimerList.size();
	}

	@Override
	public TimerObject getItem(int i) {
		return mTimerList.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so an id stays tied to a timer only while the list is
		// unchanged.
		return i;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		PageItem pageItem = null;
		if (view == null) {
			view=inflater.inflate(R.layout.device_setting_timer_item, null);
			pageItem = new PageItem();
			pageItem.timeText = (TextView) view.findViewById(R.id.timeText);
			pageItem.timeExtText = (TextView) view.findViewById(R.id.timeExtText);
			pageItem.dateText = (TextView) view.findViewById(R.id.dateText);
			pageItem.stateText = (TextView) view.findViewById(R.id.stateText);
			pageItem.isRunBut = (ImageView) view.findViewById(R.id.isRunBut);
			view.setTag(pageItem);
		} else {
			pageItem = (PageItem) view.getTag();
		}
		TimerObject timerObject = getItem(position);
		pageItem.timeText.setText(timerObject.getTime());
		pageItem.isRunBut
				.setImageResource(timerObject.isRun ? R.drawable.settings_on
						: R.drawable.settings_off);
		StringBuilder sb = new StringBuilder();
		// Example: a timer with delayed 5 and state ON reads as the fade string, a comma, then the
		// light-on string; with delayed 0 only the on or off string appears.
		if (timerObject.delayed > 0) {
			sb.append(mContext.getString(R.string.fade) + ",");
		}
		sb.append(mContext.getString(timerObject.state == LightState.ON ? R.string.light_on
				: R.string.light_off));
		pageItem.stateText.setText(sb);

		// A null week array sets the date text to empty, which also clears text left over from a
		// recycled row.
		if (timerObject.week != null) {
			StringBuilder weekText = new StringBuilder();
			// Index 0 is Sunday through index 6 Saturday, joined by commas. Indices past 6 add only
			// the separator.
			for (int i = 0; i < timerObject.week.length; i++) {
				if (timerObject.week[i]) {
					if (weekText.length() > 0) {
						weekText.append(",");
					}
					switch (i) {
					case 0:
						weekText.append(mContext.getString(R.string.week_sun));
						break;
					case 1:
						weekText.append(mContext.getString(R.string.week_mon));
						break;
					case 2:
						weekText.append(mContext.getString(R.string.week_tue));
						break;
					case 3:
						weekText.append(mContext.getString(R.string.week_wed));
						break;
					case 4:
						weekText.append(mContext.getString(R.string.week_thu));
						break;
					case 5:
						weekText.append(mContext.getString(R.string.week_fri));
						break;
					case 6:
						weekText.append(mContext.getString(R.string.week_sat));
						break;
					}
				}
			}
			pageItem.dateText.setText(weekText.toString());
		} else {
			pageItem.dateText.setText("");
		}

		// A new listener is set on every bind, so it refers to the position of the row currently
		// shown.
		pageItem.isRunBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The timer is looked up again at click time, so the flag flips on whatever object
				// sits at this position in the current list.
				TimerObject timerObject = getItem(position);
				timerObject.isRun = !timerObject.isRun;
				((ImageView) view)
						.setImageResource(timerObject.isRun ? R.drawable.settings_on
								: R.drawable.settings_off);
				// The change is saved before the listener is notified.
				SQLiteDataController.updateDeviceTimer(timerObject);
				if (mLightChangeListener != null) {
					mLightChangeListener.change(timerObject.isRun ? LightState.ON
							: LightState.OFF);
				}
			}
		});
		return view;
	}

	public void initList() {
		ArrayList<TimerObject> timerList = SQLiteDataController
				.getDeviceTimerList(mAddress);
		initList(timerList);
	}

	public void initList(ArrayList<TimerObject> timerList) {
		if (timerList != null) {
			// The caller's list object itself is kept, not copied, so later changes to it appear
			// here on the next redraw.
			mTimerList = timerList;
		} else {
			// A null list empties the current one instead of leaving old timers on screen.
			mTimerList.clear();
		}
		notifyDataSetChanged();
	}

	class PageItem {
		TextView timeText;
		TextView timeExtText;
		TextView dateText;
		TextView stateText;
		ImageView isRunBut;
	}
}

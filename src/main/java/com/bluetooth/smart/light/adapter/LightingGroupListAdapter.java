/*
 * Backs a list of lights where each row shows a light's cached name and a button that toggles the
 * light's selection. getView binds each row through a recycled ViewHolder and picks drawables by
 * the current custom type. It also stores the row position on the button so the click handler can
 * find the LightObject again. A click flips the object's isSelect flag in place and records the
 * object in LightingActivity's static addGroupLightList.
 */
package com.bluetooth.smart.light.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bluetooth.smart.light.activity.LightingActivity;
import com.smart.light.core.model.LightObject;
import com.smart.light.core.parameter.Cache;
import com.smart.light.core.parameter.DefaultValue;
import com.smart.light.core.symbol.CustomType;
import com.lorrelor.smart.light.R;

import java.util.List;

public class LightingGroupListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater;
	private List<LightObject> mLightList;

	public LightingGroupListAdapter(Context context,
			List<LightObject> lightList) {
		mContext = context;
		inflater = LayoutInflater.from(context);
		this.mLightList = lightList;
	}

	/**
	 * Only the list reference changes; this method does not call notifyDataSetChanged, so rows
	 * show the new list only after a later refresh.
	 */
	public void setLightList(List<LightObject> mLightList) {
		this.mLightList = mLightList;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are shown; getItem and getView still assume a
		// non-null list.
		return mLightList == null || mLightList.size() == 0 ? 0 : mLightList
				.size();
	}

	@Override
	public Object getItem(int position) {
		return mLightList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when there is no recycled view; otherwise the holder cached in
		// the view's tag supplies the child views without another findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.lighting_details_adapter_item, null);
			holder.lighting_details_iv = (Button) convertView
					.findViewById(R.id.lighting_details_adapter_iv);
			holder.lighting_details_Name = (TextView) convertView
					.findViewById(R.id.lighting_details_adapter_ll_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		LightObject device = mLightList.get(position);
		holder.lighting_details_Name.setText(Cache.getLightName(mContext,
				device.getAddress(), device.getDeviceName()));
		// Under CWD the name colour is set and the button uses the profiles_quan pair; otherwise
		// it uses the cvb_kong pair, showing the _down image for a selected light.
		if (DefaultValue.CURR_CUSTOM == CustomType.CWD) {
			holder.lighting_details_Name.setTextColor(mContext.getResources()
					.getColor(R.color.equipment_list_item_name));
			holder.lighting_details_iv
					.setBackgroundResource(device.isSelect ? R.drawable.profiles_quan_down
							: R.drawable.profiles_quan);
		} else {
			holder.lighting_details_iv
					.setBackgroundResource(device.isSelect ? R.drawable.cvb_kong_down
							: R.drawable.cvb_kong);
		}

		// The click handler reads the position back from this tag, which is rewritten on every
		// bind, so a recycled button maps to the row it currently shows.
		holder.lighting_details_iv.setTag(position);
		holder.lighting_details_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int tag = (Integer) v.getTag();
				LightObject selectItem = mLightList.get(tag);

				if (selectItem.isSelect) {
					selectItem.isSelect = false;
					// The custom-type check below replaces this background.
					v.setBackgroundResource(R.drawable.cvb_kong);
				} else {
					selectItem.isSelect = true;
					v.setBackgroundResource(R.drawable.cvb_kong_down);
				}
				// The contains check keeps a single entry per object however many times its button
				// is clicked.
				if (!LightingActivity.addGroupLightList.contains(selectItem)) {
					LightingActivity.addGroupLightList.add(selectItem);
				}

				if (DefaultValue.CURR_CUSTOM == CustomType.CWD) {
					v.setBackgroundResource(selectItem.isSelect ? R.drawable.profiles_quan_down
							: R.drawable.profiles_quan);
				} else {
					v.setBackgroundResource(selectItem.isSelect ? R.drawable.cvb_kong_down
							: R.drawable.cvb_kong);
				}

			}
		});
		return convertView;

	}

	public static class ViewHolder {
		TextView lighting_details_Name;
		Button lighting_details_iv;

	}
}

/*
 * Builds the rows of light groups for LightingActivity: row 0 is the all-lights entry, the row at
 * the group count is the add-group entry, and the rows between show group names. Each bind reads
 * the static LightingActivity.isEditMode flag and DefaultValue.CURR_CUSTOM to pick icons or
 * select-button backgrounds, so a change to either shows only when rows are bound again.
 */
package com.bluetooth.smart.light.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bluetooth.smart.light.activity.LightingActivity;
import com.bluetooth.smart.light.bean.Group;
import com.smart.light.core.parameter.DefaultValue;
import com.smart.light.core.symbol.CustomType;
import com.lorrelor.smart.light.R;

import java.io.FileOutputStream;
import java.util.List;

@SuppressLint("InlinedApi")
public class LightingAdapter extends BaseAdapter {

	private FileOutputStream fos = null;
	/**
	 * Holder of the row bound last; getView overwrites it on every call.
	 */
	ViewHolder holder = null;
	private Context mContext;
	private LayoutInflater inflater;
	private List<Group> mGroupList;
	private Button quxiaoBtn, quedingBtn;
	private EditText guanjianzi;
	public static String zuName;
	private LightingActivity la;

	/**
	 * The context must be a LightingActivity, since it is cast to one here.
	 */
	public LightingAdapter(Context context, List<Group> list) {
		mContext = context;
		inflater = LayoutInflater.from(context);
		mGroupList = list;
		la = (LightingActivity) context;
	}

	public static class ViewHolder {
		RelativeLayout lighting_adapter_rl;
		RelativeLayout lighting_adapter_bottom_rl;
		FrameLayout lighting_adapter_fl;
		ImageView lighting_adapter_bottom_imageview;
		ImageView lighting_adapter_hd_iv;
		// 分组名称或添加名称
		TextView lighting_adapter_tv;
		Button lighting_adapter_select_btn;
	}

	@Override
	public int getCount() {

		// One row more than there are groups, for the add row, and a single row when the list is
		// empty; with 3 groups the count is 4 and the add row sits at position 3.
		return (mGroupList.size() == 0 || mGroupList == null) ? 1 : mGroupList.size() + 1;
	}

	@Override
	public Object getItem(int position) {

		// Returns 0 for every position, so rows are told apart only by position.
		return 0;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final int num = this.getCount();
		System.out.println(" position " + position);
		System.out.println("  getCount " + num);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.lighting_adapter_item, null);
			holder.lighting_adapter_rl = (RelativeLayout) convertView.findViewById(R.id.lighting_adapter_rl);
			holder.lighting_adapter_fl = (FrameLayout) convertView.findViewById(R.id.lighting_adapter_fl);
			holder.lighting_adapter_hd_iv = (ImageView) convertView.findViewById(R.id.lighting_adapter_hd_iv);
			holder.lighting_adapter_select_btn = (Button) convertView.findViewById(R.id.lighting_adapter_select_btn);
			holder.lighting_adapter_tv = (TextView) convertView.findViewById(R.id.lighting_adapter_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Position 0 always shows the all-lights entry, whatever the group list holds.
		if (position == 0) {
			holder.lighting_adapter_hd_iv.setImageResource(R.drawable.dengxuanz_all);
			holder.lighting_adapter_tv.setText(R.string.light_all);
		} else {
			// With 3 groups, positions 1 and 2 take names from the groups at index 1 and 2, and
			// position 3 falls through to the add row below.
			if (position < mGroupList.size()) {
				holder.lighting_adapter_hd_iv.setImageResource(R.drawable.dengxuanz_empty);
				holder.lighting_adapter_tv.setText(mGroupList.get(position).getGroupName());
			}
			if (position == mGroupList.size()) {
				holder.lighting_adapter_hd_iv.setImageResource(R.drawable.jiahao);
				holder.lighting_adapter_tv.setText(R.string.group_add);
			}

		}
		// In edit mode rows after the first get the pressed look: the CWD type swaps the icon,
		// other types color the select button, and the add row gets its own pressed or blank
		// variant.
		if (LightingActivity.isEditMode) {// 编辑
			if (position > 0) {
				if (DefaultValue.CURR_CUSTOM == CustomType.CWD) {
					holder.lighting_adapter_hd_iv.setImageResource(R.drawable.dengxuanz_down);
					if (position == mGroupList.size()) {
						holder.lighting_adapter_hd_iv.setImageResource(R.drawable.jiahao_down);
					}
				} else {
					holder.lighting_adapter_select_btn.setBackgroundResource(R.drawable.quandian_huang);
					if (position == mGroupList.size()) {
						holder.lighting_adapter_select_btn.setBackgroundResource(R.drawable.wu);
					}
				}
			}

		} else {// 非编辑
			// Outside edit mode the CWD type resets icons after row 0, and other types blank the
			// select button on every row, row 0 included.
			if (DefaultValue.CURR_CUSTOM == CustomType.CWD) {
				if (position > 0) {
					holder.lighting_adapter_hd_iv.setImageResource(R.drawable.dengxuanz_empty);
					if (position == mGroupList.size()) {
						holder.lighting_adapter_hd_iv.setImageResource(R.drawable.jiahao);
					}
				}

			} else {
				holder.lighting_adapter_select_btn.setBackgroundResource(R.drawable.wu);
			}

		}

		return convertView;

	}

}

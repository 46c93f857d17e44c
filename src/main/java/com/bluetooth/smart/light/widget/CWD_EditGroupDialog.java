/*
 * Dialog for adding or editing a light group, shown at full width and 70% of screen height. Its
 * list adapter starts out backed by LightingGroupListActivity.lightList. setIsAddGroup(true) swaps
 * in a new adapter over every known device, and setGroupName loads an existing group's lights into
 * the shared static lists. Both setters act on whichever adapter is current at the time, so the
 * order of the two calls decides which list ends up on screen.
 */
package com.bluetooth.smart.light.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bluetooth.smart.light.activity.Equipment;
import com.bluetooth.smart.light.activity.LightingActivity;
import com.bluetooth.smart.light.activity.LightingGroupListActivity;
import com.bluetooth.smart.light.adapter.LightingGroupListAdapter;
import com.smart.light.core.model.LightObject;
import com.lorrelor.smart.light.R;

import java.util.ArrayList;

public class CWD_EditGroupDialog extends Dialog implements View.OnClickListener{

	private Context mContext;
	private View mView;
	private PageItem mPageItem;
	private LightingGroupListAdapter mAdapter;
	private String groupName;
	private boolean isAdd;

	/**
	 * An empty name leaves the dialog unchanged, and null throws. A non-empty name loads that
	 * group's lights into the shared static list, shows them, and appends them to
	 * LightingActivity.addGroupLightList. Calling it twice appends them twice.
	 */
	public void setGroupName(String groupName){
		this.groupName = groupName;
		if(!this.groupName.equals("")){
			mPageItem.groupNameEdit.setText(this.groupName);
			LightingGroupListActivity.getLightData(this.groupName);
			mAdapter.setLightList(LightingGroupListActivity.lightList);
			LightingActivity.addGroupLightList.addAll(LightingGroupListActivity.lightList);
		}
	}
	/**
	 * With isAdd true it clears isSelect on every device in Equipment.deviceAdapter's list, so no
	 * light starts ticked. It then shows that list in a new adapter and hides the delete button.
	 * With false nothing changes.
	 */
	public void setIsAddGroup(boolean isAdd){
		this.isAdd = isAdd;
		if(this.isAdd){
			mPageItem.dialogTitle.setText(R.string.group_add);
			ArrayList<LightObject> lightlist = Equipment.deviceAdapter.getDevices();
			for (int i = 0; i < lightlist.size(); i++) {
				lightlist.get(i).isSelect = false;
			}
            mAdapter = new LightingGroupListAdapter(mContext,lightlist);
            mPageItem.listView.setAdapter(mAdapter);
			mPageItem.delete_group_but.setVisibility(View.GONE);
		}
	}

	public CWD_EditGroupDialog(Context context) {
		super(context,R.style.timerDialog);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mContext = context;
		mPageItem = new PageItem();
		mAdapter = new LightingGroupListAdapter(mContext,LightingGroupListActivity.lightList);
        mPageItem.listView.setAdapter(mAdapter);
		mPageItem.closeBut.setOnClickListener(this);
		mPageItem.saveBut.setOnClickListener(this);
		mPageItem.delete_group_but.setOnClickListener(this);
		// The cast needs the context to be an Activity. Example: a display 1920 pixels tall gives
		// a dialog height of (int)(1920 * 0.7) = 1344 pixels.
		int screenSize = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();

		// full width, 70% of the screen height
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, (int) (screenSize * 0.7));

		setContentView(mView,params);
	}
	@Override
	public void onClick(View view) {
		view.getId();
	}
	/**
	 * Closes the dialog and then asks the owning LightingActivity to refresh; the cast fails if
	 * the context is of any other type.
	 */
	private void dismissHandler(){
		dismiss();
		((LightingActivity)mContext).refreshData();
	}

	class PageItem{
		TextView dialogTitle;
		Button closeBut;
		Button saveBut;
		Button delete_group_but;
		EditText groupNameEdit;
		ListView listView;
		public PageItem() {
		}
	}
}

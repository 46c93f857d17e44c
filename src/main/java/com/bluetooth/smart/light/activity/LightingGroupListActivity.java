/*
 * Edits an existing group: it lists the scanned devices, marks those already stored in the group
 * as selected, and lets the user rename, save or delete the group. onCreate needs the groupName
 * extra and loads the marked scan list into the static lightList through getLightData. It then
 * copies those same objects into LightingActivity.addGroupLightList, so the adapter and
 * saveGroupHandler see the same objects and isSelect flags. Saving renames the group if needed,
 * adds selected lights and removes unselected ones. Deleting asks for confirmation first, then
 * removes the group and its lights.
 */
package com.bluetooth.smart.light.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bluetooth.smart.light.adapter.LightingGroupListAdapter;
import com.bluetooth.smart.light.bean.Light;
import com.bluetooth.smart.light.common.SmartLightApplication;
import com.bluetooth.smart.light.sqlite.SQLiteDataController;
import com.smart.light.core.model.LightObject;
import com.smart.light.core.parameter.Cache;
import com.lorrelor.smart.light.R;

import java.util.ArrayList;
import java.util.List;

public class LightingGroupListActivity extends Activity{
	
	private static final String TAG = LightingGroupListActivity.class.getSimpleName();
	private Context mContext;
	private Intent mIntent;
	
	private LightingGroupListAdapter adapter;
	private ListView listView;
	
	/**
	 * Scan results whose isSelect marks membership in the group; static, and replaced by each
	 * getLightData call.
	 */
	public static List<LightObject> lightList = new ArrayList<LightObject>();
	private Button addResultBtn,deleteLightBtn;
	private RelativeLayout backrl;
	private Button lighting_group_list_top_right_btn;
	private EditText lighting_addzu_ll_et;
	private String groupName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//设置输入法
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.lighting_group_list_activity);
		mContext=this;
		// Must be present: a null extra fails at the equals check below.
		groupName=getIntent().getStringExtra("groupName");
		Cache.activityList.add(this);
		//保存按钮
		lighting_group_list_top_right_btn=(Button) findViewById(R.id.lighting_group_list_top_right_btn);
		//分组名称
		lighting_addzu_ll_et=(EditText) findViewById(R.id.lighting_addzu_ll_et);
		// For an empty name, lightList keeps whatever the previous call left.
		if(!groupName.equals("")){
			getLightData(groupName);
			lighting_addzu_ll_et.setText(groupName);
		}
		//返回键
		backrl=(RelativeLayout) findViewById(R.id.lighting_group_list_one_rl);
		//点击返回事件
		backrl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mIntent = new Intent();
				mIntent.setClass(mContext, LightingActivity.class);
				startActivity(mIntent);
			}
		});
		//保存事件
		lighting_group_list_top_right_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Trimmed, so a name made only of spaces counts as empty and is rejected.
				String newGroupName = lighting_addzu_ll_et.getText().toString().trim();
				boolean flag = saveGroupHandler(mContext,groupName, newGroupName);
				if(flag){
					mIntent = new Intent();
					mIntent.setClass(mContext, LightingActivity.class);
					startActivity(mIntent);
					finish();
				}
			}

		});
		
		//点击删除分组灯
		deleteLightBtn=(Button) findViewById(R.id.lighting_group_list_four_btn);
		deleteLightBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        // Refreshes the selection before the dialog opens; the delete itself uses only
		        // groupName.
		        getLightData(groupName);
		        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		        builder.setMessage(R.string.group_del_msg);
		        builder.setTitle(R.string.prompt);
		        builder.setPositiveButton(R.string.queren, new android.content.DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                	//删除数据库的数据
		                	SQLiteDataController.deleteGroup(groupName);
		                	// Removes the light rows after the group row, then returns to a new
		                	// LightingActivity and closes this screen.
		                	SQLiteDataController.deleteLight(groupName);
		                	mIntent = new Intent();
		            		mIntent.setClass(mContext, LightingActivity.class);
		            		startActivity(mIntent);
		            		finish();
		                }
		            });
		        builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                }
		            });
		        builder.create().show();
			}
		});
		
		adapter = new LightingGroupListAdapter(mContext, lightList);
		// The shared list was cleared by LightingActivity's tap handler, so afterwards it holds
		// the same objects as lightList.
		LightingActivity.addGroupLightList.addAll(lightList);
		listView = (ListView) findViewById(R.id.lighting_group_list_bottom_listview);
		listView.setAdapter(adapter);
		
	}

	/**
	 * 保存灯分组
	 */
	public static boolean saveGroupHandler(Context context,String groupName, String newGroupName) {
		// Fails only when no devices were loaded at all; selection is checked per light below, so
		// a list where every light is unselected still passes.
		if (LightingActivity.addGroupLightList.size()==0) {
			Toast.makeText(context, R.string.group_add_error_not_light, Toast.LENGTH_LONG).show();
			return false;
		} else if (newGroupName.equals("")) {
			Toast.makeText(context, R.string.group_add_error_not_name, Toast.LENGTH_LONG).show();
			return false;
		} else {
			//更新之前的数据
			if(!newGroupName.equals(groupName)){
				SQLiteDataController.updateGroupName(groupName, newGroupName);
				// Short pauses between database calls; an interruption is only printed and the
				// save carries on.
				try { Thread.sleep(10); }catch (InterruptedException e) { e.printStackTrace(); }
				SQLiteDataController.deleteLight(groupName);
			}
			for(int i=0; i<LightingActivity.addGroupLightList.size(); i++){
				LightObject mLightObject = LightingActivity.addGroupLightList.get(i);
				Log.v(TAG, "add device address:"+ mLightObject.getAddress()+",isSelect:"+mLightObject.isSelect);
				// Example: with A selected and B not, A is added under newGroupName and any stored
				// row for B in that group is deleted.
				if(mLightObject.isSelect){
					SQLiteDataController.addLight(mLightObject.getDeviceName(), newGroupName, mLightObject.getAddress());
				}else{
					SQLiteDataController.deleteLight(newGroupName, mLightObject.getAddress());
				}
				try { Thread.sleep(10); }catch (InterruptedException e) { e.printStackTrace(); }
			}
			// Returns true once every light in the list has been added or deleted.
			return true;
		}
	}
	
	/***
	 * 根据组别，获取数据库中的灯
	 */
	public static void getLightData(String groupName) {
		// isSelect is set directly on the objects returned by getScanLeDevices(true), so later
		// readers of those objects see the flags.
		List<Light> groupList = SQLiteDataController.selectLightList(groupName);
		ArrayList<LightObject> scanList = SmartLightApplication.getInstance().mBLeService.getScanLeDevices(true);
		// When the query returns null, the scan list is published with whatever isSelect flags it
		// already carried.
		if(groupList!=null){
			// Example: with A, B and C scanned and only B stored in the group, B ends up selected
			// and A and C do not. A group with no stored lights leaves none selected.
			for(int i=0; i<scanList.size(); i++){
				LightObject lightObj = scanList.get(i);
				Log.v(TAG, "scan item:"+ lightObj.getAddress()+",group size:"+groupList.size());
				lightObj.isSelect = false;
				for(int n=0; n<groupList.size(); n++){
					Log.v(TAG, "group item:"+ groupList.get(n).getBluetooth());
					// Membership is decided by comparing the scanned address with the stored
					// getBluetooth value; break stops at the first match.
					if(lightObj.getAddress().equals(groupList.get(n).getBluetooth())){
						Log.v(TAG, "hit item:"+ lightObj.getAddress());
						lightObj.isSelect = true;
						break;
					}
				}
			
			}
		}
		//每个灯设置  isSelect   的状态 是否被选中过
		lightList = scanList;
	}

}

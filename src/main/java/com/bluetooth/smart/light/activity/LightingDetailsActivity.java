/*
 * Lets the user name a new group and pick lights for it from the devices held by
 * Equipment.deviceAdapter, then writes the group and its lights to the database. The picks live in
 * LightingActivity.addGroupLightList, which LightingActivity clears before opening this screen.
 * addGroupHandler reads that list on save, and getAddLightName removes entries from it. A
 * successful save starts LightingActivity and finishes this screen; a failed check shows a toast
 * and the user stays here.
 */
package com.bluetooth.smart.light.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bluetooth.smart.light.adapter.LightingDetailsAdapter;
import com.bluetooth.smart.light.sqlite.SQLiteDataController;
import com.smart.light.core.model.LightObject;
import com.smart.light.core.parameter.Cache;
import com.lorrelor.smart.light.R;

/**
 * Creates a new group from the scanned devices. The chosen lights live in
 * LightingActivity.addGroupLightList.
 */
public class LightingDetailsActivity extends Activity {

	private static final String TAG = LightingDetailsActivity.class.getSimpleName();
	private Context mContext;
	private Intent mIntent;
	private Button addGroupBtn;
	private EditText groupNameEt;
	private ListView listView;
	private RelativeLayout backrl;
	private LightingDetailsAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lighting_details_activity);
		
		mContext=this;
		Cache.activityList.add(this);
		//分组名称输入框
		groupNameEt=(EditText) findViewById(R.id.lighting_addzu_ll_et);
		//返回的控键
		backrl=(RelativeLayout) findViewById(R.id.lighting_details_one_left_rl);
		//保存的按键
		addGroupBtn=(Button) findViewById(R.id.lighting_details_top_right_btn);
		//点击返回 跳转到相应的界面中
		backrl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back starts LightingActivity without saving or finishing this screen.
				mIntent = new Intent();
				mIntent.setClass(mContext, LightingActivity.class);
				startActivity(mIntent);
			}
		});
		//保存按钮 创建点击通知事件
		addGroupBtn.setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//获取输入的分组名称
				String groupName = groupNameEt.getText().toString();
				System.out.println(" 点击分组的时候得到  groupName ---> " +  groupName);
				//这个标记是控制 是否是  校验通过
				boolean flag = addGroupHandler(mContext,groupName);
				// Only a passed check leaves the screen, so the typed name and picks survive a
				// failed save.
				if(flag){
					mIntent = new Intent();
					mIntent.setClass(mContext, LightingActivity.class);
					startActivity(mIntent);
					finish();
				}
			}
		});
		//创建适配器   扫描到的设备
		adapter = new LightingDetailsAdapter(mContext,Equipment.deviceAdapter.getDevices());
		//创建对于的 listview 对象
		listView = (ListView) findViewById(R.id.lighting_bottom_listview);
		//填充数据
		listView.setAdapter(adapter);
		
	}
	/**
	 * 保存灯分组
	 */
	public static boolean addGroupHandler(Context context, String groupName){
		//如果没有选择灯的情况
		if (LightingActivity.addGroupLightList.size()==0) {
			//提示没有选择灯
			Toast.makeText(context, R.string.group_add_error_not_light, Toast.LENGTH_LONG).show();
			// The light check comes first, so with no lights and no name only the no-light message
			// appears.
			return false;
			//如果组名为空的情况
		} else if (groupName.equals("")) {
			//提示组名为空
			Toast.makeText(context, R.string.group_add_error_not_name, Toast.LENGTH_LONG).show();
			return false;
		} else {
			//校验通过  首先新建组
			SQLiteDataController.addGroup(groupName);
			// Each picked light is stored under the new name with its device name and its
			// toString() value, which the log line labels as the device address.
			for(int i=0; i<LightingActivity.addGroupLightList.size(); i++){
				LightObject mLightObject = LightingActivity.addGroupLightList.get(i);
				Log.v(TAG, "add device address:"+mLightObject.toString());
				SQLiteDataController.addLight(mLightObject.bluetoothDevice.getName(), groupName, mLightObject.toString());
			}
			// True only after the group row and every light row have been written.
			return true;
		}
	}
	
	/**
	 * 获取需要添加灯分组的名字
	 * @param lightName
	 */
	public void getAddLightName(String lightName){
		// Removes every entry whose device name matches, not just the first; i-- revisits the
		// index the next element shifted into, so names [A, B, B] with lightName B leave [A].
		for(int i=0; i<LightingActivity.addGroupLightList.size(); i++){
			if(LightingActivity.addGroupLightList.get(i).bluetoothDevice.getName().equals(lightName)){
				LightingActivity.addGroupLightList.remove(i);
				i--;
			}
		}
	}
}

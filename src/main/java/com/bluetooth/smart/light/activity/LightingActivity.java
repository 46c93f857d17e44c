/*
 * Shows the stored light groups in a grid and routes each tap to a screen that controls, creates
 * or edits a group. onResume reloads groupList from SQLiteDataController and rebuilds the adapter,
 * so coming back from any child screen shows current data; refreshData does the same after a
 * rename made on this screen. Other screens receive their input through static fields: groupNames,
 * addGroupLightList and isEditMode. The top-right button toggles isEditMode, and a long press
 * renames a group through a dialog.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bluetooth.smart.light.adapter.LightingAdapter;
import com.bluetooth.smart.light.bean.Group;
import com.bluetooth.smart.light.bean.Light;
import com.bluetooth.smart.light.sqlite.SQLiteDataController;
import com.bluetooth.smart.light.widget.CWD_EditGroupDialog;
import com.smart.light.core.model.LightObject;
import com.smart.light.core.parameter.Cache;
import com.smart.light.core.parameter.DefaultValue;
import com.smart.light.core.symbol.CustomType;
import com.lorrelor.smart.light.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of light groups. Position 0 opens all lights, position groupList.size() adds a new
 * group, and any other position opens or edits that group.
 */
public class LightingActivity extends Activity implements AdapterView.OnItemClickListener{
	
	private Context mContext;
	private Intent mIntent;
	
	private GridView gridView;
	private RelativeLayout backrl;
	private Button lighting_top_right_btn;
	
	private List<Group> groupList;
	/**
	 * Lights stored for one group, filled by getLightData; being static, it keeps the last loaded
	 * group across instances of this screen.
	 */
	public static List<Light> lightList;
	private LightingAdapter adapter;
	private String groupName;
	/**
	 * Group name read by DeviceMainSettingActivity, set just before that screen starts; for
	 * position 0 it is the all-lights label.
	 */
	public static String groupNames="";
	/**
	 * Static, so the mode outlives this instance; it is flipped only by the top-right button,
	 * which the click handler triggers with performClick to leave edit mode.
	 */
	public static boolean isEditMode=false;
	/**
	 * Lights picked for a new or edited group, shared with LightingDetailsActivity and
	 * LightingGroupListActivity, which read it when saving; onItemClick clears it before each
	 * valid tap is handled.
	 */
	public static List<LightObject> addGroupLightList=new ArrayList<LightObject>();
	private String TAG = LightingActivity.class.getSimpleName(); 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lighting_activity);
		
		mContext=this;
		Cache.activityList.add(this);
		//创建集合
		groupList=new ArrayList<Group>();
		//返回键
		backrl=(RelativeLayout) findViewById(R.id.lighting_one_left_rl);
		//导航栏右边的按钮
		lighting_top_right_btn=(Button) findViewById(R.id.lighting_top_right_btn);
		
		//返回键的点击事件
		backrl.setOnClickListener(new View.OnClickListener() {
			//返回键的点击事件
			@Override
			public void onClick(View v) {
				// Starts Equipment without calling finish, so this screen stays on the back stack.
				mIntent = new Intent();
				mIntent.setClass(mContext, Equipment.class);
				startActivity(mIntent);
			}
		});
		
		gridView=(GridView) findViewById(R.id.lighting_bottom_gridview);
		gridView.setOnItemClickListener(this);
		//长按监听
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// The add tile at the end has no group to rename.
				if (position == groupList.size()) return false;
				AlertDialog.Builder alert = new AlertDialog.Builder(LightingActivity.this);
				alert.setTitle("Update the group name");
				final EditText input = new EditText(LightingActivity.this);
				alert.setView(input);
				alert.setPositiveButton(R.string.queren, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String value = input.getText().toString();
						// Loads lightList for the old name before renaming, because the loop
						// below runs once per light in that list. If the query returns null, the
						// previous list is kept.
						getLightData(groupList.get(position).getGroupName());
						// An empty entry does nothing and leaves the group name unchanged.
						if (value.length() > 0) {
							// The old name is still read from groupList here because the list is
							// only reloaded by refreshData after both updates.
							SQLiteDataController.updateGroupName(groupList.get(position).getGroupName(), input.getText().toString());
							for (int i = 0; i < lightList.size(); i++) {
								Log.i("lightList.size()", lightList.size()+"");
								SQLiteDataController.updateLight(groupList.get(position).getGroupName(), input.getText().toString());
							}
							refreshData();
						}
					}
				});
				alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alert.show();
				// Returning true consumes the long press, so onItemClick does not also fire for
				// it.
				return true;
			}
		});

		//导航栏右边的按钮   点击事件
		lighting_top_right_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each branch flips the flag and redraws every tile so the grid reflects the new
				// mode.
				if(isEditMode){	
					isEditMode = false;
					adapter.notifyDataSetChanged();
				}else{	
					isEditMode = true;
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
		
	
	//Activity 下面的方法应该为生命周期调用的方法
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		
		//获取数据
		getData();
		// A new adapter is needed because getData replaces the groupList reference, which the old
		// adapter would still hold.
		adapter = new LightingAdapter(mContext, groupList);
		//gridview 添加适配器
		gridView.setAdapter(adapter); 
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "onRestart");
	}
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(TAG, "onNewIntent");
	}

	@Override
	protected void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
	}
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
	}
	
	//适配器中的点击事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		//判断position 的值
		if(position==0||position==groupList.size()){	
			//全部灯或新增分组
			groupName = mContext.getString(R.string.light_all);
		}else{
			//把数据添加到 groupName 中 方便其他得方法获取
			groupName = groupList.get(position).getGroupName();
		}
		
		//输出表示   LightingActivity 
		System.out.println(" LightingActivity groupName:"+ groupName);

		// A null or empty name, for example a stored group with no name, skips every branch below.
		if(groupName!=null&&!groupName.equals("")){
			//清空要添加到分组的灯
			addGroupLightList.clear();
			if(position==0){
				//全部灯分组  isEditMode  是否是编辑
				if (isEditMode) {	
					// Leaves edit mode through the button's own handler so the flag and the redraw
					// stay in step; the all-lights tile has nothing to edit.
					lighting_top_right_btn.performClick();
					Toast.makeText(LightingActivity.this, R.string.group_add_error_edit_all, 2000).show();
				}else {
					//显示  灯的名称   和通道数  的界面
					Equipment.isGroup = true;
					// These statics are the only input DeviceMainSettingActivity gets from here;
					// no extras are put on the intent.
					Equipment.selectLightObject=null;
					groupNames = groupName;
					mIntent = new Intent(LightingActivity.this, DeviceMainSettingActivity.class);
					//跳转界面
					mContext.startActivity(mIntent);
				}
			}else if(position==groupList.size()){	
				//如果是  CWD  就采用对话框的方式
				if (DefaultValue.CURR_CUSTOM==CustomType.CWD) {
					//创建对象
					CWD_EditGroupDialog editGroupDialog = new CWD_EditGroupDialog(LightingActivity.this);
					//设置新增
					editGroupDialog.setIsAddGroup(true);
					//展示界面
					editGroupDialog.show();
				} else {
					//新增分组界面
					mIntent = new Intent(this,LightingDetailsActivity.class);
					startActivity(mIntent);
					
				}
			}else{
				//编辑模式下更新灯的分组
				if(isEditMode){
					// Edit mode is turned off before the editor opens, so the grid shows normal
					// tiles on return.
					lighting_top_right_btn.performClick();
					if (DefaultValue.CURR_CUSTOM==CustomType.CWD) {
						//创建CWD 分组对话框
						CWD_EditGroupDialog editGroupDialog = new CWD_EditGroupDialog(LightingActivity.this);
						//设置分组名称
						editGroupDialog.setGroupName(groupName);
						//展示对话框
						editGroupDialog.show();
					} else {
						// LightingGroupListActivity reads this extra in onCreate and calls equals
						// on it, so it must not be null.
						mIntent = new Intent(this,LightingGroupListActivity.class);
						mIntent.putExtra("groupName", groupName);
						startActivity(mIntent);
					}
				}else{
					//显示  灯的名称   和通道数  的界面
					Equipment.isGroup = true;
					Equipment.selectLightObject=null;
					groupNames = groupName;
					mIntent = new Intent(this, DeviceMainSettingActivity.class);
					startActivity(mIntent);
				}
			}
		}
	}
	
	/**
	 * 刷新数据
	 */
	public void refreshData() {
		// Used for changes made without leaving this screen, since onResume does not run then.
		getData();
		adapter = new LightingAdapter(mContext,groupList);
		adapter.notifyDataSetChanged();
		gridView.setAdapter(adapter);
	}

	/**
	 * 获取组别数据
	 */
	public void getData() {
		//获取的分组列表对象
		groupList = SQLiteDataController.selectGroupList();
		// selectGroupList must not return null here, because size() is called on the result.
		System.out.println("groupList"+groupList.size());
		
	}
	
	/***
	 * 获取该组灯数据
	 */
	private void getLightData(String groupName) {
	 // On a null result, lightList keeps whatever it held before.
		List<Light> mList=SQLiteDataController.selectLightList(groupName);
			if(mList==null){
		        Log.i("getLightData", "数据库中没有数据");
			}else{
		        Log.i("getLightData", "数据库中lightList有数据");
				// Only a non-null result replaces the shared list.
				lightList=mList;
			}
	}
}

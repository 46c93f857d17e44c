/*
 * Lists the Bluetooth lights found by the light service held in SmartLightApplication, and acts as
 * that service's listener. onResume binds the service if it is missing and polls until it appears.
 * It then registers this screen as listener, asks for Bluetooth to be enabled and fills the shared
 * static adapter from the service's scan results. Connect, disconnect, services-ready, data-read
 * and refused-authorization callbacks push the changed LightObject into the adapter, while scan
 * callbacks rebuild the whole list. Tapping a row connects the light, asks for its password or
 * opens the settings screen, and several steps differ by DefaultValue.CURR_CUSTOM.
 */
package com.bluetooth.smart.light.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bluetooth.smart.light.adapter.EquipmentAdapter;
import com.bluetooth.smart.light.common.SmartLightApplication;
import com.bluetooth.smart.light.widget.CWDDialog;
import com.smart.light.core.interfaces.LightServiceInterface;
import com.smart.light.core.model.LightObject;
import com.smart.light.core.parameter.Cache;
import com.smart.light.core.parameter.DefaultValue;
import com.smart.light.core.symbol.AuthorizeState;
import com.smart.light.core.symbol.CustomType;
import com.smart.light.core.utils.Util;
import com.lorrelor.smart.light.R;

import java.util.ArrayList;

public class Equipment extends Activity implements LightServiceInterface{
	private static final String TAG = Equipment.class.getSimpleName();
	// 请求开启蓝牙的请求码
	private static final int REQUEST_ENABLE_BT = 2;
	
	private Context mContext;
	private Intent mIntent;
	private Handler mHandler=new Handler();
	private Button leftBtn,topBtn;
	private ListView listView;
	/**
	 * Static, so it outlives this instance; init() replaces it on every onCreate, and scanLeDevice
	 * recreates it if it is null.
	 */
	public static EquipmentAdapter deviceAdapter;
	
	private Button bottom_left_btn,bottom_rigth_btn,bottom_center_btn;
	private LinearLayout bottom_frame;
	
	private CWDPageItem mCWDPageItem;
	private AsbisPageItem asbisPageItem;
	
	public static boolean isTest = false;// 测试用,设置界面是否可以显示
	private TextView listEmptyText;
	/**
	 * Set together with isGroup = false just before DeviceMainSettingActivity is opened for one
	 * connected light.
	 */
	public static LightObject selectLightObject;// 连接成功后，当前使用设备，用于设置界面
	public static boolean isGroup = false;//判断是分组操作还是单个操作
	
	/**
	 * Time in ms of the last back press that showed the exit toast; it starts at 0, so the first
	 * press only shows the toast.
	 */
	private long exitTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.equipment_activity);
		mContext=this;
		// Must run before listView.setAdapter below, because init() is what creates deviceAdapter.
		init();
		
		Log.i("Oncreate", "*****************************************");
		
		
		listEmptyText = (TextView) findViewById(R.id.equipment_center_rl_emptytext);
		listEmptyText.setText(R.string.light_list_nothing);
		listView=(ListView) findViewById(R.id.equipment_center_rl_listview);
		listView.setEmptyView(listEmptyText);
		listView.setAdapter(deviceAdapter);
		
		leftBtn=(Button) findViewById(R.id.equipment_top_brack_btn);
		topBtn=(Button) findViewById(R.id.equipment_top_btn);
		
		bottom_frame=(LinearLayout) findViewById(R.id.equipment_bottom_ll);
		bottom_left_btn=(Button) findViewById(R.id.equipment_bottom_ll_left_btn);
		bottom_center_btn=(Button) findViewById(R.id.equipment_bottom_ll_center_btn);
		bottom_rigth_btn=(Button) findViewById(R.id.equipment_bottom_ll_right_btn);
		
		myOnclick mm=new myOnclick();
		leftBtn.setOnClickListener(mm);//点击开启分组
		topBtn.setOnClickListener(mm);
		bottom_left_btn.setOnClickListener(mm);
		bottom_center_btn.setOnClickListener(mm);
		bottom_rigth_btn.setOnClickListener(mm);
		
		// Registered so that exitApp can finish every open screen; onDestroy removes it again.
		Cache.activityList.add(this);	
		
		// mCWDPageItem exists only for CustomType.CWD, and scanDeviceEnd uses it only under the
		// same check. For Asbis, the empty-state frame replaces the empty text as the list's empty
		// view.
		if(DefaultValue.CURR_CUSTOM==CustomType.CWD){
			mCWDPageItem = new CWDPageItem();
		}else if(DefaultValue.CURR_CUSTOM==CustomType.Asbis){
			asbisPageItem = new AsbisPageItem();
			listView.setEmptyView(asbisPageItem.emptyFrame);
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 点击灯
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// initPageInfo sets isTest when it adds the placeholder test light, so the
						// next tap on any row opens settings once and clears the flag.
						if (isTest) {// 测试 使用
							isTest = false;
							Intent intent = new Intent(Equipment.this, DeviceMainSettingActivity.class);
							startActivity(intent);
						} else {
							if (deviceAdapter.getDevice(position) != null) {
								final LightObject item = deviceAdapter.getDevice(position);
								if (item.authorizeState == AuthorizeState.REFUSE) {//密码错误
									showPasswordImport(item);
								} else {
									if (!item.isConnectDevice) {// 如果没有连接 则连接
										// A row that is not connected reuses its own connect
										// button: the view holder stored in the row's tag has its
										// left button clicked, so connecting follows the adapter's
										// button logic.
										if(view.getTag()!=null){
											EquipmentAdapter.PageItem pageItem = (EquipmentAdapter.PageItem) view.getTag();
											pageItem.leftBtb.performClick();
										}
									} else {
										Intent intent = new Intent(Equipment.this, DeviceMainSettingActivity.class);
										isGroup = false;
										selectLightObject = item;
										intent.putExtra("item", item);
										startActivity(intent);
									}
								}
							}
						}
					}
				});			
	}
	
	@Override
	protected void onStart() {
		Log.i(TAG, "onStart()");
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Register for system Bluetooth events
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(proximityStatusChangeReceiver, filter);
		// When the service is missing, the bound flag is cleared and binding is requested again,
		// then isReadyService waits for it; otherwise the page is set up at once.
		if(SmartLightApplication.getInstance().mBLeService == null){
			SmartLightApplication.getInstance().isBindBleService = false;//未连接
			SmartLightApplication.getInstance().bindBleService();
			isReadyService();
		}else{
			initPageInfo();
		}

	}
	@Override
	protected void onRestart() {
		Log.i(TAG, "onRestart");
		super.onRestart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
		// Clearing the listener stops service callbacks from reaching this paused screen;
		// initPageInfo sets it again on the next resume.
		SmartLightApplication.getInstance().setLightServiceListener(null);

		// unregisterReceiver throws if the receiver is not registered, so the exception is only
		// printed.
		try {
			unregisterReceiver(proximityStatusChangeReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	@Override
	protected void onStop() {	
		Log.i(TAG, "onStop()");
		super.onStop();
	}
	 
	@Override  
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key is consumed on both down and up. Only the first down event (repeat count 0)
		// counts toward exitApp, so holding the key does not count as repeated presses.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// 监控/拦截/屏蔽返回键
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (event.getRepeatCount() == 0) {
					exitApp();//退出提示
				}
			}
			return true;
		} else 
			return super.dispatchKeyEvent(event);
	}
	 @Override  
    protected void onDestroy() {  
        Log.d(TAG, "onDestroy()");
        // Pending polls from isReadyService are removed with the handler's callbacks, so they stop
        // after the screen is gone.
        SmartLightApplication.getInstance().unBindBleService();
        mHandler.removeCallbacksAndMessages(null);
        Cache.activityList.remove(this);
        super.onDestroy();  
    }  
	@Override
	public void lightConnect(LightObject lightObject) {
		setDeviceItem(lightObject);
	}
	
	/**
	 * 灯断开连接后恢复状态并提示
	 */
	@Override
	public void lightDisconnect(LightObject lightObject) {
		// The prompt is only shown when the object still marks itself connected; restoreState runs
		// before the prompt. A null object is only logged, and setDeviceItem ignores it too.
		if (lightObject != null) {
			if (lightObject.isConnectDevice) {// 断开前如果都已经是断开状态则不提示
				lightObject.restoreState();
				if (!SmartLightApplication.getInstance().isUpdatePassword(lightObject.getAddress())) {// 修改密码后断开不提示断开信息
					String promptMsg = String.format(getString(R.string.disconnect_device), lightObject.getDeviceName());
					AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
					alert.setTitle(R.string.prompt);
					alert.setMessage(promptMsg);
					alert.setPositiveButton(R.string.queren, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alert.show();
				}
			}
		} else {
			Util.showLog(TAG, "lightDisconnect is null");
		}
		setDeviceItem(lightObject);

	}
	
	/**
	 * 在链接发现服务后
	 */
	@Override
	public void lightReadyServices(LightObject lightObject) {
		setDeviceItem(lightObject);
	}
	
	/**
	 * 当获取到Light 数据后进行处理
	 */
	@Override
	public void getContentComplete(LightObject lightObject) {
		setDeviceItem(lightObject);
	}
	
	/**
	 * 点击扫描按钮后每发现一个设备进行操作
	 */
	@Override
	public void discoverDevice(String address) {
		// The address is not used; each discovery rebuilds the whole list from the service.
		initDeviceList();
	}
	
	/**
	 * 扫描结束
	 */
	@Override
	public void scanDeviceEnd() {
		listEmptyText.setText(R.string.light_list_nothing);
		ArrayList<LightObject> lightArr = initDeviceList();
		// When the scan ends with nothing, CWD shows its dialog unless it is already showing. With
		// at least one light, CWD connects every light that is not connected.
		if (lightArr.size() == 0) {
			if(DefaultValue.CURR_CUSTOM==CustomType.CWD){
				if(mCWDPageItem.mDialog.isShowing() == false){//如果未显示
					mCWDPageItem.mDialog.setMsg(R.string.light_list_nothing);
					mCWDPageItem.mDialog.show();
				}
			}
		} else {
			if(DefaultValue.CURR_CUSTOM==CustomType.CWD){
				connectAll();// 连接所有灯
			}
		}

	}
	
	@Override
	public int changeDevices() {
		// Refreshes the list as a side effect and returns its size, for example 0 after a scan
		// that found nothing.
		ArrayList<LightObject> lightArr = initDeviceList();
		int lightArrSize = lightArr.size();
		return lightArrSize;
	}

	/**
	 * 授权错误
	 */
	@Override
	public void authorizeRefuse(LightObject lightObject) {
		setDeviceItem(lightObject);
	}
	
	/**
	 * Checks every 200 ms, until the service is bound or the screen is destroyed, then sets up the
	 * page.
	 */
	private void isReadyService(){
		if(SmartLightApplication.getInstance().mBLeService != null){
			initPageInfo();
		}else{
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					isReadyService();
				}
			}, 200);
		}
	}
	
	//初始化页面信息
	private void initPageInfo(){
		// The listener is set before anything else, so service callbacks reach this screen from
		// here on.
		SmartLightApplication.getInstance().setLightServiceListener(this);
		// Check if Bluetooth is enabled
		if (!SmartLightApplication.getInstance().mBLeService.isBluetoothAdapterEnabled()) {
			Log.i(TAG, "onResume - BT not enabled yet");
			// Enable Bluetooth
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// If the user cancels this request, onActivityResult finishes the screen.
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);

		}

		if (deviceAdapter != null) {
			deviceAdapter.setContext(mContext);
			// With DialogActivity.isSettingChosen set and the list empty, one placeholder test light is
			// added and the flag cleared, so this happens only once.
			if (DialogActivity.isSettingChosen) {
				if (deviceAdapter.getCount() == 0) {
					LightObject testLight = new LightObject();
					testLight.setDeviceName(getString(R.string.testlight));
					Equipment.isTest = true;
					deviceAdapter.addDevice(testLight);
					DialogActivity.isSettingChosen = false;
					deviceAdapter.notifyDataSetChanged();// 设置适配器
				}	
			} else {
				initDeviceList();
			}
		}
	}
	
	/**
	 * Null objects are only logged; otherwise the object is handed to the adapter and the list is
	 * redrawn.
	 */
	private void setDeviceItem(LightObject lightObject){
		if(lightObject != null){
			deviceAdapter.setDevice(lightObject);
			deviceAdapter.notifyDataSetChanged();
		}else{
			Util.showLog(TAG, "lightConnect lightObject is null");
		}
	}
	
	private ArrayList<LightObject> initDeviceList() {
		ArrayList<LightObject> lightArr = 
				SmartLightApplication.getInstance().mBLeService.getScanLeDevices(true);
		// The adapter is cleared and refilled from the scan result, so an entry missing from the
		// scan, such as the test light, disappears.
		deviceAdapter.clear();
		deviceAdapter.setDevices(lightArr);
		// 通知更新灯信息
		deviceAdapter.notifyDataSetChanged();
		// For Asbis, the bottom bar is visible only while at least one light is listed, for
		// example GONE at 0 and VISIBLE at 1.
		if(DefaultValue.CURR_CUSTOM==CustomType.Asbis){
			int deviceCounts = lightArr.size();
			bottom_frame.setVisibility(deviceCounts > 0 ? View.VISIBLE : View.GONE);
		}
		return lightArr;
	}
	
	/**
	 * 连接所有设备
	 */
	private void connectAll() {
		// Walks the adapter's entries rather than the service's list, and starts a connect thread
		// only for lights not marked connected.
		for (int i = 0; i < deviceAdapter.getCount(); i++) {
			LightObject lightObject = deviceAdapter.getDevice(i);
			if(!lightObject.isConnectDevice){//如果没有连接状态
				SmartLightApplication.getInstance().mBLeService.startConnectThread(lightObject.getAddress());
			}
		}
	}
	
	// //////////////////////////////////////////////////////////////////////////////////
	/**
	 * 蓝牙硬件状态改变
	 */
	private final BroadcastReceiver proximityStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				Log.d(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED");
			}

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				Log.d(TAG, "BluetoothAdapter.ACTION_STATE_CHANGEDstate is" + state);
			}
		}
	};
	
	class myOnclick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.equipment_top_brack_btn:
				// The group page needs the service and at least one connected device; otherwise
				// only a prompt is shown.
				if(SmartLightApplication.getInstance().mBLeService != null
						&& SmartLightApplication.getInstance().mBLeService.getConnectDevices().size() > 0){
					mIntent=new Intent();
					mIntent.setClass(mContext, LightingActivity.class);
					startActivity(mIntent);
				}else{
					AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
					alert.setTitle(R.string.prompt);
					alert.setMessage(R.string.group_start_msg);
					alert.setPositiveButton(R.string.queren, null);
					alert.show();
				}
				
				break;
			case R.id.equipment_top_btn:
				mIntent=new Intent();
				// The top button leads to ViewFipperActivity for Asbis and to the about screen for
				// every other variant.
				if(DefaultValue.CURR_CUSTOM==CustomType.Asbis){
					mIntent.setClass(mContext, ViewFipperActivity.class);
				}else{
					mIntent.setClass(mContext, LightingAboutActivity.class);
				}
				startActivity(mIntent);
				break;
			case R.id.equipment_bottom_ll_left_btn:// 连接所有灯
				Toast.makeText(mContext, getString(R.string.Connection), 1000).show();
				connectAll(); 
				break;
			case R.id.equipment_bottom_ll_center_btn:
				scanLeDevice();
				break;
				
			case R.id.equipment_bottom_ll_right_btn:// 断开所有
				Toast.makeText(mContext, getString(R.string.disconnect), 1000).show();
				// 清除正在连接
				for (int i = 0; i < deviceAdapter.getCount(); i++) {
					final LightObject disItem = deviceAdapter.getDevice(i);
					disItem.restoreState();
					Cache.addDeviceDisconnectState(mContext, disItem.toString(), false);// 将设备设置为手动断开状态
					Cache.delDeviceDisconnectTake(mContext, disItem.toString());// 清除连接表中的信息
					Cache.setLightPasswordErrorTake(mContext, disItem.toString(), false);// 清除连接授权失败次数
				}
				SmartLightApplication.getInstance().mBLeService.disconnectAll();// 断开所有灯
				break;

			default:
				break;
			}	
		}
	} 
	//初始化
	private void init() {
		// A new adapter is made on each create. bindBleService is called here and may be called
		// again from onResume when the service is still null.
		deviceAdapter = new EquipmentAdapter(this);
		SmartLightApplication.getInstance().bindBleService();
	}
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// User chose not to enable Bluetooth.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			finish();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
 
	/**
	 * Empty-state block whose button starts a scan; it is used as the list's empty view for Asbis.
	 */
	class AsbisPageItem{

		LinearLayout emptyFrame;
		Button emptyBut;
		
		public AsbisPageItem(){
			emptyFrame = (LinearLayout) findViewById(R.id.equipment_asbis_empty_ll);
			emptyBut = (Button) findViewById(R.id.equipment_asbis_empty_btn);
			emptyBut.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					scanLeDevice();
				}
		     });			
		}
	}
	/**
	 * CWD 页面单元
	 */
	class CWDPageItem {
		/**
		 * Used by scanDeviceEnd to show the nothing-found message.
		 */
		CWDDialog mDialog;

		public CWDPageItem() {
			mDialog = new CWDDialog(Equipment.this);
		}
	}
	
	/**
	 *@Title scanLeDevice 
	 *@Description: 开始扫描设备
	 */
	private void scanLeDevice() {
		if(deviceAdapter == null){
			deviceAdapter = new EquipmentAdapter(mContext);
		}
		// The list is refreshed first; when it is empty, the empty text switches to the scanning
		// message. The toast then reports whether the service accepted the scan.
		int deviceCounts = changeDevices();
		if (deviceCounts <= 0) {
			listEmptyText.setText(R.string.light_scan);
			deviceAdapter.notifyDataSetChanged();// 设置适配器
		}
		boolean isScan = SmartLightApplication.getInstance().mBLeService.scanLeDevice();
		int msgId = !isScan ? R.string.light_scan_error : R.string.light_scan;
		Toast.makeText(mContext, getString(msgId), 1000).show();
	}
	
	
	/**
	 * 显示密码输入框
	 * 
	 * @param lightObject
	 */
	private void showPasswordImport(final LightObject lightObject) {
		LinearLayout linear = (LinearLayout) getLayoutInflater().inflate(R.layout.password_import, null);

		final EditText currPasswordEdit = (EditText) linear.findViewById(R.id.currPassword);

		currPasswordEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps at most 4 characters: typing "12345" becomes "1234" with the cursor at 4.
				// The setText call fires this watcher again, but length 4 ends the recursion.
				if (s.length() > 4) {
					currPasswordEdit.setText(s.subSequence(0, 4));
					currPasswordEdit.setSelection(4);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		new AlertDialog.Builder(this).setTitle(R.string.password_entertitle).setView(linear).setCancelable(false)
				.setPositiveButton(R.string.password_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String password = currPasswordEdit.getText().toString();

						// The check uses the trimmed length, but the untrimmed text is what gets
						// saved.
						if (password.trim().length() != 4) {
							Toast.makeText(Equipment.this, R.string.password_import_msg, Toast.LENGTH_SHORT).show();
						} else {
							// 将灯和密码放入缓存
							boolean isSave = Cache.setLightPassword(mContext, lightObject.toString(), password);
							// Only if the password was stored: a connected light has its password
							// checked again and its row refreshed; otherwise it is marked
							// connected and a connection is started.
							if (isSave) {
								if (lightObject.isConnectDevice) {// 如果已经连接
									// 重新授权
									SmartLightApplication
											.getInstance()
											.mBLeService.getOperateInterface(lightObject.toString()).checkDevicePassword();
									lightReadyServices(lightObject);
								} else {
									// 重新连接
									lightObject.isConnectDevice = true;
									SmartLightApplication.getInstance().mBLeService.connect(lightObject.toString());
								}
							}
						}
					}
				}).setNegativeButton(R.string.password_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				}).show();
	}
	
	
	private void exitApp() {
		// 判断2次点击事件时间
		//System.currentTimeMillis() 以毫秒为单位计算当前时间的方法
		if ((System.currentTimeMillis() - exitTime) <= 2000) {
			//结束所有Activity
			for(int i=0;i<Cache.activityList.size();i++){
				if(Cache.activityList.get(i)!=null)
					Cache.activityList.get(i).finish();
			}
			//结束此Activity
			finish();
		} else {
			Toast.makeText(mContext,getString(R.string.exit), Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		}
	}
}

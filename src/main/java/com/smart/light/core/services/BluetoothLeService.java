/*
 * Finds, connects and talks to Bluetooth LE lights as a bound Android service, keeping one
 * LightBluetoothService per MAC address in a concurrent map that connect, disconnect, command
 * writing and the alert listeners all share. A ScanDeviceThread scans and calls back into
 * mScanDeviceListener, which reports to the Activity handler and, depending on cached per-address
 * flags, starts a ConnectDeviceTask thread. Commands are queued on a single-thread executor so
 * they run one batch at a time in submission order, and each read or write first resolves its
 * characteristic, enabling notifications once per address through a blocking descriptor-write
 * handshake. onCreate registers a receiver that re-initializes on Bluetooth power-on and tears
 * everything down on power-off, and, for two customer types, flashes chosen lights on calls and
 * texts. The map, notification set and scan thread are created in initialize, which onCreate runs
 * before anything else uses them.
 */
package com.smart.light.core.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.smart.light.core.ThreadTask.ConnectDeviceTask;
import com.smart.light.core.ThreadTask.LightFlashThread;
import com.smart.light.core.ThreadTask.RunBleCommandThread;
import com.smart.light.core.ThreadTask.ScanDeviceThread;
import com.smart.light.core.ThreadTask.SetLightTimerThread;
import com.smart.light.core.interfaces.BleServiceInterface;
import com.smart.light.core.interfaces.LightOperateInterface;
import com.smart.light.core.interfaces.ScanDeviceInterface;
import com.smart.light.core.model.BleCommandObject;
import com.smart.light.core.model.LightObject;
import com.smart.light.core.model.TimerObject;
import com.smart.light.core.parameter.Cache;
import com.smart.light.core.parameter.DefaultValue;
import com.smart.light.core.symbol.ConnectState;
import com.smart.light.core.symbol.CustomType;
import com.smart.light.core.utils.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 * 
 */
public class BluetoothLeService extends Service implements BleServiceInterface {
    private final static String TAG = BluetoothLeService.class.getSimpleName();
    /**
     * Per-address flag for the notification handshake: setCharacteristicNotification stores false
     * before writing the descriptor and polls until it reads true. Nothing in this class sets it
     * to true; the wait expects the descriptor-write callback to do so.
     */
    public static ConcurrentHashMap<String,Boolean> gattWriteDescriptorIsOk=new ConcurrentHashMap<String, Boolean>();
    // A service that interacts with the BLE device via the Android BLE API.
	private ConcurrentHashMap<String, LightBluetoothService> mLightBluetoothServiceSet;
	/**
	 * Also answers the adapter checks used by connect and isBluetoothAdapterEnabled; initialize
	 * replaces it when its thread has died, and it is set to null when Bluetooth is turning off.
	 */
	private ScanDeviceThread mScanDeviceThread;
	/**
	 * One worker thread, so each batch submitted by runBleCommand finishes before the next one
	 * starts, keeping commands from separate calls in order.
	 */
	private ExecutorService mSingleThreadExecutor;
	/**
	 * An address is added only after notifications were enabled successfully; connect and
	 * delNotificationSet remove it, so the next notifying command registers again.
	 */
	private Set<String> regNotificationSet;				//注册通知的灯列表  根据mac地址区分
	/**
	 * Null until setActivityHandler is called; until then sendHandlerMessage drops every message.
	 */
	private Handler mActivityHandler = null;
	
	/**断线提醒 常量*/
	  /*
	  No Alert：断线了无动作提醒；
      Mild Alert：断线时提醒的强度为最小；
      High Alert：断线时提醒的强度为最大
      */
	  public static final byte NO_ALERT = 0x00;
	  public static final byte LOW_ALERT = 0x01;
	  public static final byte HIGH_ALERT = 0x02;
	  
	  /**
	   * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
	   * to it makes the remote device start sending notifications.
	   */
	  public final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
 

    /*****Implements the class*******************************************************/
    private final ScanDeviceInterface mScanDeviceListener = new ScanDeviceInterface(){

		@Override
		public void discoverDevice(LightObject device) {
			// This string is used as the map key and is the address later passed to connect, so it
			// must match the keys used in mLightBluetoothServiceSet.
			String address = device.toString();
			Util.showLog(TAG, "discoverDevice:"+address);
			
			// A rediscovered device whose entry is still in the map is released and dropped first,
			// so no stale connection object lives on beside the new one.
			LightBluetoothService lbs = mLightBluetoothServiceSet.get(address);
			if(lbs != null){
				removeLightBluetoothService(address);
			}
				
			Bundle mBundle = new Bundle();
		 	mBundle.putString("ADDRESS", address);
		 	sendHandlerMessage(mBundle, ConnectState.DISCOVER_DERVICE.getValue());
		 	
		 	//是否密码权限错误
		 	boolean isPasswordError = Cache.getLightPasswordErrorTake(BluetoothLeService.this, address);
		 	//如果密码权限正确 则执行
			if(!isPasswordError){
				//不是手动断开 则连接设备
				String lastColor = Cache.getDeviceDisconnectTake(BluetoothLeService.this, address);
		 		// A non-null value from getDeviceDisconnectTake triggers a reconnect by itself;
		 		// with null, the boolean from getDeviceDisconnectState decides.
		 		if(lastColor!=null){
		 			// Connects on its own thread because connect blocks for up to about 3 s while
		 			// waiting for service discovery.
		 			BluetoothLeService.this.startConnectThread(address);
		 		}else{
		 			boolean state = Cache.getDeviceDisconnectState(BluetoothLeService.this, address);
		 			if(state){
		 				BluetoothLeService.this.startConnectThread(address);
		 			}
		 		}
			}
		}

		@Override
         public void changeDevices(ArrayList<LightObject> devices) {
			// The device list is not passed on; receivers get an empty bundle and must ask
			// getScanLeDevices for the current list. disconnectAll calls this with null.
			Bundle mBundle = new Bundle();
		 	sendHandlerMessage(mBundle, ConnectState.CHANGE_DERVICES.getValue());
         }

		@Override
		public void scanEnd() {
			Util.showLog(TAG, "scanEnd");
			Bundle mBundle = new Bundle();
		 	sendHandlerMessage(mBundle, ConnectState.SCAN_DERVICE_END.getValue());
		}
    	
    };
    
    /*****implement variable*********************************************/
    private final IBinder mBinder = new LocalBinder();	

    /**************************************Service Function***********************************/
    /**
     * BluetoothLeService onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	 // The base Service implementation returns a sticky start mode, so the system restarts the
    	 // service after killing it.
    	 return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
    }

    /**
     * BluetoothLeService create
     * Implements onCreate
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate");
        
        // 注册系统广播监听
        IntentFilter filter = new IntentFilter(); 
        // Bluetooth on and off changes are always watched; call and SMS watching is added only for
        // CWD and JD outside production testing.
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); 
        //CWD 和 JD 客户支持闪灯功能
        if( DefaultValue.CURR_CUSTOM == CustomType.CWD || DefaultValue.CURR_CUSTOM == CustomType.JD){
        	if(!DefaultValue.PRODUCTION_TEST){
        	   //监听来电话
        	   TelephonyManager tpm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        	   // onDestroy unregisters this same listener with LISTEN_NONE.
        	   tpm.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        	   filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        	}
        }
        // Registered before initialize, so a later Bluetooth power-on broadcast re-runs it;
        // initialize must run here because every other method expects the map it creates.
        registerReceiver(mySystemReceiverMonitor, filter); //注册广播接收器
         
        //初始化
        initialize(DefaultValue.CURR_CUSTOM);
    }



    /**
     * BluetoothLeService bind
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Binders receive LocalBinder, whose getService hands out this instance for direct method
        // calls.
        return mBinder;
    }

    /**
     * BluetoothLeService unbind
     */
    @Override
    public boolean onUnbind(Intent intent) {
    	Log.v(TAG, "onUnbind");
    	// Unbinding only logs; open connections stay in the map while the service lives.
    	Log.v(TAG, "mBluetoothGattList count:"+mLightBluetoothServiceSet.size());
        return super.onUnbind(intent);
    }

    /**
     * BluetoothLeService onDestroy
     */
    @Override
    public void onDestroy() {
    	Log.v(TAG, "onDestroy");
    	try{
    		// unregisterReceiver throws IllegalArgumentException when the receiver is not
    		// registered, so the failure is logged and teardown goes on.
    		unregisterReceiver(mySystemReceiverMonitor);//取消广播注册
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    	myPhoneStateListener = null;
    	// Each connection is released before the map is cleared, then scanning is stopped.
    	for (LightBluetoothService item : mLightBluetoothServiceSet.values()) {
    		item.release();
    	}
    	mLightBluetoothServiceSet.clear();
    	if (mScanDeviceThread != null) {
    		mScanDeviceThread.stopThread();
    	}
    	// shutdown stops the executor from taking new command batches; batches already queued
    	// still run.
    	mSingleThreadExecutor.shutdown();
    	
        super.onDestroy();
    }
    /***********************method**************************/
    /**
     * 在新线程中连接设备
     * @param address device address
     */
    @Override
    public void startConnectThread(String address){
    	Util.showLog(TAG, "startConnectThread:"+address);
    	// A fresh thread per call keeps the caller, often the scan callback, from blocking on
    	// connect's wait.
    	new Thread(new ConnectDeviceTask(address, this)).start();
    }
    
    /**
     * 连接设备
     * @param address device address
     */
    @Override
    public ConnectState connect(String address) {
    	int waitCount;
    	ConnectState mConnectState = ConnectState.NOTHING;
    	Util.showLog(TAG, "connect address:"+address);
    	
        // A null address returns ERROR_MAC_ADDRESS before any state is touched.
        if (address == null) {
        	mConnectState = ConnectState.ERROR_MAC_ADDRESS;
            Log.e(TAG, "connect address is null");
            return mConnectState;
        }

        // When initialize failed or Bluetooth is turning off and the field was set to null,
        // connect returns ERROR_BLUETOOTH_ADAPTER.
        if (mScanDeviceThread == null || !mScanDeviceThread.isBluetoothAdapterNormal()) {
        	mConnectState = ConnectState.ERROR_BLUETOOTH_ADAPTER;
            Log.e(TAG, "connect mBluetoothAdapter is null");
            return mConnectState;
        }

        // Connecting first drops any earlier service object and notification registration for
        // this address, so the new GATT session starts fresh and notifications get registered
        // again on the first write that needs them.
        //判断之前有没有连接过这个对象 有 则删除
        if(mLightBluetoothServiceSet.containsKey(address))
        	removeLightBluetoothService(address);
        
        //删除已注册的notification通知
        if(regNotificationSet != null){
        	regNotificationSet.remove(address);	
        }
        
        // Clears the cached password-error flag, so discoverDevice tries this address again on
        // later discoveries.
        Cache.setLightPasswordErrorTake(this, address, false);
        
        //要连接的设备对象
        BluetoothDevice btDevice = mScanDeviceThread.getBluetoothAdapter().getRemoteDevice(address);
        
        // The new object receives the device, the Activity handler and the customer type; the loop
        // below relies on its isDiscoveredServices flag.
        LightBluetoothService mLightBluetoothService = new LightBluetoothService(this, mActivityHandler, btDevice, DefaultValue.CURR_CUSTOM);
        
        // Stored before waiting, so other threads can already find it by address while this thread
        // sleeps.
        mLightBluetoothServiceSet.put(address, mLightBluetoothService);
        // CONNECTING is the success result: it only means a session was set up and the discovery
        // wait did not time out.
        mConnectState = ConnectState.CONNECTING;
        
        //等待 onServicesDiscovered 调用成功
        waitCount = 0;
        // The wait takes at most 99 sleeps of 30 ms, about 3 s. Because the break leaves waitCount
        // at 100, the check after the loop can tell a timeout from success. This blocks the
        // caller, so it runs on the ConnectDeviceTask thread, not the main thread.
        // Each connection has its own flag, so the wait ends early only when this light's
        // services were discovered or its link failed.
        while(mLightBluetoothService.isDiscoveredServices){
        	waitCount++;
        	if(waitCount < 100){
        		try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}	
        	}else{
        		break;
        	}
        }
        
        // Example: if the flag never clears, waitCount reaches 100 and the result is
        // ERROR_GET_SERVICES; if it clears after 10 passes, waitCount is 10 and CONNECTING is
        // returned. The map entry stays in place in both cases.
        if(waitCount >= 100)
        	mConnectState = ConnectState.ERROR_GET_SERVICES;
        
        return mConnectState;
    }

    /**
     * 连接上设备之后 返回操作接口
     * @param device 
     * @return 操作接口
     */
    @Override
    public LightOperateInterface getOperateInterface(String device){
    	// The LightBluetoothService itself is the operations interface; the result is null for an
    	// address not in the map.
    	return  mLightBluetoothServiceSet.get(device);
    }
    
    /**
	 * 删除不用读通知的灯列表  根据mac地址区分
	 * @param address mac address
	 */
	@Override
	public void delNotificationSet(String address){
		// The next command carrying a notification UUID for this address enables notifications
		// again.
		if(regNotificationSet != null)
	   	   	 regNotificationSet.remove(address);	
	}
	
    /**
     * 写数据到设备   中间处理函数  自动判断写入方式
     * @param bleCommand
     */
    @Override
    public void writeInfo(BleCommandObject bleCommand){
    	// A null result writes nothing: when the light is not in the map no message is sent, and
    	// for a missing service or characteristic or a failed notification setup the lookup has
    	// already reported the error to the handler.
    	BluetoothGattCharacteristic characteristic = getBluetoothGattCharacteristic(bleCommand);
   	 	if(characteristic != null){
   	 		Util.showLog(TAG, "writeInfo");
   	 		// Commands expecting a reply through a notification use acknowledged writes; the
   	 		// others are written without response.
   	 		if(bleCommand.notificationUUID != null)
   				characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
   	   	 	else
   	   	   	 	characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
   	   	 	
	   		// The value is written through the gatt carried by the command, not through one looked
	   		// up from the map.
	   		characteristic.setValue(bleCommand.command);
	   		bleCommand.bluetoothGatt.writeCharacteristic(characteristic);
   	 	}
    }
    
    /**
     * 从设备读数据   中间处理函数
     * @param bleCommand
     */
    @Override
    public void readInfo(BleCommandObject bleCommand){
    	// Uses the same lookup as writeInfo, so a read can also trigger notification registration;
    	// the value arrives later through the GATT read callback.
    	BluetoothGattCharacteristic characteristic = getBluetoothGattCharacteristic(bleCommand);
    	if(characteristic != null){
    		bleCommand.bluetoothGatt.readCharacteristic(characteristic);
    	}
    }
    
    /**
     * 执行队列中的命令（命令有顺序）
     * @param bleCommand
     */
    @Override
    public void runBleCommand(BleCommandObject bleCommand){
    	// Each call wraps the command in a new RunBleCommandThread but hands it to the shared
    	// executor as a task, so it waits behind earlier batches.
    	RunBleCommandThread runBleCommandThread = new RunBleCommandThread(this);
   	 	runBleCommandThread.addCommand(bleCommand);
   	 	mSingleThreadExecutor.execute(runBleCommandThread);
    }
    
    /**
     * 执行队列中的命令（命令有顺序）
     * @param bleCommandList 集合
     */
    @Override
    public void runBleCommand(ArrayList<BleCommandObject> bleCommandList){
    	// Commands inside one list keep their order within a single task.
    	RunBleCommandThread runBleCommandThread = new RunBleCommandThread(this);
   	 	runBleCommandThread.addCommand(bleCommandList);
   	 	mSingleThreadExecutor.execute(runBleCommandThread);
    }
    
    /**
	 * 分发消息给Activity  以及其他观察者
	 *
	 */
    @Override
    public void sendHandlerMessage(Bundle data, int what){
    	// Message.obtain binds the message to the handler, so sendToTarget delivers it on that
    	// handler's thread.
    	if(mActivityHandler != null){
	    	Message msg = Message.obtain(mActivityHandler, what);
	    	msg.setData(data);
	    	msg.sendToTarget();
    	}
	}
	
	/**
	 * Can run many times, from onCreate and on every Bluetooth power-on: it creates only missing
	 * objects, recreates a shut-down executor, replaces a dead scan thread and restarts scanning
	 * with empty lists. It returns false, with the scan thread stopped, when no usable adapter
	 * exists.
	 */
	public boolean initialize(CustomType myCurrCustom) {
		if(mLightBluetoothServiceSet == null)
			mLightBluetoothServiceSet = new ConcurrentHashMap<String, LightBluetoothService>();
		
		if(regNotificationSet == null)
			regNotificationSet = ConcurrentHashMap.newKeySet();
		
		
		if (mSingleThreadExecutor == null || mSingleThreadExecutor.isShutdown()){     	
        	mSingleThreadExecutor = Executors.newSingleThreadExecutor();
        }
		
		// Only a scan thread that is no longer alive is discarded; a live one whose adapter check
		// fails is kept and stopped by the check below.
		if(mScanDeviceThread != null){
			if(!mScanDeviceThread.isBluetoothAdapterNormal() || !mScanDeviceThread.isAlive()){
				if(!mScanDeviceThread.isAlive()){
					mScanDeviceThread.interrupt();
					mScanDeviceThread = null;
				}
			}	
		}
		
		if(mScanDeviceThread == null){
			mScanDeviceThread = new ScanDeviceThread(this);
		}
		
		// The stopped thread stays in the field, so connect still finds it and fails its adapter
		// check.
		if(!mScanDeviceThread.isBluetoothAdapterNormal()){
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			mScanDeviceThread.stopThread();
			return false;
		}
		
	    /**
		 * init parameter
		 */
		mScanDeviceThread.setScanDeviceListener(mScanDeviceListener);
		
		// The customer type is global static state; a failed initialize returns before this and
		// leaves the earlier value.
		DefaultValue.CURR_CUSTOM = myCurrCustom; //选择自己的客户名称	
		Log.v(TAG, "initialize currCustom:"+DefaultValue.CURR_CUSTOM);
		
		// Both scan lists are emptied before scanning restarts, so results from before a Bluetooth
		// restart are gone.
		mScanDeviceThread.mScanLeDevices.clear();
		mScanDeviceThread.mBufferDevices.clear();
		
		mScanDeviceThread.startThread();
        return true;

	}
	
	/**
	 * These wrappers expect initialize to have created the scan thread.
	 */
	public  boolean scanLeDevice() {
		return mScanDeviceThread.scanLeDevice();
	}
	
	public  boolean isScanLeDevice() {
		return mScanDeviceThread.isScanning;
	}
	
	public void addScanBlackName(String address) {
		mScanDeviceThread.addBlackName(address);
	}
	
	public void clearAllScanBlackName() {
		mScanDeviceThread.clearAllBlackName();
	}
	
	public void setScanMaxNum(int maxNum) {
		mScanDeviceThread.setScanMaxNum(maxNum);
	}
	
	
	/**
	 * With isAddConnect, connected lights come first, then scan results; getConnectDevices also
	 * removes connected lights from the scan list, so none appears twice. Otherwise only scan
	 * results are returned.
	 */
	public ArrayList<LightObject> getScanLeDevices(boolean isAddConnect) {
		ArrayList<LightObject> mLeDevices;
		
		//是否包含连接的设备
		if(isAddConnect){
			 mLeDevices = getConnectDevices();
			 if(mScanDeviceThread != null){
				 mLeDevices.addAll(mScanDeviceThread.getScanLeDevices());
			 }
		 }else{
			 if(mScanDeviceThread == null){
				 // A thread created here is not started; only initialize calls startThread.
				 mScanDeviceThread = new ScanDeviceThread(this);
			 }
			 mLeDevices = mScanDeviceThread.getScanLeDevices();
		 }
        
        return mLeDevices;
	}

    public LightObject getScanLeDevice(String address) {		
		return mScanDeviceThread.getScanLeDevice(address);
	}
    
    
    
    public boolean isBluetoothAdapterEnabled(){
    	if(mScanDeviceThread == null){
			mScanDeviceThread = new ScanDeviceThread(this);
		}
    	// Reports whether the adapter held by the scan thread is turned on.
    	return mScanDeviceThread.getBluetoothAdapter().isEnabled();
    }
    
    /**
     *  断开所有设备
     */
    public void disconnectAll_Abnormal(){
    	// false marks the disconnect as abnormal; the Bluetooth turning-off branch uses this form.
    	disconnectAll(false);
    }
    
    public void disconnectAll(){
    	disconnectAll(true);
    }
    
    /**
     * Each connection is told whether the disconnect is normal, then the map is cleared. With an
     * empty map there is nothing to disconnect, so only a CHANGE_DERVICES message is sent.
     */
    public void disconnectAll(boolean isNormal){
    	Log.v(TAG, "disconnectAll");
    	if(mLightBluetoothServiceSet.size() > 0){
	    	Iterator<Map.Entry<String,LightBluetoothService>> iter = mLightBluetoothServiceSet.entrySet().iterator();
	    	while (iter.hasNext()) { 
	    		
	    	     Map.Entry<String, LightBluetoothService> entry = iter.next(); 
	    	     LightBluetoothService item = entry.getValue();
	    	     item.disconnect(isNormal);
	    	}   
	    	mLightBluetoothServiceSet.clear();
    	}else{
    		mScanDeviceListener.changeDevices(null);
    	}
    }
    
      /**
       * Calls release rather than disconnect; used when an entry is replaced by a rediscovery or a
       * new connection.
       */
      private void removeLightBluetoothService(String address){
    	/**
    	 * 移除服务
    	 */
    	LightBluetoothService lbs = mLightBluetoothServiceSet.remove(address);//移除不用的数据
    	if(lbs != null){
    		lbs.release();
    	}
    }

    /**
     *  断开指定设备
     */
    public void disconnect(String address){
    	// Removed from the map first, so the light leaves getConnectDevices and
    	// getOperateInterface at once; its notification mark is cleared only on the next connect.
    	LightBluetoothService lbs = mLightBluetoothServiceSet.remove(address);//移除不用的数据
    	if(lbs != null){
    		lbs.disconnect();
    	}
    }
    
    /**
     *  写定时
     */
    
    public void writeLightTimer(String address,ArrayList<TimerObject> list){
    	//移除
    	if(Cache.mSetLightTimerThreadList.containsKey(address)){
    		// At most one timer thread per address: while an earlier one is alive the new request
    		// is dropped, not queued; a finished one is removed.
    		SetLightTimerThread thread = Cache.mSetLightTimerThreadList.get(address);
    		
    		//如果线程执行没结束 返回
    		if(thread.isAlive()){
    			return ;
    		}else{
    			Cache.mSetLightTimerThreadList.remove(address);	
    		}
    	}
    	
    	
    	// No timer thread starts for an address without a map entry.
    	if(mLightBluetoothServiceSet.containsKey(address)){
    		
    		SetLightTimerThread thread = new SetLightTimerThread(mLightBluetoothServiceSet.get(address),
    				list);
    		
    		thread.start();
    		Cache.mSetLightTimerThreadList.put(address, thread);
    	}
    }
    
    public void writeLightTimer(ArrayList<LightObject> lightList,ArrayList<TimerObject> list){
    	// Example: for three lights each gets the same timer list, except a light whose earlier
    	// timer write is still running, which is skipped.
    	if(lightList  != null && lightList.size() >0){
    		for(int i = 0 ; i < lightList.size() ; i++){
    			writeLightTimer(lightList.get(i).getAddress(),list);
    		}
    	}
    }
    
    /**
     * Only entries with a LightObject whose isConnectDevice is set are returned, so lights still
     * connecting are left out; each returned light is also removed from the scan result map by its
     * toString.
     */
    public ArrayList<LightObject> getConnectDevices(){
    	ArrayList<LightObject> list = new ArrayList<LightObject>();
    	
    	if(mLightBluetoothServiceSet.size() > 0){
	    	Iterator<Map.Entry<String,LightBluetoothService>> iter = mLightBluetoothServiceSet.entrySet().iterator();
	    	while (iter.hasNext()) { 
	    		
	    	     Map.Entry<String, LightBluetoothService> entry = iter.next(); 
	    	     LightBluetoothService item = entry.getValue();
	    	     
	    	     LightObject lightObject = item.getLightObject();
	    	     if(lightObject != null && lightObject.isConnectDevice){
		    	     list.add(lightObject); 
		    	     
		    	     //移除扫描列表的连接成功的设备对象
		    	     if(mScanDeviceThread != null)
		    	     mScanDeviceThread.mScanLeDevices.remove(lightObject.toString());
	    	     }
	    	}   
    	}
    	Log.v(TAG, "getConnectDevices count:"+list.size());
    	return list;
    }
    
    /**
     * Returns the light even when its connection is not complete, since any map entry counts.
     */
    public LightObject getConnectDevice(String address){
    	LightBluetoothService bluetoothService = mLightBluetoothServiceSet.get(address);
    	
    	if(bluetoothService != null)
    		return bluetoothService.getLightObject();
    	else
    		return null;
    }
    
    /**
     * Counts every map entry, including connections still waiting for service discovery.
     */
    public int getGattListCount(){
    	 
    	return mLightBluetoothServiceSet.size();
    }
    
    
    
    /**
     * All state messages go to this handler; set it before scanning so early discoveries are not
     * dropped.
     */
    public void setActivityHandler(Handler mHandler) {
        Log.d(TAG, "Activity Handler set");
        mActivityHandler = mHandler;
    }

    /**
     * 注册通知
     * @param gatt
     * @param characteristic
     * @param enabled
     * @return false 不会收到通知
     */
    private boolean setCharacteristicNotification(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, boolean enabled) {
    	// Blocks the calling thread for up to about 0.2 s finding the descriptor and about 0.3 s
    	// waiting for the write confirmation. Example: the descriptor is found at once and the
    	// flag turns true after 5 polls, so true returns after about 50 ms.
    	int waitCount;
    	boolean isOk = false;
    	
    	// Enables local delivery first; the device sends notifications only after the descriptor
    	// write below succeeds.
    	gatt.setCharacteristicNotification(characteristic, enabled);
	  	BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
	  	
	  	//descriptor 可能暂时为空 多取几次
	  	if(descriptor == null){
	  		waitCount = 0;
	  		while(descriptor == null){
	  			waitCount++;
	  			// Up to 20 extra lookups, 10 ms apart.
	  			if(waitCount <= 20){
	  				try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	  				
	  				//如果不能获取 则多取几次
	  				descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
	  			}else{
	  				break;
	  			}
	  		}
	  	}
	  	
	  	if(descriptor != null){
	  		String address = gatt.getDevice().getAddress();
	  		// Reset to false before writing, so a true left by an earlier registration on this
	  		// address cannot end the wait early.
	  		gattWriteDescriptorIsOk.put(address,false);
		   	descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		   	gatt.writeDescriptor(descriptor);
		   	
		   	//等待 onDescriptorWrite 回调置位
		   	waitCount = 0;
		   	while(true){
		   		isOk = gattWriteDescriptorIsOk.get(address);
		   		if(!isOk){
			   		waitCount++;
			   		// Up to 30 polls, 10 ms apart.
			   		if(waitCount <= 30){
			   			try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
			   			continue;
			   		}else{
			   			break;
			   		}
		   		}else{
		   			break;
		   		}
		   	}
	  	}else{
	  		Log.e(TAG, "setCharacteristicNotification descriptor is null");
	  	}
	  	// After a timeout this holds the last false read.
	  	return isOk;
    }
    
    /**
   	 * 从灯对象里面按UUID获取BluetoothGattCharacteristic 属性
   	 * @param bleCommand 命令对象
   	 * @return 获取失败返回 null
   	 */
   	private BluetoothGattCharacteristic getBluetoothGattCharacteristic(BleCommandObject bleCommand){
   		// state stays NOTHING only while every step succeeds; any failure sets the light's
   		// connectState and sends the state value to the handler with the LightObject under VALUE.
   		BluetoothGattCharacteristic characteristic = null;
   		LightObject lightObject;
   		Bundle mBundle;
   		ConnectState state = ConnectState.NOTHING;
   		LightBluetoothService lbs = mLightBluetoothServiceSet.get(bleCommand.getAddress());
		  	
		// An address with no map entry returns null without any message.
		if(lbs == null) return characteristic;
		  	
		BluetoothGattService gattService = bleCommand.bluetoothGatt.getService(lbs.getServiceUUID()); 	//getService(UUID)获取客户端特定的GATT服务的实例。
			
		if (gattService == null) {
			 Log.e(TAG, "writeInfo\nlink loss Alert service not found!");
			 state = ConnectState.ERROR_GET_SERVICES;
		}
			
			
		if(state == ConnectState.NOTHING){
			characteristic = gattService.getCharacteristic(bleCommand.characteristicUUID);
			
			if (characteristic == null) {
				Log.e(TAG, "writeInfo\nlink loss Alert Level charateristic not found!");
				state = ConnectState.ERROR_GET_CHARACTERISTIC;
			}
			
			//写数据之前注册要通知的属性
			if(bleCommand.notificationUUID != null){
				// Registration runs once per address until its mark is cleared; if it fails the
				// characteristic is dropped, so the command is not sent.
				BluetoothGattCharacteristic notificationCharacteristic = gattService.getCharacteristic(bleCommand.notificationUUID);
				if(notificationCharacteristic != null){
					if(regNotificationSet == null || !regNotificationSet.contains(bleCommand.getAddress())){
						if(regNotificationSet == null) regNotificationSet = ConcurrentHashMap.newKeySet();
						// This call blocks the command thread during the descriptor handshake.
						if(setCharacteristicNotification(bleCommand.bluetoothGatt, notificationCharacteristic, true)){
							regNotificationSet.add(bleCommand.getAddress());//已注册过通知 不再重复注册
						}else{
							characteristic = null;
							state = ConnectState.ERROR_GET_CHARACTERISTIC;
						}
					}
				}else{
					characteristic = null;
					state = ConnectState.ERROR_GET_CHARACTERISTIC;
				}
			}
		}
		if(state != ConnectState.NOTHING){
			lightObject = null;
			if(mLightBluetoothServiceSet.containsKey(bleCommand.getAddress())){
			  	lbs = mLightBluetoothServiceSet.get(bleCommand.getAddress());
			  	if(lbs != null){
			  		lightObject = lbs.getLightObject();
			  		if(lightObject != null)
			  			lightObject.connectState = state;
			  	}
			}
			  	
	        mBundle = new Bundle();
		 	// The light can be null when its entry was removed meanwhile; the message is sent
		 	// anyway.
		 	mBundle.putParcelable("VALUE", lightObject);
			sendHandlerMessage(mBundle, state.getValue());
		}
		return characteristic;
    }
    
      
	/******   Binder，供绑定方获取 Service 实例   ******/
    public class LocalBinder extends Binder {
        /**
         * Hands out the running service so bound components call its methods directly.
         */
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
    
    /******   来电监听   ******/
 	private PhoneStateListener myPhoneStateListener = new PhoneStateListener()
 	{
 	 // Flash threads started for the current ringing call; stopped when the call goes idle or is
 	 // answered.
 	 private ArrayList<LightFlashThread> threadList = new ArrayList<LightFlashThread>();
 	 
 	 private void cleanThreadList(){
 	 	// Removes and stops each thread until the list is empty.
 	 	while(threadList.size() >0){
 	 		LightFlashThread thread = threadList.remove(0);
 	 		if(thread != null){
 	 			thread.stopThread();
 	 		}
 	 	}
 	 }
 	 
 	 @Override  
 	 public void onCallStateChanged(int state, String incomingNumber) {
 	 
 	  Log.v(TAG, "onCallStateChanged state:"+state+" incomingNumber:"+incomingNumber);
 	  
 	  switch (state) {  
 	   //无任何状态时  
 	   case TelephonyManager.CALL_STATE_IDLE:
 		cleanThreadList();
 	    break; 
 	   //响铃 未接听时  
 	   case TelephonyManager.CALL_STATE_RINGING:
 		   // Each light whose call alert switch is on and that has a LightObject gets one flash
 		   // thread that flashes once and then restores the light's current color.
 		   if( DefaultValue.CURR_CUSTOM == CustomType.CWD || DefaultValue.CURR_CUSTOM == CustomType.JD){
 			   Iterator<Map.Entry<String,LightBluetoothService>> iter = mLightBluetoothServiceSet.entrySet().iterator();
 		    	while (iter.hasNext()) { 
 		    		 Map.Entry<String, LightBluetoothService> entry = iter.next(); 
 		    	     LightBluetoothService item = entry.getValue();
 		    	     
 		    	     String address = item.getAddress();
 		    	     boolean isFlash = Cache.getLightCallAlertSwitch(BluetoothLeService.this, address);
 		    	     //指定闪灯的灯
 		    	     if(isFlash && item.getLightObject() != null){
 		    	    	LightObject lightObject = item.getLightObject();
 		    	    	LightFlashThread lightFlashThread = new LightFlashThread(item);
 		    	    	
 		    		    // Lights with bulbKind 1 get a different flash color string; both strings
 		    		    // are passed to LightFlashThread unchanged.
 		    		    if(lightObject.bulbKind == 1){
 		    		    	lightFlashThread.flashColor = "FFFFFFFF";
 		    		    }else{
 		    		    	lightFlashThread.flashColor = "057F0200";
 		    		    }
 		    		    
 		    	    	lightFlashThread.recoverColor = item.getLightObject().getColor();
 		    	    	
 		    	    	lightFlashThread.flashCount = 1; //只闪一次
 		    	    	threadList.add(lightFlashThread);
 		    	    	lightFlashThread.startThread();
 		    	     }
 		    	}   

 		   }
 	    break; 
 	   //接听 或者 通话时
 	   case TelephonyManager.CALL_STATE_OFFHOOK:
 		    // Answering the call stops the flashing at once.
 		    cleanThreadList();
 	    break;
 	  }   
 	  
 	 }
 	};
 	
    /**
	 * 系统广播接收器 
	 */
	private final BroadcastReceiver mySystemReceiverMonitor = new BroadcastReceiver()  { 
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// SMS flash threads are not added to threadList, so call state changes never stop
			// them; JD flashes 5 times, the other customer keeps LightFlashThread's default count.
			String action = intent.getAction(); 
			Log.v(TAG, "mySystemReceiverMonitor action:"+action);
			//短信闪灯
			if(action.equals("android.provider.Telephony.SMS_RECEIVED")) {
				if( DefaultValue.CURR_CUSTOM == CustomType.CWD || DefaultValue.CURR_CUSTOM == CustomType.JD){
					Iterator<Map.Entry<String,LightBluetoothService>> iter = mLightBluetoothServiceSet.entrySet().iterator();
			    	while (iter.hasNext()) { 
			    		 Map.Entry<String, LightBluetoothService> entry = iter.next(); 
			    	     LightBluetoothService item = entry.getValue();
			    	     
			    	     String address = item.getAddress();
			    	     boolean isFlash = Cache.getLightCallAlertSwitch(BluetoothLeService.this, address);
			    	     //指定闪灯的灯
			    	     if(isFlash && item.getLightObject() != null){
			    		    LightFlashThread lightFlashThread = new LightFlashThread(item);
			    		    if( DefaultValue.CURR_CUSTOM == CustomType.JD){
			    		    	lightFlashThread.flashColor = "057F0200";
			    		    	lightFlashThread.flashCount = 5;
			    		    }else{
			    		    	lightFlashThread.flashColor = "22157F00";
			    		    }
			    	    	lightFlashThread.recoverColor = item.getLightObject().getColor();
			    	    	lightFlashThread.start();
			    	     }
			    	}     
				}
			}else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				 // 蓝牙开启时重新初始化；正在关闭时停止扫描并断开所有灯
			    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			    // A missing extra yields -1 and falls through to default.
			    switch (blueState) {
			      case BluetoothAdapter.STATE_ON:
			        // Power-on rebuilds the scan thread and restarts scanning with empty lists.
			        initialize(DefaultValue.CURR_CUSTOM);
			        break;
			      case BluetoothAdapter.STATE_TURNING_OFF:
	    	        // Setting the field to null makes connect fail with ERROR_BLUETOOTH_ADAPTER
	    	        // until power-on, when initialize builds a new scan thread.
	    	        if (mScanDeviceThread!= null){
	    	        	mScanDeviceThread.stopThread();
	    	        	mScanDeviceThread = null;
	    	        }
			    	// Connections are closed as abnormal, and the map is emptied.
			    	disconnectAll_Abnormal();
			         break;
			      default:
			        break;
			    }
			}
		}
	};

}

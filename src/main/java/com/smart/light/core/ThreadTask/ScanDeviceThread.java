/*
 * Runs repeated Bluetooth LE scans and keeps a list of recognised light devices, reporting
 * discoveries and list changes to a ScanDeviceInterface listener. The run loop starts a scan once
 * per scan interval. A helper thread stops each scan after a fixed period, or the callback stops
 * it early once the maximum device count is reached. The scan callback filters advertisements by
 * blacklist and byte signature, builds a LightObject for each new address into mBufferDevices for
 * the current round, and merges it into mScanLeDevices straight away. When a scan stops, that
 * round's buffer replaces the full list if their key sets differ.
 */
package com.smart.light.core.ThreadTask;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.smart.light.core.interfaces.ScanDeviceInterface;
import com.smart.light.core.model.LightObject;
import com.smart.light.core.parameter.Cache;
import com.smart.light.core.parameter.DefaultValue;
import com.smart.light.core.symbol.CustomType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * @Description 扫描线程
 */
public class ScanDeviceThread extends BaseThread {
	public static final String TAG = ScanDeviceThread.class.getSimpleName();
	
	private BluetoothAdapter mBluetoothAdapter;
	private ScanDeviceInterface mScanDeviceListener;//扫描监听
	/**
	 * Full list returned to callers; checkIsNewDevice adds to it during a scan, and the whole map
	 * is replaced by the buffer at scan end when the device set has changed.
	 */
	public HashMap<String, LightObject> mScanLeDevices = new HashMap<String, LightObject>();//全部扫描到的设备
	/**
	 * Devices seen in the current scan round only; scanLeDevice clears it each time it starts a
	 * scan.
	 */
	public HashMap<String, LightObject> mBufferDevices = new HashMap<String, LightObject>();//单次缓存的设备
	private Context mContext;
	
	/**
	 * Sleep step of the run loop in milliseconds; a scan begins only on steps where stepNum is 0.
	 */
	private int duration = 5000;//默认间隔5秒
	private ArrayList<String> mBlackNameList = new ArrayList<String>();//MAC地址黑名单
	/**
	 * Zero or a negative value means no limit.
	 */
	private int mScanMaxNum = 0;//最大扫描设备数量
	
	/**
	 * Set from the result of startLeScan and cleared in stopScanLeDevice; it stops a second scan
	 * from starting and makes a repeated stop do nothing.
	 */
	public boolean isScanning = false;
	
	/**发现新设备的回调监听*/
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        	String address = device.getAddress();
        	// An advertisement is accepted only if its address is not blacklisted and the record
        	// carries one two-byte signature at offsets 23–24 or 9–10, or, in the Elgato build, a
        	// different pair at 9–10.
        	if(!mBlackNameList.contains(address) && 
        			((scanRecord[23]==(byte)0x59&&scanRecord[24]==(byte)0x46)||
        			(scanRecord[9]==(byte)0x59&&scanRecord[10]==(byte)0x46)||
        			(DefaultValue.CURR_CUSTOM ==CustomType.Elgato&&scanRecord[9]==(byte)0x75&&scanRecord[10]==(byte)0x4d))
        			){
        		// Each address is processed at most once per scan round.
        		if(!mBufferDevices.containsKey(address)){
        			LightObject lightObject = new LightObject(device, mContext);
                	// Kind and version come from offsets 26 and 28 when the signature is at 23–24,
                	// otherwise from 12 and 14. In the Elgato build, a record matched only at 9–10
                	// keeps the LightObject's initial values.
                	if(scanRecord[23]==(byte)0x59&&scanRecord[24]==(byte)0x46){
                		lightObject.bulbKind = scanRecord[26];
                		lightObject.version = scanRecord[28];
                	}else if(DefaultValue.CURR_CUSTOM !=CustomType.Elgato){
                		lightObject.bulbKind = scanRecord[12];
                		lightObject.version = scanRecord[14];
                	}
                	// A lockState of -1 marks a device without lock support; devices at version
                	// 0x60 or higher start at 0.
                	if(lightObject.version < 0x60){//版本小于0x60，不支持上锁
                		lightObject.lockState = -1;
                	}else{
                		lightObject.lockState = 0;
                	}
                	// Saved under the device's key so other code can read kind and lock state
                	// without this scan object.
                	Cache.setDeviceLockState(mContext, lightObject.toString(), lightObject.lockState);
                	Cache.setDeviceKind(mContext, lightObject.toString(), lightObject.bulbKind);
                	mBufferDevices.put(lightObject.toString(), lightObject);
                	// Merging into the full list here makes discoverDevice fire during the scan
                	// instead of only at its end.
                	checkIsNewDevice();
                	// Devices kept from earlier rounds count too. For example, with mScanMaxNum 3
                	// and two devices already listed, the first new device ends the scan early.
                	if(mScanMaxNum>0 && mScanLeDevices.size()>=mScanMaxNum){
                		stopScanLeDevice();
                	}
        		}
        	}
        }
    };
    
    /**
     * 设置扫描监听
     * @param listener
     */
	public void setScanDeviceListener(ScanDeviceInterface listener){
		mScanDeviceListener = listener;
	}
    
	/**
     * 添加黑名单（不会扫描该地址的设备）
     * @param address
     */
    public void addBlackName(String address){
    	// Duplicates are ignored; the blacklist only filters later advertisements, and devices
    	// already listed stay.
    	if(!mBlackNameList.contains(address)){
    		mBlackNameList.add(address);
    	}
    }
    
    /**清空黑名单*/
    public void clearAllBlackName(){
    	mBlackNameList.clear();
    }
    
    /**
     * 设置扫描的最大设备数量（当scanNum=0时，会一直扫）
     * @param scanNum
     */
    public void setScanMaxNum(int scanNum){
    	mScanMaxNum = scanNum;
    }
    
    /**
     * 初始化蓝牙检测管理类
     * @return 是否检测成功
     */
    public boolean isBluetoothAdapterNormal(){
    	// Fetches the default adapter lazily and keeps it. Returns false only when no adapter is
    	// available, and does not check whether Bluetooth is switched on.
    	boolean result = true;
    	if(mBluetoothAdapter == null){
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();    
        	if (mBluetoothAdapter == null) {
        		result = false;
            }
    	}
    	return result;
    }
    
    /**
     * 获取蓝牙适配器
     * @return 当前可用蓝牙适配器
     */
    public BluetoothAdapter getBluetoothAdapter(){
    	return mBluetoothAdapter;
    }
    
    /**
     * 开始线程
     * @return 是否开启成功
     */
	@Override
	public boolean startThread() {
		Log.v(TAG, "startThread");
		// The base thread is started only when an adapter is available.
		return isBluetoothAdapterNormal()?super.startThread():false;
	}
	
	/**
     * 结束线程并清空数据
     * @return 是否停止成功
     */
	@Override
	public boolean stopThread() {
		Log.v(TAG, "stopThread");
		// Because both maps are cleared, a restarted thread reports every device as new again.
		mBufferDevices.clear();
		mScanLeDevices.clear();
		return super.stopThread();
	}
	
	/**
     * 构造函数
     * @param context属于哪个activity
     */
	public ScanDeviceThread(Context context) {
		super();
		mContext = context;
		// Caches the adapter early; a null result is tried again on later calls.
		isBluetoothAdapterNormal();
	}

	@Override
	public void run() {
        int stepNum = 0;
        int space = DefaultValue.SCAN_DEVICE_SPACE;
        if(DefaultValue.CURR_CUSTOM ==CustomType.CWD) space = 10*1000;
        while(isRunning){
        	// With duration 5000 and space 10000, the steps run 0 (scan), 1, then 2 is reset to 0
        	// (scan), so a scan begins every 10 s. A space of 5000 or less scans on every step.
        	if(duration * stepNum >= space) stepNum = 0;
			if(stepNum == 0) scanLeDevice();
			// Interrupts are only logged. The loop ends when isRunning turns false, checked once
			// per sleep step.
			try { Thread.sleep(duration); } catch (InterruptedException e1) { e1.printStackTrace(); }
			stepNum++;
		}
		Log.v(TAG, "stop");
	}
	
	/**
	 * 获取全部已扫描的设备列表
	 * @return 设备列表
	 */
	public ArrayList<LightObject> getScanLeDevices(){
    	// Builds a new list on each call; the order follows HashMap iteration and is not defined.
    	return hashMapToArrayList(mScanLeDevices);
	}
	
	public LightObject getScanLeDevice(String macAddress){
		// Looks up by the key the callback stored, lightObject.toString(); returns null for an
		// unknown key.
		return mScanLeDevices.get(macAddress);
	}
	
    /**
     * 开始扫描
     * @return 是否扫描成功
     */
	public boolean scanLeDevice() {
		if(!isScanning){
			// Resetting the buffer starts a new round, so the end-of-scan comparison sees only
			// this round's devices.
			mBufferDevices.clear();
			if(isBluetoothAdapterNormal()){
				// False here means the platform refused the scan, so there is nothing to stop
				// later.
				isScanning = mBluetoothAdapter.startLeScan(mLeScanCallback);
	            if(isScanning){
	            	(new Thread(){
	            		@Override
	            		public void run() {
	            			try { Thread.sleep(DefaultValue.SCAN_DEVICE_PERIOD); } catch (InterruptedException e1) { e1.printStackTrace(); }
	                        stopScanLeDevice();
	            		}
	            	}).start();
	            }
			}
		}
		return isScanning;
    }
    
	/**结束扫描*/
    private void stopScanLeDevice(){
    	if(isScanning){
    		mBluetoothAdapter.stopLeScan(mLeScanCallback);
            isScanning = false;
            // scanEnd is reported before the list comparison, so any changeDevices call follows
            // it.
            if(mScanDeviceListener != null) mScanDeviceListener.scanEnd();
    		checkDevicesUpdate();
    	}
    }
    
    /**
     * 将HashMap对象列表转换成ArrayList对象列表
     * @param hashmap
     * @return 
     */
    private ArrayList<LightObject> hashMapToArrayList(HashMap<String, LightObject> hashmap){
    	ArrayList<LightObject> list = new ArrayList<LightObject>();
    	if(hashmap.size() > 0){
    		Iterator<Map.Entry<String, LightObject>> iter = hashmap.entrySet().iterator();
	    	while( iter.hasNext() ){
	    		try {
	        		Map.Entry<String, LightObject> item = iter.next();
	        		LightObject o = item.getValue();
	        		list.add(o); 
	    		} catch (Exception e) {
	    			e.printStackTrace();
				}
	    	}
    	}
    	return list;
    }
    
    /**
     * 拷贝设备列表
     * @param toHashmap
     * @param fromHashmap 
     */
    private void copyDevices(HashMap<String, LightObject> toHashmap, HashMap<String, LightObject> fromHashmap){
    	// The target is cleared first, so afterwards it holds exactly the source's entries; the
    	// LightObject references are shared, not copied.
    	toHashmap.clear();
    	if(fromHashmap.size() > 0){
    		Iterator<Map.Entry<String, LightObject>> iter = fromHashmap.entrySet().iterator();
	    	while( iter.hasNext() ){
	        		Map.Entry<String, LightObject> item = iter.next();
	        		toHashmap.put(item.getKey(), item.getValue());
	    	}
    	}
    	return ;
    }
    
    /**检查扫描列表是否有变化*/
    private void checkDevicesUpdate(){
    	boolean isSame = true;//两个列表是否相同
    	// The same size plus every full-list key present in the buffer means the key sets are
    	// identical; the values are not compared.
    	if(mScanLeDevices.size() == mBufferDevices.size()){
    		Iterator<Map.Entry<String, LightObject>> iter = mScanLeDevices.entrySet().iterator();
        	while( iter.hasNext() ){
        		Map.Entry<String, LightObject> item = iter.next();
        		if(!mBufferDevices.containsKey(item.getKey())){
        			isSame = false;
        			break;
        		}
        	}
    	}else{
    		isSame = false;
    	}
    	if(!isSame){
    		// Devices not seen this round drop out of the full list here.
    		copyDevices(mScanLeDevices, mBufferDevices);
    		if(mScanDeviceListener != null) mScanDeviceListener.changeDevices(hashMapToArrayList(mScanLeDevices));//发出更新监听
    	}
    }
    
    /**校验是否有新设备发现*/
    private void checkIsNewDevice(){
    	// Walks the whole buffer on each call and adds any key missing from the full list. A
    	// device is reported once and again only after it has dropped out at a scan end.
    	Iterator<Map.Entry<String, LightObject>> iter = mBufferDevices.entrySet().iterator();
    	while( iter.hasNext() ){
    		Map.Entry<String, LightObject> item = iter.next();
    		if(!mScanLeDevices.containsKey(item.getKey())){
    			mScanLeDevices.put(item.getKey(), item.getValue());
    			if(mScanDeviceListener != null) mScanDeviceListener.discoverDevice(item.getValue());//发出新设备发现监听
    		}
    	}
    }
}

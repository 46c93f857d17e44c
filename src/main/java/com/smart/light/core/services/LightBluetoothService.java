/*
 * Manages one GATT connection to a light bulb and turns its callbacks into Handler messages whose
 * what is a ConnectState value and whose Bundle holds the LightObject under "VALUE". The
 * constructor starts the connection; the callback then moves through connected, service discovery,
 * an optional name read, an optional password check and a final color read, each step queuing the
 * next. mCustomType picks the characteristic UUID for every operation and can be narrowed after
 * discovery (ZX to ZX_NONE, Roscom to Roscom_encrypt). Every read and write is wrapped in a
 * BleCommandObject and handed to the BleServiceInterface that the Context implements, and the
 * replies come back as hex strings parsed in the callback.
 */
package com.smart.light.core.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.smart.light.core.interfaces.BleServiceInterface;
import com.smart.light.core.interfaces.LightOperateInterface;
import com.smart.light.core.model.BleCommandObject;
import com.smart.light.core.model.LightObject;
import com.smart.light.core.parameter.Cache;
import com.smart.light.core.symbol.AuthorizeState;
import com.smart.light.core.symbol.BleCommandType;
import com.smart.light.core.symbol.BleCommands;
import com.smart.light.core.symbol.ConnectState;
import com.smart.light.core.symbol.CustomType;
import com.smart.light.core.symbol.LightState;
import com.smart.light.core.utils.Util;

import java.util.List;
import java.util.UUID;

/**
 * Per-device controller; one instance owns one BluetoothGatt and one LightObject, both of which
 * become null after release().
 */
public class LightBluetoothService implements LightOperateInterface {
	public final static String TAG = LightBluetoothService.class
			.getSimpleName();

	//Bulb protocol
	public final static UUID SERVICE_UUID = UUID.fromString("0000fe02-0000-1000-8000-00805f9b34fb");
	/**
	 * Service searched after discovery for every type except ZX, Asbis, Roscom_encrypt and Elgato;
	 * for a ZX device, finding it switches the type to ZX_NONE.
	 */
	public final static UUID SERVICE_UUID2 = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public final static UUID INFO_LIGHT_CONTROL_UUID = UUID.fromString("0000ffd0-0000-1000-8000-00805f9b34fb");
	public final static UUID INFO_LIGHT_NAME_UUID = UUID.fromString("0000ffee-0000-1000-8000-00805f9b34fb");
	public final static UUID ALL_CONTROL_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	public final static UUID COMMANDS_UUID = UUID.fromString("0000ffe7-0000-1000-8000-00805f9b34fb");
	public final static UUID READ_UUID = UUID.fromString("0000ffe8-0000-1000-8000-00805f9b34fb");
	/**
	 * Despite the name, this is the password reply channel for non-Asbis types, the default
	 * notification UUID, and the read-color characteristic for Asbis, ZX and Roscom_encrypt.
	 */
	public final static UUID GREEN_LIGHT_CONTROL_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
	public final static UUID BLUE_LIGHT_CONTROL_UUID = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
	public final static UUID WHITE_LIGHT_CONTROL_UUID = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
	public final static UUID WRGB_LIGHT_CONTROL_UUID = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
	public final static UUID SHADE_CONTROL_UUID = UUID.fromString("0000ffe6-0000-1000-8000-00805f9b34fb");
	public final static UUID  AUTO_SHOT_OFF_UUID= UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
	public final static UUID  FADE_SHOT_ON_UUID= UUID.fromString("0000ffd2-0000-1000-8000-00805f9b34fb");
	public final static UUID  AUTO_SHOT_ON_UUID= UUID.fromString("0000ffd3-0000-1000-8000-00805f9b34fb");


	//related to Elgato
	public final static UUID SERVICE_ELGATO_UUID = UUID.fromString("F815E810-456C-6761-746F-4D756E696368");
	public final static UUID COMMANDS_ELGATO_UUID = UUID.fromString("F815E811-456C-6761-746F-4D756E696368");


	/**
	 * Shared with the Handler's receivers through every Bundle; its connectState, authorizeState
	 * and isConnectDevice fields carry the connection's progress.
	 */
	private LightObject mLightObject;
	private BluetoothDevice mBluetoothDevice;
	/**
	 * Set by connectGatt in the constructor and nulled by the disconnect callback or release();
	 * isConnectDevice() treats null as disconnected.
	 */
	private BluetoothGatt mBluetoothGatt;
	private Handler mHandler = null;
	private Context mContext;
	/**
	 * The constructor obtains this by casting the Context, so the Context passed in must implement
	 * BleServiceInterface.
	 */
	private BleServiceInterface mBleServiceInterface;
	/**
	 * Can change inside onServicesDiscovered, so each UUID getter may return a different
	 * characteristic before and after discovery.
	 */
	private CustomType mCustomType;
	/**
	 * Set to true only when discovery finds INFO_LIGHT_NAME_UUID in the chosen service; nothing in
	 * this class sets it back to false.
	 */
	private boolean isSupportSaveName;
	/**
	 * Collects the hex name chunks from successive name notifications; emptied before each name
	 * read and after the name is assembled.
	 */
	private StringBuffer mReadNameBuffer = new StringBuffer();
	/**
	 * True while this connection waits for its services; BluetoothLeService.connect waits on it.
	 */
	volatile boolean isDiscoveredServices = true;


	/**
	 * Example: ZX, Asbis and Roscom_encrypt use 0000fe02, Elgato uses its own service, and every
	 * other type, such as CWD or JD, falls back to 0000ffe0.
	 */
	public UUID getServiceUUID(){
		if (mCustomType==CustomType.ZX||mCustomType==CustomType.Asbis||mCustomType==CustomType.Roscom_encrypt){
			return SERVICE_UUID;
		}else if (mCustomType==CustomType.Elgato){//elgato
			return SERVICE_ELGATO_UUID;
		}
		return SERVICE_UUID2;
	}


	/**
	 * Only CWD and Elgato leave the default ffe5 characteristic.
	 */
	public UUID getCommandsUUID() {
		if (mCustomType==CustomType.CWD){
			return COMMANDS_UUID;
		}else if (mCustomType==CustomType.Elgato){//elgato
			return COMMANDS_ELGATO_UUID;
		}
		return WRGB_LIGHT_CONTROL_UUID;
	}

	/**
	 * CWD listens on ffe8, Elgato on its single command characteristic, and all other types on
	 * ffe2.
	 */
	public UUID getNotificationUUID() {
		if (mCustomType==CustomType.CWD){
			return READ_UUID;
		}else if (mCustomType==CustomType.Elgato){//elgato
			return COMMANDS_ELGATO_UUID;
		}
		return GREEN_LIGHT_CONTROL_UUID;
	}

	/**
	 * Also used by onCharacteristicWrite to recognise a completed color write; types not named
	 * here, and ZX_NONE before reclassification, fall back to COMMANDS_UUID.
	 */
	public UUID getUpdateColorUUID(){
		if (mCustomType==CustomType.Asbis||mCustomType==CustomType.ZX||mCustomType==CustomType.Roscom_encrypt){
			return ALL_CONTROL_UUID;
		}else if (mCustomType==CustomType.CWD||mCustomType==CustomType.ZX_NONE||mCustomType == CustomType.JD||mCustomType==CustomType.Roscom){
			return WRGB_LIGHT_CONTROL_UUID;
		}else if (mCustomType==CustomType.Elgato){//elgato
			return COMMANDS_ELGATO_UUID;
		}
		return COMMANDS_UUID;
	}

	/**
	 * Used for the initial color read and for filtering color notifications; the non-special
	 * default is ffe5, the same characteristic CWD and the others write colors to.
	 */
	public UUID getReadColorUUID(){
		if (mCustomType==CustomType.Asbis||mCustomType==CustomType.ZX||mCustomType==CustomType.Roscom_encrypt){
			return GREEN_LIGHT_CONTROL_UUID;
		}else if (mCustomType==CustomType.Elgato){//elgato
			return COMMANDS_ELGATO_UUID;
		}
		return WRGB_LIGHT_CONTROL_UUID;
	}




	/**
	 * Elgato has no branch here, so it falls to COMMANDS_UUID together with JD and any other
	 * unlisted type.
	 */
	public UUID getUpdateGradualUUID(){
		if (mCustomType==CustomType.CWD||mCustomType==CustomType.ZX_NONE||mCustomType==CustomType.Roscom){
			return SHADE_CONTROL_UUID;
		}else if (mCustomType==CustomType.Asbis||mCustomType==CustomType.ZX||mCustomType==CustomType.Roscom_encrypt){
			return ALL_CONTROL_UUID;
		}
		return COMMANDS_UUID;
	}
	/**
	 * Asbis answers the password with a readable characteristic, while the other types answer by
	 * notification on ffe2.
	 */
	public UUID getReadPasswordVerifyUUID(){
		if (mCustomType==CustomType.Asbis){
			return BLUE_LIGHT_CONTROL_UUID;
		}
		return GREEN_LIGHT_CONTROL_UUID;
	}

	/**
	 * Password update, clear and send share one mapping: ffe1 for Asbis, ZX and Roscom_encrypt,
	 * and ffe7 for every other type.
	 */
	public UUID getUpdatePasswordUUID(){
		if (mCustomType==CustomType.Asbis||mCustomType==CustomType.ZX||mCustomType==CustomType.Roscom_encrypt){
			return ALL_CONTROL_UUID;
		}
		return COMMANDS_UUID;
	}


	public UUID getClearPasswordUUID(){
		if (mCustomType==CustomType.Asbis||mCustomType==CustomType.ZX||mCustomType==CustomType.Roscom_encrypt){
			return ALL_CONTROL_UUID;
		}
		return COMMANDS_UUID;
	}

	public UUID getSendPasswordUUID(){
		if (mCustomType==CustomType.Asbis||mCustomType==CustomType.ZX||mCustomType==CustomType.Roscom_encrypt){
			return ALL_CONTROL_UUID;
		}
		return COMMANDS_UUID;
	}



	// Implements callback methods for GATT events that the app cares about.
	private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// The address is used both for logging and as the key for every Cache entry written
			// below.
			String address = gatt.getDevice().getAddress();
			Log.v(TAG, "onConnectionStateChange"+" address:" + address
					+ ",newState:" + newState);

			// Status 133 is a failed connect or a dropped link, so it is handled as a disconnect.
			if (status == 133) {
				newState = BluetoothProfile.STATE_DISCONNECTED;
			}

			// The isConnectDevice guard makes a repeated STATE_CONNECTED callback a no-op, so
			// discovery is started once per connection. The CONNECTED message is sent before
			// discovery begins.
			if (newState == BluetoothProfile.STATE_CONNECTED) {// connect success.
				if (!mLightObject.isConnectDevice) {

					mLightObject.isConnectDevice = true;
					mLightObject.connectState = ConnectState.SERVICES_START;

					Cache.addDeviceDisconnectState(mContext, address, true);

					Bundle mBundle = new Bundle();
					mBundle.putParcelable("VALUE", mLightObject);
					sendHandlerMessage(mBundle, ConnectState.CONNECTED.getValue());

					// discoverServices returns false when the request cannot be started; in that
					// case the flag is false at once, which ends any wait on it, and
					// ERROR_GET_SERVICES is reported instead of waiting for onServicesDiscovered.
					isDiscoveredServices = gatt.discoverServices();
					if (!isDiscoveredServices) {
						mLightObject.connectState = ConnectState.ERROR_GET_SERVICES;

						mBundle = new Bundle();
						mBundle.putParcelable("VALUE", mLightObject);
						sendHandlerMessage(mBundle, ConnectState.ERROR_GET_SERVICES.getValue());
					}
				}

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {// disconnect
				// Clearing the flag here also releases a caller waiting on discovery when the link
				// drops first.
				isDiscoveredServices = false;

				// A link lost while the password reply is pending is recorded in Cache as a
				// password error for this address.
				if (mLightObject.connectState == ConnectState.STATE_PASSWORD_VERIFYING) {
					Cache.setLightPasswordErrorTake(mContext, address, true);
				}

				mLightObject.connectState = ConnectState.DISCONNECT;
				mLightObject.authorizeState = AuthorizeState.DEFAULT;

				// The last color is stored only when the light was still flagged as connected;
				// after disconnect(true) the flag is already false, so this step is skipped.
				if (mLightObject.isConnectDevice) {
					mLightObject.isConnectDevice = false;
					Cache.addDeviceDisconnectTake(mContext, address, mLightObject.getColor());
				}
				Cache.addDeviceDisconnectState(mContext, address, false);
				Bundle mBundle = new Bundle();
				mBundle.putParcelable("VALUE", mLightObject);
				sendHandlerMessage(mBundle, ConnectState.DISCONNECT.getValue());
				// The GATT object is closed and dropped, so connect() on this instance returns
				// false from now on.
				mBluetoothGatt.close();
				mBluetoothGatt = null;
			}

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.v(TAG,"onServicesDiscovered"+" address:" + gatt.getDevice().getAddress());
			// Cleared on success and on failure, since either way the wait for services is over.
			isDiscoveredServices = false;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mLightObject.connectState = ConnectState.SERVICES_READY;
				Bundle mBundle = new Bundle();
				mBundle.putParcelable("VALUE", mLightObject);
				sendHandlerMessage(mBundle, ConnectState.SERVICES_READY.getValue());

				try {
					// Blocks the callback thread for 50 ms after SERVICES_READY is posted and
					// before any command is queued.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}


				// The type is refined before getServiceUUID and the other getters run below, so
				// every later command uses the refined UUIDs.
				if (mCustomType==CustomType.ZX){
					BluetoothGattService gattService = gatt.getService(SERVICE_UUID2);
					if (gattService!=null){//如果找到其他类型的服务,则判断为非ZX
						mCustomType=CustomType.ZX_NONE;
					}
				}else if (mCustomType==CustomType.Roscom){
					BluetoothGattService gattService = gatt.getService(SERVICE_UUID);
					if (gattService!=null){//如果找到ZX类型的服务,则修改为 Roscom_encrypt
						mCustomType=CustomType.Roscom_encrypt;
					}
				}


				// Only the service chosen by getServiceUUID is scanned for the name
				// characteristic; other services are skipped.
				UUID svr = getServiceUUID();
				List<BluetoothGattService> gattService = gatt.getServices();
				outerLoop:
				for (BluetoothGattService gattService2 : gattService) {
					if (!svr.equals(gattService2.getUuid())) {
						continue;
					}
					List<BluetoothGattCharacteristic> gattCharacteristics = gattService2
							.getCharacteristics();
					for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
						if (INFO_LIGHT_NAME_UUID.equals(gattCharacteristic.getUuid())) {
							isSupportSaveName = true;
							break outerLoop;
						}
					}
					// Only the first matching service is checked.
					break outerLoop;
				}
				Util.showLog(TAG, "isSupportSaveName:" + isSupportSaveName);

				// When the device stores a name, the name read comes first; the password check and
				// color read then continue from onCharacteristicChanged once the last name chunk
				// arrives.
				if (isSupportSaveName) {
					if (mReadNameBuffer.length() > 0) {
						mReadNameBuffer.delete(0, mReadNameBuffer.length());
					}
					initLightName();
				} else {

					// When a password is sent, the color read waits for the reply handled in
					// checkDevicePasswordResult; otherwise the color is read at once.
					if (checkDevicePassword()) {
						// Device need verify password.
						mLightObject.connectState = ConnectState.STATE_PASSWORD_VERIFYING;
					} else {
						initLightColor();
					}
				}
			} else {
				// A failed discovery stops the sequence here; no name, password or color command
				// is queued.
				mLightObject.connectState = ConnectState.ERROR_GET_SERVICES;
				Bundle mBundle = new Bundle();
				mBundle.putParcelable("VALUE", mLightObject);
				sendHandlerMessage(mBundle, ConnectState.ERROR_GET_SERVICES.getValue());
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,int status) {

			if (status==BluetoothGatt.GATT_SUCCESS){
				UUID uuid = characteristic.getUuid();
				String address = gatt.getDevice().getAddress();
				// The value arrives as "XX XX " hex text; with the spaces removed, each byte takes
				// two characters.
				String readData = getCharacteristicValue(characteristic);
				if (readData == null) {
					return;
				}
				readData = readData.replace(" ", "");


				Log.v(TAG, "onCharacteristicWrite"+ " address: " + address);
				Log.v(TAG, "onCharacteristicWrite"+ " uuid: " + uuid.toString());
				Log.v(TAG, "onCharacteristicWrite"+ " value: " + readData);

				UUID updateColorUUID = getUpdateColorUUID();
				// Accepts a 9-byte frame whose first byte is 0x14 (18 hex chars starting "14") or
				// a bare 4-byte color (8 hex chars). Example: "14FF00008000..." gives the color
				// "FF000080" from bytes 1 to 4.
				if (updateColorUUID.equals(uuid)&&((readData.length() == 18
						&& readData.subSequence(0, 2).equals(Integer.toString(0x14, 16)))
						||(readData.length() == 8))) {
					String color=null;
					if (readData.length()==8){
						color=readData;
					}else {
						color=readData.substring(2, 10);
					}

					Util.showLog(TAG,"update address:" + address + " color:"+ color);
					// Storing the written color keeps the LightObject in step with the light
					// without reading it back.
					mLightObject.setColor(mContext, color);
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic, int status) {
			if (status==BluetoothGatt.GATT_SUCCESS) {
				UUID uuid = characteristic.getUuid();
				String address = gatt.getDevice().getAddress();
				String readData = getCharacteristicValue(characteristic);


				Log.v(TAG, "onCharacteristicRead"+ " address: " + address);
				Log.v(TAG, "onCharacteristicRead"+ " uuid: " + uuid.toString());
				Log.v(TAG, "onCharacteristicRead"+ " value: " + readData);

				if (readData == null) {
					return;
				}

				UUID readColorUUID = getReadColorUUID();
				UUID readPasswordUUID = getReadPasswordVerifyUUID();

				if (readPasswordUUID.equals(uuid)||readColorUUID.equals(uuid)) {

					if (readPasswordUUID.equals(uuid)){
						// The first byte is the verification flag; 0 means accepted.
						int flag = Integer.parseInt(readData.substring(0, 2), 16);
						checkDevicePasswordResult(flag);
					}else if (readColorUUID.equals(uuid)){
						// ZX and Roscom_encrypt prefix the color with one frame byte, so bytes 1
						// to 4 are taken. Example: "14 11 22 33 44 ..." becomes "11223344"; a
						// reply shorter than 5 bytes is ignored.
						if (mCustomType==CustomType.ZX||mCustomType==CustomType.Roscom_encrypt){
							readData=readData.replace(" ", "");
							if (readData.length() < 10) {
								return;
							}
							readData=readData.substring(2,10);
						}else {
							readData=readData.replace(" ", "");
						}
						// Both the read path and the notification path end here, which marks the
						// connection's content as complete.
						initLightColorCompleteHandler(address, readData);
					}

				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			UUID uuid = characteristic.getUuid();

			String address = gatt.getDevice().getAddress();
			String readData = getCharacteristicValue(characteristic);
			if (readData == null) {
				return;
			}
			//clear space
			readData = readData.replace(" ", "");

			Log.v(TAG,"onCharacteristicChanged"+" address: " + address);
			Log.v(TAG,"onCharacteristicChanged"+" uuid: " + characteristic.getUuid().toString());
			Log.v(TAG,"onCharacteristicChanged"+" value: " + readData);
			if (INFO_LIGHT_NAME_UUID.equals(uuid)) {
				if (readData.length() < 2) {
					return;
				}
				// Name frames start with a byte count n followed by n name bytes. A chunk is
				// appended only when 0 < n < 20 and the frame really holds n bytes.
				int length = Integer.parseInt(readData.substring(0, 2), 16);// first byte.
				if (length > 0 && length < 20 && readData.length() >= 2 + length * 2) {// valid length
					mReadNameBuffer.append(readData.substring(2, (2 + length * 2)));
				}

				// A count of 19 means more chunks follow. Example: a frame starting with 05 adds
				// 10 hex chars and, since 5 < 19, the name is decoded and saved. Counts of 19 and
				// above never end the read, and a count of 0 ends it without adding anything.
				if (length < 19) {// end
					if (mReadNameBuffer.length() > 0) {
						String deviceName = Util.hexToString(mReadNameBuffer.toString());
						if (deviceName != null && deviceName.length() > 0) {
							mLightObject.setDeviceName(deviceName);
							Cache.setLightName(mContext, address, deviceName);
						}
						mReadNameBuffer.delete(0, mReadNameBuffer.length());
					}
					// Once the name is complete, the name notification is dropped and the same
					// password-or-color step as in onServicesDiscovered follows.
					mBleServiceInterface.delNotificationSet(address);

					if (checkDevicePassword()) {
						// Device need verify password.
						mLightObject.connectState = ConnectState.STATE_PASSWORD_VERIFYING;
					} else {
						initLightColor();
					}
				}
			} else {// filter color.
				String color = null;

				UUID readColorUUID = getReadColorUUID();

				if(readColorUUID.equals(uuid)){
					// A 17-byte frame starting with 0x34 holds the color in bytes 7, 5, 3 and 1,
					// joined in that order. An 18-char frame starting with 0x14 holds it in bytes
					// 1 to 4.
					if (readData.length() == 34 && readData.subSequence(0, 2).equals(Integer.toString(0x34, 16))) {
						color = readData.substring(14, 16) + readData.substring(10, 12)+ readData.substring(6, 8) + readData.substring(2, 4);
					} else if (readData.length() == 18 && readData.subSequence(0, 2).equals(Integer.toString(0x14, 16))) {
						color = readData.substring(2, 10);
					}
				}

				if (color != null){
					Util.showLog(TAG,"update address:" + address + " color:" + color);
					initLightColorCompleteHandler(address, color);
					return;
				}

				// Color frames are tested first. For non-Asbis types the password reply arrives on
				// GREEN_LIGHT_CONTROL_UUID, which is also the read-color characteristic for ZX and
				// Roscom_encrypt. A notification that parses as a color is therefore never treated
				// as a password reply. Password replies count only while authorization is still
				// DEFAULT.
				if (mLightObject.authorizeState == AuthorizeState.DEFAULT) {
					UUID readPasswordUUID = getReadPasswordVerifyUUID();

					if (readPasswordUUID.equals(uuid) && readData.length() >= 2) {
						int flag = Integer.parseInt(readData.substring(0, 2), 16);
						checkDevicePasswordResult(flag);
					}
				}
			}

		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			String address = gatt.getDevice().getAddress();

			Util.showLog(TAG, "onDescriptorWrite"+" address:" + address+",status:"+status);
			if (status==BluetoothGatt.GATT_SUCCESS) {
				// Only a successful descriptor write is recorded in
				// BluetoothLeService.gattWriteDescriptorIsOk under this address; a failed write
				// leaves the entry unchanged.
				BluetoothLeService.gattWriteDescriptorIsOk.put(address, true);
			}
		}
	};

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param mHandler
	 * @param device
	 * @param customType
	 */
	public LightBluetoothService(Context context, Handler mHandler, BluetoothDevice device,CustomType customType) {
		this.mContext = context;
		this.mHandler = mHandler;
		this.mBluetoothDevice = device;
		// Throws ClassCastException when the Context does not implement BleServiceInterface.
		this.mBleServiceInterface = (BleServiceInterface) context;
		// autoConnect is false.
		this.mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false,
				mBluetoothGattCallback);
		

		// The LightObject is built from the device and context; its lockState and bulbKind are
		// later read by sendDevicePassword and getBulbKind.
		this.mLightObject = new LightObject(mBluetoothDevice, mContext);

		this.mCustomType = customType;
	}


	/**
	 * Set handler
	 * 
	 * @param mHandler
	 */
	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	/**
	 * Get address
	 * 
	 * @return String
	 */
	@Override
	public String getAddress() {
		// Returns null only when no device was given.
		return mBluetoothDevice != null ? mBluetoothDevice.getAddress() : null;
	}

	/**
	 * Get light object
	 * 
	 * @return LightObject
	 */
	@Override
	public LightObject getLightObject() {
		return mLightObject;
	}

	/**
	 * 判定该灯泡类型
	 */
	@Override
	public int getBulbKind() {
		// Returns 0 once release() has cleared the light object.
		return mLightObject != null ? mLightObject.bulbKind : 0;
	}

	/**
	 * Get if support save name.
	 * 
	 * @return true:isSupportSaveName
	 */
	@Override
	public boolean getIsSupportSaveName() {
		return isSupportSaveName;
	}

	/**
	 * Init save name operate
	 */
	@Override
	public void initLightName() {
		byte[] command = BleCommands.getEmptyCommandForName();
		// The name request is the empty name command with GET_NAME (0x80) in its first byte. The
		// reply comes as notifications on the same characteristic.
		command[0] = BleCommands.GET_NAME;

		// The notification UUID is set to the name characteristic itself, because
		// onCharacteristicChanged reads the name from INFO_LIGHT_NAME_UUID notifications.
		BleCommandObject item = new BleCommandObject(mBluetoothGatt);
		item.commandType = BleCommandType.write;
		item.characteristicUUID = INFO_LIGHT_NAME_UUID;
		item.notificationUUID = INFO_LIGHT_NAME_UUID;
		item.command = command;
		mBleServiceInterface.runBleCommand(item);
	}

	/**
	 *  Init light object color.
	 */
	@Override
	public void initLightColor() {
		// Posts GET_INFO_START under the CHANGE_CONTENT message before the color request is
		// queued.
		mLightObject.connectState = ConnectState.GET_INFO_START;
		Bundle mBundle = new Bundle();
		mBundle.putParcelable("VALUE", mLightObject);
		sendHandlerMessage(mBundle, ConnectState.CHANGE_CONTENT.getValue());


		BleCommandObject item = new BleCommandObject(mBluetoothGatt);
		byte[] command=null;

		// command
		if (mCustomType==CustomType.Elgato){
			item.commandType = BleCommandType.write;
			item.notificationUUID = COMMANDS_ELGATO_UUID;
			command=new byte[]{0x34};
		}else {
			// ZX and Roscom_encrypt must write the RGBW command to get a color back, which then
			// arrives as a notification on the read-color characteristic.
			if (mCustomType==CustomType.ZX||mCustomType==CustomType.Roscom_encrypt){// read need write
				item.commandType = BleCommandType.write;
				item.notificationUUID = getReadColorUUID();
				command = BleCommands.getRGBWCommand(mCustomType);
			}else {

				item.commandType = BleCommandType.read;

				// These types read the characteristic with no command; the remaining read types,
				// such as JD, have the RGBW command attached.
				if (mCustomType==CustomType.Asbis||mCustomType==CustomType.CWD||mCustomType==CustomType.Roscom||mCustomType==CustomType.ZX_NONE){
					command=null;
				}else {
					command = BleCommands.getRGBWCommand(mCustomType);
				}
			}

		}

		// color.
		item.characteristicUUID = getReadColorUUID();

		item.command = command;
		mBleServiceInterface.runBleCommand(item);
	}

	/**
	 *  Write info
	 */
	@Override
	public void writeInfo(UUID uuid, byte[] command) {
		// A raw write to any characteristic; when not connected it does nothing beyond the
		// DISCONNECT message that isConnectDevice posts.
		if (isConnectDevice()) {

			BleCommandObject item = new BleCommandObject(mBluetoothGatt);
			item.commandType = BleCommandType.write;

			item.characteristicUUID = uuid;

			item.command = command;
			mBleServiceInterface.runBleCommand(item);
		}
	}

	/**
	 *  Set light color
	 */
	@Override
	public void writeLightColor(byte[] color, boolean isAutoColor) {
		if (isConnectDevice()) {
			UUID uuid=getUpdateColorUUID();


			// For these types the color bytes are copied into the RGBW template from index 1, so
			// the template must be at least one byte longer than the color.
			if (mCustomType==CustomType.Asbis||mCustomType==CustomType.ZX||mCustomType==CustomType.Roscom_encrypt||mCustomType==CustomType.Elgato){
				byte[] command = BleCommands.getRGBWCommand(mCustomType);
				for (int i = 0; i < color.length; i++) {
					command[i + 1] = color[i];
				}
				color=command;


			}

			// Auto color applies to every type except Elgato. In a 9-byte 0x14 frame the RGB bytes
			// sit at 1 to 3 and white at 4; in a raw 4-byte color they sit at 0 to 2 and white at
			// 3.
			if (isAutoColor && mCustomType!=CustomType.Elgato) {
					// A bulb of kind 1 always has its RGB bytes zeroed, leaving only the white
					// byte.
					if (getBulbKind() == 1) {
						if (color.length == 9 && color[0] == 0x14) {
							color[1] = 0;
							color[2] = 0;
							color[3] = 0;
						} else if (color.length == 4) {
							color[0] = 0;
							color[1] = 0;
							color[2] = 0;
						}
					} else {
						if (color.length == 9 && color[0] == 0x14) {
							// For other kinds, pure white or all-zero RGB is reduced to zero RGB;
							// any other color keeps its RGB and drops white. Example:
							// {FF,FF,FF,80} becomes {0,0,0,80}, and {FF,00,00,80} becomes
							// {FF,00,00,00}.
							if (color[1] == (byte) 0xFF&&color[2] == (byte) 0xFF&&color[3] == (byte) 0xFF||color[1] == (byte) 0x00&&color[2] == (byte) 0x00&&color[3] == (byte) 0x00 ) {
								color[1] = 0;
								color[2] = 0;
								color[3] = 0;
							} else {
								color[4] = 0;
							}
						} else if (color.length == 4) {
							if (color[0] == (byte) 0xFF&&color[1] == (byte) 0xFF&&color[2] == (byte) 0xFF||color[0] == (byte) 0x00&&color[1] == (byte) 0x00&&color[2] == (byte) 0x00) {
								color[0] = 0;
								color[1] = 0;
								color[2] = 0;
							} else {
								color[3] = 0;
							}
						}
					}
			}

			BleCommandObject item = new BleCommandObject(mBluetoothGatt);
			item.commandType = BleCommandType.write;
			item.characteristicUUID = uuid;
			item.command = color;
			mBleServiceInterface.runBleCommand(item);
		}
	}

	/**
	 *  Set light gradual.
	 * 
	 * @param gradual
	 */
	@Override
	public void setLightGradual(int gradual) {
		if (isConnectDevice()) {
			byte[] command = BleCommands.getGradualChange(mCustomType);
			// One-byte templates carry the value at index 0; longer ones carry it at index 1. The
			// cast keeps only the low 8 bits, so 300 is sent as 44.
			if (command.length == 1) {
				command[0] = (byte) gradual;
			} else {
				command[1] = (byte) gradual;
			}


			BleCommandObject item = new BleCommandObject(mBluetoothGatt);
			item.commandType = BleCommandType.write;
			item.characteristicUUID = getUpdateGradualUUID();
			item.command = command;
			mBleServiceInterface.runBleCommand(item);
		}
	}

	/**
	 *  Set timing switch
	 */
	@Override
	public void setAutomaticSwitch(int number) {
		if (isConnectDevice()) {
			byte[] command = BleCommands.getAutomaticSwitchCommand();
			// The count is cut to one byte and always goes to COMMANDS_UUID, whatever the type.
			command[1] = (byte) number;


			BleCommandObject item = new BleCommandObject(mBluetoothGatt);
			item.commandType = BleCommandType.write;
			item.characteristicUUID = COMMANDS_UUID;
			item.command = command;
			mBleServiceInterface.runBleCommand(item);
		}
	}

	@Override
	public void setModeFlash(int flag) {
		if (isConnectDevice()) {
			byte[] command = BleCommands.getModeFlashCommand();
			// The flag is cut to one byte and written to COMMANDS_UUID for every type.
			command[1] = (byte) flag;


			BleCommandObject item = new BleCommandObject(mBluetoothGatt);
			item.commandType = BleCommandType.write;
			item.characteristicUUID = COMMANDS_UUID;
			item.command = command;
			mBleServiceInterface.runBleCommand(item);
		}

	}

	@Override
	public void closeTimer() {
		if (isConnectDevice()) {


			BleCommandObject item = new BleCommandObject(mBluetoothGatt);
			item.commandType = BleCommandType.write;
			item.characteristicUUID = COMMANDS_UUID;
			// A fixed template is sent to COMMANDS_UUID; no per-type choice is made.
			item.command = BleCommands.getTimerCloseCommand();
			mBleServiceInterface.runBleCommand(item);
		}

	}

	@Override
	public void addTimer(int gap, LightState lightState, int delayed) {
		if (isConnectDevice()) {
			// The target LightState value, the gap and the type are handed to BleCommands, which
			// builds the timer frame.
			byte[] sendCommand = BleCommands.getTimerAddCommand(
					lightState.getValue(), gap,mCustomType);

			// The delay flag is placed only for CWD. CWD and JD write to ffe7, and all other types
			// write to ffe1.
			if (mCustomType == CustomType.CWD) {
				sendCommand[4] = (byte) delayed;
			}
			
			
			UUID uuid;
			
			if (mCustomType == CustomType.CWD) {
				uuid = COMMANDS_UUID;
			} else if (mCustomType == CustomType.JD) {
				uuid = COMMANDS_UUID;
			} else {
				uuid = ALL_CONTROL_UUID;
			}

			
			BleCommandObject item = new BleCommandObject(mBluetoothGatt);
			item.commandType = BleCommandType.write;
			item.characteristicUUID = uuid;
			item.command = sendCommand;
			mBleServiceInterface.runBleCommand(item);
		}
		
	}

	@Override
	public void startTimer() {
		if (isConnectDevice()) {
			BleCommandObject item = new BleCommandObject(mBluetoothGatt);
			item.commandType = BleCommandType.write;
			item.characteristicUUID = COMMANDS_UUID;
			// Like closeTimer, a fixed template sent to COMMANDS_UUID for every type.
			item.command = BleCommands.getTimerStartCommand();
			mBleServiceInterface.runBleCommand(item);
		}
	}

	/**
	 * check Password
	 */
	@Override
	public boolean checkDevicePassword() {
		// Returns true when a password command was queued. Asbis also queues a read of its reply
		// characteristic, which is answered in onCharacteristicRead; other types answer by
		// notification.
		boolean isEncrypt = sendDevicePassword();
		if (isEncrypt) {
			if (mCustomType == CustomType.Asbis) {
				BleCommandObject item = new BleCommandObject(mBluetoothGatt);
				item.commandType = BleCommandType.read;
				item.characteristicUUID = getReadPasswordVerifyUUID();
				mBleServiceInterface.runBleCommand(item);
			}
		}

		return isEncrypt;
	}

	/**
	 * Clean Password
	 */
	@Override
	public void cleanPassword() {
		if (isConnectDevice()) {
			BleCommandObject item = new BleCommandObject(mBluetoothGatt);
			item.commandType = BleCommandType.write;

			// The clear command goes through the same per-type mapping as the send and update
			// commands.
			item.characteristicUUID = getClearPasswordUUID();

			item.command = BleCommands.getCleanPasswordCommand();
			mBleServiceInterface.runBleCommand(item);
		}
	}



	/**
	 * Update Password
	 */
	@Override
	public void updatePassword(String password) {
		if (isConnectDevice()) {
			byte[] sendCommand = BleCommands.getUpdatePasswordCommand();

			// fill password
			char[] new_password = password.toCharArray();
			// Each character is sent as its digit value, so "1234" fills indexes 1 to 4 with 1, 2,
			// 3, 4. A non-digit gives another value ('a' gives 49), and a password longer than the
			// template minus one throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < new_password.length; i++) {
				sendCommand[i + 1] = (byte) (new_password[i] - '0');
			}

			BleCommandObject item = new BleCommandObject(mBluetoothGatt);
			item.commandType = BleCommandType.write;

			item.characteristicUUID = getUpdatePasswordUUID();

			item.command = sendCommand;
			mBleServiceInterface.runBleCommand(item);
		}
	}

	/**
	 * Update name start operate
	 */
	@Override
	public void upNameStart() {
		if (isConnectDevice()) {
			BleCommandObject item = new BleCommandObject(mBluetoothGatt);
			item.commandType = BleCommandType.write;
			item.characteristicUUID =INFO_LIGHT_NAME_UUID;
			// Sends the empty name template unchanged, unlike initLightName, which first sets
			// GET_NAME in byte 0.
			item.command = BleCommands.getEmptyCommandForName();
			mBleServiceInterface.runBleCommand(item);
		}
	}

	/**
	 * Update name operates
	 * 
	 * @param data
	 */
	@Override
	public void upName(byte[] data) {
		if (isConnectDevice()) {
			BleCommandObject item = new BleCommandObject(mBluetoothGatt);
			item.commandType = BleCommandType.write;
			item.characteristicUUID = INFO_LIGHT_NAME_UUID;
			// The caller's bytes are written as given; no framing is added here.
			item.command = data;
			mBleServiceInterface.runBleCommand(item);
		}
	}

	/**
	 * Update name end operates
	 * 
	 * @param length
	 */
	@Override
	public void upNameEnd(int length) {
		if (isConnectDevice()) {
			BleCommandObject item = new BleCommandObject(mBluetoothGatt);
			item.commandType = BleCommandType.write;
			item.characteristicUUID = INFO_LIGHT_NAME_UUID;
			// The end frame is built by BleCommands from the given length.
			item.command = BleCommands.getUpNameEndCommand(length);
			mBleServiceInterface.runBleCommand(item);
		}
	}

	public boolean connect() {
		boolean result = false;
		if (mBluetoothGatt != null) {
			Log.v(TAG, "connect address:" + mBluetoothDevice.getAddress());
			// Reconnects the existing GATT object; returns false once the callback or release()
			// has nulled it.
			result = mBluetoothGatt.connect();
		}
		return result;
	}

	public void disconnect() {
		disconnect(true);
	}

	public void disconnect(boolean isLogic) {
		if (mBluetoothGatt != null) {
			// With isLogic true the light is flagged as disconnected at once, so later commands
			// are refused and the disconnect callback skips storing the last color.
			if (isLogic && mLightObject != null) {
				mLightObject.isConnectDevice = false;
			}
			mBluetoothGatt.disconnect();
		}
	}

	public void release() {
		if (mBluetoothGatt != null) {
			// The link is disconnected only while flagged as connected, then always closed.
			// Clearing mLightObject makes getLightObject return null and getBulbKind return 0.
			if (mLightObject != null && mLightObject.isConnectDevice) {
				mBluetoothGatt.disconnect();
			}
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mLightObject = null;
	}

	private boolean isConnectDevice() {
		boolean isConnect = true;
		// Because && binds tighter than ||, this reads: no GATT, or a light object that is flagged
		// as disconnected. A missing light object with a live GATT counts as connected.
		if (mBluetoothGatt == null || mLightObject != null && !mLightObject.isConnectDevice) {
			isConnect = false;

			// Every refused command posts a new DISCONNECT message, so receivers can see several
			// in a row.
			if (mLightObject != null) {
				mLightObject.isConnectDevice = false;
				Bundle mBundle = new Bundle();
				mBundle.putParcelable("VALUE", mLightObject);
				sendHandlerMessage(mBundle, ConnectState.DISCONNECT.getValue());
			}
		}
		return isConnect;
	}

	/**
	 * Send Password
	 */
	private boolean sendDevicePassword() {
		boolean isEncrypt = false;
		// A lockState of -1 means no password: authorization becomes NOTHING and no command is
		// sent. Otherwise it is reset to DEFAULT, which lets password notifications be accepted.
		if (mLightObject.lockState == -1) {
			// nothing
			mLightObject.authorizeState = AuthorizeState.NOTHING;
		} else {
			// password process
			mLightObject.authorizeState = AuthorizeState.DEFAULT;
			byte[] by_send = BleCommands.getSendPasswordCommand();

			// fill password
			String password = Cache.getLightPassword(mContext, getAddress());

			Log.v(TAG, getAddress() + " password set:" + (password != null));

			if (password != null) {
				char[] ch = password.toCharArray();
				// Only the first four characters are used, each as a digit value, and shorter
				// passwords are padded with zeros. Example: "12" gives 1, 2, 0, 0. With no stored
				// password, the template bytes are sent unchanged.
				for (int i = 0; i < 4; i++) {
					if (i < ch.length) {
						by_send[i + 1] = (byte) (ch[i] - '0');
					} else {
						by_send[i + 1] = 0;
					}
				}
			}

			BleCommandObject item = new BleCommandObject(mBluetoothGatt);
			item.commandType = BleCommandType.write;

			item.characteristicUUID = getSendPasswordUUID();

			// ZX and Roscom_encrypt listen for the reply on ffe2.
			if (mCustomType == CustomType.ZX||mCustomType == CustomType.Roscom_encrypt) {
				item.notificationUUID = GREEN_LIGHT_CONTROL_UUID;
			}

			item.command = by_send;
			mBleServiceInterface.runBleCommand(item);

			Log.d(TAG, "type: sendpassword");
			isEncrypt = true;
		}
		return isEncrypt;
	}

	/**
	 * Check Password
	 * 
	 * @param flag
	 */
	private void checkDevicePasswordResult(int flag) {
		Log.v(TAG, getAddress()
				+ " checkDevicePasswordResult:" + flag);

		// Only a flag of 0 passes and leads to the color read. Any other value posts
		// STATE_AUTHORIZE_REFUSE, and no color is requested.
		if (flag == 0) {
			mLightObject.authorizeState = AuthorizeState.PASS;
			initLightColor();
		} else {
			mLightObject.authorizeState = AuthorizeState.REFUSE;

			Bundle mBundle = new Bundle();
			mBundle.putParcelable("VALUE", mLightObject);
			sendHandlerMessage(mBundle, ConnectState.STATE_AUTHORIZE_REFUSE.getValue());
		}
	}

	private void initLightColorCompleteHandler(String address, String color) {
		// The color cached at the last disconnect is dropped now that the live color is known.
		Cache.delDeviceDisconnectTake(mContext, address);

		mLightObject.setColor(mContext, color);
		mLightObject.connectState = ConnectState.GET_CONTENT_COMPLETE;

		Bundle mBundle = new Bundle();
		mBundle.putParcelable("VALUE", mLightObject);
		sendHandlerMessage(mBundle, ConnectState.GET_CONTENT_COMPLETE.getValue());
	}

	/**
	 * Read characteristic value as hex string
	 * 
	 * @param characteristic
	 * 
	 * @return String
	 */
	private String getCharacteristicValue(
			BluetoothGattCharacteristic characteristic) {
		String result = null;
		final byte[] data = characteristic.getValue();
		// Null or empty values yield null, and each caller returns early on null.
		if (data != null && data.length > 0) {
			final StringBuilder stringBuilder = new StringBuilder(data.length);
			for (byte byteChar : data) {
				// Each byte becomes two uppercase hex digits and a space, so {0x14, 0xFF} gives
				// "14 FF ".
				stringBuilder.append(String.format("%02X ", byteChar));
			}
			result = stringBuilder.toString();
		}
		return result;
	}


	/**
	 * Send handler message
	 * 
	 * @param data
	 */
	private void sendHandlerMessage(Bundle data, int what) {
		if (mHandler != null) {
			// The message is bound to the current handler; when no handler is set, the update is
			// dropped.
			Message msg = Message.obtain(mHandler, what);
			msg.setData(data);
			msg.sendToTarget();
		}
	}


}

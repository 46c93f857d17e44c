/*
 * Backs a list of Bluetooth lights. An ordered list of LightObject entries feeds getView, which
 * inflates or reuses a row, records its PageItem holder under the device address and paints it
 * through changeConnectState from the device's connection, authorization and lock fields. Row
 * buttons start a connect or disconnect through the application's BLE service, offer password
 * clearing for a connected light, or toggle the light and write its color. Callers refresh the
 * rows with copyDeviceList, addDevice, setDevice or delDevice; all but addDevice match rows by
 * address.
 */
package com.bluetooth.smart.light.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bluetooth.smart.light.common.SmartLightApplication;
import com.smart.light.core.model.LightObject;
import com.smart.light.core.parameter.Cache;
import com.smart.light.core.symbol.AuthorizeState;
import com.smart.light.core.symbol.ConnectState;
import com.smart.light.core.utils.Util;
import com.lorrelor.smart.light.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EquipmentAdapter extends BaseAdapter {
	public static final String TAG = EquipmentAdapter.class.getSimpleName();
	/**
	 * Rows in display order, so list index i is row i; lookups and click handlers reach a device
	 * by position or by address.
	 */
	private ArrayList<LightObject> mLeDevices;

	private LayoutInflater inflater;
	private Context mContext;
	/**
	 * Maps an address to the row holder most recently bound for that device in getView; click
	 * handlers read it to update the status text of the clicked row.
	 */
	private HashMap<String, PageItem> mPageItemSet;

	public EquipmentAdapter(Context context) {
		mContext = context;
		inflater = LayoutInflater.from(context);
		mLeDevices = new ArrayList<LightObject>();
		mPageItemSet = new HashMap<String, PageItem>();
	}

	@Override
	public int getCount() {
		return mLeDevices.size();
	}

	@Override
	public LightObject getItem(int i) {
		return mLeDevices.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * Replaces the context used for dialogs, color lookups and Cache reads; the inflater keeps the
	 * context given to the constructor.
	 */
	public void setContext(Context mContext) {
		this.mContext = mContext;
	}

	public void clear() {
		mLeDevices.clear();
	}

	/**
	 * Keeps the caller's list itself, so later adds and removals here change that list and the
	 * other way round.
	 */
	public void setDevices(ArrayList<LightObject> latests) {
		mLeDevices = latests;
	}

	/**
	 * Returns the live backing list, not a copy.
	 */
	public ArrayList<LightObject> getDevices() {
		return mLeDevices;
	}

	/**
	 * Merges a fresh scan into the rows while keeping existing objects and their order: rows whose
	 * address is in latests stay, rows whose address is missing are dropped, and unseen addresses
	 * are appended. For example, rows [A,B,C] and latests [B,D,A] give [A,B,D], where A and B
	 * remain the old objects, not the ones from latests. An empty latests clears all rows, and
	 * with no current rows latests is copied in as is.
	 */
	public void copyDeviceList(ArrayList<LightObject> latests) {
		if (latests.size() > 0) {
			if (mLeDevices.size() > 0) {
				// Keyed by address, so of two scan entries with the same address only the later
				// one is kept.
				HashMap<String, LightObject> hashList = new HashMap<String, LightObject>();
				for (LightObject item : latests) {
					hashList.put(item.getAddress(), item);
				}
				ArrayList<LightObject> copyList = new ArrayList<LightObject>();
				for (int i = 0; i < mLeDevices.size(); i++) {
					LightObject item = mLeDevices.get(i);
					String address = item.getAddress();
					if (hashList.containsKey(address)) {
						copyList.add(item);
						// Removing matched addresses leaves hashList holding only devices that are
						// new to the list.
						hashList.remove(address);
					}
				}
				// New devices are appended in HashMap iteration order, which need not follow their
				// order in latests.
				if (hashList.size() > 0) {
					Iterator<Map.Entry<String, LightObject>> iter = hashList.entrySet().iterator();
					while (iter.hasNext()) {
						@SuppressWarnings("rawtypes")
						Map.Entry entry = (Map.Entry) iter.next();
						copyList.add((LightObject) entry.getValue());
					}
				}
				hashList.clear();
				// Cleared and refilled rather than reassigned, so a list handed in through
				// setDevices stays the backing list.
				mLeDevices.clear();
				mLeDevices.addAll(copyList);
			} else {
				mLeDevices.addAll(latests);
			}
		} else {
			this.clear();
		}
	}

	/**
	 * Duplicates are judged by LightObject equality, not by address as in the other update
	 * methods.
	 */
	public void addDevice(LightObject device) {
		if (!mLeDevices.contains(device)) {
			mLeDevices.add(device);
		}
	}

	/**
	 * Removes the first row with this address and returns its former index, or -1 when none
	 * matches or the list is empty.
	 */
	public int delDevice(String mac) {
		int index = -1;
		if (mLeDevices != null && mLeDevices.size() > 0) {
			for (int i = 0; i < mLeDevices.size(); i++) {
				LightObject item = mLeDevices.get(i);
				if (item.getAddress().equals(mac)) {
					index = i;
					mLeDevices.remove(i);
					break;
				}
			}
		}
		return index;
	}

	/**
	 * Replaces a device in place: the row at its old index is removed and the new object is
	 * inserted at that same index, so row order stays put; an unknown address is appended.
	 */
	public void setDevice(LightObject device) {
		int index = delDevice(device.getAddress());
		if (index >= 0) {
			mLeDevices.add(index, device);
		} else {
			mLeDevices.add(device);
		}
	}

	/**
	 * Linear search by address; returns null when no row matches.
	 */
	public LightObject getDevice(String address) {
		LightObject device = null;
		if (mLeDevices != null && mLeDevices.size() > 0) {
			for (int i = 0; i < mLeDevices.size(); i++) {
				LightObject item = mLeDevices.get(i);
				if (item.getAddress().equals(address)) {
					device = item;
					break;
				}
			}
		}
		return device;
	}

	/**
	 * Returns null only for an empty list; any other out-of-range position throws from
	 * ArrayList.get.
	 */
	public LightObject getDevice(int postion) {
		return mLeDevices.size() == 0 ? null : mLeDevices.get(postion);
	}

	private PageItem getPageItem(String address) {
		return mPageItemSet.get(address);
	}

	/**
	 * Reuses the holder stored in a recycled view's tag, or else inflates a row and caches its
	 * views in a new PageItem. The click handlers capture position and look the device up again
	 * when clicked, so they act on whichever device holds that index at click time.
	 */
	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		Util.showLog(TAG, "getView");
		PageItem mPageItem;
		if (view != null) {
			mPageItem = (PageItem) view.getTag();
		} else {
			view = inflater.inflate(R.layout.equipment_adapter_item, null);
			mPageItem = new PageItem();
			mPageItem.leftBtb = (ImageView) view.findViewById(R.id.equipment_adapter_item_left_btn);
			mPageItem.lockImage = (ImageView) view.findViewById(R.id.equipment_adapter_item_iv);
			mPageItem.deviceName = (TextView) view.findViewById(R.id.equipment_adapter_item_tv);
			mPageItem.deviceaddress = (TextView) view.findViewById(R.id.deviceaddress);
			// 灯的详情,状态：正在连接中，正在断开，检测密码，获取信息,验证授权：可否连接...
			mPageItem.deviceInfo = (TextView) view.findViewById(R.id.deviceInfo);
			mPageItem.switchBtb = (ImageView) view.findViewById(R.id.equipment_adapter_item_switch_btn);
			view.setTag(mPageItem);
		}

		LightObject lightObject = mLeDevices.get(position);

		// Updated on every bind, so each address points at the holder of its latest bound row.
		mPageItemSet.put(lightObject.getAddress(), mPageItem);

		mPageItem.deviceName.setText(lightObject.getDeviceName());
		mPageItem.deviceaddress.setText(lightObject.getAddress());

		// Sets the switch, lock icon and status text from the device's current state.
		this.changeConnectState(lightObject, mPageItem);

		mPageItem.lockImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final LightObject device = getDevice(position);
				// A disconnected light's lock icon starts a connection, while a connected one asks
				// for confirmation before clearing its password through the application.
				if (!device.isConnectDevice) {
					connectDevice(device, getPageItem(device.getAddress()));
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
					alert.setTitle(R.string.password_clear);
					alert.setMessage(R.string.password_clear_prompt);
					alert.setPositiveButton(R.string.queren, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SmartLightApplication.getInstance().startClearPassword(mContext, device.getAddress(),
									device.getDeviceName());
						}
					});
					alert.setNegativeButton(R.string.cancel, null);
					alert.show();
				}
			}
		});

		// The left button toggles the connection, as connectDevice decides from isConnectDevice.
		mPageItem.leftBtb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LightObject device = getDevice(position);
				connectDevice(device, getPageItem(device.getAddress()));
			}
		});

		mPageItem.switchBtb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LightObject temp = mLeDevices.get(position);
				// Flips the light's open state and shows the new state on the button, then sends
				// the resulting color byte to the light through the BLE service's interface for
				// this address.
				if (!temp.isClose()) {
					view.setBackgroundResource(R.drawable.settings_off);
					temp.close(mContext);
				} else {
					view.setBackgroundResource(R.drawable.settings_on);
					temp.open(mContext);
				}
				SmartLightApplication.getInstance().mBLeService.getOperateInterface(temp.getAddress())
						.writeLightColor(temp.getColorByte(), true);
			}
		});
		return view;
	}

	/**
	 * Shows a gray status line at once and acts on isConnectDevice: a disconnected light gets a
	 * connect thread and a connected one a disconnect.
	 */
	private void connectDevice(LightObject lightObject, PageItem PageItem) {
		PageItem.deviceInfo.setVisibility(View.VISIBLE);
		PageItem.deviceInfo.setTextColor(mContext.getResources().getColor(R.color.slategray));
		if (!lightObject.isConnectDevice) {
			PageItem.deviceInfo.setText(R.string.light_connecting);
			SmartLightApplication.getInstance().mBLeService.startConnectThread(lightObject.getAddress());
		} else {
			PageItem.deviceInfo.setText(R.string.light_disconnecting);
			SmartLightApplication.getInstance().mBLeService.disconnect(lightObject.getAddress());
		}
	}

	/**
	 * Does nothing when the holder is null. A password error saved in Cache forces the device's
	 * authorizeState to REFUSE, which changes the model object itself, not just the row.
	 */
	public void changeConnectState(LightObject lightObject, PageItem mPageItem) {
		if (mPageItem != null) {
			boolean isPasswordError = Cache.getLightPasswordErrorTake(mContext, lightObject.getAddress());
			if (isPasswordError) {
				lightObject.authorizeState = AuthorizeState.REFUSE;
			}
			if (lightObject.isConnectDevice) {
				mPageItem.leftBtb.setImageResource(R.drawable.device_on);
				// The on/off switch is shown only for a connected light whose authorizeState is
				// neither DEFAULT nor REFUSE, and its background mirrors isClose.
				if (lightObject.authorizeState != AuthorizeState.DEFAULT
						&& lightObject.authorizeState != AuthorizeState.REFUSE) {
					mPageItem.switchBtb.setVisibility(View.VISIBLE);
					if (lightObject.isClose()) {
						mPageItem.switchBtb.setBackgroundResource(R.drawable.settings_off);
					} else {
						mPageItem.switchBtb.setBackgroundResource(R.drawable.settings_on);
					}
				} else {
					mPageItem.switchBtb.setVisibility(View.GONE);
				}
			} else {
				mPageItem.switchBtb.setVisibility(View.GONE);
				mPageItem.leftBtb.setImageResource(R.drawable.device);
			}

			// -1 marks a lock state not yet read; it is loaded from Cache once and kept on the
			// object, so later binds skip the read.
			if (lightObject.lockState == -1) {
				lightObject.lockState = Cache.getDeviceLockState(mContext, lightObject.getAddress());
			}

			// Lock state 0 shows an open lock only after authorization passed and a closed lock
			// otherwise, 1 always shows an open lock, and any other value hides the icon and
			// clears its image.
			switch (lightObject.lockState) {
			case 0:
				if (lightObject.authorizeState == AuthorizeState.PASS) {
					mPageItem.lockImage.setImageResource(R.drawable.lock_off);
				} else {
					mPageItem.lockImage.setImageResource(R.drawable.lock_on);
				}
				mPageItem.lockImage.setVisibility(View.VISIBLE);
				break;
			case 1:
				mPageItem.lockImage.setImageResource(R.drawable.lock_off);
				mPageItem.lockImage.setVisibility(View.VISIBLE);
				break;
			default:
				mPageItem.lockImage.setImageResource(0);
				mPageItem.lockImage.setVisibility(View.GONE);
				break;
			}

			// A refused authorization outranks the connection state and shows the crimson refusal
			// text.
			if (lightObject.authorizeState == AuthorizeState.REFUSE) {
				mPageItem.deviceInfo.setText(R.string.light_authorize_refuse);
				mPageItem.deviceInfo.setTextColor(mContext.getResources().getColor(R.color.crimson));
				mPageItem.deviceInfo.setVisibility(View.VISIBLE);
			} else {
				mPageItem.deviceInfo.setTextColor(mContext.getResources().getColor(R.color.slategray));
				mPageItem.deviceInfo.setVisibility(View.VISIBLE);
				switch (lightObject.connectState) {
				case CONNECTING:
					mPageItem.deviceInfo.setText(R.string.light_connecting);
					break;
				case SERVICES_START:
					mPageItem.deviceInfo.setText(R.string.light_services);
					break;
				case SERVICES_READY:
					mPageItem.deviceInfo.setText(R.string.light_services_over);
					break;
				// Error states turn the text crimson, while the other listed states keep it gray.
				case ERROR_MAC_ADDRESS:
					mPageItem.deviceInfo.setTextColor(mContext.getResources().getColor(R.color.crimson));
					mPageItem.deviceInfo.setText(R.string.error_connect_address);
					break;
				case ERROR_BLUETOOTH_ADAPTER:
					mPageItem.deviceInfo.setTextColor(mContext.getResources().getColor(R.color.crimson));
					mPageItem.deviceInfo.setText(R.string.error_bluetooth_adapter);
					break;
				case ERROR_CONNECT_REMOTE_DEVICE:
					mPageItem.deviceInfo.setTextColor(mContext.getResources().getColor(R.color.crimson));
					mPageItem.deviceInfo.setText(R.string.error_connect_remote);
					break;
				case ERROR_GET_SERVICES:
					mPageItem.deviceInfo.setTextColor(mContext.getResources().getColor(R.color.crimson));
					mPageItem.deviceInfo.setText(R.string.error_get_services);
					break;
				case ERROR_GET_CHARACTERISTIC:
					mPageItem.deviceInfo.setTextColor(mContext.getResources().getColor(R.color.crimson));
					mPageItem.deviceInfo.setText(R.string.error_get_characteristic);
					break;
				case STATE_PASSWORD_VERIFYING:
					mPageItem.deviceInfo.setText(R.string.light_checkpassword);
					break;
				case GET_INFO_START:
					mPageItem.deviceInfo.setText(R.string.light_getInfo);
					break;
				// Unlisted states hide the text with INVISIBLE, which keeps its space in the row.
				default:
					mPageItem.deviceInfo.setVisibility(View.INVISIBLE);
					break;
				}
			}
		}
	}

	/**
	 * Row view holder kept in each row's tag; leftBtb is the connect button and switchBtb the
	 * on/off switch.
	 */
	public class PageItem {
		public ImageView leftBtb;
		public ImageView lockImage;
		public TextView deviceName;
		public TextView deviceaddress;
		public TextView deviceInfo;
		public ImageView switchBtb;
	}

}

/*
 * Base application that owns the Bluetooth LE service's lifecycle. bindBleService starts the
 * service if the activity manager does not list it as running, then binds with auto-create. The
 * connection callback stores the service, hands it the subclass's handler and initializes it for
 * the current custom type. The bound flag, the cached intent and the lazily built connection
 * persist across calls; a service disconnect drops both the service reference and the connection,
 * so the next bind builds a fresh one.
 */
package com.smart.light.core.common;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.smart.light.core.parameter.DefaultValue;
import com.smart.light.core.services.BluetoothLeService;

public abstract class CommonApplication extends Application
{
	/**
	 * Null until onServiceConnected runs and set back to null when the service disconnects, so
	 * callers must check it before use.
	 */
	public BluetoothLeService mBLeService;
	public boolean isBindBleService = false;
	private Intent bleServiceIntent;
	private ServiceConnection mBleServiceConnection;
	private static final String TAG = CommonApplication.class.getSimpleName();

	// 获取服务
	private Intent getBleServiceIntent()
	{
		if (this.bleServiceIntent == null)
		{
			this.bleServiceIntent = new Intent(this, BluetoothLeService.class);
		}
		return this.bleServiceIntent;
	}

	// 获取服务连接
	private ServiceConnection getBleServiceConnection()
	{
		if(mBleServiceConnection == null)
		{
			mBleServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName componentName,IBinder rawBinder)
				{
					// The cast assumes the binder is the service's LocalBinder.
					mBLeService = ((BluetoothLeService.LocalBinder) rawBinder).getService();
					Log.d(TAG, "onServiceConnected mService= " + mBLeService);
					mBLeService.setActivityHandler(getConnectStateHandler());
					if (!mBLeService.initialize(DefaultValue.CURR_CUSTOM))
					{
						Log.e(TAG, "Unable to initialize Bluetooth");
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName classname)
				{
					Log.v(TAG, "onServiceDisconnected");
					mBLeService.disconnectAll();
					mBLeService = null;
					mBleServiceConnection = null;
				}
			};
		}
		return mBleServiceConnection;
	}

	// 开启 蓝牙 服务 
	protected void startBleService()
	{
		Log.v(TAG, "startBleService");
		startService(getBleServiceIntent());
	}

	// 停止 蓝牙  服务 
	protected void stopBleService()
	{
		Log.v(TAG, "stopBleService");
		stopService(getBleServiceIntent());
	}

	// 绑定 蓝牙 服务 
	public void bindBleService()
	{
		if (!isServiceRunning())
		{
			// The flag is cleared so that a freshly started service is always bound below.
			isBindBleService = false;
			startBleService();
		}
		if (!isBindBleService)
		{
			isBindBleService = bindService(getBleServiceIntent(),getBleServiceConnection(), Context.BIND_AUTO_CREATE);
			Log.v(TAG, "bindService");
		}
	}

	// 解绑 蓝牙 服务 
	public void unBindBleService()
	{
		if (isBindBleService)
		{
			if (mBleServiceConnection != null)
			{
				Log.v(TAG, "unBindBleService");
				unbindService(mBleServiceConnection);
			}
			isBindBleService = false;
		}
	}

	// 服务 是不是 正在  运行 中 
	protected boolean isServiceRunning()
	{
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			// Matches the service's fully qualified class name exactly; compareTo returns 0 only
			// for equal strings.
			if ("com.smart.light.core.services.BluetoothLeService".compareTo(service.service.getClassName()) == 0) 
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * 提供给子 类继承 
	 * @return 连接 状态 
	 */
	public abstract Handler getConnectStateHandler();


	
	
	
}

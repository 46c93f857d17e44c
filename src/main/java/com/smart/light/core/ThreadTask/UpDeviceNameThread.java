/*
 * Sends a new name to a light over BLE. run refreshes the device's LightObject and returns at once
 * if the device cannot store names. Otherwise it brackets the upload with upNameStart and
 * upNameEnd and sends the name's bytes in at most two commands.
 */
package com.smart.light.core.ThreadTask;

import android.content.Context;

import com.smart.light.core.interfaces.LightOperateInterface;
import com.smart.light.core.symbol.BleCommands;
import com.smart.light.core.utils.Util;

/**
 * @Description 修改设备名称线程
 */
public class UpDeviceNameThread extends BaseThread {
	public static final String TAG = UpDeviceNameThread.class.getSimpleName();
	
	private LightOperateInterface mOperateInterface;
	
	private Context mContext;
	private String mNewName;
	
	public UpDeviceNameThread(Context context, String newName, LightOperateInterface operateInterface) {
		super();
		mContext = context;
		mNewName = newName;
		mOperateInterface = operateInterface;
	}
	
	@Override
	public void run() {
		// The refresh runs even when name saving is unsupported.
		mOperateInterface.getLightObject().updateContent(mContext);
		// Returns before upNameStart, so upNameEnd is not called in this case.
		if(!mOperateInterface.getIsSupportSaveName())return;
		mOperateInterface.upNameStart();
		// Stays 0 when the name is null, empty, fails to convert or is over 38 bytes, so
		// upNameEnd(0) reports that nothing was sent.
		int upNameLen = 0;
		if(mNewName != null && mNewName.length()>0){
			// The name becomes a hex string with its spaces removed, then bytes; a parse failure
			// leaves contentByte null.
			String content = Util.stringToHex(mNewName);
			content = content.replace(" ", "");
			byte[] contentByte = null;
			try {
				contentByte = Util.hexToByte(content);
			} catch (Exception e) {
				e.printStackTrace();
			}
			//名称最多分两条命令上传，每条最多19字节
			if(contentByte != null && contentByte.length <= 38){
				upNameLen = contentByte.length;
				// For example, a 25-byte name sends bytes 0–18 with length 19, then bytes 19–24
				// with length 6. A name of exactly 19 bytes uses one command.
				if(contentByte.length > 19){
					byte[] cmd1 = getUpCommand(0, 19, contentByte);
					mOperateInterface.upName(cmd1);
					byte[] cmd2 = getUpCommand(19, contentByte.length, contentByte);
					mOperateInterface.upName(cmd2);
				}else{
					byte[] cmd = getUpCommand(0, contentByte.length, contentByte);
					mOperateInterface.upName(cmd);
				}
			}
		}
		mOperateInterface.upNameEnd(upNameLen);
	}
	
	/**
	 * 获取上传命令
	 * @param start 
	 * @param end
	 * @param contentByte 新名称内容
	 * @return
	 */
	private byte[] getUpCommand(int start, int end, byte[]contentByte){
		byte[] cmdContent = BleCommands.getEmptyCommandForName();
		// Byte 0 holds the chunk length and the chunk follows it, so the empty command must have
		// at least end - start + 1 bytes, which is 20 for a full chunk.
		cmdContent[0] = (byte)(end-start);
		for(int i=1,j=start;j<end;i++,j++){
			cmdContent[i] = contentByte[j];
		}
		return cmdContent;
	}
}

/*
 * Application singleton that keeps app-wide flags and turns Bluetooth connection-state messages
 * into calls on one registered LightServiceInterface listener. It also runs a password clear or
 * update flow. startClearPassword or startUpdatePassword records the target address and shows a
 * cancelable progress dialog. When that device disconnects, the handler rescans. When its services
 * are ready, the handler sends the clean or update command, caches the password and asks for a
 * password check. A later content-complete, characteristic or service error, or authorization
 * refusal then closes the dialog. The start methods, the dialog listeners and the handler share
 * the pending address, value, flags and dialog fields.
 */
package com.bluetooth.smart.light.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.smart.light.core.R;
import com.smart.light.core.common.CommonApplication;
import com.smart.light.core.interfaces.LightServiceInterface;
import com.smart.light.core.model.LightObject;
import com.smart.light.core.parameter.Cache;
import com.smart.light.core.parameter.DefaultValue;
import com.smart.light.core.symbol.ConnectState;
import com.smart.light.core.symbol.CustomType;
import com.smart.light.core.utils.Util;

import java.io.File;

public class SmartLightApplication extends CommonApplication {
    private static final String TAG = SmartLightApplication.class.getSimpleName();
    private LightServiceInterface mLightServiceListener;
    /**
     * Starts true and is only read or written through isActive and setActive in this class.
     */
    private boolean isActive = true;
    /**
     * Assigned in init during onCreate, so getInstance returns null if called before the
     * application is created.
     */
    private static SmartLightApplication instance = null;
    private boolean isSDcardWriteble = true;
    private ProgressDialog mProgressDialog;
    /**
     * Address of the device whose password is being cleared or updated; null means no flow is
     * pending. It is cleared on dialog cancel, or when that device reports SERVICES_READY so the
     * command is sent once.
     */
    private String currUpdatePasswordAddress = null;
    /**
     * New password for the update flow; the clear flow sets it to null before it is cached, so the
     * cache then holds null for that address.
     */
    private String currUpdatePasswordValue = null;
    private boolean isClearPassword;
    private boolean isUpdatePassword;
    /**
     * Set only when a clean or update command has been sent; closeProgressDialog does nothing
     * while it is false.
     */
    private boolean isProgressDialogWaitClose;
    private String mUserName = null;

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    /**
     * Sets the process-wide defaults in DefaultValue during onCreate, so any code that runs after
     * application creation sees the ZX custom type with debug off.
     */
    private void init() {
        instance = this;
        DefaultValue.CURR_CUSTOM = CustomType.ZX;
        DefaultValue.DEBUG = false;
    }

    public static SmartLightApplication getInstance() {
        return instance;
    }

    public boolean isSDcardWriteble() {
        return isSDcardWriteble;
    }

    public void setSDcardWriteble(boolean isSDcardWriteble) {
        this.isSDcardWriteble = isSDcardWriteble;
    }

    public void setLightServiceListener(LightServiceInterface listener) {
        mLightServiceListener = listener;
    }

    /**
     * Builds <external storage>/<app name>/Buffer/files/ and creates it if it is missing. It
     * returns null only when mkdirs fails; an existing directory is returned without checking that
     * it can be written.
     */
    public String getBufferDir() {
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_name) + "/Buffer/files/";
        File destDir = new File(dir);
        boolean isCreate = true;
        if (!destDir.exists()) {
            isCreate = destDir.mkdirs();
        }
        if (!isCreate) {
            dir = null;
        }
        return dir;
    }

    /**
     * True only when a flow is pending for exactly this address; a null address gives false
     * because equals(null) is false. It also turns false once SERVICES_READY has consumed the
     * pending address.
     */
    public boolean isUpdatePassword(String address) {
        boolean isUpdate = false;
        if (currUpdatePasswordAddress != null && currUpdatePasswordAddress.equals(address)) {
            isUpdate = true;
        }
        return isUpdate;
    }

    /**
     * The context must be able to host a dialog. The dialog is indeterminate and cancelable, and
     * shows the step-1 text formatted with the device name.
     */
    public void startUpdatePassword(Context context, String address, String value, String name) {
        isUpdatePassword = true;
        currUpdatePasswordAddress = address;
        currUpdatePasswordValue = value;
        mProgressDialog = ProgressDialog.show(context, "", String.format(getString(com.lorrelor.smart.light.R.string.password_clear_step_1), name), true, true);
        // Cancelling clears the address and value, so a later SERVICES_READY for that device sends
        // no update; the dismiss listener below still runs after a cancel and resets the flag.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                Util.showLog(TAG, "mProgressDialog onCancel");
                currUpdatePasswordAddress = null;
                currUpdatePasswordValue = null;
            }
        });
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialog) {
                Util.showLog(TAG, "mProgressDialog onDismiss");
                isUpdatePassword = false;
            }
        });
    }

    /**
     * Same as the update flow but stores no value; the clear branch in the handler uses
     * isClearPassword and ignores currUpdatePasswordValue.
     */
    public void startClearPassword(Context context, String address, String name) {
        isClearPassword = true;
        currUpdatePasswordAddress = address;
        mProgressDialog = ProgressDialog.show(context, "", String.format(getString(com.lorrelor.smart.light.R.string.password_clear_step_1), name), true, true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                Util.showLog(TAG, "mProgressDialog onCancel");
                currUpdatePasswordAddress = null;
            }
        });
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialog) {
                Util.showLog(TAG, "mProgressDialog onDismiss");
                isClearPassword = false;
            }
        });
    }

    /**
     * Runs only after a command was sent. When both flags are set, the clear toast wins because it
     * is checked first. The dismiss call fires the dialog's dismiss listener, which resets the
     * matching flag.
     */
    private void closeProgressDialog() {
        if (isProgressDialogWaitClose == true) {
            isProgressDialogWaitClose = false;
            if (isClearPassword == true) {
                Toast.makeText(getApplicationContext(), getString(com.lorrelor.smart.light.R.string.password_clear_success), Toast.LENGTH_SHORT).show();
            } else if (isUpdatePassword == true) {
                Toast.makeText(getApplicationContext(), getString(com.lorrelor.smart.light.R.string.password_success), Toast.LENGTH_SHORT).show();
            }
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    // 反馈蓝牙连接状态消息
    @Override
    public Handler getConnectStateHandler() {
        // The no-argument Handler constructor binds to the looper of the thread that calls
        // getConnectStateHandler, and each call returns a new handler.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Without a listener every message falls through to default handling and no state
                // here changes.
                if (mLightServiceListener == null) {
                    super.handleMessage(msg);
                } else {
                    // msg.what must be a valid ConnectState ordinal; for example, what = 0 maps to
                    // the first constant declared in the enum.
                    ConnectState state = ConnectState.values()[msg.what];
                    Util.showLog(TAG, "state:" + state);
                    Bundle bundle = msg.getData();
                    LightObject light = null;
                    switch (state) {
                        case ERROR_BLUETOOTH_ADAPTER:// 蓝牙适配不可用
                            mLightServiceListener.changeDevices();
                            break;
                        case ERROR_MAC_ADDRESS:// MAC地址错误
                            mLightServiceListener.changeDevices();
                            break;
                        case ERROR_GET_CHARACTERISTIC:// 无法获取特征值
                            // If the VALUE extra is not a LightObject, the cast exception is
                            // printed and the listener receives null.
                            if (bundle.get("VALUE") != null) {
                                try {
                                    light = (LightObject) bundle.get("VALUE");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Connection errors are reported through lightConnect, then any dialog
                            // waiting for close is closed with the toast for the active flow.
                            mLightServiceListener.lightConnect(light);
                            closeProgressDialog();
                            break;
                        case ERROR_GET_SERVICES:// 无法获取有效服务
                            if (bundle.get("VALUE") != null) {
                                try {
                                    light = (LightObject) bundle.get("VALUE");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            mLightServiceListener.lightConnect(light);
                            closeProgressDialog();
                            break;
                        case SCAN_DERVICE_END: // 扫描设备结束
                            mLightServiceListener.scanDeviceEnd();
                            break;
                        case DISCOVER_DERVICE: // 发现设备
                            // Discovery carries only the ADDRESS string extra, not a LightObject.
                            String address = bundle.getString("ADDRESS");
                            mLightServiceListener.discoverDevice(address);
                            break;
                        case CONNECTED: // 已经连接
                            if (bundle.get("VALUE") != null) {
                                try {
                                    light = (LightObject) bundle.get("VALUE");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            mLightServiceListener.lightConnect(light);
                            break;
                        case SERVICES_READY: // 服务准备完毕
                            if (bundle.get("VALUE") != null) {
                                try {
                                    light = (LightObject) bundle.get("VALUE");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            mLightServiceListener.lightReadyServices(light);
                            // Acts only for the device the pending flow targets. The address is
                            // cleared first so that a repeated SERVICES_READY does not resend the
                            // command.
                            if (currUpdatePasswordAddress != null && light != null && currUpdatePasswordAddress.equals(light.getAddress())) {
                                currUpdatePasswordAddress = null;
                                // A cancelled dialog also nulls the address, so in practice this
                                // guards against the dialog having been dismissed another way.
                                if (mProgressDialog != null && mProgressDialog.isShowing() == true) {
                                    isProgressDialogWaitClose = true;
                                    if (isClearPassword == true) {
                                        mProgressDialog.setMessage(getString(com.lorrelor.smart.light.R.string.password_clear_step_3));
                                        // Nulling the value here makes the Cache call below store
                                        // null for this address in the clear flow.
                                        currUpdatePasswordValue = null;
                                        mBLeService.getOperateInterface(light.getAddress()).cleanPassword();
                                    } else if (isUpdatePassword == true && currUpdatePasswordValue != null) {
                                        mProgressDialog.setMessage(getString(com.lorrelor.smart.light.R.string.password_update_step_3));
                                        mBLeService.getOperateInterface(light.getAddress()).updatePassword(currUpdatePasswordValue);
                                    }
                                    // The cached value is written before the device check is
                                    // requested. This happens whenever the dialog is showing,
                                    // including when neither branch above matched.
                                    Cache.setLightPassword(getApplicationContext(), light.getAddress(), currUpdatePasswordValue);
                                    mBLeService.getOperateInterface(light.getAddress()).checkDevicePassword();
                                }
                            }
                            break;
                        case CHANGE_CONTENT:// 内容改变
                            if (bundle.get("VALUE") != null) {
                                try {
                                    light = (LightObject) bundle.get("VALUE");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Content changes are forwarded through getContentComplete as well,
                            // but unlike GET_CONTENT_COMPLETE they do not close the dialog.
                            mLightServiceListener.getContentComplete(light);
                            break;
                        case GET_CONTENT_COMPLETE:// 获取内容完成
                            if (bundle.get("VALUE") != null) {
                                try {
                                    light = (LightObject) bundle.get("VALUE");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            mLightServiceListener.getContentComplete(light);
                            // Closing here ends the password flow once the device's content has
                            // been read.
                            closeProgressDialog();
                            break;
                        case STATE_AUTHORIZE_REFUSE:// 授权被拒绝
                            if (bundle.get("VALUE") != null) {
                                try {
                                    light = (LightObject) bundle.get("VALUE");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // A refused authorization is reported to the listener and also ends
                            // any waiting dialog.
                            mLightServiceListener.authorizeRefuse(light);
                            closeProgressDialog();
                            break;
                        case CHANGE_DERVICES:// 设备改变
                            mLightServiceListener.changeDevices();
                            break;
                        case DISCONNECT:// 断开连接
                            if (bundle.get("VALUE") != null) {
                                try {
                                    light = (LightObject) bundle.get("VALUE");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The toast needs the device name, so it is skipped when no light came
                            // with the message.
                            if(light != null) {
                                Toast.makeText(getApplicationContext(), String.format(getString(com.lorrelor.smart.light.R.string.disconnect_device), light.getDeviceName()), Toast.LENGTH_SHORT).show();
                            }
                            mLightServiceListener.lightDisconnect(light);
                            // Trace: startClearPassword for address A, then DISCONNECT for A while
                            // the dialog shows. The message changes to step 2 and a rescan starts.
                            // The address is kept, so the reconnected device's SERVICES_READY
                            // continues the flow.
                            if (currUpdatePasswordAddress != null && light != null && currUpdatePasswordAddress.equals(light.getAddress())) {
                                if (mProgressDialog != null && mProgressDialog.isShowing() == true) {
                                    mProgressDialog.setMessage(getString(com.lorrelor.smart.light.R.string.password_clear_step_2));
                                    mBLeService.scanLeDevice();
                                }
                            }
                            break;
				// Covers any ConnectState without a case here, which gets default Handler
				// handling.
				default:
					super.handleMessage(msg);
					break;
                    }
                }
            }
        };
        return handler;
    }

}

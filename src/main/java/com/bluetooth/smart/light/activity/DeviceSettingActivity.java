/*
 * Runs the settings screen for either one selected light or a group, chosen by Equipment.isGroup.
 * From this screen the user can rename the light, switch call alert and proximity, change the
 * four-character password, start a wall-clock timer and start a countdown. The picker dialog
 * writes its result into static fields, into mCountdownOverGap or, for CWD, into SQLite timer
 * rows. When a timer or countdown ends, timerEndHandler sends colour bytes according to
 * switchStatus. Layout and behaviour branch on DefaultValue.CURR_CUSTOM (CWD, JD, Asbis, Roscom).
 * CWD swaps the plain timer rows for a stored timer list, handled by CWDPageItem.
 */
package com.bluetooth.smart.light.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bluetooth.smart.light.adapter.TimerAdapter;
import com.bluetooth.smart.light.common.SmartLightApplication;
import com.bluetooth.smart.light.sqlite.SQLiteDataController;
import com.bluetooth.smart.light.sqlite.SQLiteOperater;
import com.bluetooth.smart.light.util.DeviceGroupUtils;
import com.bluetooth.smart.light.util.picker.NumericWheelAdapter;
import com.bluetooth.smart.light.util.picker.WheelView;
import com.bluetooth.smart.light.util.picker.WhileAdapter;
import com.bluetooth.smart.light.widget.CWDDialog;
import com.smart.light.core.ThreadTask.UpDeviceNameThread;
import com.smart.light.core.interfaces.LightChangeListener;
import com.smart.light.core.model.LightObject;
import com.smart.light.core.model.TimerObject;
import com.smart.light.core.parameter.Cache;
import com.smart.light.core.parameter.DefaultValue;
import com.smart.light.core.symbol.CustomType;
import com.smart.light.core.symbol.LightState;
import com.smart.light.core.utils.DateTimeUtil;
import com.smart.light.core.utils.Util;
import com.lorrelor.smart.light.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceSettingActivity extends Activity implements View.OnClickListener {

    private static final String TAG =  DeviceSettingActivity.class.getSimpleName();
    /**
     * Timer target in 24-hour form, filled by the picker. These are static, so they outlive this
     * instance, and onCreate shows any nonzero value again.
     */
    public static int myhour;
    public static int myminute;
    public static int mysecond;
    /**
     * Last countdown length chosen in the picker. The running countdown reads mCountdownOverGap,
     * which is built from these three values.
     */
    public static int downhour;
    public static int downminute;
    public static int downsecond;
    /**
     * device_setting holds the editable light name. The two password fields belong to the dialog
     * built in passwordControl, and each call replaces them.
     */
    private EditText device_setting,oldPasswordEdit, newPasswordEdit;
    private Button adduser;
	private TextView mHourTv;
	private TextView mMinuteTv;
	private TextView mSecondTv;
	private TextView countdownHourTv,countdownMinuteTv,countdownSecondTv;

    private ImageView callAlertBut;
	private Button mTimingBtn;// 开始计时.
	private Button mDownBtn;// 开始计时.
	/**
	 * Picker mode flags, read by showDateTimePicker and by its confirm button. myTimerClick and
	 * myDownClick each set one of them true and the other false before opening the picker.
	 */
	public  static boolean timing = false;
	public  static boolean Countdown = false;
	private Dialog dialog;
	private Timer mTimer;
	/**
	 * Reused by the timer task on every tick to read the current wall-clock hour, minute and
	 * second.
	 */
	private Time time;
	private Context mContext;
	private TextView deviceNameText;
    private ImageView myTimingBtn;
    private ImageView myDownBtn;
    String mText=null;
    /**
     * Written on the UI thread and read on the java.util.Timer thread on every tick, hence
     * volatile. Clearing it makes the next tick cancel the Timer.
     */
    private volatile boolean isTimming = false;
    /**
     * True while the countdown runnable is scheduled. The runnable checks it before posting itself
     * again, so clearing it stops the ticks.
     */
    private boolean isCountdown = false;

    /**
     * Countdown length in seconds, set by the picker's confirm button. It stays 0 until a
     * countdown has been chosen.
     */
    private long mCountdownOverGap = 0L;
    /**
     * Wall-clock second, counted from the epoch, at which the running countdown ends.
     */
    private long mCountdownOverTime = 0L;
    /**
     * Each entry holds the LightState value that timerEndHandler applies when that timer ends.
     * Both start as OFF and change only through myisOnclick.
     */
    private int[] switchStatus = {LightState.OFF.getValue(), LightState.OFF.getValue()};//switchStatus[0] timing switchStatus[1] countdown.

    /**
     * Set whenever the stored timer list changes. showChangeTimerCheckDialog reads it and then
     * always resets it to false.
     */
    private boolean isChangeTimer;
    /**
     * Key used for cache, database and Bluetooth calls. It is the selected light's address, or for
     * a group the key Util builds from the group list.
     */
    private String mCurrKey;
    private ArrayList<LightObject> mCurrGroupList;
    /**
     * Runs the countdown ticks and the timer-sync wait steps on the main thread, so onDestroy can
     * drop all of them with one call.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable(){
        public void run() {
            // Both terms are wall-clock seconds, because mCountdownOverTime was set to the start
            // second plus the chosen gap. Example: a start at second 36,000 with a 90 s gap ends
            // at 36,090, so 30 s later surplus is 60, also across midnight.
            long surplus = mCountdownOverTime - System.currentTimeMillis()/ONE_SECOND;
            Util.showLog(TAG,"Countdown surplus:"+surplus);
            refreshCountdownUI(surplus);
            // Time still left schedules the next tick one second later, unless the countdown was
            // stopped in the meantime. Zero or less ends the countdown and applies
            // switchStatus[1].
            if (surplus > 0){
                if(isCountdown)
                    handler.postDelayed(this,ONE_SECOND);
            }else{
                isCountdown = false;
                setDownBtnStyle(false);
                handler.removeCallbacks(runnable);
                timerEndHandler(switchStatus[1]);
            }
        }
    };

	/**
	 * Entry to the countdown picker, used by the countdown time fields and by the CWD countdown
	 * text. The static mode flags are set before showDateTimePicker reads them.
	 */
	private View.OnClickListener myDownClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			timing = false;
            Countdown = true;
			showDateTimePicker(v);
		}


		
	};
	private CWDPageItem cwdPageItem;
	private AsbisPageItem asbisPageItem;
	/**
	 * Entry to the timer picker, used by the time fields, the CWD add button and CWD list items.
	 * Which view is passed decides between adding, editing and the plain timer.
	 */
	private  View.OnClickListener myTimerClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			timing = true;
            Countdown = false;
			showDateTimePicker(v);
		}
	};
	/**
	 * On message 1 this redraws the timer fields from the static values, without the leading zero
	 * that refreshTimerUI adds. Every other message is ignored.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mHourTv.setText(String.valueOf(myhour));
				mMinuteTv.setText(String.valueOf(myminute)); 
				mSecondTv.setText(String.valueOf(mysecond));
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, or requestWindowFeature
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.devict_setting_activity);
        mContext = DeviceSettingActivity.this;

        callAlertBut = (ImageView)findViewById(R.id.set_call_alert_btn);

		mHourTv = (TextView) findViewById(R.id.device_setting_four_left_tv);
		mMinuteTv = (TextView) findViewById(R.id.device_setting_four_centre_tv);
        mSecondTv = (TextView) findViewById(R.id.device_setting_right_tv);
		mTimingBtn = (Button) findViewById(R.id.device_setting_three_btn);
		mDownBtn = (Button) findViewById(R.id.device_setting_five_btn);
		countdownHourTv = (TextView) findViewById(R.id.device_setting_sex_left_tv);
		countdownMinuteTv = (TextView) findViewById(R.id.device_setting_sex_centre_tv);
        countdownSecondTv = (TextView) findViewById(R.id.device_setting_sex_right_tv);


		deviceNameText = (TextView) findViewById(R.id.device_setting_two_tv);
        device_setting = (EditText) findViewById(R.id.device_setting_two_et);
		mTimingBtn.setOnClickListener(this);
		mDownBtn.setOnClickListener(this);
		myTimingBtn = (ImageView) findViewById(R.id.Imageviewbutton);
		myDownBtn = (ImageView) findViewById(R.id.downImageviewbutton);
        adduser = (Button)findViewById(R.id.adduser);
        // The add-user button opens the password dialog. It is shown only for a single light whose
        // lockState is not -1, and stays hidden for groups.
        if (!Equipment.isGroup && Equipment.selectLightObject != null) {
            if ( Equipment.selectLightObject.lockState != -1 ) {
                adduser.setVisibility(View.VISIBLE);
            }
        }
        callAlertBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the Boolean stored by setCallAlertButState. Both onCreate branches
                // call that method before the screen can be clicked, so the cast always finds a
                // value.
                boolean isCall = !((Boolean)callAlertBut.getTag()).booleanValue();
                // A single light stores the flag under its own address, while a group writes it
                // through DeviceGroupUtils.
                if ( !Equipment.isGroup )
                    Cache.setLightCallAlertSwitch(mContext,Equipment.selectLightObject.getAddress(),isCall);
                else
                    DeviceGroupUtils.groupWriteIsCall(mContext,isCall);
                setCallAlertButState(isCall);
            }
        });
        adduser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( Equipment.selectLightObject != null ){
                    // Password stored for this light. passwordControl treats null as no password
                    // and then accepts any old-password input.
                    String password= Cache.getLightPassword(mContext, Equipment.selectLightObject.getAddress());
                    passwordControl(password);
                }
            }
        });
		myTimingBtn.setOnClickListener(this);
		myDownBtn.setOnClickListener(this);
        // For a group the name field shows the group names and is disabled. Because onPause
        // renames only when isGroup is false, a group is never renamed from here.
        if ( Equipment.isGroup ) {
            mCurrGroupList = DeviceGroupUtils.getGroupList();
            mCurrKey = Util.getDevicesKey(mCurrGroupList);
            boolean isCall = DeviceGroupUtils.groupIsCall(mContext);
            setCallAlertButState(isCall);
            deviceNameText.setText(R.string.group_name);
            device_setting.setText(LightingActivity.groupNames);
            device_setting.setEnabled(false);
        }else{
            // A single light is keyed by its address, and the field starts with its current name.
            mCurrKey = Equipment.selectLightObject.getAddress();
            boolean isCall = Cache.getLightCallAlertSwitch(mContext,mCurrKey);
            setCallAlertButState(isCall);
            deviceNameText.setText(R.string.device_name);
            device_setting.setText(Equipment.selectLightObject.getDeviceName());
            device_setting.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
                @Override
                public void afterTextChanged(Editable editable) {
                    // The name may take at most 36 bytes in the platform charset, so multibyte
                    // characters count extra. Each setText runs this watcher again and drops one
                    // more final character until the name fits. Example: a paste that reaches 40
                    // single-byte characters is cut back to 36.
                    String str = editable.toString();
                    int strLen=str.getBytes().length;
                    if(strLen>36){
                        int length=str.length()-1;
                        device_setting.setText(str.substring(0,length));
                        device_setting.setSelection(device_setting.length());
                    }
                }
            });
        }

		// The time fields open the timer picker. A stored value is written only when it is
		// nonzero, so a 0 leaves the layout's own text.
		mHourTv.setOnClickListener(myTimerClick);
		if (myhour != 0) {
			mHourTv.setText(new StringBuilder().append(myhour).toString());
		}
		mMinuteTv.setOnClickListener(myTimerClick);
		if (myminute != 0) {
			mMinuteTv.setText(new StringBuilder().append(myminute).toString());
		}
        mSecondTv.setOnClickListener(myTimerClick);
        if (mysecond!= 0) {
            mSecondTv.setText(new StringBuilder().append(mysecond).toString());
        }
        // The countdown fields open the countdown picker instead.
        countdownHourTv.setOnClickListener(myDownClick);
		countdownMinuteTv.setOnClickListener(myDownClick);
		countdownSecondTv.setOnClickListener(myDownClick);

        // Adds this activity to the shared list in Cache.
        Cache.activityList.add(this);
        // CWD hides the plain timer and countdown rows and builds CWDPageItem, which shows the
        // stored timer list. Other customers keep those rows and hide proximity, and they show the
        // call alert only for JD. Only Asbis also builds AsbisPageItem.
        if ( DefaultValue.CURR_CUSTOM == CustomType.CWD ){
            cwdPageItem = new CWDPageItem();
            findViewById(R.id.device_setting_three_rl).setVisibility(View.GONE);
            findViewById(R.id.device_setting_four_rl).setVisibility(View.GONE);
            findViewById(R.id.device_setting_five_rl).setVisibility(View.GONE);
            findViewById(R.id.device_setting_iv_below_time_start_ll).setVisibility(View.GONE);
            findViewById(R.id.device_setting_iv_below_four_rl).setVisibility(View.GONE);
        }else {
            if ( DefaultValue.CURR_CUSTOM != CustomType.JD ) {
                findViewById(R.id.set_call_alert_frame).setVisibility(View.GONE);
            }
            findViewById(R.id.set_proximity_frame).setVisibility(View.GONE);
            findViewById(R.id.device_setting_three_rl).setVisibility(View.VISIBLE);
            findViewById(R.id.device_setting_four_rl).setVisibility(View.VISIBLE);
            findViewById(R.id.device_setting_five_rl).setVisibility(View.VISIBLE);
            findViewById(R.id.device_setting_iv_below_time_start_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.device_setting_iv_below_four_rl).setVisibility(View.VISIBLE);
            if (DefaultValue.CURR_CUSTOM == CustomType.Asbis) {
                asbisPageItem = new AsbisPageItem();
            }
        }
        // These calls come after cwdPageItem is built, because under CWD setDownBtnStyle(false)
        // writes to its countdown text.
        setDownBtnStyle(false);
        setTimingBtnStyle(false);


	}

    /**
     * Running shows the running label in a customer colour on the pressed background. Stopped
     * restores the start label in white on the normal background.
     */
    private void setTimingBtnStyle(boolean isRunning){
        if ( isRunning ){
            mTimingBtn.setText(R.string.runing);
            if ( DefaultValue.CURR_CUSTOM == CustomType.Roscom )
                mTimingBtn.setTextColor(0xFFFF5067);
            else
                mTimingBtn.setTextColor(0xFF46BCD8);
            mTimingBtn.setBackgroundResource(R.drawable.button_over);
        }else{
            mTimingBtn.setText(R.string.start);
            mTimingBtn.setTextColor(0xFFFFFFFF);
            mTimingBtn.setBackgroundResource(R.drawable.button);
        }
    }
    /**
     * Works like setTimingBtnStyle for the countdown button. The exception is CWD, which only
     * swaps the switch image and, when stopped, resets cwdPageItem's countdown text.
     */
    private void setDownBtnStyle(boolean isRunning){
        if ( isRunning ){
            if ( DefaultValue.CURR_CUSTOM == CustomType.CWD ) {
                mDownBtn.setBackgroundResource(R.drawable.settings_on);
            }else {
                mDownBtn.setText(R.string.runing);
                if ( DefaultValue.CURR_CUSTOM == CustomType.Roscom )
                    mDownBtn.setTextColor(0xFFFF5067);
                else
                    mDownBtn.setTextColor(0xFF46BCD8);
                mDownBtn.setBackgroundResource(R.drawable.button_over);
            }
        }else{
            if ( DefaultValue.CURR_CUSTOM == CustomType.CWD ) {
                mDownBtn.setBackgroundResource(R.drawable.settings_off);
                cwdPageItem.countdownExt.setText(R.string.title_2);
            }else {
                mDownBtn.setText(R.string.start);
                mDownBtn.setTextColor(0xFFFFFFFF);
                mDownBtn.setBackgroundResource(R.drawable.button);
            }
        }
    }

    /**
     * Builds a dialog with old and new password fields, both cut to four characters. While the old
     * field is being typed it is checked against password. Confirm checks both fields again and
     * then writes the new password to the light.
     */
    private void passwordControl(final String password)
    {
        LinearLayout linear=(LinearLayout)getLayoutInflater().inflate(R.layout.password,null);
        oldPasswordEdit=(EditText) linear.findViewById(R.id.password_old);
        newPasswordEdit=(EditText) linear.findViewById(R.id.password_new);
        // The new field stays disabled until the afterTextChanged watcher on the old field enables
        // it.
        newPasswordEdit.setEnabled(false);
        oldPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                oldPasswordEdit.setTextColor(getResources().getColor(R.color.black));
                // Input longer than four characters is cut back to four. The setText runs this
                // listener again with four characters, and that run performs the check below.
                if(charSequence.length()>4){
                    oldPasswordEdit.setText(charSequence.subSequence(0,4));
                    oldPasswordEdit.setSelection(4);
                }else if(charSequence.length()==4){
                    String oldPassword=oldPasswordEdit.getText().toString().trim();
                    // Four characters that differ from a stored password turn red and raise an
                    // alert. A null stored password never raises one.
                    if(password!=null&&!password.equals(oldPassword))	{
                        oldPasswordEdit.setTextColor(getResources().getColor(R.color.red));
                        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                        alert.setTitle(R.string.prompt);
                        alert.setMessage(R.string.password_error);
                        alert.setPositiveButton(R.string.queren, null);
                        alert.show();
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // The new-password field is editable only while the old one equals the stored
                // password exactly, or while no password is stored.
                if(password!=null&&!password.equals(editable.toString())){
                    newPasswordEdit.setEnabled(false);
                }else{
                    newPasswordEdit.setEnabled(true);
                }
            }
        });
        newPasswordEdit.addTextChangedListener(new TextWatcher() {
           @Override
           public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
           @Override
           public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
               // Cuts the new password to four characters, the same way as the old field.
               if(charSequence.length()>4){
                   newPasswordEdit.setText(charSequence.subSequence(0,4));
                   newPasswordEdit.setSelection(4);
               }
           }
           @Override
           public void afterTextChanged(Editable editable) {}
        });
        new AlertDialog.Builder(this)
                .setTitle(R.string.password_title)
                .setView(linear)
                .setCancelable(true)
                .setPositiveButton(R.string.password_ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Both checks run again on confirm, because the fields can change after
                        // the watchers ran. A wrong old password is reported first, then a new
                        // password that is not exactly four characters after trimming.
                        String oldPassword = oldPasswordEdit.getText().toString().trim();
                        String newPassword = newPasswordEdit.getText().toString().trim();
                        if(password!=null&&!password.equals(oldPassword)){
                            Toast.makeText(DeviceSettingActivity.this,R.string.password_error,Toast.LENGTH_SHORT).show();
                        }else if(newPassword.length()!=4){
                            Toast.makeText(DeviceSettingActivity.this,R.string.password_length_error,Toast.LENGTH_SHORT).show();
                        }else
                        {
                            // Asbis passes the change to the application object together with the
                            // device name. Other customers write it over the light's Bluetooth
                            // interface, store it in Cache and report success at once.
                            if (DefaultValue.CURR_CUSTOM == CustomType.Asbis) {
                                SmartLightApplication.getInstance().startUpdatePassword(mContext, mCurrKey, newPassword, Equipment.selectLightObject.getDeviceName());
                            }else{
                                SmartLightApplication.getInstance().mBLeService.getOperateInterface(mCurrKey).updatePassword(newPassword);
                                Cache.setLightPassword(mContext, mCurrKey, newPassword);
                                Toast.makeText(mContext, R.string.password_success, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.password_cancel,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

	/**
	 * Returns milliseconds since local midnight, from 0 to 86,399,000, which fits in an int.
	 * Example: 22:00:00 gives (79,200)·1000 = 79,200,000.
	 */
	private int getCurrentTime() {
		// 获取当前时间
		Time time = new Time();
		time.setToNow();

		int hour_tm = time.hour; // 时
		int minute_tm = time.minute; // 分
		int second_tm = time.second; // 秒
		return ((hour_tm * 60 * 60) + (minute_tm * 60) + second_tm)*1000;
	
	
	}

    @Override
	public void onClick(View v) {
		// The same listener is set on mTimingBtn, mDownBtn, myTimingBtn and myDownBtn. Only the
		// two start buttons have cases, so the image buttons fall through to default.
		switch (v.getId()) {
		case R.id.device_setting_three_btn:
            Util.showLog(TAG,"status0:"+switchStatus[0]+",Hour:"+myhour+",minute:"+ myminute+",second:"+mysecond);
			switchTiming();
			break;
		case R.id.device_setting_five_btn:
            // The countdown button toggles. A second press stops the ticks without applying the
            // end state.
            if (isCountdown){
                isCountdown = false;
                setDownBtnStyle(false);
                handler.removeCallbacks(runnable);
            }else{
                isCountdown = true;
                // The end time is in wall-clock seconds: the current second plus
                // mCountdownOverGap. The first tick runs one second later.
                mCountdownOverTime = (System.currentTimeMillis()/ONE_SECOND) + mCountdownOverGap;
                Util.showLog(TAG,"status1:"+switchStatus[1]+",mCountdownOverGap:"+mCountdownOverGap);
                // The first tick runs one second later. With a gap of 0 that tick finds nothing
                // left and at once applies switchStatus[1].
                handler.postDelayed(runnable, ONE_SECOND);
                setDownBtnStyle(true);
            }
			break;
		default:
			break;
		}
	}

    /**
     * Tick period in milliseconds. It is also the divisor that turns currentTimeMillis into
     * seconds.
     */
    private int ONE_SECOND = 1000;
    /**
     * Splits seconds into zero-padded hours, minutes and seconds. Example: 3725 gives 62 min 5 s,
     * then 1 h 2 min, shown as 01, 02, 05. The picker's largest gap, 86,399, shows as 23, 59, 59.
     */
    private void refreshCountdownUI(Long surplus) {
        // A negative value leaves the fields as they were.
        if(surplus >= 0){
            int hour,minute,second;
            hour = 0;
            minute = 0;
            second = surplus.intValue();
            if (second >= 60){
                minute = second/60;
                second = second%60;
            }
            if (minute >= 60) {
                hour = minute/60;
                minute = minute%60;

            }
            if(hour < 10){
                countdownHourTv.setText("0"+hour);
            }else{
                countdownHourTv.setText(new StringBuilder().append(hour).toString());
            }
            if(minute < 10){
                countdownMinuteTv.setText("0"+minute);
            }else{
                countdownMinuteTv.setText(new StringBuilder().append(minute).toString());
            }
            if(second < 10){
                countdownSecondTv.setText("0"+second);
            }else{
                countdownSecondTv.setText(new StringBuilder().append(second).toString());
            }
        }

    }

    /**
     * Pads each static timer value to two digits, so 7 shows as "07" and 15 as "15".
     */
    private void refreshTimerUI() {

        if(myhour < 10){
            mHourTv.setText("0"+String.valueOf(myhour));
        }else{
            mHourTv.setText(String.valueOf(myhour));
        }
        if(myminute < 10){
            mMinuteTv.setText("0"+String.valueOf(myminute));
        }else{
            mMinuteTv.setText(String.valueOf(myminute));
        }
        if(mysecond < 10){
            mSecondTv.setText("0"+String.valueOf(mysecond));
        }else{
            mSecondTv.setText(String.valueOf(mysecond));
        }
    }

	/**
	 * Applies a timer's end state. For OFF, a single light first saves its current colour as its
	 * last colour, and then four zero bytes are sent. For ON, a single light gets its saved last
	 * colour back, and then the colour from getColorByte() is sent.
	 */
	private void timerEndHandler(int status){
		byte[] bt;
        if (status == LightState.OFF.getValue()){
            // This is skipped for a group, so a group keeps no last colour here.
            if ( !Equipment.isGroup ) {
                String lastColor = Cache.getLightColor(mContext,mCurrKey);
                Cache.setLightlastColor(mContext, mCurrKey, lastColor);
            }
			bt = getColorByte(null);
		}else{
            if ( !Equipment.isGroup ) {
                Equipment.selectLightObject.setColor(mContext, Cache.getLightlastColor(mContext, mCurrKey));
            }
			bt = getColorByte();
		}
        // Both paths send through groupWriteColor, for a single light as well as for a group.
        DeviceGroupUtils.groupWriteColor(bt);
	}


	/**
	 * Returns true when the touch lies outside the given EditText.
	 */
	public static boolean isShouldHideInput(View v, MotionEvent event) {
		// A null view or a view that is not an EditText returns false. Otherwise the event's x and
		// y are compared with the view's rectangle, taken in window coordinates from
		// getLocationInWindow.
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			// 获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
            // The bounds are strict, so a touch exactly on an edge counts as outside and returns
            // true.
            return !((event.getX() > left) &&
                    (event.getX() < right) &&
                    (event.getY() > top) &&
                    (event.getY() < bottom));
        }
		return false;
	}

	/**
	 * Returns false when there is no InputMethodManager. Otherwise it returns the result of hiding
	 * the keyboard for the view's window.
	 */
	public static Boolean hideInputMethod(Context context, View v) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm != null && imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    /**
     * With wait below zero, this reads the stored timers for mCurrKey and writes them to the light
     * or to the group. It then waits 1.5 s per timer, cut to whole seconds, or 1 s when there are
     * none. Under CWD it calls itself each second with wait minus one, showing the count on the
     * sync button, until it reaches 0.
     */
    private void syncLightTimer(int wait){
        if (wait < 0){
            Log.v(TAG,"syncLightTimer mCurrKey:"+mCurrKey);
            ArrayList<TimerObject> list = SQLiteDataController.getDeviceTimerList(mCurrKey);
            if ( Equipment.isGroup ){
                SmartLightApplication.getInstance().mBLeService.writeLightTimer(mCurrGroupList, list);
            }else{
                SmartLightApplication.getInstance().mBLeService.writeLightTimer(mCurrKey, list);
            }
            // Example: 3 timers give 4 (4.5 truncated), and 0 timers give 1.
            wait = list.size();
            if (wait > 0){
                wait = (int)(wait*1.5);
            } else wait = 1;
        }
        // Other customers only write and show no wait.
        if (DefaultValue.CURR_CUSTOM == CustomType.CWD) {
            if (wait > 0) {
                cwdPageItem.syncTimerBut.setText(getString(R.string.wait) + (wait) + "s");
                cwdPageItem.syncTimerBut.setTextColor(getResources().getColor(R.color.gainsboro));
                cwdPageItem.syncTimerBut.setEnabled(false);
                // Each step counts down by one. At 0 the button is enabled again with a green
                // background.
                final int count = wait-1;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        syncLightTimer(count);
                    }
                }, ONE_SECOND);
            } else {
                cwdPageItem.syncTimerBut.setText(R.string.timing_sync_but1);
                cwdPageItem.syncTimerBut.setTextColor(getResources().getColor(R.color.status_text));
                cwdPageItem.syncTimerBut.setBackgroundColor(0xFF62BE44);
                cwdPageItem.syncTimerBut.setEnabled(true);
            }
        }
    }

    private void switchTiming() {
        // This toggles the wall-clock timer. Stopping clears isTimming and cancels the Timer.
        if (isTimming){
            isTimming = false;
            mTimer.cancel();
            setTimingBtnStyle(false);
        }else{
            // JD also sends the timer to the light as milliseconds until the target, passing
            // LightState.values() indexed by switchStatus[0].
            if ( DefaultValue.CURR_CUSTOM == CustomType.JD ){
                int setTime_ts = (myhour*60*60 + myminute*60 +mysecond)*1000;
                int currentTime_ts = getCurrentTime();
                int sendtime = setTime_ts-currentTime_ts;
                // A target earlier in the day means tomorrow. Example: target 08:00 is 28,800,000
                // and now 22:00 is 79,200,000. The difference of −50,400,000 plus 86,400,000 gives
                // 36,000,000, ten hours.
                if ( sendtime < 0 ) sendtime += 24*60*60*1000;
                DeviceGroupUtils.groupAddTimer(sendtime,LightState.values()[switchStatus[0]]);
            }
            // A new Timer is built on each start, since a cancelled java.util.Timer cannot take
            // new tasks.
            mTimer=new Timer();
            time = new Time();

            isTimming = true;

            // Ticks start one second after the start and repeat each second on the Timer thread,
            // so every view change goes through runOnUiThread.
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    time.setToNow();
                    if(isTimming){
                        if (DefaultValue.CURR_CUSTOM == CustomType.Asbis) {
                            // Seconds left until the target, wrapped into a day. Example: target
                            // 08:00:00 and now 22:00:00 give −50,400 + 86,400 = 36,000, shown as
                            // 10:00:00. The smallest inner sum is −86,399, so the result is never
                            // negative.
                            int left = ((myhour - time.hour) * 3600 + (myminute - time.minute) * 60 + mysecond - time.second + 86400) % 86400;
                            final String showHour = DateTimeUtil.fillNum(left / 3600);
                            final String showMinute = DateTimeUtil.fillNum(left / 60 % 60);
                            final String showSecond = DateTimeUtil.fillNum(left % 60);
                            final String showValue = showHour + ":" + showMinute + ":" + showSecond;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    asbisPageItem.timerShowValue.setVisibility(View.VISIBLE);
                                    asbisPageItem.timerShowValue.setText(showValue);
                                }
                            });
                        }
                        // The end is found by an exact match of hour, minute and second against
                        // the wall clock on a tick.
                        if (myhour == time.hour && myminute == time.minute && mysecond == time.second) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (DefaultValue.CURR_CUSTOM == CustomType.Asbis) {
                                        asbisPageItem.timerShowValue.setVisibility(View.GONE);
                                    }
                                    setTimingBtnStyle(false);
                                }
                            });
                            // Cleared here, so the next tick cancels the Timer.
                            isTimming = false;
                            // JD does not call timerEndHandler here. Its timer was sent to the
                            // light with groupAddTimer at start.
                            if ( DefaultValue.CURR_CUSTOM != CustomType.JD )
                                timerEndHandler(switchStatus[0]);
                        }
                    }else{
                        // A stop from the UI thread or a finished match ends here on the following
                        // tick.
                        mTimer.cancel();
                    }
                }
            }, 1000, 1000);
            setTimingBtnStyle(true);
        }
    }
	
	

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
		
	}
	
	/**
	 * Sets the end state of the timer (index 0) or the countdown (index 1) and swaps the matching
	 * switch image. A press that matches the current state changes nothing.
	 */
	public void myisOnclick(View view){
	
		switch(view.getId()){
		case R.id.button2://关变成开
            if ( switchStatus[0] == LightState.OFF.getValue()) {
                    switchStatus[0] = LightState.ON.getValue();
                    myTimingBtn.setBackgroundResource(R.drawable.open);
            }
			break;
		case R.id.button3://开变成关
            if ( switchStatus[0] == LightState.ON.getValue()) {
                    switchStatus[0] = LightState.OFF.getValue();
                    myTimingBtn.setBackgroundResource(R.drawable.close);
            }
			break;
			
		case R.id.downbutton2://关变成开
            if ( switchStatus[1] == LightState.OFF.getValue()) {
                    switchStatus[1] = LightState.ON.getValue();
                    myDownBtn.setBackgroundResource(R.drawable.open);
            }
			break;
		case R.id.downbutton3://开变成关
            if ( switchStatus[1] == LightState.ON.getValue()) {
                    switchStatus[1] = LightState.OFF.getValue();
                    myDownBtn.setBackgroundResource(R.drawable.close);
            }
			break;
		
		default :
			break;
		}
		
	
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isTimming is cleared so that a Timer tick already running sees false. Dropping every
		// callback and message on handler stops both the countdown and the sync wait steps.
		isTimming = false;
		if (mTimer != null) mTimer.cancel();
		handler.removeCallbacksAndMessages(null);

	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
        // If DeviceProfilesActivity.isFlash was left set, it is cleared and groupModeFlash(0) is
        // sent before the screen resumes.
        if ( DeviceProfilesActivity.isFlash ){
            DeviceProfilesActivity.isFlash = false;
            DeviceGroupUtils.groupModeFlash(0);
        }
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");

		// Saves the name only for a single light with a non-empty field. The cached name is
		// written even when selectLightObject is null.
		if(!Equipment.isGroup
                &&device_setting.getText().toString().length()>0)
        {
            String new_name = device_setting.getText().toString();
            Cache.setLightName(this, mCurrKey, new_name);
            if( Equipment.selectLightObject == null ) return;
            String device_name = Equipment.selectLightObject.getDeviceName();
            // Only a changed name updates the model and starts UpDeviceNameThread to send it to
            // the light.
            if (!new_name.equals(device_name)) {
                Equipment.selectLightObject.setDeviceName(new_name);
                new UpDeviceNameThread(mContext, new_name,SmartLightApplication.getInstance().mBLeService.getOperateInterface(mCurrKey)).start();
            }
        }
	}
	

	   /**
	    * Uses the selected light's colour, or "FFFFFFFF" when there is no selected object or it
	    * has no colour. That default becomes four 0xFF bytes (-1 each).
	    */
	   public byte[] getColorByte(){
           String deviceColor = null;
           if ( Equipment.selectLightObject != null )
               deviceColor = Equipment.selectLightObject.getColor();
	       return getColorByte(deviceColor!=null?deviceColor:"FFFFFFFF");
	   }
		   /**
		    * Turns eight hex characters into four bytes, two characters each. Example: "12AB34CD"
		    * gives 0x12, 0xAB (-85 as a byte), 0x34, 0xCD. Null or a wrong length gives four zero
		    * bytes. Eight characters that are not hex throw NumberFormatException from parseInt.
		    */
		   public byte[] getColorByte(String color){
		       byte[] bt = new byte[4];
		       if (color==null || color.length() != 8) {
				   color = "00000000";
	           }
	           for (int i = 0; i < 4; i++) {
	               bt[i] = (byte) Integer.parseInt(
	               		color.substring(i * 2, i * 2 + 2), 16);
	           }
		       return bt;
		   }


    /**
     * Shows the on or off image and keeps the Boolean in the tag, where the click listener reads
     * it.
     */
    private void setCallAlertButState(boolean isCall) {
        callAlertBut.setImageResource(isCall ? R.drawable.settings_on : R.drawable.settings_off);
        callAlertBut.setTag(isCall);

    }

    /**
     * Under CWD a pending change shows the change dialog, unless it is already open, and marks the
     * sync button red with its sync text. syncLightTimer later restores the green button. The flag
     * is reset for every customer.
     */
    private void showChangeTimerCheckDialog(){
        if (DefaultValue.CURR_CUSTOM == CustomType.CWD){
            if (isChangeTimer){
                if (!cwdPageItem.mDialog.isShowing()) {
                    cwdPageItem.mDialog.setMsg(R.string.light_timer_change_dialog);
                    cwdPageItem.mDialog.show();
                }
                cwdPageItem.syncTimerBut.setText(R.string.timing_sync_but);
                cwdPageItem.syncTimerBut.setBackgroundColor(0xFFFF0000);
            }
        }
        isChangeTimer = false;
    }

    // ************* 定时器 *****************
    private void showDateTimePicker(View fromView) {
        // The current date and time seed the wheels. For CWD, year, month and day also form the
        // date part of the saved timer.
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar counts months from 0, so 1 is added before the month goes into the date string.
        final int month = calendar.get(Calendar.MONTH) + 1;
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minut =calendar.get(Calendar.MINUTE);
        int second =calendar.get(Calendar.SECOND);
        // CWD uses a styled dialog and shows its title in its own view. Other customers put the
        // title on the dialog itself.
        if (DefaultValue.CURR_CUSTOM == CustomType.CWD) {
            dialog = new Dialog(this,R.style.timerDialog);
        }else{
            dialog = new Dialog(this);
            dialog.setTitle(Countdown ? R.string.title_3 : R.string.title_4);
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.timedrumpicker, null);
        final Button btn_sure = (Button) view.findViewById(R.id.SettingButton);
        Button btn_cancel = (Button) view.findViewById(R.id.cancelButton);

        if (DefaultValue.CURR_CUSTOM == CustomType.CWD){
           cwdPageItem.initDialogView(view);
           cwdPageItem.dialogTitle.setText(Countdown ? R.string.title_3 : R.string.title_4);
           // The radio group writes the ON or OFF state into btn_sure's tag, which the confirm
           // button reads. It is set before the checks below, so checking a button fills the tag.
           cwdPageItem.dialogSwitchGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
               @Override
               public void onCheckedChanged(RadioGroup group, int checkedId) {
                   btn_sure.setTag(checkedId == R.id.timer_dialog_on_rb ? LightState.ON : LightState.OFF);
               }
           });
            cwdPageItem.delayedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    cwdPageItem.set_fade_btn.setBackgroundResource(b ? R.drawable.settings_on : R.drawable.settings_off);
                }
            });
            cwdPageItem.set_light_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cwdPageItem.dialogSwitchGroup.getCheckedRadioButtonId();
                }
            });
            cwdPageItem.set_fade_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The fade button toggles the checkbox, and the checkbox listener then swaps
                    // the fade image.
                    cwdPageItem.delayedCheckBox.setChecked(!cwdPageItem.delayedCheckBox.isChecked());
                }
            });
            // Three cases: the add button starts a new timer set to ON, a view with a TimerObject
            // tag edits that timer, and a countdown from another view starts with ON checked.
            if ( fromView == cwdPageItem.addTimerBut ){
                cwdPageItem.dialogOnBut.setChecked(true);
            }else{
                if ( fromView.getTag() != null ) {
                    final TimerObject timerObj = (TimerObject)fromView.getTag();
                    cwdPageItem.dialogTitle.setText(R.string.title_5);
                    cwdPageItem.dialogDelBut.setVisibility(View.VISIBLE);
                    // Delete removes the row, reloads the list, closes the dialog and marks the
                    // timers as changed.
                    cwdPageItem.dialogDelBut.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SQLiteDataController.delDeviceTimer(timerObj.id);
                            cwdPageItem.timerAdapter.initList();
                            dialog.dismiss();
                            isChangeTimer = true;
                            showChangeTimerCheckDialog();
                        }
                    });

                    // Fills the wheels and switches from the stored timer. The hour is then mapped
                    // to the 12-hour wheel in the timing branch below.
                    Date selectDate = timerObj.getDate();
                    hour = selectDate.getHours();
                    minut = selectDate.getMinutes();
                    second = selectDate.getSeconds();
                    if (timerObj.state == LightState.ON)
                        cwdPageItem.dialogOnBut.setChecked(true);
                    else
                        cwdPageItem.dialogOffBut.setChecked(true);

                    cwdPageItem.delayedCheckBox.setChecked(timerObj.delayed > 0);

                    // Each stored weekday is replayed as a click on its button, which sets that
                    // button's tag for fillWeek to read. Index 0 is Sunday.
                    for (int i = 0; i < timerObj.week.length; i++) {
                        if (timerObj.week[i] == true) {
                            switch (i) {
                                case 0:
                                    cwdPageItem.onClick(cwdPageItem.weekSunBut);
                                    break;
                                case 1:
                                    cwdPageItem.onClick(cwdPageItem.weekMonBut);
                                    break;
                                case 2:
                                    cwdPageItem.onClick(cwdPageItem.weekTueBut);
                                    break;
                                case 3:
                                    cwdPageItem.onClick(cwdPageItem.weekWedBut);
                                    break;
                                case 4:
                                    cwdPageItem.onClick(cwdPageItem.weekThuBut);
                                    break;
                                case 5:
                                    cwdPageItem.onClick(cwdPageItem.weekFriBut);
                                    break;
                                case 6:
                                    cwdPageItem.onClick(cwdPageItem.weekSatBut);
                                    break;
                            }
                        }
                    }

                }else if (Countdown){
                    cwdPageItem.dialogOnBut.setChecked(true);
                }
            }
        }

        // 滚动条
        final WheelView wv_hours = (WheelView) view.findViewById(R.id.hour);
        // All wheels wrap around. The minute wheel always shows 00 to 59.
        wv_hours.setCyclic(true);
        final WheelView wv_mins = (WheelView) view.findViewById(R.id.mins);
        wv_mins.setAdapter(new NumericWheelAdapter(0, 59,"%02d"));
        wv_mins.setCyclic(true);
        final WheelView wv_sen = (WheelView) view.findViewById(R.id.seconds);
        wv_sen.setCyclic(true);
        // Text size is 54, or 70 under CWD, where each wheel shows a single row.
        int TEXT_SIZE = 54;
        if (DefaultValue.CURR_CUSTOM == CustomType.CWD) {
            wv_hours.setVisibleItems(1);
            wv_mins.setVisibleItems(1);
            wv_sen.setVisibleItems(1);
            TEXT_SIZE = 70;
        }

        if (timing) {
//			设置默认显示的时间 日内容
            wv_mins.setCurrentItem(minut);
            if (DefaultValue.CURR_CUSTOM == CustomType.CWD){
                wv_hours.setAdapter(new NumericWheelAdapter(1, 12,"%02d"));
                wv_sen.setAdapter(new WhileAdapter());
                cwdPageItem.secondsTextView.setText("AM/PM");
                cwdPageItem.dialogWeekGroup.setVisibility(View.VISIBLE);
                // This is the inverse of the save mapping: 19 shows as index 6 with PM, 7 as
                // index 6 with AM, 12 as index 11 with PM and 0 as index 11 with AM.
                if (hour >= 12){
                    wv_hours.setCurrentItem((hour + 11) % 12);
                    wv_sen.setCurrentItem(1);
                }else {
                    wv_hours.setCurrentItem((hour + 11) % 12);
                    wv_sen.setCurrentItem(0);
                }

            }else {
                // Outside CWD the timer uses a 0 to 23 hour wheel and a 00 to 59 second wheel,
                // both starting at the current time.
                wv_hours.setAdapter(new NumericWheelAdapter(0, 23));
                wv_sen.setAdapter(new NumericWheelAdapter(0, 59,"%02d"));
                wv_hours.setCurrentItem(hour );
                wv_sen.setCurrentItem(second);
            }
        } else if (Countdown) {

            wv_mins.setCurrentItem(0);
            wv_hours.setCurrentItem(0);
            wv_sen.setCurrentItem(0);

            // The countdown uses 00 to 23 hours and 00 to 59 seconds, so the longest countdown is
            // 23:59:59.
            wv_hours.setAdapter(new NumericWheelAdapter(0, 23,"%02d"));
            wv_sen.setAdapter(new NumericWheelAdapter(0, 59,"%02d"));
            // Under CWD the fade rows are hidden for a countdown.
            if ( DefaultValue.CURR_CUSTOM== CustomType.CWD){
                cwdPageItem.set_fade_frame.setVisibility(View.GONE);
                cwdPageItem.set_fade_frame_gap.setVisibility(View.GONE);
            }
        }
        wv_hours.TEXT_SIZE = TEXT_SIZE;
        wv_mins.TEXT_SIZE = TEXT_SIZE;
        wv_sen.TEXT_SIZE = TEXT_SIZE;
        // Confirm stores the result for the active mode and always closes the dialog.
        btn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Formatting to "00" and parsing back gives the same integer, for example 7 to
                // "07" to 7.
                String option = "00";
                DecimalFormat decimal = new DecimalFormat(option);
                if (Countdown) {
                    downhour = Integer
							   .parseInt(decimal.format(wv_hours.getCurrentItem()));
                    downminute = Integer
							   .parseInt(decimal.format(wv_mins.getCurrentItem()));
                    downsecond = Integer
                            .parseInt(decimal.format(wv_sen.getCurrentItem()));
                    // The gap is in seconds. Example: 1 h 2 min 5 s gives 3600 + 120 + 5 = 3725.
                    // The fields are redrawn, but the countdown starts only from the start button.
                    mCountdownOverGap = (downhour * 60 * 60) + (downminute * 60) + downsecond;
                    refreshCountdownUI(mCountdownOverGap);
					} else if (timing) {
                    if (DefaultValue.CURR_CUSTOM == CustomType.CWD){
                        int _hour = wv_hours.getCurrentItem();
                        String ampm = "00";
                        int ampmInt = wv_sen.getCurrentItem();
                        // Wheel indexes 0 to 11 show 01 to 12, and 12 counts as 0. PM adds 12.
                        // Example: index 6 ("07") gives 7 for AM or 19 for PM, index 11 ("12")
                        // gives 0 for AM or 12 for PM.
                        if (ampmInt > 0){
                            ampm = "01";
                            _hour = (_hour + 1) % 12 + 12;
                        }
                        else _hour = (_hour + 1) % 12;
                        // The string is today's date with the 24-hour time. The seconds part
                        // carries "00" for AM or "01" for PM.
                        String dateTime = year+"-"+DateTimeUtil.fillNum(month)+"-"+DateTimeUtil.fillNum(day)+" "+
                                DateTimeUtil.fillNum(Integer.parseInt(decimal.format(_hour))) +":"+
                              DateTimeUtil.fillNum(Integer.parseInt(decimal.format(wv_mins.getCurrentItem())))+":"+ampm;

                        Log.v(TAG,"selectDateValue:"+dateTime);
                        // A failed conversion leaves 0, so nothing is saved.
                        long time_ts = 0L;
                        try {
                            time_ts = DateTimeUtil.converToSecond(dateTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.v(TAG, "selectDateValue time:" + time_ts);
                        if (time_ts > 0) {
                            // A new timer starts running. It takes the switch state from the tag,
                            // the fade flag as 1 or 0, and the weekday flags.
                            if (fromView == cwdPageItem.addTimerBut) {
                                TimerObject timerObj = new TimerObject();
                                timerObj.time = time_ts;
                                timerObj.isRun = true;
                                timerObj.state = (LightState)btn_sure.getTag();
                                timerObj.delayed = cwdPageItem.delayedCheckBox.isChecked() ? 1 : 0;
                                timerObj.week = cwdPageItem.fillWeek(timerObj.week);
                                timerObj.address = mCurrKey;
                                Log.v(TAG,"addDeviceTimer mCurrKey:"+mCurrKey);
                                // When adding fails and the list already holds TIMER_COUNT_MAX
                                // items, a limit alert is shown. Any other failure is silent.
                                boolean isAdd = SQLiteDataController.addDeviceTimer(timerObj);
                                if (!isAdd) {
                                    if (cwdPageItem.timerAdapter.getCount() >= DefaultValue.TIMER_COUNT_MAX){
                                        String promptMsg = String.format(getString(R.string.title_timing_max_count),Integer.toString(DefaultValue.TIMER_COUNT_MAX));
                                        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                                        alert.setTitle(R.string.prompt);
                                        alert.setMessage(promptMsg);
                                        alert.setPositiveButton(R.string.queren, null);
                                        alert.show();
                                    }
                                }else{
                                    isChangeTimer = true;
                                    showChangeTimerCheckDialog();
                                }
								// The list reloads 500 ms later, whether or not the add worked.
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										cwdPageItem.timerAdapter.initList();
									}
								}, 500);
                            }else  if (fromView.getTag() != null) {
                                // Editing changes the tagged TimerObject in place and writes it
                                // back with updateDeviceTimer.
                                TimerObject timerObj = (TimerObject)fromView.getTag();
                                timerObj.time = time_ts;
                                timerObj.state = (LightState)btn_sure.getTag();
                                timerObj.delayed = cwdPageItem.delayedCheckBox.isChecked() ? 1 : 0;
                                timerObj.week = cwdPageItem.fillWeek(timerObj.week);
                                SQLiteDataController.updateDeviceTimer(timerObj);
                                isChangeTimer = true;
                                showChangeTimerCheckDialog();
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										cwdPageItem.timerAdapter.initList();
									}
								}, 500);
                            }
                        }
                    }else{
                        // Outside CWD the three wheels become the static timer target, which
                        // switchTiming reads when started.
                        myhour = Integer
                               .parseInt(decimal.format(wv_hours.getCurrentItem()));
                        myminute = Integer
                               .parseInt(decimal.format(wv_mins.getCurrentItem()));
                        mysecond = Integer
                                .parseInt(decimal.format(wv_sen.getCurrentItem()));
                        refreshTimerUI();
                    }
                }
                dialog.dismiss();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cancel also redraws the countdown button, whichever picker was open.
                setDownBtnStyle(isCountdown);
            }
        });

        // The content view is set only after every listener and wheel has been set up.
        dialog.setContentView(view);
        dialog.show();

    }

    /**
     * CWD page: a timer list kept in SQLite, its add and sync controls, the proximity switch, and
     * the widgets inside the picker dialog. Week buttons use their tag as a selected flag.
     */
    class CWDPageItem implements View.OnClickListener {
        CWDDialog mDialog = new CWDDialog(DeviceSettingActivity.this);
        {
            // Initializers run in source order, so the timer table is set up before timerAdapter
            // is built below.
            SQLiteOperater.getDbInstance().initDatabas_Timer();
        }
        /**
         * Built with mCurrKey, so it must be created after onCreate has set that key, which is
         * where cwdPageItem is constructed.
         */
        public TimerAdapter timerAdapter = new TimerAdapter(mContext,mCurrKey);
        public TextView countdownExt;
        public ListView timerlistview;
        ImageView addTimerBut;
        public RadioButton dialogOffBut, dialogOnBut;
        public RadioGroup dialogSwitchGroup;
        public TextView secondsTextView,dialogTitle;
        public Button dialogDelBut;
        public LinearLayout dialogWeekGroup;
        Button weekSunBut, weekMonBut, weekTueBut, weekWedBut, weekThuBut, weekFriBut, weekSatBut;
        TextView timerListEmptyText;
        public CheckBox delayedCheckBox;
        Button syncTimerBut;
        public ImageView proximityBut,set_light_btn,set_fade_btn,set_fade_frame_gap;
        public RelativeLayout set_fade_frame;


        /**
         * Shows the CWD section, fills the list from the database and wires its controls. The
         * proximity state is read from Cache for mCurrKey.
         */
        public CWDPageItem() {
            proximityBut = (ImageView) findViewById(R.id.set_proximity_btn);
            findViewById(R.id.device_setting_cwd_ll).setVisibility(View.VISIBLE);
            timerlistview = (ListView) findViewById(R.id.device_setting_cwd_lv);
            addTimerBut = (ImageView) findViewById(R.id.device_setting_cwd_add_iv);
            countdownExt = (TextView) findViewById(R.id.device_setting_cwd_countdown_tv);
            syncTimerBut = (Button) findViewById(R.id.device_setting_cwd_sync_btn);
            timerListEmptyText = (TextView) findViewById(R.id.device_setting_cwd_empty_tv);
            timerAdapter.initList();
            timerlistview.setEmptyView(timerListEmptyText);
            timerlistview.setAdapter(timerAdapter);
            addTimerBut.setOnClickListener(myTimerClick);
            boolean isProximity = Cache.getLightProximitySwitch(mContext,mCurrKey);
            setProximityButState(isProximity);
            countdownExt.setOnClickListener(myDownClick);
            syncTimerBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 asks syncLightTimer to write the timers first and then count the wait
                    // down.
                    syncLightTimer(-1);
                }
            });
            timerListEmptyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addTimerBut.performClick();
                }
            });
            timerlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View convertView, int index, long l) {
                    Log.v(TAG,"timerlistview onItemClick");
                    // A bare view carrying the tapped TimerObject is passed to the timer picker,
                    // which opens it in edit mode because the tag is not null.
                    View timerShowTimeTv = new View(mContext);
                    TimerObject obj = timerAdapter.getItem(index);
                    timerShowTimeTv.setTag(obj);
                    myTimerClick.onClick(timerShowTimeTv);
                }
            });
            timerAdapter.setLightChangeListener(new LightChangeListener() {
                @Override
                public void change(LightState state) {
                    // Changes made from the list rows also mark the timers as needing a sync.
                    isChangeTimer = true;
                    showChangeTimerCheckDialog();
                }
            });
            proximityBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the Boolean tag set by setProximityButState. When on, it sends
                    // LIGHT_AUTOMATIC_OFF_DELAY; when off, it sends 0.
                    boolean isTag = !(Boolean) proximityBut.getTag();
                    Cache.setLightProximitySwitch(mContext, mCurrKey, isTag);
                    setProximityButState(isTag);
                    int autoDelay = 0;
                    if ( isTag ) autoDelay = DefaultValue.LIGHT_AUTOMATIC_OFF_DELAY;
                    DeviceGroupUtils.groupWriteAutomaticSwitch(autoDelay);
                }
            });
        }

        /**
         * Toggles a week button: a null tag becomes true with the selected colour, and a set tag
         * becomes null with the normal colour.
         */
        @Override
        public void onClick(View view) {
            Log.v(TAG,"CWDPageItem onClick");
            if (view.getTag() != null){
                view.setTag(null);
                ((Button)view).setTextColor(getResources().getColor(R.color.equipment_list_item_name));
            }else{
                view.setTag(true);
                ((Button)view).setTextColor(getResources().getColor(R.color.setting_title_name));
            }
        }



        /**
         * Rebinds every dialog field to the newly inflated picker view and makes this object the
         * listener for the seven week buttons.
         */
        public void initDialogView(View view){
            view.findViewById(R.id.timer_dialog_cwd_ll).setVisibility(View.VISIBLE);
            dialogTitle = (TextView) view.findViewById(R.id.timer_dialog_title);
            dialogTitle.setVisibility(View.VISIBLE);
            secondsTextView = (TextView) view.findViewById(R.id.timer_dialog_seconds_tv);
            dialogWeekGroup = (LinearLayout) view.findViewById(R.id.timer_dialog_week_ll);
            weekSunBut = (Button) view.findViewById(R.id.timer_dialog_week_sun);
            weekMonBut = (Button) view.findViewById(R.id.timer_dialog_week_mon);
            weekTueBut = (Button) view.findViewById(R.id.timer_dialog_week_tue);
            weekWedBut = (Button) view.findViewById(R.id.timer_dialog_week_wed);
            weekThuBut = (Button) view.findViewById(R.id.timer_dialog_week_thu);
            weekFriBut = (Button) view.findViewById(R.id.timer_dialog_week_fri);
            weekSatBut = (Button) view.findViewById(R.id.timer_dialog_week_sat);
            dialogSwitchGroup = (RadioGroup) view.findViewById(R.id.timer_dialog_switch_rg);
            dialogOnBut = (RadioButton) view.findViewById(R.id.timer_dialog_on_rb);
            dialogOffBut = (RadioButton) view.findViewById(R.id.timer_dialog_off_rb);
            dialogDelBut = (Button) view.findViewById(R.id.timer_dialog_del_btn);
            delayedCheckBox = (CheckBox) view.findViewById(R.id.timer_dialog_delayed_cb);
            set_light_btn = (ImageView) view.findViewById(R.id.set_light_btn);
            set_fade_btn = (ImageView) view.findViewById(R.id.set_fade_btn);
            set_fade_frame_gap = (ImageView) view.findViewById(R.id.set_fade_frame_gap);
            set_fade_frame = (RelativeLayout) view.findViewById(R.id.set_fade_frame);
            weekSunBut.setOnClickListener(this);
            weekMonBut.setOnClickListener(this);
            weekTueBut.setOnClickListener(this);
            weekWedBut.setOnClickListener(this);
            weekThuBut.setOnClickListener(this);
            weekFriBut.setOnClickListener(this);
            weekSatBut.setOnClickListener(this);
        }


        /**
         * Sets true for each tagged weekday and false for each other, with index 0 as Sunday.
         */
        public boolean[] fillWeek(boolean[] week){
            // Writes into and returns the array passed in, so the timer's own week array changes.
            // It needs at least seven entries.
            week[0] = weekSunBut.getTag() != null;
            week[1] = weekMonBut.getTag() != null;
            week[2] = weekTueBut.getTag() != null;
            week[3] = weekWedBut.getTag() != null;
            week[4] = weekThuBut.getTag() != null;
            week[5] = weekFriBut.getTag() != null;
            week[6] = weekSatBut.getTag() != null;

            return week;
        }





        /**
         * Shows the on or off image and stores the Boolean tag that the proximity listener
         * toggles.
         */
        public void setProximityButState(boolean isProximity){
            proximityBut.setImageResource(isProximity ? R.drawable.settings_on : R.drawable.settings_off);
            proximityBut.setTag(isProximity);
        }

    }

    /**
     * Holds the Asbis text view where the timer task shows hh:mm:ss left and hides it at the end.
     */
    class AsbisPageItem{
        public AsbisPageItem() {
            timerShowValue = (TextView) findViewById(R.id.device_setting_asbis_timer_tv);
        }
        TextView timerShowValue;
    }
}

/*
 * Turns microphone sound into colours for a device group while this screen is in front. On resume
 * a background task reads blocks of 256 samples at 8000 Hz, keeps a volume figure and a threshold
 * flag, runs an FFT, and hands each spectrum to the UI thread, which draws it as bars. A separate
 * timer checks the flag every 500 ms and, while it is set, writes a colour chosen from the volume.
 * Pause stops recording and the timer and writes the gradual change time back; the loop and the
 * close path coordinate through the started flag and the activity lock.
 */
package com.bluetooth.smart.light.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.widget.ImageView;

import com.bluetooth.smart.light.fftpack.RealDoubleFFT;
import com.bluetooth.smart.light.util.DeviceGroupUtils;
import com.smart.light.core.parameter.Cache;
import com.smart.light.core.parameter.DefaultValue;
import com.smart.light.core.symbol.CustomType;
import com.lorrelor.smart.light.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceRhythmActivity extends Activity {
	private static final String TAG = DeviceRhythmActivity.class.getSimpleName();
    private PowerManager.WakeLock mWakeLock;    
    private Timer mTimer;
    /**
     * Sample rate in Hz, used both for the minimum buffer size and for the recorder itself.
     */
    private int frequency = 8000;
	private int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	private RealDoubleFFT transformer;
	/**
	 * Samples per read; it also fixes the FFT size, the bitmap width in pixels and the number of
	 * bars drawn.
	 */
	private int blockSize = 256;
	/**
	 * Volatile because the recording loop tests it on its own thread while lifecycle methods clear
	 * it.
	 */
	private volatile boolean started = false;
	/**
	 * Written by the recording thread and read by the timer thread; true when the latest Volume is
	 * above DefaultValue.RHYTHM_VOLUME_MIN.
	 */
	private boolean IsExceed;
	/**
	 * Passed to setColor by the timer; any value other than 9 or 10 selects the colour branch.
	 */
	private int is = 1;
	private int Volume = 0;
	private Paint paint;
	private ImageView imageView;
	private Bitmap bitmap;
	private Canvas canvas;
	private AudioRecord mAudioRecord;
	private byte[] mDefaultColor;
	/**
	 * Flips on each getRandomNum result below 40, so such low values are raised by 40 only on
	 * every other call, across all channels.
	 */
	private boolean isClose = false;
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.rhythm_activity);
	        imageView = (ImageView) this.findViewById(R.id.SurfaceView01);
			transformer = new RealDoubleFFT(blockSize);
			// 100 pixels tall, matching the bottom row that onProgressUpdate draws bars up from.
			bitmap = Bitmap.createBitmap(blockSize, 100, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			paint = new Paint();
			paint.setStrokeWidth(8);
			if(DefaultValue.CURR_CUSTOM == CustomType.Roscom){
				paint.setColor(Color.parseColor("#ff0000"));
			}else{
				paint.setColor(Color.parseColor("#169edd"));
			}
			imageView.setImageBitmap(bitmap);
			Cache.activityList.add(this);
	 }
	 @Override
	 protected void onResume() {
		 super.onResume();
		 PowerManager pManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		 // Keeps the screen bright while the rhythm runs in the foreground; released in onPause.
		 mWakeLock = pManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
		 mWakeLock.acquire();
		 if(DeviceProfilesActivity.isFlash){
	 	   	DeviceProfilesActivity.isFlash = false;
	 	   	DeviceGroupUtils.groupModeFlash(0);
	 	   }
		 // setColor(9) writes a gradual change time of 0, so each colour shows at once.
		 setColor(9);
		 new RecordAudio().execute();
		 mTimer = new Timer();
		 // Runs on the timer thread: first after 100 ms, then every 500 ms, and sends a colour
		 // only while the flag is set, so quiet periods send nothing.
		 mTimer.schedule(new TimerTask() {
			public void run() {
				if (IsExceed) {
					setColor(is);
				} 
			}
		 }, 100, 500);
		 
		 started = true;
	 }
	 @Override
	protected void onPause() {
		if (mWakeLock != null) {
            mWakeLock.release();
        }
		started = false;
		// Closing under the lock makes the recording loop break at its next read, even if it has
		// already passed the started check.
		closeAudioRecord();
		if (null != mTimer) {
			mTimer.cancel();
			started = false;
		}
		// Writes DefaultValue.LIGHT_GRADUAL_CHANGE_TIME as the gradual time, undoing the 0 set in
		// onResume.
		setColor(10);
		Log.i(TAG, "onPause");
		super.onPause();
	}
	@Override
	protected void onStop() {
		// Calling close again is harmless, because closeAudioRecord does nothing once the field is
		// null.
		started = false;
		closeAudioRecord();
		super.onStop();
		Log.i(TAG, "onStop()");
	}
	 
	 
	 
	 @Override
	 	protected void onDestroy() {
	 		started = false;
	 		closeAudioRecord();
	 		super.onDestroy();
	 		this.finish();
	 	}
	 
	 /**
	  * Called from several lifecycle methods and from the recording thread; nulling the field
	  * makes later calls do nothing and ends the recording loop, which reads under the same lock.
	  */
	 private synchronized void closeAudioRecord(){
		 if (null != mAudioRecord) {
				try {
					mAudioRecord.stop();
					mAudioRecord.release();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				mAudioRecord = null;
			}
	 
	 
	 }
	 
	 private void setColor(int set){
			// 9 and 10 only set the group's gradual change time; every other value writes a 4-byte
			// colour.
			if(set == 9 || set == 10){
				if(set == 10){
					Log.i(TAG, "设置为有呼吸灯模式");
					DeviceGroupUtils.groupWriteGradual(DefaultValue.LIGHT_GRADUAL_CHANGE_TIME);
				}else{
					Log.i(TAG, "设置为没有呼吸灯模式");
					DeviceGroupUtils.groupWriteGradual(0);
				}
			}else{
				Log.i("Volume",""+Volume);
				byte[] color = new byte[4];
				// At 508 or more, only the fourth byte is set, to 255.
				if(Volume >= 508){
					color[0] = 0;
					color[1] = 0;
					color[2] = 0;
					color[3] = (byte)255;
				}else{
					int value1 = Volume;
					int value2 = Volume;
					int value3 = Volume;
					int value4 = Volume;
					// Below 400, the volume band raises one channel's limit to 508; for example,
					// Volume 150 gives value2 = 508 and the other three 150. From 400 to 507, all
					// four use Volume.
					if(Volume < 100){
						value1 = 508;
					}else if(Volume < 200){
						value2 = 508;
					}else if(Volume < 300){
						value3 = 508;
					}else if(Volume < 400){
						value4 = 508;
					}
					// In typeMode 1 the first three bytes come from getRandomNum(0), which gives 0
					// to 19 before any lift of 40.
					if(DeviceMainSettingActivity.typeMode == 1){
						color[0] = (byte)getRandomNum(0);
						color[1] = (byte)getRandomNum(0);
						color[2] = (byte)getRandomNum(0);
						color[3] = (byte)getRandomNum(value4);
						Log.i("aa",""+color[3]);
					}else{
						color[0] = (byte)getRandomNum(value1);
						color[1] = (byte)getRandomNum(value2);
						color[2] = (byte)getRandomNum(value3);
						color[3] = (byte)getRandomNum(value4);
					}
				}
				DeviceGroupUtils.groupWriteColor(color);
			}
		}

	 /**
	  * Returns half of a random point between 38 and length, truncated; length 508 gives 19 to
	  * 253, length 150 gives 19 to 74, and length 0 gives 0 to 19.
	  */
	 private int getRandomNum(int length){
		 int min = 38;
		 Random random = new Random();
		 int s = (int)((min + random.nextDouble() * (length - min))/2);
		 if(s < 40){
			 if(!isClose){
				 s = s + 40;
				 isClose = true;
			 }else{
				 isClose = false;
			 }
		 }
		 return s;
	 }
	 /**
	  * doInBackground runs the read loop off the UI thread, and onProgressUpdate draws each posted
	  * spectrum on it.
	  */
	 private class RecordAudio extends AsyncTask<Void, double[], Void> {
			@Override
			protected Void doInBackground(Void... params) {
				int bufferSize = AudioRecord.getMinBufferSize(frequency,
						channelConfiguration, audioEncoding);
				mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
						channelConfiguration, audioEncoding, bufferSize);
				short[] buffer = new short[blockSize];
				double[] toTransform = new double[blockSize];
				mAudioRecord.startRecording();

				while (started) {
					int bufferResult;
					// Reading under the activity lock stops closeAudioRecord from releasing the
					// recorder mid-read; a null field ends the loop.
					synchronized (DeviceRhythmActivity.this) {
						if (mAudioRecord == null) break;
						bufferResult = mAudioRecord.read(buffer, 0, blockSize);
					}
					long sumOfSquares = 0;
					// Because Volume divides by the full count, its value after the last sample is
					// the block mean; for example, 256 samples of 1000 give 1000000 / 10000 = 100,
					// halved to 50.
					for (int i = 0; i < bufferResult; i++) {
						// Scales signed 16-bit samples to about -1..1.
						toTransform[i] = buffer[i] / 32767.0;
						sumOfSquares += buffer[i] * buffer[i];
						// scaled mean energy of the samples so far, halved
						Volume = Math.abs((int)((float) sumOfSquares / (float) bufferResult)/10000)>>1;
						if(Volume>DefaultValue.RHYTHM_VOLUME_MIN){
							IsExceed = true;
						}else{
							IsExceed = false;
						}
					}
					transformer.ft(toTransform);
					// A clone is posted because the next read overwrites toTransform while the UI
					// thread may still be drawing it.
					publishProgress(toTransform.clone());
				}
				closeAudioRecord();
				return null;
			}

			@Override
			protected void onProgressUpdate(double[]... toTransform) {
				super.onProgressUpdate(toTransform);
				 // Fills the whole bitmap first, erasing the previous frame.
				 canvas.drawColor(Color.parseColor("#F0FFFF"));
				 for (int i = 0; i < toTransform[0].length; i++) {
					int x = i;
					// Each coefficient times 10 sets the bar height above the bottom row; a
					// coefficient of 3 draws from y 70 to 100.
					int downy = (int) (100 - (toTransform[0][i] * 10));
					int upy = 100;
					canvas.drawLine(x, downy, x, upy, paint);
				 }
				 // The bitmap was changed in place, so the view is invalidated to redraw it.
				 imageView.invalidate();
			}
		}
}

/*
 * Lets the user pick a light colour and brightness, then writes four colour bytes through
 * DeviceGroupUtils.groupWriteColor. A touch on the wheel image is mapped from view coordinates to
 * a bitmap pixel. That pixel's red, green and blue, with the seek bar progress as w, are kept in
 * the fields r, g, b and w. changePaintHandler previews them as a filled circle, and
 * changeColorHandler sends them when a touch lifts, a bar is released or a step button is pressed.
 * When DeviceMainSettingActivity.typeMode is 1, only the fourth byte is set, from a brightness
 * bar, and the wheel ignores touches. A picture picked from a content chooser can replace the
 * wheel as the sampling source until the back button restores it.
 */
package com.bluetooth.smart.light.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bluetooth.smart.light.util.DeviceGroupUtils;
import com.bluetooth.smart.light.widget.CWDVerticalSeekBar;
import com.smart.light.core.model.LightObject;
import com.smart.light.core.parameter.Cache;
import com.smart.light.core.parameter.DefaultValue;
import com.smart.light.core.symbol.CustomType;
import com.smart.light.core.utils.Util;
import com.lorrelor.smart.light.R;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class DeviceColorActivity extends Activity implements OnClickListener {
	private String TAG = DeviceColorActivity.class.getSimpleName();
	private LinearLayout mColorSeekBarFrame,mWhiteSeekBarFrame;
	private ImageView colorWheelView, selectColor,Digital_camera_ImageView;

	/**
	 * Frees the bitmap's pixel memory unless it is null or already recycled; an
	 * IllegalArgumentException is only logged. onActivityResult calls it when scaling a picked
	 * picture fails.
	 */
	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			try {
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	private ImageView leftDiaphaneity, rightDiaphaneity;
	private Button backColorWheelBut;
	private SeekBar SetDiaphaneity;
	/**
	 * Floor that changeColorHandler gives the strongest channel when a nonzero w scales all three
	 * channels below it.
	 */
	private int miniProgress = 38;
	private int maxProgress = 255;
	private CWDVerticalSeekBar mWhiteSeekBar;
	/**
	 * Set in initView when a single light's colour equals LightObject.CLOSE_COLOR. The first send
	 * with w above zero then calls open on the light and takes its colour bytes as r, g and b.
	 */
	private boolean isAddDefaultColor = false;
	/**
	 * True while a picked picture is shown. onResume then skips resetting the wheel once and
	 * clears the flag.
	 */
	private boolean isSelectImage;
	private Bitmap mBitmap;
	/**
	 * Pixel size of mBitmap, used by the touch mapping. onPause zeroes both until the wheel or a
	 * picture is loaded again.
	 */
	int mBitmapWidth = 0;
	int mBitmapHeight = 0;
	private Paint mPaint;
	private Canvas canvas;
	private RectF mRectangle;
	/**
	 * Values range from 0 to 255 when set from pixels, bars or unsigned colour bytes; w goes into
	 * the fourth sent byte.
	 */
	private int r = 0, g = 0, b = 0, w = 0;

	/**
	 * Set true in onResume when the device kind reads 16, which selects the second wheel drawable.
	 */
	private boolean colorMode = false;

	/**
	 * onActivityResult compares NONE with the result code; 0 is also the value of
	 * Activity.RESULT_CANCELED.
	 */
	public static final int NONE = 0;
	public static final int PHOTOHRAPH = 1;
	public static final int PHOTOZOOM = 2;
	public static final int PHOTORESOULT = 3;
	public static final String IMAGE_UNSPECIFIED = "image/*";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.color_activity);
		initView();
	}

	private void initView() {
		mColorSeekBarFrame = (LinearLayout) findViewById(R.id.color_four_rl);
		colorWheelView = (ImageView) findViewById(R.id.color_three_rl_iv);
		selectColor = (ImageView) findViewById(R.id.color_two_rl_iv);
		leftDiaphaneity = (ImageView) findViewById(R.id.color_four_rl_left_iv);
		rightDiaphaneity = (ImageView) findViewById(R.id.color_four_rl_right_iv);
		backColorWheelBut = (Button) findViewById(R.id.backColorWheelBut);
		SetDiaphaneity = (SeekBar) findViewById(R.id.color_four_rl_center_sb);
		SetDiaphaneity.setMax(maxProgress);
		SetDiaphaneity.setProgress(maxProgress);
		SetDiaphaneity.setOnSeekBarChangeListener(mSeekBarChangeListener);
		Digital_camera_ImageView = (ImageView) findViewById(R.id.about_one_left_iv);
		// The picture button is hidden for the CWD custom type or when typeMode is 1.
		if(DefaultValue.CURR_CUSTOM == CustomType.CWD || DeviceMainSettingActivity.typeMode == 1){
			Digital_camera_ImageView.setVisibility(View.GONE);
		}else{
			Digital_camera_ImageView.setVisibility(View.VISIBLE);
		}
		Digital_camera_ImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for any image type; the chosen content arrives in onActivityResult under
				// PHOTOZOOM.
				Intent i = new Intent(
						Intent.ACTION_GET_CONTENT, null);
				i.setType(IMAGE_UNSPECIFIED);
				i.putExtra("noFaceDetection", true);
				startActivityForResult(i, PHOTOZOOM);
			}
		});

		backColorWheelBut.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Drops the picked picture and the selection flag before the default wheel is
				// loaded again.
				if (isSelectImage) {
					isSelectImage = false;
				}
				colorWheelView.setImageDrawable(null);

				initColorWheelView();

			}
		});

		Cache.activityList.add(this);

		TextView pageTitle = (TextView) findViewById(R.id.color_one_center_tv);
		pageTitle.setText(R.string.colorAndBrightness);

		// Only a single light, outside typeMode 1, whose colour equals CLOSE_COLOR sets the flag.
		if (!Equipment.isGroup && DeviceMainSettingActivity.typeMode != 1 && Equipment.selectLightObject != null
				&& LightObject.CLOSE_COLOR.equals(Equipment.selectLightObject.getColor())) {
			isAddDefaultColor = true;
		}

		if (DeviceMainSettingActivity.typeMode != 1) {
			colorWheelView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					int x = (int) event.getX();
					int y = (int) event.getY();

					// get colorWheelView width,height
					int viewWidth = colorWheelView.getWidth();
					int viewHeight = colorWheelView.getHeight();

					// get scale rate
					Matrix m = colorWheelView.getImageMatrix();
					// Matrix.getValues needs at least nine slots; the scale entries give the drawn
					// size of the bitmap.
					float scale[] = new float[10];
					m.getValues(scale);
					float scale_x = scale[Matrix.MSCALE_X];
					float scale_y = scale[Matrix.MSCALE_Y];

					Log.d(TAG, "scale_X = " + scale_x + ", scale_Y = " + scale_y);

					// get bitmap width,height
					int bitWidth = (int) (mBitmapWidth * scale_x);
					int bitHeight = (int) (mBitmapHeight * scale_y);

					// Removes the centring offset on one axis only. For example, a 1080 by 1200
					// view with a 500 by 500 bitmap at scale 2 draws 1000 by 1000. The first
					// branch runs, so a touch at (540, 700) becomes (540, 600), and x is not
					// shifted.
					if (viewHeight > bitHeight) {
						// padding top,bottom
						y = y - (viewHeight / 2 - bitHeight / 2);
					} else if (viewWidth > bitWidth) {
						// padding left,right
						x = x - (viewWidth / 2 - bitWidth / 2);
					} else {
						y = y - (viewHeight / 2 - bitHeight / 2);
					}

					// Converts back to bitmap pixels. In that example the factor is 0.5, so the
					// touch becomes (270, 300).
					x = (int) ((mBitmapWidth / (float) bitWidth) * x);

					y = (int) ((mBitmapHeight / (float) bitHeight) * y);

					// Touches outside the bitmap, and pure black pixels below, are treated as
					// white.
					if (x < 0 || y < 0 || x >= mBitmapWidth || y >= mBitmapHeight) {
						r = 255;
						g = 255;
						b = 255;
					} else {

						int color = mBitmap.getPixel(x, y);

						r = Color.red(color);
						g = Color.green(color);
						b = Color.blue(color);

						if (r == 0 && g == 0 && b == 0) {
							r = 255;
							g = 255;
							b = 255;
						}
					}

					// The preview follows every move; a colour is sent only when the finger lifts.
					w = SetDiaphaneity.getProgress();

					changePaintHandler();

					if (event.getAction() == MotionEvent.ACTION_UP) {
						changeColorHandler();
					}
					return true;
				}
			});
		}else{
			// In typeMode 1 the CWD type shows the vertical white bar instead of the wheel. Other
			// types show the colorlight image centred, and the colour preview is hidden.
			pageTitle.setText(R.string.brightness);
				if(DefaultValue.CURR_CUSTOM == CustomType.CWD){
					mWhiteSeekBarFrame = (LinearLayout) findViewById(R.id.color_white_ll);
					mWhiteSeekBar = (CWDVerticalSeekBar) findViewById(R.id.color_white_ll_sb);
					colorWheelView.setVisibility(View.GONE);
					mColorSeekBarFrame.setVisibility(View.GONE);
					mWhiteSeekBarFrame.setVisibility(View.VISIBLE);
					mWhiteSeekBar.setMax(maxProgress);
					mWhiteSeekBar.setProgress(maxProgress);
					mWhiteSeekBar.setOnProgressChangeListener(mSeekBarChangeListener);
				}else{
					colorWheelView.setBackgroundResource(R.drawable.colorlight);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1,-1);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					colorWheelView.setLayoutParams(params);
					colorWheelView.setScaleType(ScaleType.CENTER_INSIDE);
				}
				
			selectColor.setVisibility(View.GONE);
		}

		// The preview is a 100 by 100 bitmap shown by selectColor and drawn through canvas;
		// changePaintHandler redraws it.
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mRectangle = new RectF(1, 1, 100, 100);
		Bitmap rectBitmap = Bitmap.createBitmap(100, 100, Config.ARGB_8888);
		canvas = new Canvas(rectBitmap);
		selectColor.setImageBitmap(rectBitmap);

		leftDiaphaneity.setOnClickListener(this);
		rightDiaphaneity.setOnClickListener(this);

	}

	/**
	 * Shared by both bars: every change updates w and the preview, and release sends the colour.
	 */
	private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			w = seekBar.getProgress();
			Util.showLog(TAG, "SeekBar --> onProgressChanged " + w);
			changePaintHandler();
		}
		public void onStartTrackingTouch(SeekBar seekBar) {

		}
		public void onStopTrackingTouch(SeekBar seekBar) {
			w = seekBar.getProgress();
			Util.showLog(TAG, "SeekBar --> onStopTrackingTouch "+ w);
			changeColorHandler();
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
		
		// After the chooser returns with a picture, the picture is kept once. Otherwise the mode
		// is chosen, the wheel reloads and the light's stored colour is applied. A single light
		// with no selection shows a toast and finishes.
		if (isSelectImage) {
			isSelectImage = false;
		} else {
			
			if(Equipment.isGroup){
				colorMode = false;
			}else{
				if(Equipment.selectLightObject != null){
					String address = Equipment.selectLightObject.getAddress();
					int deviceKind = Cache.getDeviceKind(this, address);
					if (deviceKind == 16) {
						colorMode = true;
					}
				}else{
					Toast.makeText(this, String.format(getString(R.string.disconnect_device), ""), Toast.LENGTH_SHORT).show();
					this.finish();
				}
			}
			
			Log.v(TAG, "initColorWheelView");
			initColorWheelView();
			initSelectColor();
		}

	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
		
		// Zeroed so no touch maps onto stale sizes until initColorWheelView or a new picture sets
		// them.
		mBitmapWidth = 0;
		mBitmapHeight = 0;
		if (isSelectImage) {
			isSelectImage = false;
		}

	}

	@Override
	protected void onRestart() {
		Log.i(TAG, "--------onRestart");
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "--------onDestroy");
		
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(TAG, "--------onNewIntent");
		// The alpha of 0 makes the background fully transparent.
		selectColor.setBackgroundColor(Color.argb(0, 70, 188, 216));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult " + requestCode);
		// A cancelled chooser or missing data restores the wheel and the light's current colour.
		if (resultCode == NONE || data == null) {
			initColorWheelView();
			initSelectColor();
			return;
		}
		Bitmap bitmap = null;
		// 读取相册图片
		if (requestCode == PHOTOZOOM) {
			Uri uri = data.getData();
			if (uri != null) {
				try {
					// Decoded with power-of-two sampling so that neither side stays above twice
					// 1000.
					bitmap = safeDecodeStream(uri, 1000, 1000);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		try {
			// Fits the longer side to 1000 and keeps the aspect ratio. For example, 1600 by 1200
			// becomes 1000 by 750; a square becomes 1000 by 1000.
			if (bitmap != null && (bitmap.getWidth() > 1000 || bitmap.getHeight() > 1000)) {
				int width = 0, height = 0;
				if (bitmap.getWidth() > bitmap.getHeight()) {
					width = 1000;
					height = (int) (((float) bitmap.getHeight() / (float) bitmap.getWidth()) * 1000f);
				} else if (bitmap.getHeight() > bitmap.getWidth()) {
					width = (int) (((float) bitmap.getWidth() / (float) bitmap.getHeight()) * 1000f);
					height = 1000;
				} else {
					width = 1000;
					height = 1000;
				}
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
			}
		} catch (Exception e) {
			// On failure the view keeps whatever it showed before.
			recycleBitmap(bitmap);
			return;
		}

		if (bitmap != null) {
			isSelectImage = true;
			colorWheelView.setImageBitmap(bitmap);

			backColorWheelBut.setVisibility(View.VISIBLE);

			// Reads the bitmap back from the view so that touch sampling uses the picture and its
			// size.
			BitmapDrawable bd = (BitmapDrawable) colorWheelView.getDrawable();
			mBitmap = bd.getBitmap();
			mBitmapWidth = mBitmap.getWidth();
			mBitmapHeight = mBitmap.getHeight();
			Log.i(TAG, "width:" + mBitmapWidth + "height:" + mBitmapHeight);
		} else {
			initColorWheelView();
			initSelectColor();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == leftDiaphaneity) {
			int progress = SetDiaphaneity.getProgress();

			// Each step button moves the bar by 20, clamped to 0 to 255, and sends at once. For
			// example, 250 becomes 255 and 15 becomes 0.
			SetDiaphaneity.setProgress(progress >= 20 ?  (progress-20) : 0);
			w = SetDiaphaneity.getProgress();
			
			changeColorHandler();
		} else if (v == rightDiaphaneity) {
			
			int progress = SetDiaphaneity.getProgress();
			
			SetDiaphaneity.setProgress(progress <= 235 ?  (progress+20) : 255);
			w = SetDiaphaneity.getProgress();
		
			changeColorHandler();
		}
	}

	private void initColorWheelView() {

		// Only typeMode 0 or 0x10 loads a sampled wheel bitmap. Other modes show colorlight and
		// leave mBitmap and its sizes unchanged.
		if (DeviceMainSettingActivity.typeMode == 0 || DeviceMainSettingActivity.typeMode == 0x10) {

			if (colorMode) {
				colorWheelView.setImageResource(R.drawable.color_getcolor_bg_2);
			} else {
				colorWheelView.setImageResource(R.drawable.color_getcolor_bg);
			}
			BitmapDrawable bd = (BitmapDrawable) colorWheelView.getDrawable();
			mBitmap = bd.getBitmap();
			mBitmapWidth = mBitmap.getWidth();
			mBitmapHeight = mBitmap.getHeight();
			Log.i(TAG, "initColorWheelView width:" + mBitmapWidth + ",height:" + mBitmapHeight);
		} else {
			colorWheelView.setImageResource(R.drawable.colorlight);
		}
		colorWheelView.setVisibility(View.VISIBLE);

		backColorWheelBut.setVisibility(View.GONE);
	}

	private void initSelectColor() {
		// Groups, and a missing selection, keep the current fields.
		if(Equipment.isGroup) return;
		if(Equipment.selectLightObject == null) return;
		Util.showLog(TAG, "initSelectColor:" + Equipment.selectLightObject.getColor()+", typeMode:"+DeviceMainSettingActivity.typeMode);
		byte[] color = Equipment.selectLightObject.getColorByte();
		if (DeviceMainSettingActivity.typeMode == 1) {
			// The fourth byte is masked to read as unsigned and goes to the white bar when it
			// exists, otherwise to the main bar.
			w =(color[3]&0xFF) ;
			
			if(mWhiteSeekBar != null){
				mWhiteSeekBar.setProgress(w);
			}else if(SetDiaphaneity != null){
				SetDiaphaneity.setProgress(w);
			}
			Log.d(TAG, "initSelectColor " + w);
		} else {
			// Masks with 0xFF so each channel reads as unsigned, from 0 to 255.
			r = color[0] & 0xFF;
			g = color[1] & 0xFF;
			b = color[2] & 0xFF;

			// Colour mode starts at full w. For CLOSE_COLOR, setProgress(0) notifies
			// mSeekBarChangeListener if the bar was above 0, which sets w to 0.
			w = 255;

			if (Equipment.selectLightObject.getColor().equals(LightObject.CLOSE_COLOR)) {
				SetDiaphaneity.setProgress(0);
			}
		}
		// Previews first, then sends the stored colour back out.
		changePaintHandler();
		changeColorHandler();
	}

	private void changePaintHandler() {

		if (DeviceMainSettingActivity.typeMode == 1) {
			// In typeMode 1 the preview is white, with w as its alpha.
			mPaint.setColor(Color.argb(w, 255, 255, 255));

		} else {

			int rgbw = Color.argb(w, r, g, b);
			mPaint.setColor(rgbw);
		}
		// Clears the bitmap first, so a lower alpha is not drawn over the previous oval.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.drawOval(mRectangle, mPaint);// 绘制圆形
		selectColor.invalidate();

		Util.showLog(TAG, "change Paint r:" + r+",G:"+g+",b:"+b+",w:"+w);

	}
	

	private void changeColorHandler() {

		// A pending flash state is cleared with groupModeFlash(0) before the colour is written.
		if (DeviceProfilesActivity.isFlash) {
			DeviceProfilesActivity.isFlash = false;
			DeviceGroupUtils.groupModeFlash(0);
		}

		if (isAddDefaultColor && w > 0) {
			isAddDefaultColor = false;
			Equipment.selectLightObject.open(this);
			byte[] openColor = Equipment.selectLightObject.getColorByte();
			r = openColor[0] & 0xFF;
			g = openColor[1] & 0xFF;
			b = openColor[2] & 0xFF;
		}

		byte[] color = new byte[4];
		if (DeviceMainSettingActivity.typeMode == 1) {
			// Clamps w to 0 to 255 and lifts 6 to 39 up to 40, while 0 to 5 stay as they are. For
			// example, 20 is sent as 40.
			if (w > 255) {
				w = 255;
			} else if (w < 0) {
				w = 0;
			} else if (w > 5 && w < 40) {
				w = 40;
			}
			
			color[0] = 0;
			color[1] = 0;
			color[2] = 0;
			color[3] = (byte) w;
		} else {

			// Pure white is sent unscaled; its brightness travels only in the fourth byte.
			if (r == 255 && g == 255 && b == 255) {
				color[0] = (byte) r;
				color[1] = (byte) g;
				color[2] = (byte) b;
			} else {
				// Scales each channel by w/255. For example, r 200, g 60, b 20 with w 25 give trim
				// about 0.098 and channels 19, 5 and 1. All three are below 38 and red is largest,
				// so the bytes sent are 38, 5, 1 and 25.
				float trim = (float) w / 255;
				Util.showLog(TAG, "change trim:" + trim);
				int changeR = (int) (r * trim);
				int changeG = (int) (g * trim);
				int changeB = (int) (b * trim);
				
				if(w>0 && changeR < miniProgress && changeG < miniProgress && changeB < miniProgress){
					if(changeR>changeG){
						if(changeR>changeB){
							changeR = miniProgress;
						}else{
							changeB = miniProgress;
						}
					}else{
						if(changeG>changeB){
							changeG = miniProgress;
						}else{
							changeB = miniProgress;
						}
					}
				}
				
				color[0] = (byte) changeR;
				color[1] = (byte) changeG;
				color[2] = (byte) changeB;
				
				Util.showLog(TAG, "change color r:" + changeR+",G:"+changeG+",b:"+changeB+",w:"+w);

			}
			
			// The byte cast keeps the low eight bits, so 255 becomes -1 with the same bits.
			color[3] = (byte) w;

		}
		Util.showLog(TAG, "select color r:" + r+",G:"+g+",b:"+b+",w:"+w);
		// When the write reports failure, only a toast is shown; the fields keep the new colour.
		if(!DeviceGroupUtils.groupWriteColor(color)){
			Toast.makeText(this, String.format(getString(R.string.disconnect_device), ""), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Reads only the bounds first, then halves both sides while each stays at least the target.
	 * For example, 4000 by 3000 with target 1000 gives sample size 2 and a 2000 by 1500 decode.
	 * The stream is opened twice because the bounds pass consumes it, and a FileNotFoundException
	 * from either open reaches the caller.
	 */
	protected Bitmap safeDecodeStream(Uri uri, int w, int h) throws FileNotFoundException {
		int s = 1;

		BitmapFactory.Options opts = new BitmapFactory.Options();

		ContentResolver resolver = getContentResolver();

		if (w > 0 || h > 0) {
			opts.inJustDecodeBounds = true;
			InputStream in = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(new BufferedInputStream(in, 16 * 1024), null, opts);
			closeStream(in);
			int w2 = opts.outWidth;
			int h2 = opts.outHeight;
			while (true) {
				if ((w <= 0 || w2 / 2 >= w) && (h <= 0 || h2 / 2 >= h)) {
					w2 /= 2;
					h2 /= 2;
					s *= 2;
				} else {
					break;
				}
			}
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = s;
		InputStream in = resolver.openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in, 16 * 1024), null, opts);
		closeStream(in);
		return bitmap;
	}

	/**
	 * An IOException on close is only logged.
	 */
	private static void closeStream(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}

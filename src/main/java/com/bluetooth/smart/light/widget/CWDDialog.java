/*
 * Shows a message dialog from the cwd_dialog layout, 260 dip wide and as tall as its content;
 * setMsg sets its text by resource id.
 */
package com.bluetooth.smart.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.smart.light.core.utils.SystemUtil;
import com.lorrelor.smart.light.R;

public class CWDDialog extends Dialog implements View.OnClickListener{

	private Context mContext;
	private View mView;
	private PageItem mPageItem;

	public CWDDialog(Context context) {
		super(context,R.style.timerDialog);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mContext = context;
		mView = inflater.inflate(R.layout.cwd_dialog, null);
		// PageItem looks its views up in mView, so it must be built after the inflate above.
		mPageItem = new PageItem();
		mPageItem.closeBut.setOnClickListener(this);

		// dip2px turns the 260 dip width into pixels for this screen's density.
		setContentView(mView,new ViewGroup.LayoutParams(SystemUtil.dip2px(mContext, 260), ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	@Override
	public void onClick(View view) {
		view.getId();
	}

	class PageItem{
		TextView msgTextView;
		Button closeBut;
		public PageItem() {
			msgTextView = (TextView) mView.findViewById(R.id.cwd_dialog_msg_tv);
			closeBut = (Button) mView.findViewById(R.id.cwd_dialog_close_btn);
		}
	}
	public void setMsg(int resId){
		mPageItem.msgTextView.setText(resId);
	}
}

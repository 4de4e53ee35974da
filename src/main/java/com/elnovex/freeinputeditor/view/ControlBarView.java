/*
 * Provides a bar of punctuation, space, backspace, enter and input-method buttons that report to
 * an InputResultListener, either as text to insert or as an integer control code. Comma, period,
 * question mark and input-method buttons go through onClick. Space, back and enter use a touch
 * listener that starts a repeat loop on press: RepeateHandler runs performRepeateAction at once
 * and then every 150 ms while mIsStart is true, and release or cancel stops it. pressedViewId,
 * written on every touch, tells the loop which key to repeat.
 */
package com.elnovex.freeinputeditor.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.elnovex.freeinputeditor.R;

import java.lang.ref.WeakReference;

public class ControlBarView extends LinearLayout implements View.OnClickListener{
	
	public static final int OPERN_SYMBOL_PANEL = 1;
	public static final int SYMBOL_BACK_ACTION = 2;
	public static final int SYMBOL_INPUT_METHOD_ACTION = 3;
	public static final String SYMBOL_COMMA = "\uff0c";
	public static final String SYMBOL_PERIOD = "\u3002";
	public static final String SYMBOL_QUESTION = "\uff1f";
	public static final String SYMBOL_SPACE = "\u3000";
	public static final String SYMBOL_ENTER = "\n";
	
	public static final String ACTION_REPEAT = "KeyFunc:repeat";
	/**
	 * Guards the repeat loop. startRepeatAction only posts when it is false, and handleMessage
	 * only re-posts while it is true.
	 */
	public boolean mIsStart = false; // 判断是否开始连续事件
	private static final int REPEAT_ACTION_WHAT = 1;
	/**
	 * Static, so it is shared by every ControlBarView instance, and the last touched key wins.
	 */
	private static int pressedViewId = 0;
	public interface InputResultListener{
		public void inputTextResult(String text);
		public void inputControlResult(int action);
	}
	
	public RepeateHandler mRepeateHandler ;
	private Context context;
	private InputResultListener inputListener;
	
	public ControlBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	public ControlBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ControlBarView(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context){
		this.context = context;
		View view = LayoutInflater.from(getContext()).inflate(R.layout.control_bar_view, null);
		this.addView(view,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		view.findViewById(R.id.comma_btn).setOnClickListener(this);
		view.findViewById(R.id.period_btn).setOnClickListener(this);
		view.findViewById(R.id.input_method_btn).setOnClickListener(this);
		// The question-mark button is shown and wired only when the show_question_mark boolean
		// resource is true; otherwise it takes no space.
		boolean show_question_mark = this.getResources().getBoolean(R.bool.show_question_mark);
		View questionMarkBtn = view.findViewById(R.id.question_mark_btn);
		if(show_question_mark) {
			questionMarkBtn.setVisibility(View.VISIBLE);
			questionMarkBtn.setOnClickListener(this);
		} else {
			questionMarkBtn.setVisibility(View.GONE);
		}
		
		view.findViewById(R.id.space_btn).setOnTouchListener(touchListener);
		view.findViewById(R.id.back_btn).setOnTouchListener(touchListener);
		view.findViewById(R.id.enter_btn).setOnTouchListener(touchListener);
		mRepeateHandler = new RepeateHandler(this) ;
	}
	
	public void setInputResultListener(InputResultListener listener){
		this.inputListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Taps are ignored until setInputResultListener has been called.
		if(this.inputListener == null){
			return ;
		}
		int id = v.getId();
		if(id == R.id.comma_btn){
			inputListener.inputTextResult(SYMBOL_COMMA);
		}else if(id == R.id.period_btn){
			inputListener.inputTextResult(SYMBOL_PERIOD);			
		}else if(id == R.id.question_mark_btn) {
			inputListener.inputTextResult(SYMBOL_QUESTION);
		}else if(id == R.id.space_btn){
			inputListener.inputTextResult(SYMBOL_SPACE);	
		}else if(id == R.id.back_btn){
			inputListener.inputControlResult(SYMBOL_BACK_ACTION);	
		}else if(id == R.id.enter_btn){
			inputListener.inputTextResult(SYMBOL_ENTER);	
		}else if(id == R.id.input_method_btn){
			inputListener.inputControlResult(SYMBOL_INPUT_METHOD_ACTION);	
		}
	}
	
	private OnTouchListener touchListener = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Recorded for every touch event, before the action is checked, so the repeat loop
			// always reads the most recently touched key.
			pressedViewId = v.getId() ;
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN :
					startRepeatAction() ;
					break;
				case MotionEvent.ACTION_UP :
				case MotionEvent.ACTION_CANCEL :
					stopRepeatAction() ;
					break;
				default :
					break;
			}
			// Returning false leaves the event unconsumed, so the button's own default touch
			// handling still runs.
			return false;
		}
	};
	
	public void performRepeateAction()
	{
		// Exceptions from the listener are printed and swallowed, so handleMessage still re-posts
		// and the repeat loop keeps running.
		try {
			if(this.inputListener == null){
				return ;
			}	
			if (pressedViewId == R.id.space_btn) {
			inputListener.inputTextResult(SYMBOL_SPACE);
			} else if(pressedViewId == R.id.back_btn){
				inputListener.inputControlResult(SYMBOL_BACK_ACTION) ;
			}else if(pressedViewId == R.id.enter_btn){
				inputListener.inputTextResult(SYMBOL_ENTER);
			}
		} catch(Exception e) {
		    e.printStackTrace();
		}

	}
	
	/**
	 * Holds the view only through a WeakReference, so queued delayed messages do not keep a
	 * detached view alive; a message for a collected view is dropped. The Handler binds to the
	 * Looper of the thread that builds the view.
	 */
	static class RepeateHandler extends Handler{
		private WeakReference<ControlBarView> viewRef ;
		public RepeateHandler(ControlBarView view)
		{
			viewRef = new WeakReference<ControlBarView>(view) ;
		}
		@Override
		public void handleMessage(Message msg)
		{
			final ControlBarView view = viewRef.get() ;
			if(view == null)
			{
				return ;
			}
			switch (msg.what)
			{
				case REPEAT_ACTION_WHAT :
					view.performRepeateAction() ;
					if(view.mIsStart)
					{
						view.mRepeateHandler.sendEmptyMessageDelayed(REPEAT_ACTION_WHAT, 150) ;
					}
					break;
				default :
					break;
			}
			
		}
	}
	
	public void startRepeatAction()
	{
		// Stale messages are removed before posting, so only one loop runs. The first action fires
		// at once, so holding a key for 1 second fires at 0, 150, …, 900 ms, seven times.
		if (!mIsStart)
		{
			mRepeateHandler.removeMessages(REPEAT_ACTION_WHAT) ;
			mIsStart = true ;
			mRepeateHandler.sendEmptyMessage(REPEAT_ACTION_WHAT) ;
		}
	}

	public void stopRepeatAction()
	{
		if (mIsStart)
		{
            // The flag is cleared before queued messages are removed, so a message already being
            // handled will not re-post.
            mIsStart = false;
            mRepeateHandler.removeMessages(REPEAT_ACTION_WHAT);
		}
	}
}

/*
 * Compound view that shows text in a TextView and swaps in an EditText for editing. Both children
 * sit stacked in one RelativeLayout and only one is visible at a time. A touch on the text copies
 * it into the editor, focuses it and shows the keyboard; when the editor loses focus its text is
 * copied back and the keyboard is hidden. Style setters apply to both children so the swap looks
 * alike.
 */
package com.elnovex.view.switchview;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SwitchEditTextView extends RelativeLayout {
	
	private EditText editText;
	private TextView textView;
	
	/**
	 * Each constructor hands the same attributes to both children before init, so XML settings
	 * apply to both.
	 */
	public SwitchEditTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		editText = new EditText(context, attrs, defStyle);
		textView = new TextView(context, attrs, defStyle);
		init();
	}
	
	public SwitchEditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		editText = new EditText(context, attrs);
		textView = new TextView(context, attrs);
		init();
	}
	
	public SwitchEditTextView(Context context) {
		super(context);
		editText = new EditText(context);
		textView = new TextView(context);
		init();
	}
	
	private void init() {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// Both children get the same params and no alignment rules, so they overlap and the one
		// added later draws on top.
		addView(textView, lp);
		addView(editText, lp);
		
		editText.setOnFocusChangeListener(focusChangeListener);
		
		textView.setOnTouchListener(touchListener);
		textView.setCursorVisible(false);
		// The view starts in text mode.
		editText.setVisibility(View.GONE);
	}
	
	View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction()==MotionEvent.ACTION_DOWN) {
				switchMode(false);
			}
			
			// Returning false leaves the touch unconsumed, so the TextView still handles it.
			return false;
		}
		
	};
	
	View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (v == editText && !hasFocus) {
				switchMode(true);
			}
		}
		
	};
	
	private void switchMode(boolean toTextMode) {
		if (toTextMode) {
			textView.setText(editText.getText());
			editText.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
			showSoftInput(false);
		} else {
			editText.setText(textView.getText());
			editText.setVisibility(View.VISIBLE);
			editText.requestFocus();
			// Placing the cursor after requestFocus puts it at the end of the text; for example,
			// "abc" puts it at index 3.
			editText.setSelection(textView.getText().length());
			textView.setVisibility(View.GONE);
			showSoftInput(true);
		}
	}
	
	public void showSoftInput(boolean hasFocus) {
        final InputMethodManager inputMethodManager = (InputMethodManager)getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (hasFocus) {
            // If showSoftInput returns false, the keyboard is toggled with SHOW_FORCED instead.
            if (!inputMethodManager.showSoftInput(editText, 0)) {
                inputMethodManager.toggleSoftInputFromWindow(getWindowToken(),
                		InputMethodManager.SHOW_FORCED, 0);
            }
        } else {
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
	
	public void removeFocuse() {
		switchMode(true);
	}
	
	public void setText(CharSequence text) {
		textView.setText(text);
		editText.setText(text);
	}
	
	/**
	 * This reads from textView, so while editing it returns the text as it was before editing
	 * began.
	 */
	public CharSequence getText() {
		return textView.getText();
	}
	
	public void setTextSize(float size) {
		textView.setTextSize(size);
		editText.setTextSize(size);
	}

	/**
	 * Only the EditText gets the watcher, and it also fires when switchMode or setText copies text
	 * into it.
	 */
	public void addTextChangedListener(TextWatcher watcher) {
		editText.addTextChangedListener(watcher);
	}
	
	public void setTextColor(int color) {
		editText.setTextColor(color);
		textView.setTextColor(color);
	}
	
	public void setHint(String s) {
		textView.setHint(s);
		editText.setHint(s);
	}
	
	public void setHint(int resId) {
		textView.setHint(resId);
		editText.setHint(resId);
	}
}

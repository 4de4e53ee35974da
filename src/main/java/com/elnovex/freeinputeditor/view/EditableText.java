/*
 * Describes the text-editing surface that editor views implement, so callers can read and change
 * text, selection, styling and listeners without depending on one concrete view. It also declares
 * two callback interfaces: one for mode, selection, text and scroll changes, and one for figure,
 * side-key and pen clicks. It also declares PositionInfo, the value returned by
 * getOffsetPositonInfo.
 */
package com.elnovex.freeinputeditor.view;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public interface EditableText {
	Editable getText();
	
	void setText(CharSequence text);
	
	void setEditabkeTextHint(String hint);
	
	void setEditabkeTextHintTextColor(int color);
	
	void selectAll();
	
	void setSelection(int end);
	
	int getSelectionEnd();
	
	View getShowView();
	
	int getLineCount();
	
	void removeTextChangedListener(TextWatcher watcher);
	
	void addTextChangedListener(TextWatcher watcher);
	
	void setTextColor(int color);
	
	void setGravity(int gravity);
	
	void setTextSize(float textSize);
	
	int getSelectionStart();
	
	void setId(int id);
	
	void setFilters(InputFilter[] filters);
	
	void setPadding(int left, int top, int right, int bottom);
	
	boolean requestFocusFromTouch();
	
	void setCursorDrawableRes(int resId);
	
	void setEditableTextListener(EditableTextListener listener);
	
	void setOnFocusChangeListener(View.OnFocusChangeListener listener);
	
	void setOnTouchListener(View.OnTouchListener listener);
	
	void setClickEventistener(ClickEventListener listener);
	
	void updateSideKeyActionPopup();

	InputConnection onCreateInputConnection(EditorInfo outAttrs);

	int getScrollY();

	PositionInfo getOffsetPositonInfo(int size);

	boolean onTouchEvent(MotionEvent event);

	void delete(int selectionStart);

	boolean hasSelection();

	void deleteSelection();

	boolean requestFocus();

	void setOnKeyListener(View.OnKeyListener listener);
	
	/**
	 * Nested in an interface, so it is implicitly public and static. Note that the constructor
	 * takes topX, topY and height in that order and copies them into the public fields unchanged.
	 */
	class PositionInfo {
		public PositionInfo(int topX, int topY, int height) {
			this.topY = topY;
			this.topX = topX;
			this.height = height;
		}
		
		public int topX;
		public int topY;
		public int height;
	}
	
	/**
	 * Implicitly public and static. An implementation receives it through setClickEventistener,
	 * and each method reports a different kind of click.
	 */
	interface ClickEventListener {
		void onFiguerClicked();
		
		void onSideKeyClicked();
		
		void onPenClicked();
	}
	
	/**
	 * Registered through setEditableTextListener. onSelectionChanged and onTextChanged pass start
	 * and end offsets or counts rather than text ranges.
	 */
	interface EditableTextListener {
		void onToNormalMode();
		
		void onToSelectionMode();
		
		void onSelectionChanged(int selectionStart, int selectionEnd);
		
		void onTextChanged(CharSequence s, int start, int before, int count);

		void onScrollChanged(int l, int t);
	}
}

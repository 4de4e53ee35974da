/*
 * Extends EditText to meet the EditableText interface and adds pen, finger and side-key gestures,
 * a selection mode and clamped scrolling. TouchEventUtil receives every raw touch from
 * onTouchEvent and calls back onPenTouch, onFingerClick, onSideKeyTouch, onLongClick or
 * onScrollBy. Those callbacks turn screen points into text offsets through the Layout. The
 * inSelectionMode flag ties together the selection arrows, the action mode bar and the listener's
 * mode callbacks, and onTextChanged and onSelectionChanged leave the mode when the selection
 * collapses. maxScrollY is recomputed after every text change and layout, so that onScrollBy can
 * keep scrolling inside the content.
 */
package com.elnovex.freeinputeditor;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.elnovex.freeinputeditor.component.SelectionActionModeBar;
import com.elnovex.freeinputeditor.component.SelectionArrows;
import com.elnovex.freeinputeditor.component.SideKeyActionPopup;
import com.elnovex.freeinputeditor.utils.ClipboardUtil;
import com.elnovex.freeinputeditor.utils.TouchEventUtil;
import com.elnovex.freeinputeditor.view.EditableText;

import java.lang.reflect.Field;

public class EditableTextView extends EditText implements
	SelectionArrows.OnSelectionArrowDragListener, TouchEventUtil.TouchEventListener, EditableText {
	private EditableTextListener editableTextListener;
	private SelectionArrows selectionArrows;
	private TouchEventUtil touchEventUtil;
	private SelectionActionModeBar selectionActionModeBar;
	private SideKeyActionPopup sideKeyActionPopup;
	private boolean appendNewlineOnTouchUp = true;
	private ClickEventListener clickEventListener;
	private Context context;
	/**
	 * This is the largest vertical scroll that still shows content: the text height minus the
	 * visible area between the paddings, never below 0.
	 */
	private int maxScrollY;
	/**
	 * Guards enterSelectionMode and exitSelectionMode, so the action bar and the listener hear
	 * each transition only once.
	 */
	private boolean inSelectionMode;

	public EditableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		// The super constructor runs before initHelpers, and the helper fields are null until it
		// finishes. This is why the text and selection callbacks check those fields for null.
		this.initHelpers();
	}

	public EditableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.initHelpers();
	}

	public EditableTextView(Context context) {
		super(context);
		this.context = context;
		this.initHelpers();
	}

	@Override
	public View getShowView() {
		return this;
	}

	private void initHelpers() {
		touchEventUtil = new TouchEventUtil(this);
		touchEventUtil.setTouchEventListener(this);
		selectionActionModeBar = new SelectionActionModeBar(this.context, this);
		selectionArrows = new SelectionArrows(this);
		selectionArrows.setOnArrowDragListener(this);
		sideKeyActionPopup = new SideKeyActionPopup(this);
	}

	@Override
	public void setCursorDrawableRes(int resId) {
		// Goes two levels up from the runtime class, which is TextView for this class itself, and
		// writes mCursorDrawableRes directly. A subclass would shift the level that is reached. A
		// missing field or an access failure is printed and ignored, leaving the cursor drawable
		// unchanged.
		Field declaredField = null;
		try {
			declaredField = getClass().getSuperclass().getSuperclass()
					.getDeclaredField("mCursorDrawableRes");
			declaredField.setAccessible(true);
			declaredField.setInt(this, resId);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// The scroll limit is recomputed before the listener is notified, so any scroll the
		// listener triggers is clamped against the new text height.
		updateMaxScrollY();
		if (editableTextListener != null) {
			editableTextListener.onTextChanged(text, start, lengthBefore,
					lengthAfter);
		}
		// An edit that removes the selected text leaves no selection, so the selection mode ends
		// with it.
		if (inSelectionMode) {
			if (!hasSelection()) {
				exitSelectionMode();
			}
		}
		if (sideKeyActionPopup != null) {
			sideKeyActionPopup.dismiss();
		}
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		if (editableTextListener != null) {
			editableTextListener.onSelectionChanged(selStart, selEnd);
		}
		if (selectionArrows != null) {
			selectionArrows.updatePosBySelection();
		}
		// The mode ends only when no touch is in progress and no arrow is being dragged. A drag
		// that briefly collapses the selection therefore keeps the mode, and
		// onSelectionArrowDragFinish checks again when the drag ends.
		if (!hasSelection()) {
			if (touchEventUtil != null && !touchEventUtil.isTouching()) {
				if (selectionArrows != null && !selectionArrows.isTouchArrow()) {
					exitSelectionMode();
				}
			}
		} else {
			if (sideKeyActionPopup != null) {
				sideKeyActionPopup.dismiss();
			}
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (editableTextListener != null) {
			editableTextListener.onScrollChanged(t, oldt);
		}
		// The arrows and the popup are anchored to text positions, so they are moved whenever the
		// text scrolls.
		selectionArrows.updatePosBySelection();
		sideKeyActionPopup.updatePosition();
	}

	private void updateMaxScrollY() {
		// For example, a layout height of 1200, a view height of 800 and top and bottom padding of
		// 20 each give 1200 - 760 = 440. Text shorter than the visible area gives 0.
		maxScrollY = Math.max(
				0,
				getContentHeight()
						- (getHeight() - mPaddingBottom - mPaddingTop));
	}

	private int getContentHeight() {
		if (getLayout() != null) {
			return getLayout().getHeight();
		} else {
			return 0;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateMaxScrollY();
	}

	@Override
	public void setEditableTextListener(
			EditableTextListener editableTextListener) {
		this.editableTextListener = editableTextListener;
	}

	@Override
	public void setClickEventistener(ClickEventListener clickEventListener) {
		this.clickEventListener = clickEventListener;
	}

	@Override
	public void updateSideKeyActionPopup() {
		// A popup that is already showing is only moved. A hidden one is shown only when the
		// clipboard has content.
		if (sideKeyActionPopup.isShowing()) {
			sideKeyActionPopup.updatePosition();
		} else {
			if (ClipboardUtil.hasContent(context)) {
				sideKeyActionPopup.show();
			}
		}
	}

	@Override
	public PositionInfo getOffsetPositonInfo(int offset) {
		// The returned coordinates are in layout space, without padding or scroll applied. Before
		// the first layout, getLayout is null and the result is null.
		Layout layout = getLayout();
		if (layout != null) {
			int line = layout.getLineForOffset(offset);
			int top = layout.getLineTop(line);
			int bottom = layout.getLineBottom(line);
			int left = (int) layout.getPrimaryHorizontal(offset);
			return new PositionInfo(left, top, bottom - top);
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return touchEventUtil.touch(event);
	}

	@Override
	public void delete(int length) {
		// Deletes backward from the selection end, clamping the length to the text before it. For
		// example, an end of 3 and a length of 5 delete the range [0, 3). An end of 0 deletes
		// nothing.
		int start = getSelectionEnd();
		if (start - length < 0) {
			length = start;
		}
		if (start != 0) {
			getEditableText().delete(start - length, start);
		}
	}

	@Override
	public void deleteSelection() {
		int start = getSelectionStart();
		int end = getSelectionEnd();
		// The start can be greater than the end after a backward selection, for example when a
		// side-key drag in onSideKeyTouch moves the end above the fixed start. Editable.delete
		// needs start ≤ end, so the two are swapped first.
		if (start > end) {
			int temp = start;
			start = end;
			end = temp;
		}
		getEditableText().delete(start, end);
	}

	@Override
	public void onSelectionArrowDragFinish() {
		if (!hasSelection()) {
			exitSelectionMode();
		}
	}

	private void enterSelectionMode() {
		// The arrows are shown even when the mode is already active. The action bar and the
		// listener are started only on the first entry.
		if (!selectionArrows.isShowing()) {
			selectionArrows.show();
		}

		if (inSelectionMode) {
			return;
		}

		inSelectionMode = true;

		selectionActionModeBar.startSelectionActionMode();

		if (editableTextListener != null) {
			editableTextListener.onToSelectionMode();
		}
	}

	private void exitSelectionMode() {
		if (!inSelectionMode) {
			return;
		}
		inSelectionMode = false;
		if (selectionActionModeBar != null) {
			selectionActionModeBar.stopSelectionActionMode();
		}
		if (selectionArrows != null) {
			selectionArrows.dismiss();
		}

		if (editableTextListener != null) {
			editableTextListener.onToNormalMode();
		}
	}

	@Override
	public boolean onPenTouch(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Lifting the pen places the cursor at the character nearest the touch point.
			setSelection(getOffsetForXY(event.getX(), event.getY()));
			sideKeyActionPopup.dismiss();
			requestFocus();
			appendNewlineIfNeeded(event);
		}
		return true;
	}

	private int getLineForY(float y) {
		// Clamps y into the content area, then adds the scroll. For example, with a top padding of
		// 16 and a scroll of 200, y = 116 becomes 300, and y = 10 becomes 0 + 200. getLayout must
		// not be null here.
		y = Math.max(0, y - getTotalPaddingTop());
		y = Math.min(getHeight() - getTotalPaddingBottom() - 1, y)
				+ getScrollY();
		return getLayout().getLineForVertical((int) y);
	}

	private int getOffsetForXY(float x, float y) {
		int line = getLineForY(y);
		x = Math.max(0, x - getTotalPaddingLeft());
		// The same clamping as getLineForY, applied to x. The offset nearest that x is then found
		// on the chosen line.
		x = Math.min(getWidth() - getTotalPaddingRight() - 1, x) + getScrollX();
		return getLayout().getOffsetForHorizontal(line, x);
	}

	private void appendNewlineIfNeeded(MotionEvent event) {
		Layout layout = getLayout();
		// append newline if touch up on bottom area
		if (appendNewlineOnTouchUp && event.getAction() == MotionEvent.ACTION_UP) {
			// Index of the last line, clamped to 0 so that an empty layout still gives a valid
			// line.
			int line = layout.getLineCount() - 1;
			if (line < 0) {
				line = 0;
			}
			float localY = event.getY() - getTotalPaddingTop() + getScrollY();
			// A newline is appended only when the touch lands below the text and the last line is
			// not empty. After one append, the new last line is empty, so repeated taps below the
			// text do not stack blank lines.
			if (localY > layout.getHeight()
					&& layout.getLineStart(line) != layout.getLineEnd(line)) {
				append("\n");
			}
		}
	}

	@Override
	public void onFingerClick(MotionEvent event) {
		// Tapping on the current cursor position toggles the soft keyboard. Tapping anywhere else
		// moves the cursor there.
		if (getSelectionEnd() == getOffsetForXY(event.getX(), event.getY())) {
			((InputMethodManager) getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0,
					InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			selectAtPoint(event.getX(), event.getY());
		}
		sideKeyActionPopup.dismiss();
		appendNewlineIfNeeded(event);
		if (clickEventListener != null) {
			clickEventListener.onFiguerClicked();
		}
	}

	private void selectAtPoint(float x, float y) {
		setSelection(getOffsetForXY(x, y));
		requestFocus();
	}

	@Override
	public void onSideKeyClick(MotionEvent event) {
		if (clickEventListener != null) {
			clickEventListener.onSideKeyClicked();
		}
	}

	@Override
	public void onLongClick(float x, float y) {
		Layout layout = getLayout();
		int line = getLineForY(y);
		int lineStart = layout.getLineStart(line);
		int lineEnd = layout.getLineEnd(line);
		// A trailing newline is left out, so the selection covers only the visible line. An empty
		// line gives no selection, and the popup is updated instead.
		if (lineEnd > lineStart && lineEnd > 0
				&& getText().charAt(lineEnd - 1) == '\n') {
			lineEnd--;
		}
		setSelection(lineStart, lineEnd);
		if (hasSelection()) {
			enterSelectionMode();
		} else {
			updateSideKeyActionPopup();
		}
	}

	@Override
	public boolean onSideKeyTouch(MotionEvent event) {
		// A side-key drag works in three steps. The down event sets the anchor and hides the
		// arrows, each move extends the selection from the fixed start to the current point, and
		// the up event enters or leaves selection mode depending on the result.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			selectAtPoint(event.getX(), event.getY());
			selectionArrows.dismiss();
			break;
		case MotionEvent.ACTION_UP:
			if (hasSelection()) {
				enterSelectionMode();
			} else {
				exitSelectionMode();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			setSelection(getSelectionStart(),
					getOffsetForXY(event.getX(), event.getY()));
			break;
		}
		return true;
	}

	@Override
	public boolean onScrollBy(int dx, int dy) {
		boolean  isInEdge = false;
		// Clamps dy so that scrollY stays within [0, maxScrollY]. For example, with maxScrollY
		// 440, scrollY 400 and dy 100, dy becomes 40 and true is returned to report that an edge
		// was reached.
		if (getScrollY() + dy > maxScrollY) {
			dy = maxScrollY - getScrollY();
			isInEdge = true;
		} else if (getScrollY() + dy < 0) {
			dy = -getScrollY();
			isInEdge = true;
		}
		scrollBy(dx, dy);
		return  isInEdge;
	}

	@Override
	public void onScrollFling(int velocityY) {
	}

	@Override
	public void setEditabkeTextHint(String hint) {
		setHint(hint);
	}

	@Override
	public void setEditabkeTextHintTextColor(int hintTextColor) {
		setHintTextColor(hintTextColor);
	}

}

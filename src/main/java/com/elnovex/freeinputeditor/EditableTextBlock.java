/*
 * Adapts an InkBrowser widget to the EditableText interface, so callers can drive it like a text
 * view. Reads take the text from the browser's text pattern node, and edits, deletions and cursor
 * queries go through the TextBlockInputUI that the browser returns from getUI. Focus, focus
 * listeners and the input connection are passed straight to the browser. The constructor builds
 * the touch helper, selection arrows and side-key popup on the browser and registers this object
 * with the first two as their listener. A pen-up event then hit-tests the point, closes the popup
 * and requests focus, in that order.
 */
package com.elnovex.freeinputeditor;

import android.content.Context;
import android.graphics.PointF;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.elnovex.eink.data.draft.TextBlockNode;
import com.elnovex.freeinputeditor.textblockcomponent.TextBlockSelectionArrows;
import com.elnovex.freeinputeditor.textblockcomponent.TextBlockSideKeyActionPopup;
import com.elnovex.freeinputeditor.utils.TextBlockTouchEventUtil;
import com.elnovex.freeinputeditor.utils.TouchEventUtil;
import com.elnovex.freeinputeditor.view.EditableText;
import com.elnovex.widget.InkBrowser;
import com.elnovex.widget.ui.TextBlockInputUI;

public class EditableTextBlock implements TextBlockSelectionArrows.OnTextBlockSelectionArrowDragListener,
		TouchEventUtil.TouchEventListener, EditableText {
	private EditableTextListener editableTextListener;
	private TextBlockTouchEventUtil touchEventUtil;
	private TextBlockSideKeyActionPopup sideKeyActionPopup;
	private boolean appendNewlineOnTouchUp = true;
	private InkBrowser inkBrowser;
	private ClickEventListener clickEventListener;
	private Context context;
	private TextBlockSelectionArrows selectionArrows;
	private boolean inSelectionMode;
	private int mLineCount;

	public EditableTextBlock(Context context, InkBrowser inkBrowser) {
		this.inkBrowser = inkBrowser;
		this.context = context;
		initComponents();
	}

	/**
	 * Each helper is created on the browser, and this object is registered as the listener of the
	 * touch helper and the arrows. That is how pen, finger, scroll and arrow-drag callbacks reach
	 * the methods below.
	 */
	private void initComponents() {
		touchEventUtil = new TextBlockTouchEventUtil(inkBrowser);
		touchEventUtil.setTouchEventListener(this);
		selectionArrows = new TextBlockSelectionArrows(inkBrowser);
		selectionArrows.setOnArrowDragListener(this);
		sideKeyActionPopup = new TextBlockSideKeyActionPopup(inkBrowser);
	}

	@Override
	public void onSelectionArrowDragFinish() {
	}

	@Override
	public boolean onPenTouch(MotionEvent event) {
		// Only the up action does any work, but true is returned for every action. The popup is
		// dismissed before focus is requested, so it does not stay over the block that now has
		// focus.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			hitTestOffset(event.getX(), event.getY());
			sideKeyActionPopup.dismiss();
			requestFocus();
			appendNewlineIfNeeded(event);
		}
		return true;
	}

	private void appendNewlineIfNeeded(MotionEvent event) {
	}

	private int hitTestOffset(float x, float y) {
		hitTestLine(y);
		return 1;
	}

	private int hitTestLine(float y) {
		return 1;
	}

	@Override
	public void onFingerClick(MotionEvent event) {
	}

	@Override
	public void onSideKeyClick(MotionEvent event) {
	}

	@Override
	public void onLongClick(float x, float y) {
	}

	@Override
	public boolean onSideKeyTouch(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onScrollBy(int dx, int dy) {
		return false;
	}

	@Override
	public void onScrollFling(int velocity) {
	}

	@Override
	public View getShowView() {
		return inkBrowser;
	}

	@Override
	public Editable getText() {
		// Each call builds a new SpannableStringBuilder from the node's text, so changes made to
		// the returned Editable do not reach the node. The cast throws ClassCastException if the
		// browser's node is not a TextBlockNode.
		return new SpannableStringBuilder(((TextBlockNode) inkBrowser.getTextPatternNode()).getText());
	}

	@Override
	public void selectAll() {
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	public int getSelectionEnd() {
		return 0;
	}

	@Override
	public int getLineCount() {
		return 0;
	}

	@Override
	public void removeTextChangedListener(TextWatcher textWatcher) {
	}

	@Override
	public void addTextChangedListener(TextWatcher textWatcher) {
	}

	@Override
	public void setTextColor(int color) {
	}

	@Override
	public void setGravity(int gravity) {
	}

	@Override
	public void setTextSize(float size) {
	}

	@Override
	public int getSelectionStart() {
		return 0;
	}

	@Override
	public void setId(int id) {
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
	}

	@Override
	public boolean requestFocusFromTouch() {
		return inkBrowser.requestFocusFromTouch();
	}

	@Override
	public void setCursorDrawableRes(int resId) {
	}

	@Override
	public void setEditableTextListener(EditableTextListener editableTextListener) {
	}

	@Override
	public void setOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener) {
		inkBrowser.setOnFocusChangeListener(onFocusChangeListener);
	}

	@Override
	public void setOnTouchListener(View.OnTouchListener l) {
	}

	@Override
	public void setClickEventistener(ClickEventListener clickEventListener) {
	}

	@Override
	public void updateSideKeyActionPopup() {
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		return inkBrowser.onCreateInputConnection(outAttrs);
	}

	@Override
	public boolean hasSelection() {
		// Gives false when the browser has no TextBlockInputUI registered. Otherwise it reports
		// whether that UI has a word selected.
		TextBlockInputUI ui = (TextBlockInputUI) inkBrowser.getUI(TextBlockInputUI.class);
		return ui != null && ui.isSelectWord();
	}

	@Override
	public int getScrollY() {
		return 0;
	}

	/**
	 * Gives null when no TextBlockInputUI is registered. getCursorBottom below follows the same
	 * rule.
	 */
	public PointF getCursorTop() {
		TextBlockInputUI textBlockInputUI = (TextBlockInputUI) inkBrowser
				.getUI(TextBlockInputUI.class);
		if (textBlockInputUI != null) {
			return textBlockInputUI.getCursorTop();
		} else {
			return null;
		}
	}

	public PointF getCursorBottom() {
		TextBlockInputUI textBlockInputUI = (TextBlockInputUI) inkBrowser
				.getUI(TextBlockInputUI.class);
		if (textBlockInputUI != null) {
			return textBlockInputUI.getCursorBottom();
		} else {
			return null;
		}
	}

	@Override
	public PositionInfo getOffsetPositonInfo(int position) {
		// The position argument is not read: the result always describes the current cursor. For
		// example, a top of (10.7, 40) and a bottom of (10.7, 64) give PositionInfo(10, 40, 24),
		// because the fractions are truncated by the int casts.
		PointF top = getCursorTop();
		PointF bottom = getCursorBottom();
		// If either end of the cursor is unavailable, the result is null, which matches the null
		// that EditableTextView returns before layout.
		if (top != null && bottom != null) {
			return new PositionInfo((int) top.x, (int) top.y,
					(int) (bottom.y - top.y));
		} else {
			return null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public void delete(int length) {
		TextBlockInputUI ui = (TextBlockInputUI) inkBrowser.getUI(TextBlockInputUI.class);
		// Calls deleteText once per character. A zero or negative length, or a missing UI, deletes
		// nothing.
		for (int i = 0; ui != null && i < length; i++) {
			ui.deleteText();
		}
	}

	@Override
	public void deleteSelection() {
		TextBlockInputUI ui = (TextBlockInputUI) inkBrowser.getUI(TextBlockInputUI.class);
		if (ui != null) {
			// The selection state is hidden only after the selected text is deleted, so the UI
			// does not keep showing a selection over text that no longer exists.
			ui.deleteSelection();
			ui.hideSelectionStatu();
		}
	}

	@Override
	public boolean requestFocus() {
		return inkBrowser.requestFocus();
	}

	@Override
	public void setOnKeyListener(View.OnKeyListener onKeyListener) {
	}

	@Override
	public void setFilters(InputFilter[] inputFilter) {
	}

	@Override
	public void setEditabkeTextHint(String hint) {
	}

	@Override
	public void setEditabkeTextHintTextColor(int hintTextColor) {
	}

	@Override
	public void setText(CharSequence text) {
		TextBlockInputUI textBlockInputUI = (TextBlockInputUI) inkBrowser
				.getUI(TextBlockInputUI.class);
		if (textBlockInputUI != null) {
			// The text is handed to the UI as a String. A null argument throws
			// NullPointerException when the UI is present, and the call does nothing when the UI
			// is absent.
			textBlockInputUI.inputText(text.toString());
		}
	}
}

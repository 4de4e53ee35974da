/*
 * Builds a symbol keyboard view from a KeyTable and routes key taps to a listener.
 * inflateInputView picks a KeyboardBase subclass by table ID. setShiftKeyboard then rebuilds the
 * child views with buildKeyboardLayout, which creates one horizontal row per RowItem and one
 * KeyButton per KeyItem and registers function keys with the keyboard. Only after that does
 * finshGenKeyTablePanel let the keyboard adjust the registered buttons. Taps pass through onClick
 * to the keyboard's onKeyItemClick, which either commits text through commitKeyItem or reports a
 * function code, both via SymbolKeyClickListener. The shifted flag chooses key labels at build
 * time and codes and text at click time.
 */
package com.elnovex.freeinputeditor.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elnovex.freeinputeditor.R;

/**
 * 符号输入键盘控制器 ( key table view controller )
 */
public class SymbolInputView extends RelativeLayout implements View.OnClickListener {
	/**
	 * Sizes KeyboardBase.keyButtons, so only function codes 0 to 29 can be registered.
	 */
	public static final int KEYFUNC_MAXNUM		    = 30;      // for buttons maxim num

	/**
	 * Slot in keyButtons whose button KeyboardSymbols disables after the layout is built.
	 */
	public static final int KEYTABLE_DISENABLE      = 15;      // 被禁用的功能键索引
	/**
	 * Compared against KeyItem.getKeyType() in the click handlers: 0 commits text, 1 does nothing,
	 * 2 reports a function code.
	 */
	public static final int KEYTYPE_CHAR			= 0;	// 键功能类型标志
	public static final int KEYTYPE_STRING			= 1;
	public static final int KEYTYPE_FUNCTION        = 2;
	
	/**
	 * Unshift code of the shift key, which KeyboardSymbols sends on to the base handler.
	 */
	public static final int KEYFUNC_SHIFT	= 4;
	

    private FrameLayout.LayoutParams panelParams;
    private FrameLayout frameLayout;
    private boolean portrait;
	/**
	 * Read while building labels and while handling clicks. Changing it through setShifted
	 * relabels keys only after setShiftKeyboard rebuilds them.
	 */
	private boolean shifted            = false;
	private KeyboardBase keyboard;
	private int keyTableId;
	
	public SymbolInputView(Context context) {
		super(context);
	}
	
	public SymbolInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SymbolInputView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    /**
     * Resets to portrait with no keyboard, so isEqualCurrentMode returns false until
     * inflateInputView succeeds.
     */
    public void initializeContext(int keyTableId){
        keyboard      = null;
        portrait      = true;
        this.keyTableId   = keyTableId;
    }
    
    
    /**
     * May stay null, in which case commits and function keys are dropped silently.
     */
    private SymbolKeyClickListener keyClickListener;
    
	public FrameLayout.LayoutParams getmPanelParams() {
		return panelParams;
	}

	public void setmPanelParams(FrameLayout.LayoutParams panelParams) {
		this.panelParams = panelParams;
	}

	public FrameLayout getmFrameLayout() {
		return frameLayout;
	}

	public void setmFrameLayout(FrameLayout frameLayout) {
		this.frameLayout = frameLayout;
	}

	public KeyboardBase getKeyboard(){
        return keyboard;
    }
	
    public boolean isShifted() {
        return shifted;
    }
    
	public void setShifted(boolean shifted) {
		this.shifted = shifted;
	}
    /**
     * 得到键盘控制器中的KeyTable数据对象，
     */
    public KeyTable getKeyTable() {
    	 // Returns null when no keyboard has been built yet.
    	 KeyTable keyTalbe = null;
         if(keyboard != null) {
        	 keyTalbe = keyboard.getKeyTable();
         }
         return keyTalbe;
    }
    
   /**
    * 是否是当前的状态(比较是否是横竖屏的和ID是否是相同的状态）
    * @param bPortrait 
    * @param keyTableId
    * @return
    */
    public boolean isEqualCurrentMode(boolean bPortrait, int keyTableId){
    	KeyTable keyTable   = null;
         
        // Returns false if the orientation differs, no keyboard exists, or the keyboard has no
        // table. Otherwise it compares only the ID.
        if(bPortrait != portrait || keyboard == null) {
         	return false;
        } else {
         	keyTable = keyboard.getKeyTable();
         	if(keyTable == null) {
             	return false;
         	} else {
             	return (keyTableId == keyTable.getKeyTableID());
         	}
        }	
    }
    
    /**
     * 根据上下文执行更新动作
     */
    public void executeSpecialTask(int actionCode, int[] xBoundsTable, int[] yBoundsTable,String key) {
    	if (keyboard != null) {
		}
    }
   
	
   /**
    * 计算出最大的一行的宽度，这决定了整个键盘的宽度。（这里没用）
    * @param keyTalbe
    * @param bPortrait
    * @return
    */
    private int calculateMaxRowWidth(KeyTable keyTalbe, boolean bPortrait) {
    	// Keeps the largest getTotalRowWidth over all rows. A null table or a table with no rows
    	// gives 0.
    	int maxRowWidth = 0;
    	
    	if (keyTalbe != null) {
			// 寻找每一行中的最大值，并以这个为键盘的宽度,
			int iRowCount = keyTalbe.getRowItemCount();
			for (int iIndex = 0; iIndex < iRowCount; iIndex++) {
				KeyTable.RowItem rowItem = keyTalbe.getRowItem(iIndex);
				
				int iRowWidth = rowItem.getTotalRowWidth(bPortrait);
				
				if (iRowWidth > maxRowWidth) {
					maxRowWidth = iRowWidth;
				}
			}
		}
    	return maxRowWidth;
    }
    
	public void inflateInputView(boolean bPortrait, KeyTable keyTable) {
		
        if(keyTable != null) {
        	// Only the symbols, email and internet IDs get a KeyboardSymbols. Every other ID sets
        	// keyboard to null, and the method then returns without drawing.
        	switch (keyTable.getKeyTableID()) {
        	
        	case KeyTable.KEYTABLE_SYMBOLS:
			case KeyTable.KEYTABLE_EMAIL:
			case KeyTable.KEYTABLE_INTERNET:
				keyboard = new KeyboardSymbols(keyTable);
        		break;	
        	default:
        		keyboard = null;
        		break;
        	}
        }
        // When keyTable is null the switch is skipped, so the previous keyboard is kept and
        // rebuilt with this orientation.
        portrait = bPortrait;
        
        if(keyboard == null) {
        	return;
        }
        
        // 设置键盘的布局，显示在屏幕上
        setShiftKeyboard();
          
	}
	
	 public void setShiftKeyboard(){
	    	// Clearing the old views first keeps a rebuild from stacking a second keyboard under
	    	// the first.
	    	if (this.getChildCount() > 0) {
	    			this.removeAllViews();
	    	}
	    	
	    	LinearLayout inputView= null;
	    	if (keyboard != null) {
	    		inputView = buildKeyboardLayout(keyboard, portrait);
	    	}
	        
	    	if (inputView != null) {
		        this.addView(inputView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
		                RelativeLayout.LayoutParams.WRAP_CONTENT));
				// Runs after buildKeyboardLayout so that the function buttons registered during
				// the build already exist when the keyboard adjusts them.
				keyboard.finshGenKeyTablePanel();
	    	// 调用removeAllViews后会释放所有的View，必须通过invalidate来强迫重绘。
	    	invalidate();
	    	
	    	}
	 }
    private LinearLayout buildKeyboardLayout(KeyboardBase keyboardHndl, boolean bPortrait){
		Context context = getContext();

		// 布局
		int keyWidth;

		
		LinearLayout.LayoutParams layoutParams = null;
		LinearLayout.LayoutParams rowParams    = null;
		LinearLayout.LayoutParams keyParams    = null;
		
		// 整个键盘的父容器，按垂直放置,边框为填充父亲布局
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		LinearLayout keyboardLayout = new LinearLayout(context);	
		keyboardLayout.setLayoutParams(layoutParams);
		keyboardLayout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout rowLayout  = null;
		KeyButton keyButton = null;
		
		try {
			KeyTable keyTable = keyboardHndl.getKeyTable();
			// 产生整个按键的布局
			int iRowItemCount = keyTable.getRowItemCount();
			int iRowHeight  = 0;
			
			int iKeyCount = 0;
			// Each RowItem becomes one horizontal LinearLayout, stacked vertically in the order
			// the rows were parsed.
			for (int iItemIndex = 0; iItemIndex < iRowItemCount; iItemIndex++) {
				KeyTable.RowItem rowItem = keyTable.getRowItem(iItemIndex);
				
				// 每一行键的高度
				iRowHeight      = rowItem.getKeyHeight();
				iKeyCount       = rowItem.getKeyItemCount();
				rowLayout       = new LinearLayout(context);
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);// 水平布局
				
				// 每一行的按键都放置在new出来的layout里面，layout的宽和高按函数得到的决定
				for (int iKeyIndex = 0; iKeyIndex < iKeyCount; ++iKeyIndex) {
					KeyTable.KeyItem keyItem = rowItem.getKeyItem(iKeyIndex);
					
					int keyMargin 		= 0;
					
					if (bPortrait) {
						// This orientation-dependent width goes into keyParams below as the
						// button's layout width.
						keyWidth = keyItem.getPortKeyWidth();
					} else {
						keyWidth = keyItem.getLandKeyWidth();
					}

					keyButton = new KeyButton(context,keyItem);
					keyButton.setOnClickListener(this);		
			    	keyButton.setWidth(49);
			    	keyButton.setHeight(43);
 			    	keyButton.setBackgroundResource(R.drawable.selector_mode0);
			    	keyButton.setTextSize(18);	
			    	// Keys whose shift code is 30 get no padding, and all other keys get 2 pixels
			    	// on each side.
			    	if(keyItem.getShiftCode() == 30) {
			    		keyButton.setPadding(0, 0, 0, 0);
			    	} else {
			    		keyButton.setPadding(2, 2, 2, 2);
			    	}
			    	
			    	// The label is fixed here from the current shifted state, so toggling shift
			    	// needs a rebuild to change what is shown.
			    	if (shifted) {
			    		keyButton.setText(keyItem.getmShiftText());
			    	} else {
			    		keyButton.setText(keyItem.getmUnShiftText());
			    	}
			    	keyButton.setTextColor(Color.BLACK);
			    	// Function keys are registered under their unshift code. Codes outside 0 to 29
			    	// are ignored by setFuncButton, and a later key with the same code replaces an
			    	// earlier one.
			    	if (keyItem.getKeyType() == KEYTYPE_FUNCTION) {
			    		keyboardHndl.setFuncButton(keyItem.getUnshiftCode(), keyButton);
			    	} 
					
					// A height of MATCH_PARENT makes every key fill its row, whose height comes
					// from the row's keyheight.
					keyParams = new LinearLayout.LayoutParams(keyWidth,
							LinearLayout.LayoutParams.MATCH_PARENT);
					// keyMargin is 0, so keys in a row sit next to each other with no right
					// margin.
					keyParams.setMargins(0, 0, keyMargin, 0);

					rowLayout.addView(keyButton, keyParams);// 按键参数的初始化和该ROW的Layout，button的Layout必须要一致，否则得不到想要的结果
				}
				
				// 把每一行的button放到外层Layout，行Layout的高由iRowHeight决定，
				rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, iRowHeight);
				
				int top = 0, bottom = 0;
				rowParams.setMargins(0, top, 0, bottom);
				keyboardLayout.addView(rowLayout, rowParams);
			}		

		} catch (Exception e) {
			// Any failure returns null, so setShiftKeyboard adds no view and skips
			// finshGenKeyTablePanel.
			keyboardLayout = null;
		}
		
		return keyboardLayout;
    }
    
    
    /**
     * 按键被点击时，把按键交给当前键盘处理
     */
    public void onClick(View view) {
    	// Taps before a keyboard exists are ignored.
    	if ((view == null) || (keyboard == null)) {
    		return;
    	}
    	
    	KeyTable.KeyItem keyItem = null;
    	// Only KeyButtons carry a KeyItem, so clicks from any other view are ignored.
    	if (view instanceof KeyButton) {
    		KeyButton keyButton = (KeyButton)view;
    		keyItem = keyButton.getKeyItem();
    	} else {
    		return;
    	}
    	
    	keyboard.onKeyItemClick(keyItem);
    }
    
    /**
     * 按键对象，按键放到每一行上，根据每行对按键的描述信息和外层格式容器的高宽来决定
     * 的。按键作为一个对象，不但UI要画它，还要处理它的点击事件
     */
    public static class KeyButton extends Button {
    	/**
    	 * Links the drawn button to the KeyItem it was built from, so onClick can recover the key
    	 * description.
    	 */
    	private KeyTable.KeyItem keyItem;
    	
    	public KeyButton( Context context, KeyTable.KeyItem keyItem) {
    		super(context);
    		this.keyItem = keyItem;
    	}
    	
    	public KeyTable.KeyItem getKeyItem() {
    		return keyItem;
    	}
    }
    
    /** 
     * 键盘处理基类对象及键盘的点击事件等初始过程
     */
    public class KeyboardBase {
    	/**
    	 * A non-static inner class, so its handlers read the enclosing view's shifted flag and
    	 * keyClickListener directly.
    	 */
    	protected KeyTable keyTable = null;
        protected KeyButton[] keyButtons = null;

        public KeyboardBase(KeyTable keyTalbe) {
        	this.keyTable = keyTalbe;
        	// One slot per possible function code, all empty until buildKeyboardLayout calls
        	// setFuncButton.
        	keyButtons= new KeyButton[KEYFUNC_MAXNUM];
			for (int iIndex = 0; iIndex < keyButtons.length; iIndex++) {
				keyButtons[iIndex] = null;
			}
        }
	
		public KeyTable getKeyTable() {
			return keyTable;
		}
	
        public void setFuncButton(int nFunc, KeyButton button) {
			// Codes outside the array are dropped rather than throwing.
			if (nFunc >= 0 && nFunc < keyButtons.length) {
				keyButtons[nFunc] = button;
			}
        }
	
        public KeyButton getFunButton(int nFunc) {
			KeyButton result = null;
			if (nFunc >= 0 && nFunc < keyButtons.length) {
				result = keyButtons[nFunc];
			}
			return result;
		}

        /**
         * 可以说是一个软键盘的模版吧，或者一个布局的合成告一结束
         */
        public void finshGenKeyTablePanel() {
		}
        
        /**
         * 这个方法是具体的事件是具体虚拟键盘来实现的方法,但在这里各个虚拟键盘如果没有自己特别的处理，
         * 就可以交由基类来处理了
         * @param keyItem
         */
        public void onKeyItemClick(KeyTable.KeyItem keyItem) {
        	// Character keys commit their text, string keys do nothing, and function keys report a
        	// code to the listener.
        	if(keyItem == null) {
        		return;
        	}
			switch(keyItem.getKeyType()) {
        	  case KEYTYPE_CHAR:
        		    commitKeyItem(keyItem);
        		    break;
        	  case KEYTYPE_STRING:
        		     
        		   break;
        	  case KEYTYPE_FUNCTION:
        		   int keyCode; 
        		   // Example: a function key with unshift code 4 reports 4 while unshifted, and
        		   // its shift code while shifted. This method does not toggle shifted itself.
        		   if(shifted) {
        			   keyCode = keyItem.getShiftCode();
        		   } else {
        			   keyCode = keyItem.getUnshiftCode();
        		   }
       
        		   if(keyClickListener != null) {
        			   keyClickListener.functionKeyClicked(keyCode);
        		   }
        		    break;
        	}
        }
    }
    
    /**
     *  处理符号、邮箱、因特网等键盘布局
     */
    private class KeyboardSymbols extends KeyboardBase{
		/**
		 * Handles the symbols, email and internet layouts on top of the base handling.
		 */
		public KeyboardSymbols(KeyTable keyTalbe) {
			super(keyTalbe);
		}
    	
		@Override
		public void finshGenKeyTablePanel() {
			super.finshGenKeyTablePanel();
			// Greys out whichever function button was registered under code 15. If no key used
			// that code, nothing changes.
			if (keyButtons[KEYTABLE_DISENABLE] != null) {
				keyButtons[KEYTABLE_DISENABLE].setEnabled(false);
			}
		}
		
		@Override
		public void onKeyItemClick(KeyTable.KeyItem keyItem) {
	        if(keyItem == null) {
	        	return;
            }
	        // A value of true means the key is passed on to KeyboardBase.onKeyItemClick at the end
	        // of this method.
	        boolean processed = true;
	        switch(keyItem.getKeyType()) {
     	       case KEYTYPE_CHAR:
     		           commitKeyItem(keyItem);
     		           // Character keys are committed here and not passed to the base class again,
     		           // so each tap commits only once.
     		           processed = false;
     		        break;
     	       case KEYTYPE_STRING:
     		        break;
     	       case KEYTYPE_FUNCTION:
     		        // The shift code calls the base handler directly. Any other function code
     		        // leaves processed set to true and reaches the same handler below, so every
     		        // function key is reported exactly once.
     		        switch (keyItem.getUnshiftCode()) {
     		        case KEYFUNC_SHIFT:
     			         super.onKeyItemClick(keyItem);//调用super是因为要调用一系列键盘码值的传递,在类中处理Shift	                
     			         processed = false;
     			         break;
     		        }
     		        break;
	        }
	        
	        if(processed) {
	        	super.onKeyItemClick(keyItem);
	        }
	}
}
    
    private void commitKeyItem(final KeyTable.KeyItem keyItem) {
    	// A key whose shift or unshift code is 32 always commits a single space character,
    	// whatever its label says.
    	if (("32".equals(String.valueOf(keyItem.getShiftCode())))||"32".equals(String.valueOf(keyItem.getUnshiftCode()))) {
    	
    		if (keyClickListener != null) {
    			keyClickListener.commitText(String.valueOf((char)32));
    		}
    		return;
		}
		Log.d("TAG", "keyItem.getmUnShiftText() :"+keyItem.getmUnShiftText());
    	if(keyClickListener != null) {
    		// Every other key commits its shifted or unshifted text, chosen by the current shifted
    		// flag.
    		keyClickListener.commitText(shifted ? keyItem.getmShiftText() : keyItem.getmUnShiftText());
    	}
    }
    
    
    /**
     * Replaces any earlier listener. Passing null turns off both callbacks.
     */
    public void setSymbolKeyClickListener(SymbolKeyClickListener listener) {
    	keyClickListener = listener;
    }
    
    /**
     * Callback pair: functionKeyClicked receives the chosen function code, and commitText receives
     * the text of a character key.
     */
    public static interface SymbolKeyClickListener {
    	void functionKeyClicked(int functionKeyCode);
    	
    	void commitText(String character);
    }
}

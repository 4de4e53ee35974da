/*
 * Holds one keyboard layout as a list of rows, where each row is a list of key descriptions, and
 * fills it by pull-parsing the symbols.xml asset. inflateFromXML walks the XML events. Each
 * RowItem tag starts a new row, and each KeyItem tag appends a key to the row opened most
 * recently. createRowItem, createKeyItem, parseIntAttribute and translateSpecialText turn the
 * attribute strings into values. Callers read the result through getRowItemCount and getRowItem,
 * and each RowItem can sum its key widths for either orientation. The ID is fixed by the
 * constructor and does not choose which file is parsed, so inflateFromXML must run before any rows
 * exist.
 */
package com.elnovex.freeinputeditor.view;

import android.content.res.Resources;

import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 软键盘按键布局对象类
 */
public class KeyTable {
	/**
	 * 标识常量
	 */
	public static final int KEYTABLE_INVALID				= -1;	// 表示无效的键盘码
	
	/**
	 * Layout IDs that callers compare with getKeyTableID. In SymbolInputView.inflateInputView only
	 * KEYTABLE_SYMBOLS, KEYTABLE_EMAIL and KEYTABLE_INTERNET produce a keyboard object.
	 */
	public static final int KEYTABLE_ALPHANUM               = 0;    // 27键全拼键盘
	public static final int KEYTABLE_GLPINYIN				= 1;	// GL键盘
	public static final int KEYTABLE_HANDWRITE				= 2;	// 手写键盘	
	public static final int KEYTABLE_SYMBOLS				= 3;	// 符号输入键盘	 	
	public static final int KEYTABLE_SYMBOLS_ENGLISH		= 4;	// 英文符号键盘	
	public static final int KEYTABLE_SYMBOLS_PINYI			= 5;	// 拼音符号键盘			
	public static final int KEYTABLE_SYMBOLS_HANDWRITE		= 6;	// 手写符号键盘			
	public static final int KEYTABLE_ENGLISH 		 		= 7;	// 英文键盘
	public static final int KEYTABLE_EMAIL					= 8;	// 邮箱键盘
	public static final int KEYTABLE_STOCK					= 9;	// 数字键盘
	public static final int KEYTABLE_SYMBOLS_EMAIL_INTERNET	= 10;	// 邮箱和因特网的符号键盘
	public static final int KEYTABLE_SYMBOLS_ENGLISH_SECOND = 11;   // 符号英文键盘2
	public static final int KEYTABLE_SYMBOLS_PINYIN_SECOND  = 12;	// 符号拼音键盘2
	public static final int KEYTABLE_SYMBOLS_HANDWRITE_SECOND = 13; // 符号手写键盘2
	public static final int KEYTABLE_INTERNET               = 14;	// 因特网键盘
	public static final int KEYTABLE_SYMBOLS_INTERNET       = 15;   // 因特网符号键盘
	public static final int KEYTABLE_SYMBOLS_INTERNET_SECOND = 16; // 因特网符号2键盘
	public static final int KEYTABLE_SYMBOLS_EMAIL			= 17;	// 邮箱的符号键盘
	public static final int KEYTABLE_SYMBOLS_EMAIL_SECOND	= 18;	// 邮箱的符号键盘2
	public static final int KEYTABLE_INTERNET_HANDWRITE		= 19;	// 因特网手写键盘
	public static final int KEYTABLE_EMAIL_HANDWRITE		= 20;	// 邮箱手写键盘
	public static final int KEYTABLE_SYMBOLS_INTERNET_HANDWRITE	= 21;   // 因特网符号手写键盘
	public static final int KEYTABLE_SYMBOLS_INTERNET_HANDWRITE_SECOND= 22;// 因特网符号手写键盘2
	public static final int KEYTABLE_SYMBOLS_EMAIL_HANDWRITE= 23;   // 邮箱符号手写键盘
	public static final int KEYTABLE_SYMBOLS_EMAIL_HANDWRITE_SECOND= 24;// 邮箱符号手写键盘2
	
	/**
	 * getTotalRowWidth adds KEY_MARGIN after every key and then removes one, so the margin counts
	 * only the gaps between neighbouring keys.
	 */
	public static final int KEY_MARGIN						= 8;	// 每行中按键之间的间隙
	public static final int ROW_MARGIN						= 8;	// 每一行左右两边预留的空隙
	public static final int TOP_MARGIN						= 5;	// 每一键盘与顶部边界之间的间隙为5px
	public static final int BOTTOM_MARGIN					= 5;	// 每一键盘与底部边界之间的间隙为5px
	public static final int KEY_ROW_MARGIN					= 3;	// 每一行按键上下预留的分隔间隙
	
	
	public static final int KEY_HEIGHT						= 82;	// 字母键盘按键在横向时的高度
	public static final int CANDIDATE_BAR_HEIGHT			= 60;	// 候选词栏的高度
	
	//********KeyItem数据结构数据结构********//
	/**
	 *  KeyItem数据结构:
	 *  键盘UI的布局由若干个RowItem组成，而在每一个RowItem中又包含有若干个KeyItem，每个
	 *  KeyItem对应一个按键的描述。
	 */
	
	/**
	 * KeyItem数据结构与xml定义文件中KeyItem定义标签的定义如下说所示（数值属性为整数，可带前缀'@'）：
	 *<KeyItem
	 *	keytype       //键的类型
	 *	keywidth_port //竖屏状态下的宽度
	 *	keywidth_land //横屏状态下的宽度
	 *	unshiftcode   //非SHIFT状态下的键值
	 *	shiftcode     //SHIFT状态下的键值
	 *	unshifticon   //非SHIFT状态下的Icon资源
	 *	shifticon     //SHIFT状态下的Icon资源
	 *	unshifttext   //KEY按键上的文字
	 *	shifttext     //shift KEY上的文字
	 *	background    //键背影图
	 *>
	 *</KeyItem> 
	 *当按键被点击时，它就确定了应该返回的代码或文字
	 */
	public static class KeyItem{	
		/**
		 * Every field starts at 0 or empty text. createKeyItem overwrites only the fields whose
		 * XML attribute is present, so a missing attribute keeps its default.
		 */
		private int keyType 		= 0;	// 默认为普通按键
		private int portKeyWidth 	= 0;	// 竖屏模式下键的宽度
		private int landKeyWidth 	= 0;	// 横屏模式下键的宽度
		private int unshiftCode		= 0;	// 非SHIFT状态下的键值
		private int shiftCode      	= 0; 	// SHIFT状态下的键值
		private int unshiftIcon		= 0;	// 非SHIFT状态下的Icon资源
		private int shiftIcon      	= 0; 	// SHIFT状态下的Icon资源
		private String unShiftText  = ""; 	// 在未SHIFT的状态下键上的显示文字
		private String shiftText    = ""; 	// 在SHIFT状态下的显示文字	
		private int background 		= 0;	// 定义键的背景 
		
	    public int getKeyType(){
	    	return keyType;
	    }
	    
	    public int getPortKeyWidth(){
	    	return portKeyWidth;
	    }
	    
	    public int getLandKeyWidth(){
	    	return landKeyWidth;
	    } 
	    
	    public int getUnshiftCode(){
	    	return unshiftCode;
	    }
	    
	    public int getShiftCode(){
	    	return shiftCode;
	    }
	    
	    public int getUnshiftIcon(){
	    	return unshiftIcon;
	    }
	    
	    public int getShiftIcon(){
	    	return shiftIcon;
	    }
	    
		public int getBackground(){
			return background;
		} 
		
		public String getmUnShiftText() {
			return unShiftText;
		}

		public void setmUnShiftText(String unShiftText) {
			this.unShiftText = unShiftText;
		}

		public String getmShiftText() {
			return shiftText;
		}

		public void setmShiftText(String shiftText) {
			this.shiftText = shiftText;
		}
	    
		
		/*	************************* Set函数***************
		 * 
		 */
		public void setKeyType(int keyType){
			this.keyType = keyType;
		}
		
		public void setPortKeyWidth(int width){
			this.portKeyWidth = width;
		}  
		
		public void setLandKeyWidth(int width){
			this.landKeyWidth = width;
		}
		
		public void setUnshiftCode(int unshiftCode){
			this.unshiftCode = unshiftCode;
		}
		
		public void setShiftCode(int shiftCode){
			this.shiftCode = shiftCode;
		}
		
		public void setUnshiftIcon(int unshiftIcon){
			this.unshiftIcon = unshiftIcon;
		}
		
		public void setShiftIcon(int shiftIcon){
			this.shiftIcon = shiftIcon;
		}
		
		public void setBackground(int background){
			this.background = background;
		}
	}	
	
	//********RowItem数据结构********//
	/**
	 * RowItem数据结构:
	 * KeyItem是分布在RowItem中的，按RowItem的先后顺序从上到下,从左到右整体构成了键盘的页面布局。
     * 一个RowItem定义了每一行的按键的分布，其中包括该行按键的统一高度和每个按键的描述。
	 */
	
	/**
	 * RowItem数据结构在xml定义文件中定义为以下标签：
	 *<RowItem
	 *		keyheight = "80"  //每层键的高度
	 *>
	 *</RowItem>  
	 *其中每行按键KeyItem的标签与KeyItem的定义完全相同
	 */
	public static class RowItem{
		/**
		 * Taken from the keyheight attribute. SymbolInputView uses it as the height of the whole
		 * row layout, and each key fills that height.
		 */
		private int keyHeight 		= 0;	// 每一个RowItem中的按键的统一高度
		
		/**
		 * A cached width of zero or less means "not computed yet". A positive value is never
		 * recomputed, so the row must hold all its keys before the first getTotalRowWidth call for
		 * that orientation.
		 */
		private int portRowWidth	= 0;	// 竖屏时该行的总宽度（计算后缓存）
		private int landRowWidth	= 0;	// 横屏时该行的总宽度（计算后缓存）
		
		/**
		 * Stays null until setKeyItemList is called. createRowItem installs an empty Vector here,
		 * which inflateFromXML then appends to.
		 */
		private List<KeyItem> keyItemList = null;
		
		public List<KeyItem> getKeyItemList(){
			return keyItemList;
		}
		
		public void setKeyItemList(List<KeyItem> keyItemList){
			this.keyItemList = keyItemList;
		}
		
		public int getKeyHeight(){
			return keyHeight;
		}
		
		public void setKeyHeight(int keyHeight){
			this.keyHeight = keyHeight;
		}
		
		// 找到RowItem中的KeyItem的数目
		int getKeyItemCount() {
			// A row without a list counts as zero keys, which lets getKeyItem and getTotalRowWidth
			// run on it without a null check.
			int iResult = 0;
			if (keyItemList != null) {
				iResult = keyItemList.size();
			}
			return iResult;
		}
		/**
		 * 按索引号得到RowItem中的特定的KeyItem
		 */
		public KeyItem getKeyItem(int iIndex) {
			KeyItem result = null;
			int keyItemCounts = getKeyItemCount();
			// An index outside 0..count-1, or a row with no list, returns null instead of
			// throwing.
			if (iIndex >= 0 && iIndex < keyItemCounts) {
				result = keyItemList.get(iIndex);
			}
			return result;
		}
		/**
		 * 找到该RowItem上所有KeyItem总的宽度
		 */
		public int getTotalRowWidth(boolean bPortrait) {
			// Example: three portrait keys of widths 50, 60 and 70 give 50+8+60+8+70+8 = 204 in
			// the cache, and the method returns 196.
			if (bPortrait) {
				if (portRowWidth <= 0) {	
					int iCount = getKeyItemCount();
					for (int i = 0; i < iCount; ++i) {
						KeyItem keyItem = keyItemList.get(i);
						portRowWidth += keyItem.getPortKeyWidth();
						portRowWidth += KEY_MARGIN;
					}
				}
			} else {
				if (landRowWidth <= 0) {
					int iCount = getKeyItemCount();
					for (int i = 0; i < iCount; ++i) {
						KeyItem keyItem = keyItemList.get(i);
						landRowWidth += keyItem.getLandKeyWidth();
						landRowWidth += KEY_MARGIN;
					}
				}
				
			}
			// The trailing margin added after the last key is removed here. An empty row therefore
			// returns -KEY_MARGIN, which is -8.
			return (bPortrait ? portRowWidth : landRowWidth) - KEY_MARGIN;
		}
		

	}
    /**
     * 此类为标准布局的数据结构，它是由RowItem列表来组成的。所谓RowItem是由具有多个一系列KeyItem组合
     * 而成。每个KeyItem对应的是一个基本按键的描述信息。以下是xml布局定义文件的位置结构关系：
     ****************************************************************************************  
     * |		RowItem
     * |			KeyItem
     * |			KeyItem
     * |		RowItem
     * |			KeyItem
     * |			KeyItem
     * 																			 ** 对应的布局数据结构**
     * KeyTable------RowItemList; 
     * RowItemList-----RowItem;  
     * RowItem------keyHeight (布局每一层的键的高度，是固定的);
	 *            |--KeyItmeList  (布局每层上每一个KeyItem);
	 * KeyItem----keytype(定义按键的类型);
	 *          |--portKeyWidth(定义竖屏时按键的宽度)
	 *          |--landKeyWidth(定义横屏时按键的宽度)
	 *          |--unshiftCode(定义非SHIFT状态下的按键代码)
	 *          |--shiftCode(定义SHIFT状态的按键代码)
	 *          |--unshiftIcon(定义非SHIFT状态下的Icon资源)
	 *          |--shiftIcon(定义SHIFT状态下的Icon资源)
	 *          |--unShiftText/shiftText(定义键上显示的文字）
	 *          |--background(定义键的背景图片）
	 ****************************************************************************************
     */
	
	/**
	 * keyTableID 此表示是区分每一个布局的ID，每一个布局都有唯一的一个KeyTableID。布局数据对象都有此值的定义
	 */
	private List<RowItem> rowItemList;
    private int		keyTableID;
    
    private static final String EMPTY_STRING = "";

	/**
	 * The ID passed in is the final value. The row list stays null until a successful
	 * inflateFromXML.
	 */
	public KeyTable(int id) {
		rowItemList = null;
		keyTableID = KEYTABLE_INVALID;
		keyTableID = id;
	}
    
	public List<RowItem> getRowItemList(){
		return rowItemList;
	}
	
    /**
     * 得到整个布局的ID号(布局表的确定的ID号，唯一)，这里方便以后查找，比较，取KeyTable对象
     */
    
	public int getKeyTableID() {
		return keyTableID;
	}
    // 得到某层上RowItem的数目
    public int getRowItemCount() {
    	// A table that was never inflated, or whose inflate failed, reports zero rows.
    	int iResult = 0;
    	if(rowItemList != null){
    		iResult	= rowItemList.size();
    	}
    	return iResult;
    }
    
    public RowItem getRowItem(int iIndex) {
    	RowItem result = null;
    	int rowItemCounts = getRowItemCount();
    	// Out-of-range indexes give null, so callers iterating 0..getRowItemCount()-1 always get a
    	// row.
    	if (iIndex >= 0 && iIndex < rowItemCounts) {
			result = rowItemList.get(iIndex);
		}
    	return result;
    }
    /**
     * 从assets中的symbols.xml布局文件解析出每一层的RowItem及RowItem中的KeyItem，
     * 解析成功时用其替换当前KeyTable对象中的RowItem列表。
     * @return 解析成功返回true，否则返回false
     */
    public boolean inflateFromXML(Resources res) {
		boolean bResult	= false;
		// Rows are collected into a separate list and installed only at the end. Since rowItemList
		// is cleared first, a failed parse leaves the table with zero rows rather than the old
		// ones.
		List<RowItem> newRowItemList 	= new Vector<RowItem>();
		RowItem rowItem	= null;
		KeyItem keyItem	= null;
		
		// 释放原有对象
		rowItemList		= null;
           
		XmlPullParserFactory factory;
		XmlPullParser parser;           
		String tag;
		int eventType;
		List<KeyItem> keyItemList = null;
		InputStream in = null;
        try {
        	factory = XmlPullParserFactory.newInstance();
        	parser  = factory.newPullParser();
            in = res.getAssets().open("symbols.xml");
            // The asset stream is decoded as UTF-8, so key texts in the file may contain non-ASCII
            // characters.
            parser.setInput(in, "utf-8");
            
            eventType = parser.getEventType(); 
            // Only START_TAG events are acted on. End tags and text are skipped, so nesting is not
            // checked, and a KeyItem goes to the last RowItem seen even if it sits outside it.
            while(eventType != XmlPullParser.END_DOCUMENT){
            	if (eventType == XmlPullParser.START_TAG){
                	tag = parser.getName();
	                if(tag.equals("RowItem")){
	                	rowItem		= createRowItem(parser);
						// keyItemList points at the newest row's list. A KeyItem before any
						// RowItem, or a row that createRowItem returned as null, raises a
						// NullPointerException here or below, which the catch turns into a failed
						// parse.
						keyItemList = rowItem.getKeyItemList();
						newRowItemList.add(rowItem);
	                }
	                else if(tag.equals("KeyItem")){
	                	keyItem		= createKeyItem(parser);
	                	keyItemList.add(keyItem);
	                } 
	        	}
	        	// next() moves to the following event. The loop ends at END_DOCUMENT or when any
	        	// exception jumps to the catch.
	        	eventType = parser.next();	
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        	// Any exception discards everything parsed so far, so the table is either fully built
        	// or empty.
        	newRowItemList = null;
        }
        finally
        {
        	// The stream is closed on both the success and the failure path. A failure while
        	// closing is only printed and does not change the result.
        	try { if (in != null) in.close(); } catch (Exception e) { e.printStackTrace(); }
        }
      
        // Success only means that no exception occurred. A file without RowItem tags still returns
        // true with zero rows.
        if (newRowItemList != null)
        {
        	bResult = true;
        	rowItemList = newRowItemList;
        }
        return bResult;
	}
	
	// 创建对象
	private RowItem createRowItem(XmlPullParser parser) {
		// A missing keyheight attribute reaches parseIntAttribute as null and gives height 0. Any
		// exception makes this return null.
		RowItem result = new RowItem();
		try {
			String keyHeightStr = parser.getAttributeValue("", "keyheight");
			result.setKeyHeight(parseIntAttribute(keyHeightStr, 0));
			result.setKeyItemList( new Vector<KeyItem>());
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
	
	private KeyItem createKeyItem(XmlPullParser parser) {
		// Only NumberFormatException is caught, in which case this returns null. Other exceptions
		// propagate to inflateFromXML's catch and fail the whole parse.
		KeyItem result = new KeyItem();
		try {
			String keytypeStr		         = parser.getAttributeValue("", "keytype");		
			String keyWidthPortStr		     = parser.getAttributeValue("", "keywidth_port");
			String keyWidthLandStr		     = parser.getAttributeValue("", "keywidth_land"); 
			String unShiftCodeStr		     = parser.getAttributeValue("", "unshiftcode");
			String shiftCodeStr		         = parser.getAttributeValue("", "shiftcode");
			String unShiftIconStr		     = parser.getAttributeValue("", "unshifticon");
			String shiftIconStr		         = parser.getAttributeValue("", "shifticon");
			String unShiftTextStr            = parser.getAttributeValue("", "unshifttext");
			String shiftTextStr              = parser.getAttributeValue("", "shifttext");
			String backgroudStr		         = parser.getAttributeValue("", "background");
			
			// Each setter runs only when its attribute exists, so absent attributes keep the
			// KeyItem defaults.
			if (keytypeStr != null)
				result.setKeyType(parseIntAttribute(keytypeStr, 0));

			if (unShiftCodeStr != null)
				result.setUnshiftCode(parseIntAttribute(unShiftCodeStr, 0));
		
			if (shiftCodeStr != null)
				result.setShiftCode(parseIntAttribute(shiftCodeStr, 0));
			
			if (unShiftIconStr != null)
				result.setUnshiftIcon(parseIntAttribute(unShiftIconStr, 0));
		
			if (shiftIconStr != null)
				result.setShiftIcon(parseIntAttribute(shiftIconStr, 0));
			
			// Text attributes go through translateSpecialText rather than parseIntAttribute, so
			// they are never parsed as numbers.
			if (unShiftTextStr != null)
				result.setmUnShiftText(translateSpecialText(unShiftTextStr));
			
			if (shiftTextStr != null)
				result.setmShiftText(translateSpecialText(shiftTextStr));
			
			if (backgroudStr != null)
				result.setBackground(parseIntAttribute(backgroudStr, 0));
			
			// Both widths are read separately. SymbolInputView picks one of them by orientation
			// when it sizes the button.
			if (keyWidthPortStr != null)
				result.setPortKeyWidth(parseIntAttribute(keyWidthPortStr, 0));

			if (keyWidthLandStr != null)
				result.setLandKeyWidth(parseIntAttribute(keyWidthLandStr, 0));
			
	
		} catch (NumberFormatException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	private int parseIntAttribute(String attribute, int defaultValue) {
		int result = defaultValue;
		if (attribute != null) {
			if (attribute.charAt(0) == '@') { // type R
		            	result = Integer.parseInt(attribute.substring(1));
			} else {
				result = Integer.parseInt(attribute);
			}
		}
		return result;
	}
	
	// 把xml中的特殊代码转换为对应的字符
	private String translateSpecialText(String sText){
	    // Maps a few fixed codes to characters: "-3" becomes "&", "-5" becomes "@", "-6" becomes
	    // "「" and "-7" becomes "」". The empty string and null both give the empty string.
	    if("-3".equals(sText)) {
	    	return "&";
	    } else if (EMPTY_STRING.equals(sText) || null == sText) {
            return EMPTY_STRING;
        } else if ("-5".equals(sText)) {
            return "@";
        }else if ("-6".equals(sText)) {
            return "「";
        }else if ("-7".equals(sText)) {
            return "」";
        } else {
	    	// Any other text, including other negative numbers, is returned unchanged as the key
	    	// label.
	    	return sText;
	    }
	}
}

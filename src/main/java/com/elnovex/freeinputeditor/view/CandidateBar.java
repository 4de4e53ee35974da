/*
 * Shows a horizontally scrollable row of candidate words and turns taps on them into calls on a
 * CandidateListener. Callers push words through one of the setCandidateData overloads, which all
 * end in the five-argument version; it stores the list, optionally auto-selects one entry and
 * redraws through showCandidates. A tap on a word first undoes a pending auto-selected word,
 * reports the chosen word, then may replace the list with predictions from the PinyinComponent.
 * The fields currentIndex, autoSendIndex and candidateLength, and the two public send flags, are
 * shared between the setter and the tap handler.
 */
package com.elnovex.freeinputeditor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnovex.freeinputeditor.FreeInputEditText;
import com.elnovex.freeinputeditor.FreeInputEditTextBlock;
import com.elnovex.freeinputeditor.R;
import com.elnovex.freeinputeditor.utils.PinyinComponent;
import com.elnovex.utils.latest.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 候选条UI
 */
public class CandidateBar extends RelativeLayout {
	/**
	 * -1 means the bar shows only one empty item; after showCandidates draws words it holds the
	 * last drawn index, e.g. 2 for three words.
	 */
	private int currentIndex = 0;
	/**
	 * Replaced by reference in setCandidateData and may become null there, which is why
	 * getCandidateCount checks for null.
	 */
	private List<String> candidates = new ArrayList<String>();
	private HorizontalScrollView scrollView;
	private LinearLayout textContainer;
	private ImageButton cancelButton;
	private LayoutInflater inflater;
	private CandidateListener candidateListener;
	PinyinComponent pinyinService; 
	// 是否需要在使用候选词后清空候选
	private boolean pinyinEnabled = true;
	// 在选择候选词后是否更新编辑框内容
	private boolean updateOnEdit = false;
	private FreeInputEditText editText;
	private FreeInputEditTextBlock editTextBlock;
	/**
	 * -1 means no auto-selected word is waiting in the editor; otherwise it is the list index that
	 * setCandidateData already sent to the listener.
	 */
	private int autoSendIndex ; // 自动发送的索引，表示发送到哪个候选词
	/**
	 * Char count of the auto-selected word, passed to deleteCandidate so a later tap can remove
	 * exactly that text before inserting its own word.
	 */
	private int candidateLength ; // 候选词的长度
	
	/**
	 * Set by a tap when nothing was auto-selected and no prediction is showing; while true,
	 * setCandidateData skips auto-selection and redraws only if mPredictSendItem is also true.
	 */
	public boolean mRecognizedSendItem = false ; 
	public boolean mPredictSendItem = false ;
	/**
	 * 输入法的候选词回调
	 *
	 */
	public interface CandidateListener {
		/**
		 * 选中了某个候选词
		 * @param word
		 * @param enter
		 */
		void selectCandidate(String word, boolean enter);
		/**
		 * 需要在编辑框中删除指定长度个文字
		 * @param len char的个数
		 */
		void deleteCandidate(int len);
		/**
		 * 更新编辑框中之前的候选词
		 */
		
		void updateCandidate(int len, String newWord);
	}
	
	
	public CandidateBar(Context context) {
		super(context);
		initializeContext(context);
	}
	
	public CandidateBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		autoSendIndex = -1 ;
        candidateLength = 0 ;
		initializeContext(context);
	}

	public void setCandidateListener(CandidateListener listener) {
		this.candidateListener = listener;
	}
	
	public void initializeContext(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated without a parent and then added by hand, so the inflated root's
		// own layout parameters are not applied.
		View view = inflater.inflate(R.layout.candidate_bar, null, false);
		addView(view);
		ImageButton scrollLeftButton = (ImageButton) view.findViewById(R.id.candbar_btnleft);
		if (scrollLeftButton != null) {
			scrollLeftButton.setOnClickListener(scrollLeftListener);
		}
		ImageButton scrollRightButton = (ImageButton) view.findViewById(R.id.candbar_btnright);
		if (scrollRightButton != null) {
			scrollRightButton.setOnClickListener(scrollRightListener);
		}
		cancelButton = (ImageButton) view.findViewById(R.id.candbar_btncancel);
		if (cancelButton != null) {
			cancelButton.setOnClickListener(cancelClickListener);
		}
		cancelButton.setVisibility(View.INVISIBLE);
		scrollView = (HorizontalScrollView) view.findViewById(R.id.candbar_scroll);
		textContainer = (LinearLayout) view.findViewById(R.id.candbar_text);
		// Leaves the bar with one empty item so it has content before any data arrives.
		cleanCandidate();
	}
	
	public void setCancelButtonVisible(boolean visible) {
		if (visible) {
			// 设置图片显示
			int padding = (int) getContext().getResources().getDimension(R.dimen.candidate_cancel_padding);
			cancelButton.setImageResource(R.drawable.candidate_bar_btn_cancel);
			// Padding goes only on the right and bottom edges, using the candidate_cancel_padding
			// dimension.
			cancelButton.setPadding(0, 0, padding, padding);
			cancelButton.setVisibility(View.VISIBLE);
		} else {
			// GONE, unlike the INVISIBLE set at startup, also frees the button's space in the
			// layout.
			cancelButton.setVisibility(View.GONE);
		}
	}	
	
	public void setPinyinService(PinyinComponent pinyinservice){
		this.pinyinService = pinyinservice;
	}
	
	public void setFreeInputEditor(FreeInputEditText editText){
		this.editText = editText;
	}
	
	public void setFreeInputEditor(FreeInputEditTextBlock editBlock){
		this.editTextBlock = editBlock;
	}
	
	public int getCandidateCount(){
		int count = 0 ;
		if(null != candidates){
			count = candidates.size() ;
		}
		return  count;
	}
	
	public int getmAutoSendItem() {
		return autoSendIndex ;
	}

	public void setmAutoSendItem(int mAutoSendItem) {
		this.autoSendIndex = mAutoSendItem;
	}
	
	public void cleanCandidate(){
		if(candidates != null && candidates.size() > 0){
			candidates.clear() ;
		}
		currentIndex = -1 ; 
		showCandidates(currentIndex, false) ;
	}

	/**
	 * position is the first index drawn, but the empty-bar test reads the field currentIndex
	 * instead; callers set that field first. Example: three words with position 0 give word0,
	 * divider, word1, divider, word2, and currentIndex ends at 2.
	 */
	private void showCandidates(int position, boolean reverseOrder) {
		Log.i("tjc", "showCandidateDataView") ;
		if (textContainer.getChildCount() > 0) {
			textContainer.removeAllViews();
		}
		if(currentIndex == -1){
			textContainer.addView(createCandidateView(null));
			return ;
		}
		
		int indexCandidateCount = 0;
		String candidate;
		int selectIdx = position;
		indexCandidateCount = candidates.size();
		for (int i = selectIdx; i < indexCandidateCount; i++) {
			candidate = candidates.get(i);
			
			if(i == indexCandidateCount - 1){
				currentIndex = i;
			}
			
			if (i > selectIdx) {
				textContainer.addView(getImageView());
			}

			TextView view = createCandidateView(candidate);
			textContainer.addView(view);
		}

	}

	private TextView createCandidateView(String word) {
		// The container is passed only so its layout parameters apply; attachToRoot is false, so
		// the caller adds the view.
		TextView view = (TextView) inflater.inflate(R.layout.candidate_item, textContainer, false);
		view.setText(word);
		// Every item shares one listener, which reads the word back from the view's text instead
		// of keeping an index.
		view.setOnClickListener(candidateClickListener);
		return view;
	}

	private ImageView getImageView() {
		return (ImageView) inflater.inflate(R.layout.candidate_split_line, textContainer, false);
	}

	
	final String logTag = "candidatebar";
	
	public void setCandidateData(List<String> result, boolean enter, int autoSendIndex, boolean pinyinEnabled) {
		setCandidateData(result, enter, autoSendIndex, pinyinEnabled, false);
	}
	
	/**
	 * 设置候选数据
	 * @param result 候选词
	 * @param enter 是否自动选中autoSendIndex处的候选词
	 * @param autoSendIndex 自动选中的候选词索引
	 * @param pinyinEnabled 是否需要输入法部件来产生后续词语 
	 * @param updateOnEdit 在使用候选词后是否需要更新编辑框中的文字为选中的词
	 */
	public void setCandidateData(List<String> result, boolean enter, int autoSendIndex, boolean pinyinEnabled, boolean updateOnEdit) {
	    // Every overload reaches this method. It resets pinyinEnabled, updateOnEdit and any
	    // pending auto-selection before anything else, so the values from an earlier call never
	    // carry over.
	    android.util.Log.i(logTag, "setCandidateData: ");
        this.pinyinEnabled = pinyinEnabled;
        this.updateOnEdit = updateOnEdit;
        this.autoSendIndex = -1;
        this.candidateLength = 0;
		candidates = result;
		if(null != editText  ){
			if(null == result || 0>=result.size()){
				editText.hideCandidateWindow();
			}
		}
		if(null != editTextBlock  ){
			if(null == result || 0>=result.size()){
				editTextBlock.hideCandidateWindow();
			}
		}
		if(null != candidates && candidates.size()>=1){
		    // 置默认值
		    currentIndex = 0;
		} else {
		    currentIndex = -1;
		}
        if(!mRecognizedSendItem) {
            showCandidates(currentIndex, false);
            // 是否有候选词可以直接匹配到
            if(currentIndex != -1 && autoSendIndex >=0 && autoSendIndex < result.size()){
                String str = candidates.get(autoSendIndex);
                if (str != null) {
                    if (enter) {
                        // Assumes setCandidateListener was called; no null check is made here.
                        candidateListener.selectCandidate(str, false);
                    }
                    this.autoSendIndex = autoSendIndex;
                    candidateLength = str.length();
                }
            }
        } else { // 显示预测候选项的时候
            if(mPredictSendItem) {
                // When mRecognizedSendItem is true and mPredictSendItem is false, the old views
                // stay on screen even though candidates was replaced.
                showCandidates(currentIndex, false);
            }
        }
	}
	public void setCandidateData(List<String> result, boolean enter, int autoSendIndex) {
	    setCandidateData(result, enter, autoSendIndex, true);
	}
	
	public void setCandidateData(List<String> result, boolean enter, boolean pinyinEnabled) {
	    setCandidateData(result, enter, 0, pinyinEnabled);
	}
	
	public void setCandidateData(List<String> result, boolean enter) {
	    setCandidateData(result, enter, 0, true);
	}

	private final OnClickListener candidateClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only acts when the inflated candidate_item is a Button; other views ignore the tap.
			if(v instanceof Button){
				Button button = (Button) v;
				if(-1 == autoSendIndex && !mPredictSendItem){
					mRecognizedSendItem = true ;
				}
				String candidate = button.getText().toString();

				// Undo a pending auto-selection first. For example, if a 2-char word was
				// auto-sent, the listener gets deleteCandidate(2) and then selectCandidate for the
				// tapped word.
				if (-1 != autoSendIndex) {
				    if(updateOnEdit) {
	                    candidateListener.updateCandidate(candidateLength, candidate);
				    }
					autoSendIndex = -1;
					candidateListener.deleteCandidate(candidateLength);
					candidateLength = 0 ;
                }
				
				candidateListener.selectCandidate(candidate, true);
				
				if(pinyinService != null && pinyinEnabled) {
				    pinyinService.resetPinyinService();
				    // The service is reset before asking for predictions based on the tapped word.
				    // A non-null result is shown with autoSendIndex -1, so nothing is
				    // auto-selected. The three-argument overload also turns pinyinEnabled back on.
				    List<String> data = pinyinService.getCandidatesFromPredict(candidate);
	                if (data != null) {
	                    mPredictSendItem = true ;
	                    CandidateBar.this.setCandidateData(data, false, -1);
	                } else {
	                    // Passing null makes setCandidateData hide the candidate window of any
	                    // attached editor and reset currentIndex to -1.
	                    setCandidateData(null, false);
	                }					
				}  else {
				    setCandidateData(null, false);
				}
			}
		}
	};

	private final OnClickListener scrollLeftListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int width = scrollView.getWidth();
			// Scrolls back by 90% of the visible width, so about a tenth of the old view stays on
			// screen. For a width of 500 px the offset is -450.
			int offsetX = (int)(-width * 0.9f);
			scrollView.smoothScrollBy(offsetX, 0);
		}
	};

	private final OnClickListener scrollRightListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int width = scrollView.getWidth();
			int offsetX = (int)(width * 0.9f);
			scrollView.smoothScrollBy(offsetX, 0);
		}
	};

	private final OnClickListener cancelClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
		   // Only the FreeInputEditTextBlock is told to hide; a bar bound to a FreeInputEditText
		   // is not reached here.
		   editTextBlock.hideCandidateWindow();
		}
	};
	
}

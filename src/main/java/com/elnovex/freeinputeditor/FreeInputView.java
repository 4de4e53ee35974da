/*
 * Hosts a full-size drawing child that shows handwritten ink, passes each finished stroke to a
 * handwriting recognizer and reports the recognized text to a RecognizeCallback. Touches reach
 * StrokeCanvas, which filters them by tool type and hands them to the ScrawlDrawable; that
 * drawable's listener calls onStrokeEnd2, which records the stroke, adds it to the Recognizer and
 * asks RecogRoundHandler to schedule a delayed round end. Recognizer results arrive through
 * RecognizerCallBack and are reported as temporary candidates until their round has ended, and as
 * complete ones after that. Strokes drawn within the delay join one round, because a pending round
 * end is ignored once a newer stroke has been added. The drawable and the recognizer are released
 * on detach and rebuilt on the next attach.
 */
package com.elnovex.freeinputeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.elnovex.epen.Libraries;
import com.elnovex.epen.Strokes;
import com.elnovex.epen.StrokesRenderer;
import com.elnovex.epen.scrawl.Scrawl;
import com.elnovex.epen.scrawl.ScrawlDrawable;
import com.elnovex.freeinputeditor.utils.PenUtil;
import com.elnovex.freeinputeditor.utils.Recognizer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FreeInputView extends FrameLayout {
    private static final String LOG_TAG = "FreeInputView";

    /**
     * First recognition candidates equal to one of these single characters are reported through
     * onGesture instead of as text.
     */
    private static final String[] gestureChars = {
        "\n", // linefeed
        "\b", // backspace
    };

    private Context context;

    private ScrawlDrawable scrawlDrawable;
    //时刻变化
    private final List<StrokesRenderer> strokeRenderers = new ArrayList<StrokesRenderer>();
    //确定识别的范围
    private List<StrokesRenderer> roundRenderers;

    private Recognizer recognizer;//墨迹识别器
    private final RecognizerCallBack recognizerCallback = new RecognizerCallBack();
    /**
     * Id returned by the recognizer for the latest added stroke; it keys the round data and the
     * delayed round-end message.
     */
    private int currentRecogId = -1;
    /**
     * Stroke data of every stroke in strokeRenderers at the latest stroke end; sendNewRecognize
     * stores this list in the current round.
     */
    private List<Strokes> recognizedStrokes;
    /**
     * Set while the pen is down; a round-end message that fires during a stroke is ignored, so the
     * round stays open.
     */
    private boolean strokeInProgress = false;
    private boolean recognizing = false;
    // The ink drawable is disposed on detach; these let a new one take over on the next attach.
    private boolean scrawlDisposed = false;
    /**
     * Kept so a drawable recreated in onAttachedToWindow gets the same width as the disposed one.
     */
    private float strokeWidth;
    /**
     * Kept for the same reason as strokeWidth: the recreated drawable must report strokes to the
     * same listener.
     */
    private Scrawl.HandwritingEventListener strokeListener;

    public FreeInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public FreeInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FreeInputView(Context context) {
        super(context);
        initView(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The recognizer and the ink drawable are released on detach, so they are recreated when
        // the view is attached again.
        if (recognizer == null) {
            recognizer = new Recognizer(getContext());
        }
        // The new drawable must be given the current size and installed on the StrokeCanvas that
        // initView added as child 0, otherwise nothing would be drawn or sized.
        if (scrawlDisposed) {
            scrawlDisposed = false;
            scrawlDrawable = new ScrawlDrawable(context, true, 0);
            scrawlDrawable.setColor(context.getResources().getColor(R.color.free_input_stoke_color));
            scrawlDrawable.setStrokeWidth(strokeWidth);
            scrawlDrawable.setHandwritingEventListener(strokeListener);
            scrawlDrawable.setSizeChanged(getWidth(), getHeight());
            ((StrokeCanvas) getChildAt(0)).setForegroundDrawable(scrawlDrawable.getDrawable());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //当本View的大小发生变化 如需要旋转屏幕的时候，我们需要刷新画布的宽和高
        scrawlDrawable.setSizeChanged(w, h);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrawlDrawable != null) {
            // After dispose the drawable is not reused; the flag makes the next attach build a
            // fresh one.
            scrawlDrawable.dispose();
            scrawlDisposed = true;
        }
        disposeRecognizer();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While shift is held, the event is taken from StrokeCanvas so it reaches this view's
        // onTouchEvent, which clears the ink.
        if (PenUtil.isShiftDown(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        //清空画布 ；
        scrawlDrawable.clear();
        return false;
    }

    public boolean isRecognizing() {
        return recognizing;
    }

    private void initView(Context context) {
        this.context = context;
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        StrokeCanvas canvas = new StrokeCanvas(context);
        this.addView(canvas, lp);
        // The pen libraries are installed before the ScrawlDrawable is created below.
        Libraries.install(context);

        //向canvas写入手写笔迹
        scrawlDrawable = new ScrawlDrawable(context, true, 0);
        scrawlDrawable.setColor(context.getResources().getColor(R.color.free_input_stoke_color));
        setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.stroke_width));
        // The internal listener is what routes stroke starts and ends into recognition; replacing
        // it through the public setter bypasses onStrokeStart2 and onStrokeEnd2.
        setHandwritingEventListener(handwritingListener);

        canvas.setForegroundDrawable(scrawlDrawable.getDrawable());

        invalidate();

        recognizer = new Recognizer(context);

    }

    /**
     * 可接受的输入类型，默认只接受手写笔笔迹
     */
    private int acceptedToolTypes = MotionEvent.TOOL_TYPE_STYLUS;

    public void setFingerDrawEnabled(boolean enabled) {
        if (enabled) {
            // Enabling adds the finger bit to whatever is set; disabling resets the mask to stylus
            // only rather than removing just the finger bit.
            acceptedToolTypes |= MotionEvent.TOOL_TYPE_FINGER;
        } else {
            acceptedToolTypes = MotionEvent.TOOL_TYPE_STYLUS;
        }
    }

    public void setHandwritingEventListener(Scrawl.HandwritingEventListener listener) {
        strokeListener = listener;
        if (scrawlDrawable != null) {
            scrawlDrawable.setHandwritingEventListener(listener);
        }
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
        scrawlDrawable.setStrokeWidth(width);
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the recognizer if the view is collected without having been detached.
        disposeRecognizer();
        super.finalize();
    }

    /**
     * 释放墨迹识别器的资源
     */
    public void disposeRecognizer() {
        // Nulling the field makes repeated calls harmless and makes onStrokeEnd2 ignore strokes
        // until onAttachedToWindow creates a new recognizer.
        if (recognizer != null) {
            recognizer.dispose();
            recognizer = null;
        }
    }

    public interface InputResultListener {

        void onStrokeStart();

        void inputTextResult(String text, List<Strokes>[] strokes, boolean endFlag);

        void tempInputText(String text, List<Strokes>[] strokes);

        void inputButtonClicked(int buttonId);

        void inputControlResult(int control, int code);
    }

    private RecognizeCallback recognizeCallback;

    public void setRecognizeCallback(RecognizeCallback recognizeCallback) {
        this.recognizeCallback = recognizeCallback;
    }

    /**
     * 是否是可接受的手写源
     */
    protected boolean isAcceptedTool(MotionEvent ev) {
        // Only the first pointer is checked, so a multi-touch event is judged by whichever tool
        // touched first.
        int toolType = ev.getToolType(0); /* 只关注第一根手指 */
        if (toolType == MotionEvent.TOOL_TYPE_STYLUS
                && (acceptedToolTypes & MotionEvent.TOOL_TYPE_STYLUS) == MotionEvent.TOOL_TYPE_STYLUS) {
            return true;
        } else if (toolType == MotionEvent.TOOL_TYPE_FINGER
                && (acceptedToolTypes & MotionEvent.TOOL_TYPE_FINGER) == MotionEvent.TOOL_TYPE_FINGER) {
            return true;
        }
        return false;
    }


    private SelectedModePenCallback selectedModePenCallback;

    public void setSelectedModePenCallback(SelectedModePenCallback selectedModePenCallback) {
        this.selectedModePenCallback = selectedModePenCallback;
    }

    public interface SelectedModePenCallback {

        /**
         * @return true表示处理
         */
        boolean onSelectedModeCallback(MotionEvent ev);

        boolean isScrawlMode();
    }

    public interface RecognizeCallback {
        /**
         * This view passes null for the strokes argument of both recognition methods.
         */
        void onCompleteRecognize(List<String> candidates, List<Strokes>[][] strokes);

        void onTemporaryRecognize(List<String> candidates, List<Strokes>[][] strokes);

        void onGesture(String gesture);
    }

    /**
     * Delivers final candidates for a round; it can run from the round-end timer or from a late
     * recognizer result, and the round lookup makes sure only the first of these delivers.
     */
    protected void onRecognizeComplete(RecognizeResult result) {
        List<Strokes> rstrokes = recogRoundHandler.getStrokes(result.recogId);
        // A null here means the round was already completed and removed, for example when the
        // timer delivered first and the recognizer answered later.
        if (rstrokes == null) {
            new Exception("The recognizeStrokes is null").printStackTrace();
            return;
        }

        // Removing the round before delivering makes later results with this id look unfinished,
        // so they fall into handleTemporaryResult and stop at its own round lookup.
        recogRoundHandler.removeRound(result.recogId);

        //清空缓存,保持最新的绘制
        scrawlDrawable.clear();

        if(result.candidates == null || result.candidates.length == 0){
            return;
        }
        final RecognizeCallback callback = recognizeCallback;
        if (callback == null) {
            return;
        }
        // The recognizing flag is cleared only when there are candidates and a callback; an empty
        // result or a missing callback leaves it set.
        recognizing = false;

        // Only the first candidate is checked, so a gesture wins even if other candidates are
        // text.
        if(isGesture(result.candidates)){
            callback.onGesture(result.candidates[0]);
            return;
        }

        List<String> normalized = normalizeCandidates(toStringList(result.candidates));
        try {
            callback.onCompleteRecognize(normalized, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 当识别存在未完全录入的候选字，转入临时状态；
     */
    protected void handleTemporaryResult(RecognizeResult result) {
        RecognizeCallback callback = recognizeCallback;
        if (callback == null) {
            return;
        }

        // Temporary results are shown only while the stroke's round still exists; after completion
        // the round is gone and this returns.
        List<Strokes> rstrokes = recogRoundHandler.getStrokes(result.recogId);
        if (rstrokes == null) {
            return;
        }
        String[] candidates = result.candidates;
        if (candidates == null) {
            Log.e(LOG_TAG, "[doTemporaryRecognized] candidates is null!");
            return;
        }
        if (candidates.length == 0) {
            Log.e(LOG_TAG, "[doTemporaryRecognized] candidates length is 0!");
            return;
        }

        // Gestures are never shown as temporary text; they are delivered only on completion.
        if (isGesture(result.candidates)) {
            return;
        }

        List<String> normalized = normalizeCandidates(toStringList(result.candidates));
        callback.onTemporaryRecognize(normalized, null);
    }

    private boolean isGesture(String[] candidates) {
        // Expects at least one candidate; both callers check for an empty array before calling.
        String candidate = candidates[0];
        if (candidate.length() == 1) {
            for (String gChar : gestureChars) {
                if (candidate.equals(gChar))
                    return true;
            }
        }
        return false;
    }

    private List<String> toStringList(String[] strs) {
        List<String> ret = new ArrayList<String>();
        for (int i = 0; i < strs.length; i++) {
            ret.add(strs[i]);
        }
        return ret;
    }

    /**
     * Drops null and empty candidates and fixes punctuation in the rest; convertPunctuation
     * returns true in every case, so every non-empty candidate is kept in its original order.
     */
    List<String> normalizeCandidates(List<String> candidates) {
        List<String> normalized = new ArrayList<String>();
        if (candidates != null) {
            for (String candidate : candidates) {
                if (candidate != null && candidate.length() > 0) {
                    char[] chars = candidate.toCharArray();
                    if (convertPunctuation(chars)) {
                        normalized.add(new String(chars));
                    }
                }
            }
        }
        return normalized;
    }

    /**
     * Each run of consecutive punctuation marks takes the style of the character just before the
     * run: ASCII text gives ASCII marks, anything else or the start of the string gives Chinese
     * marks. Example: "ab，" becomes "ab," because 'b' is ASCII, while ",x" becomes "，x" because
     * the run starts at index 0.
     */
    private boolean convertPunctuation(char[] chars) {
        for (int i = 0; i < chars.length;) {
            if (isPuncutation(chars[i])) {
                int j = i;
                boolean useChinese = true;
                if (j > 0) {
                    if (isASCIICharacter(chars[j - 1])) {
                        useChinese = false;
                    }
                }
                // Extends j to the end of the run, so i to j covers all adjacent marks and the
                // loop then resumes after the run.
                while (j < chars.length && isPuncutation(chars[j])) {
                    j++;
                }
                if (useChinese) {
                    toChinesePuncuntation(chars, i, j);
                } else {
                    toASCIIPuncuntation(chars, i, j);
                }
                i = j;
            } else {
                i++;
            }
        }
        return true;
    }

    /**
     * Parallel to asciiPunctuations: the mark at index j in one array is converted to the mark at
     * the same index in the other, so both arrays must keep the same order and length.
     */
    private static final char[] chinesePunctuations = {
            '，',
            '；',
            '？',
            '：',
            '！',
            '。',
    };

    private static final char[] asciiPunctuations = {
            ',',
            ';',
            '?',
            ':',
            '!',
            '.',
    };

    public static boolean isASCIICharacter(char c) {
        // Covers the 7-bit ASCII range 0 to 0x7F; any character above it, such as a Chinese
        // character or a full-width mark, counts as non-ASCII.
        return (c >= 0) && (c <= 0x7f);
    }

    public static boolean isPuncutation(char c) {
        return isChinesePuncutation(c) || isASCIIPuncutation(c);
    }

    public static boolean isChinesePuncutation(char c) {
        for (int i = 0; i < chinesePunctuations.length; i++) {
            if (c == chinesePunctuations[i]) {
                return true;
            }
        }
        return false;
    }

    public static boolean isASCIIPuncutation(char c) {
        for (int i = 0; i < asciiPunctuations.length; i++) {
            if (c == asciiPunctuations[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rewrites chars in place over the half-open range start to end; characters not found among
     * the ASCII marks, including ones already Chinese, are left unchanged.
     */
    public static void toChinesePuncuntation(char[] chars, int start, int end) {
        OUTER:
        for (int i = start; i < end; i++) {
            for (int j = 0; j < asciiPunctuations.length; j++) {
                if (chars[i] == asciiPunctuations[j]) {
                    chars[i] = chinesePunctuations[j];
                    // Stops scanning the table once the character has been replaced, so it is
                    // converted only once.
                    continue OUTER;
                }
            }
        }
    }

    /**
     * The reverse mapping of toChinesePuncuntation, also in place over start to end, leaving
     * characters that are not Chinese marks unchanged.
     */
    public static void toASCIIPuncuntation(char[] chars, int start, int end) {
        OUTER:
        for (int i = start; i < end; i++) {
            for (int j = 0; j < chinesePunctuations.length; j++) {
                if (chars[i] == chinesePunctuations[j]) {
                    chars[i] = asciiPunctuations[j];
                    continue OUTER;
                }
            }
        }
    }

    private final RecogRoundHandler recogRoundHandler = new RecogRoundHandler();

    /**
     * Groups strokes into recognition rounds on the thread whose Looper it was created with, and
     * ends a round when no newer stroke arrives before a delayed message fires.
     */
    private class RecogRoundHandler extends Handler {
        /**
         * Rounds still waiting for completion; a round is removed in onRecognizeComplete.
         */
        private final LinkedList<RecogRoundData> rounds = new LinkedList<RecogRoundData>();

        private static final int MSG_ROUND_END = 1;

        // 最短延迟
        private static final int SHORT_DELAY_MS = 500;
        // 最长延迟
        private static final int LONG_DELAY_MS = 800;

        /**
         * True when the next stroke begins a new round; stopRound sets it back to true.
         */
        private boolean roundStart = true;

        /**
         * Only a round-end message carrying this id may end the round, so messages from earlier
         * strokes are ignored.
         */
        private int latestRecogId;

        private class RecogRoundData {
            /**
             * Ids of all strokes added to this round, used to find the round from a recognizer
             * result.
             */
            private final ArrayList<Integer> recogIds = new ArrayList<Integer>();
            /**
             * Set to the id whose timer ended the round; isFinishRecogId uses it to tell complete
             * results from temporary ones.
             */
            private int finishedId = -1;
            private List<Strokes> strokes;

            public void addRecogId(int recogId) {
                recogIds.add(Integer.valueOf(recogId));
            }

            public boolean isContainsRecogId(int recogId) {
                return recogIds.contains(recogId);
            }
        }

        /**
         * 笔迹送往识别器前，先延时一段时间，看用户是否继续下笔
         */
        public void sendNewRecognize(int recogId) {

            RecogRoundData currentRound = null;

            if (recognizedStrokes != null) {

                // The first stroke after a round ended starts a new round; later strokes join the
                // last round and replace its stroke list with the longer current one.
                if (roundStart) {
                    currentRound = new RecogRoundData();
                    currentRound.addRecogId(recogId);
                    currentRound.strokes = recognizedStrokes;
                    rounds.add(currentRound);
                } else {
                    currentRound = rounds.getLast();
                    if (currentRound == null) {
                        currentRound = new RecogRoundData();
                        rounds.add(currentRound);
                    }

                    currentRound.strokes = recognizedStrokes;
                    currentRound.addRecogId(recogId);
                }
                roundStart = false;
            } else {
                new Exception("The mRecognizedStrokes is null when sendNewRecognize!").printStackTrace();
            }

            // A round with one stroke waits 500 ms, a round with two or more waits 800 ms.
            // Example: the first stroke schedules its end after 500 ms; if a second stroke arrives
            // first, its message waits 800 ms and the first message is ignored because its id is
            // no longer latest.
            long delay = LONG_DELAY_MS;
            if (currentRound != null && currentRound.recogIds.size() < 2) {
                delay = SHORT_DELAY_MS;
            }
            latestRecogId = recogId;

            Message message = new Message();
            message.what = MSG_ROUND_END;
            message.arg1 = recogId;
            sendMessageDelayed(message, delay);
        }

        public void stopRound() {
            // Removes the ended round's strokes from the shared list, leaves any stroke not yet in
            // the snapshot, and redraws the ink.
            for (StrokesRenderer renderer : roundRenderers) {
                strokeRenderers.remove(renderer);
            }
            roundRenderers.clear();
            scrawlDrawable.getDrawable().invalidateSelf();
            roundStart = true;
        }

        public List<Strokes> getStrokes(int recogId) {
            for (RecogRoundData round : rounds) {
                if (round.isContainsRecogId(recogId)) {
                    return round.strokes;
                }
            }
            return null;
        }

        public void removeRound(int recogId) {
            for (RecogRoundData round : rounds) {
                if (round.isContainsRecogId(recogId)) {
                    rounds.remove(round);
                    break;
                }
            }
        }

        /**
         * Matches only the id whose timer ended a round, not every id in the round.
         */
        public boolean isFinishRecogId(int recogId) {
            for (RecogRoundData round : rounds) {
                if (round.finishedId == recogId) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_ROUND_END) {
                int recogId = msg.arg1;
                // Only the message of the latest stroke may end the round, and only when no stroke
                // is being drawn.
                if (recogId == latestRecogId) {
                    if (!strokeInProgress) {
                        for (RecogRoundData round : rounds) {
                            if (round.isContainsRecogId(recogId)) {
                                round.finishedId = recogId;
                            }
                        }
                        // stopRound runs before delivery, so the round's strokes are already
                        // removed when the callback sees the result.
                        stopRound();

                        // If the recognizer has already answered for this id, the result is
                        // delivered now; otherwise charCandidate delivers it later, seeing the
                        // round as finished.
                        if (recognizerCallback.currentResult.recogId == recogId) {
                            onRecognizeComplete(recognizerCallback.currentResult);
                        }
                    }
                }
            }
        }
    }

    protected int onStrokeStart2(PointF startPoint) {
        this.strokeInProgress = true;
        // The return values of onStrokeStart2 and onStrokeEnd2 are handed back to the drawable's
        // listener unchanged.
        return 18;
    }

    /**
     * Number of strokes drawn but not yet removed by an ended round.
     */
    public int getRecognizingStrokesSize() {
        if (strokeRenderers != null) {
            return strokeRenderers.size();
        }
        return 0;
    }

    /**
     * 笔迹结束回调
     *
     * @param renderer 当前笔迹
     */
    protected int onStrokeEnd2(StrokesRenderer renderer) {

        // Strokes are ignored while the recognizer is disposed; nothing is recorded and no round
        // is scheduled.
        if (recognizer == null) {
            return 1;
        }

        if (renderer != null) {
            strokeRenderers.add(renderer);
            roundRenderers = copyRenderers(strokeRenderers);
            recognizedStrokes = extractStrokes(strokeRenderers);
            // The first stroke in the shared list starts recognition from an empty recognizer
            // state.
            if (recognizedStrokes.size() == 1) {
                recognizer.clear();
            }
            Strokes currentStroke = renderer.getData();

            // The recognizer returns the id that later results and the round-end message carry.
            currentRecogId = recognizer.addStroke(currentStroke, recognizerCallback);
        }

        // Cleared before scheduling, so the timer started here can end the round if no new stroke
        // begins.
        this.strokeInProgress = false;
        recognizing = true;
        // Runs even when renderer is null, scheduling a round end for the previous id.
        recogRoundHandler.sendNewRecognize(currentRecogId);

        return 2;
    }

    /**
     * Copies the references into a new list so later additions to strokeRenderers do not change
     * the snapshot.
     */
    private List<StrokesRenderer> copyRenderers(List<StrokesRenderer> src) {
        List<StrokesRenderer> ret = new ArrayList<StrokesRenderer>();
        for (StrokesRenderer currentRenderer : src) {
            ret.add(currentRenderer);
        }
        return ret;
    }

    private List<Strokes> extractStrokes(List<StrokesRenderer> src) {
        List<Strokes> ret = new ArrayList<Strokes>();
        for (StrokesRenderer renderer : src) {
            ret.add(renderer.getData());
        }
        return ret;
    }

    private class RecognizerCallBack implements Recognizer.Callback {

        /**
         * Holds the latest segmentation; each segment call replaces it and charCandidate adds
         * candidates to it.
         */
        private RecognizeResult currentResult = new RecognizeResult();

        @Override
        public void segment(int recogId, int[] startStrokes, int[] endStrokes, int[] startPoints, int[] endPoints) {
            currentResult = new RecognizeResult();
            currentResult.recogId = recogId;
            currentResult.startStrokes = startStrokes;
            currentResult.startPoints = startPoints;
            currentResult.endStrokes = endStrokes;
            currentResult.endPoints = endPoints;
        }

        @Override
        public void charCandidate(int recogId, String[] candidates) {
            if (currentResult == null || recognizer == null) {
                return;
            }
            currentResult.candidates = candidates;
            // Results for an id whose round timer has already fired are final; all others are
            // shown as temporary text.
            if (recogRoundHandler.isFinishRecogId(recogId)) {// 识别成功
                // A copy is passed so later updates to currentResult do not change what the
                // handlers received.
                onRecognizeComplete(currentResult.clone());
            } else {// 未提交到编辑器
                handleTemporaryResult(currentResult.clone());
            }
        }
    }

    private static class RecognizeResult implements Cloneable {
        int recogId = -1;
        String[] candidates = null;
        int[] startStrokes = null;
        int[] endStrokes = null;
        int[] startPoints = null;
        int[] endPoints = null;

        @Override
        public RecognizeResult clone() {
            // Copies each array, keeping nulls, so the clone shares no array with the original.
            RecognizeResult r = new RecognizeResult();
            r.recogId = recogId;
            r.candidates = candidates == null ? null : candidates.clone();
            r.startStrokes = startStrokes == null ? null : startStrokes.clone();
            r.endStrokes = endStrokes == null ? null : endStrokes.clone();
            r.startPoints = startPoints == null ? null : startPoints.clone();
            r.endPoints = endPoints == null ? null : endPoints.clone();
            return r;
        }
    }

    private final Scrawl.HandwritingEventListener handwritingListener = new Scrawl.AbstractHandwritingEventListener() {
        @Override
        public int onPenMove(MotionEvent event) {
            return 2;
        }

        @Override
        public int onStrokeStart(MotionEvent event) {
            // Passes the touch position to onStrokeStart2, which marks the stroke as in progress.
            return onStrokeStart2(new PointF(event.getX(), event.getY()));
        }

        @Override
        public int onStrokeEnd(StrokesRenderer renderer) {
            return onStrokeEnd2(renderer);
        }
    };

    public interface DispatchTouchEventListener {
        void dispatchTouchEvent(MotionEvent ev);
    }

    /**
     * The only child of this view: it draws the ink drawable and is where touches reach the ink.
     */
    private class StrokeCanvas extends View {
        private Drawable foregroundDrawable;

        public StrokeCanvas(Context context) {
            super(context);
        }

        @Override
        protected boolean verifyDrawable(Drawable who) {
            // Accepting the foreground drawable lets invalidateSelf on the drawable trigger a
            // redraw of this view.
            if (who == foregroundDrawable) {
                return true;
            }
            return super.verifyDrawable(who);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (foregroundDrawable != null) {
                foregroundDrawable.draw(canvas);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Events from tools not in acceptedToolTypes are left unconsumed, so they draw
            // nothing.
            if (!isAcceptedTool(ev)) { // 如果不是可接受的手写源，不处理事件
                return false;
            }

            if (selectedModePenCallback != null) {
                // When the selected-mode callback handles the event, it is drawn only in scrawl
                // mode and is then always consumed; otherwise it is left unconsumed.
                if (selectedModePenCallback.onSelectedModeCallback(ev)) {
                    if (selectedModePenCallback.isScrawlMode()) {
                        scrawlDrawable.onTouch(this, ev);
                        return true;
                    }
                    return false;
                }
            }

            return scrawlDrawable.onTouch(this, ev);
        }

        public void setForegroundDrawable(Drawable drawable) {
            this.foregroundDrawable = drawable;
            // Registering this view as callback is what connects the drawable's invalidation to
            // verifyDrawable and onDraw.
            drawable.setCallback(this);
        }
    }
}

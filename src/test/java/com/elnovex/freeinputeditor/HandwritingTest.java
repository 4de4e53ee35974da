/*
 * Exercises handwriting in FreeInputTest's editor: ink drawing, recognition candidates, the timed
 * end of a writing round that commits the first candidate, candidate taps and predictions, and
 * backspace and newline gestures. It also covers pen taps, pinyin lookup, punctuation normalising
 * and the commit rule for selectCandidate. The helpers labels and pixel read the candidate bar's
 * texts and a drawn pixel, and the other tests in this package use them too. Most waits are in Pen
 * time through Pen.advance and Pen.waitFor, with Thread.sleep where real time has to pass.
 */
package com.elnovex.freeinputeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnovex.epen.Strokes;
import com.elnovex.freeinputeditor.utils.PinyinComponent;
import com.elnovex.freeinputeditor.view.EditableText;
import com.elnovex.host.Device;
import com.elnovex.test.FreeInputTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Handwriting, candidates, gestures and pen taps in FreeInputTest. */
@RunWith(RobolectricTestRunner.class)
public class HandwritingTest {
    /**
     * The two lines cross at (150,100), so together they write 十, and that point is inked by
     * either stroke.
     */
    static final float[] HORIZONTAL = Pen.line(100, 100, 200, 100);
    static final float[] VERTICAL = Pen.line(150, 50, 150, 150);

    private FreeInputTest activity;
    private FreeInputEditText editor;
    private ViewGroup candidates;

    @Before
    public void setUp() throws Exception {
        Device.prepare();
        activity = Device.launch(FreeInputTest.class);
        editor = activity.findViewById(R.id.free_input_editor);
        candidates = activity.findViewById(R.id.candbar_text);
    }

    /**
     * Collects, in order, the texts of TextView children that are not empty; other children are
     * skipped, so list indexes can differ from child indexes.
     */
    static List<String> labels(ViewGroup candidates) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < candidates.getChildCount(); i++) {
            View child = candidates.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().length() > 0) {
                labels.add(((TextView) child).getText().toString());
            }
        }
        return labels;
    }

    /**
     * Draws the view into a fresh bitmap of its own size and reads one pixel, with x and y
     * truncated to ints.
     */
    static int pixel(View editor, float x, float y) {
        Bitmap bitmap = Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888);
        editor.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) x, (int) y);
    }

    /** Writes 十 and waits until the open round's candidates are in the bar. */
    private void writeTen() throws Exception {
        Pen.stroke(editor, Pen.PEN, HORIZONTAL);
        Pen.advance(100);
        Pen.stroke(editor, Pen.PEN, VERTICAL);
        Pen.waitFor(() -> labels(candidates).contains("十"));
    }

    @Test
    public void handwritingShowsInkFillsCandidatesAndCommitsTheFirstWhenTheRoundEnds() throws Exception {
        int ink = activity.getResources().getColor(R.color.free_input_stoke_color);
        writeTen();
        // Ink shows at the crossing while the round is open, and nothing is committed yet.
        assertEquals(ink, pixel(editor, 150, 100));
        assertEquals("", editor.getText());
        // Passing null data here leaves the open round's candidates in the bar.
        editor.setCandidateData(null, true, false, 0, true);
        assertTrue(labels(candidates).contains("十"));

        // 800 ms after the last stroke the round ends: the first candidate is committed and the
        // ink is cleared.
        Pen.advance(800);
        Pen.waitFor(() -> editor.getText().length() > 0);
        assertEquals(labels(candidates).get(0), editor.getText());
        assertNotEquals(ink, pixel(editor, 150, 100));

        Pen.stroke(editor, Pen.PEN, HORIZONTAL);
        // A new stroke starts a new round whose first candidate is 一; after 500 ms it is committed
        // after 十, and the cursor moves to 2.
        Pen.waitFor(() -> labels(candidates).get(0).equals("一"));
        Pen.advance(500);
        Pen.waitFor(() -> editor.getText().length() == 2);
        assertEquals("十一", editor.getText());
        assertEquals(2, editor.getCursorPositon());

        // Taken out of the window and put back, the editor still takes handwriting.
        ViewGroup parent = (ViewGroup) editor.getParent();
        int index = parent.indexOfChild(editor);
        parent.removeView(editor);
        parent.addView(editor, index);
        Pen.advance(100);
        Pen.stroke(editor, Pen.PEN, HORIZONTAL);
        assertEquals(ink, pixel(editor, 150, 100));
        Pen.advance(500);
        Pen.waitFor(() -> editor.getText().length() == 3);
    }

    @Test
    public void tappingAnotherCandidateReplacesTheWordAndShowsItsPredictions() throws Exception {
        editor.setText("好");
        writeTen();
        Pen.advance(800);
        Pen.waitFor(() -> editor.getText().length() == 2);
        String other = labels(candidates).get(1);

        // Child 2 carries the second label; tapping it replaces the word just committed and fills
        // the bar with PinyinComponent's predictions for it.
        candidates.getChildAt(2).performClick();
        assertEquals("好" + other, editor.getText());
        List<String> predictions = PinyinComponent.getInstance().getCandidatesFromPredict(other);
        assertTrue(predictions.size() > 0);
        assertEquals(predictions, labels(candidates));

        // With the pinyin context uninitialized, tapping a prediction still appends it, but no new
        // predictions come, so the bar is left empty.
        PinyinComponent.getInstance().uninitializeContext();
        candidates.getChildAt(2).performClick();
        assertEquals("好" + other + predictions.get(1), editor.getText());
        assertEquals(Arrays.asList(), labels(candidates));
    }

    @Test
    public void backspaceAndNewlineGesturesEditAtTheCursorAndLeaveNoCandidate() throws Exception {
        editor.setText("ab");
        // A right-to-left stroke is the backspace gesture and deletes the "b" before the cursor.
        Pen.stroke(editor, Pen.PEN, Pen.line(250, 100, 100, 100));
        Pen.advance(500);
        Pen.waitFor(() -> editor.getText().equals("a"));

        // A stroke down and then left is the newline gesture; it inserts "\n", moves the cursor to
        // 2 and leaves no candidate.
        Pen.stroke(editor, Pen.PEN, 300, 50, 300, 80, 300, 110, 300, 140, 270, 140, 240, 140, 210, 140);
        Pen.advance(500);
        Pen.waitFor(() -> editor.getText().equals("a\n"));
        assertEquals(2, editor.getCursorPositon());
        assertEquals(Arrays.asList(), labels(candidates));
    }

    @Test
    public void penTapMovesTheCursorAndBelowTheTextAppendsOneNewline() throws Exception {
        // clicks[0] counts pen clicks and clicks[1] counts finger clicks.
        final int[] clicks = {0, 0};
        editor.setClickEventListener(new EditableText.ClickEventListener() {
            public void onFiguerClicked() {
                clicks[1]++;
            }

            public void onSideKeyClicked() {
            }

            public void onPenClicked() {
                clicks[0]++;
            }
        });
        editor.setText("abc");
        // A tiny pen stroke counts as a tap: it moves the cursor to 0 and reports one pen click.
        Pen.stroke(editor, Pen.PEN, 9, 20, 10, 20);
        assertEquals(0, editor.getCursorPositon());
        assertEquals(1, clicks[0]);

        TextView text = (TextView) editor.getEditText().getShowView();
        float lastLine = text.getTotalPaddingTop() + text.getLayout().getHeight() - 2;
        // Two taps at the end of the last line put the cursor at 3 without adding text or opening
        // the keyboard.
        Pen.stroke(editor, Pen.PEN, 400, lastLine, 401, lastLine);
        Pen.stroke(editor, Pen.PEN, 400, lastLine, 401, lastLine);
        assertEquals("abc", editor.getText());
        assertEquals(3, editor.getCursorPositon());
        assertFalse(EditingTest.keyboardShown(activity));

        // Two taps well below the text append a single newline, making five pen clicks in all (1 +
        // 2 + 2) and no finger click.
        Pen.stroke(editor, Pen.PEN, 40, 200, 41, 200);
        Pen.stroke(editor, Pen.PEN, 40, 200, 41, 200);
        assertEquals("abc\n", editor.getText());
        assertEquals(5, clicks[0]);
        assertEquals(0, clicks[1]);
    }

    @Test
    public void pinyinLettersGiveHanziCandidates() throws Exception {
        PinyinComponent pinyin = PinyinComponent.getInstance();
        // Pinyin letters give hanzi candidates; empty input gives null, and so does any input
        // after uninitializeContext.
        assertEquals("中国", pinyin.getCandidatesFromPinYin("zhongguo").get(0));
        assertNull(pinyin.getCandidatesFromPinYin(""));
        pinyin.uninitializeContext();
        assertNull(pinyin.getCandidatesFromPinYin("zhongguo"));
    }

    @Test
    public void punctuationFollowsTheCharacterBeforeIt() {
        FreeInputView view = new FreeInputView(activity);
        // Letters before a mark take ASCII punctuation and hanzi take full-width, while empty and
        // null entries are dropped: "ab,。" becomes "ab,." and "中文." becomes "中文。".
        assertEquals(Arrays.asList("ab,.", "中文。"),
                view.normalizeCandidates(Arrays.asList("ab,。", "中文.", "", null)));
    }

    @Test
    public void aLaterStrokePushesTheRoundEndBackAndTheRoundCompletesOnce() throws Exception {
        final List<List<String>> completed = new ArrayList<List<String>>();
        final List<List<String>> temporary = new ArrayList<List<String>>();
        FreeInputView view = new FreeInputView(activity);
        activity.setContentView(view);
        Pen.advance(1);
        view.setRecognizeCallback(new FreeInputView.RecognizeCallback() {
            public void onCompleteRecognize(List<String> list, List<Strokes>[][] strokes) {
                completed.add(list);
            }

            public void onTemporaryRecognize(List<String> list, List<Strokes>[][] strokes) {
                temporary.add(list);
            }

            public void onGesture(String gesture) {
            }
        });
        Pen.stroke(view, Pen.PEN, HORIZONTAL);
        Pen.advance(400);
        // The vertical stroke comes 400 ms after the first; 450 ms after it the round is still
        // open, with one temporary result per stroke.
        Pen.stroke(view, Pen.PEN, VERTICAL);
        Pen.advance(450);
        Pen.waitFor(() -> temporary.size() == 2);
        assertEquals(0, completed.size());

        // 850 ms after the last stroke the round completes, so the end is timed from the latest
        // stroke, not the first.
        Pen.advance(400);
        Pen.waitFor(() -> completed.size() == 1);
        // A real sleep and another 1000 ms of Pen time bring no second completion, so the round
        // completes only once.
        Thread.sleep(100);
        Pen.advance(1000);
        assertEquals(1, completed.size());
        assertEquals("十", completed.get(0).get(0));
    }

    @Test
    public void anUnusedCandidateIsCommittedOnlyMoreThan1000MsAfterAUsedOne() throws Exception {
        // "a" is committed at once; "b", given within 1000 ms of it, is not.
        editor.selectCandidate("a", true);
        editor.selectCandidate("b", false);
        assertEquals("a", editor.getText());
        // A real 1001 ms sleep, not Pen time, passes the limit, so "c" is committed.
        Thread.sleep(1001);
        editor.selectCandidate("c", false);
        assertEquals("ac", editor.getText());
    }
}

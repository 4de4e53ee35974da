/*
 * Activity that loads a layout holding a FreeInputEditText and a SwitchEditTextView, keeps the
 * soft keyboard hidden when it opens, and gives the editor the two layout containers where it
 * places its candidate views and its control bar.
 */
package com.elnovex.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elnovex.freeinputeditor.FreeInputEditText;
import com.elnovex.freeinputeditor.R;
import com.elnovex.view.switchview.SwitchEditTextView;

public class FreeInputTest extends Activity {
	private FreeInputEditText freeInputEditor;
	private SwitchEditTextView switchTextView;
	private ViewGroup candidateContainer;
	private ViewGroup container;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_free_input_test);
		// Keyboard stays hidden on start, so it appears only once a field asks for it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// These lookups must follow setContentView, or findViewById returns null and the calls
		// below throw.
		candidateContainer  = (ViewGroup) findViewById(R.id.candidate_container);
		freeInputEditor = (FreeInputEditText) findViewById(R.id.free_input_editor);
		switchTextView = (SwitchEditTextView) findViewById(R.id.textview);
		container = (ViewGroup) findViewById(R.id.control_bar_container);
		freeInputEditor.setCandidateViewContainer(candidateContainer);
		freeInputEditor.setControlBarViewContainer(container, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.free_input_test, menu);
		return true;
	}
}

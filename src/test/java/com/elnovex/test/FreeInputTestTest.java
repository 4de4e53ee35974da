/*
 * Launches the FreeInputTest activity and checks its layout: the free input editor, the switch
 * view, a CandidateBar first in the candidate container and a shown ControlBarView first in the
 * control bar container. A PopupMenu serves only to obtain a Menu, which onCreateOptionsMenu fills
 * so the settings item can be found.
 */
package com.elnovex.test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.elnovex.freeinputeditor.FreeInputEditText;
import com.elnovex.freeinputeditor.R;
import com.elnovex.freeinputeditor.view.CandidateBar;
import com.elnovex.freeinputeditor.view.ControlBarView;
import com.elnovex.host.Device;
import com.elnovex.view.switchview.SwitchEditTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FreeInputTestTest {

    @Test
    public void opensWithEditorSwitchViewBarsAndMenu() throws Exception {
        Device.prepare();
        FreeInputTest activity = Device.launch(FreeInputTest.class);

        assertTrue(activity.findViewById(R.id.free_input_editor) instanceof FreeInputEditText);
        assertTrue(activity.findViewById(R.id.textview) instanceof SwitchEditTextView);
        ViewGroup candidates = activity.findViewById(R.id.candidate_container);
        assertTrue(candidates.getChildAt(0) instanceof CandidateBar);
        ViewGroup controls = activity.findViewById(R.id.control_bar_container);
        assertTrue(controls.getChildAt(0) instanceof ControlBarView);
        // isShown also needs every ancestor to be visible and the view to be attached to a window.
        assertTrue(controls.getChildAt(0).isShown());
        Menu menu = new PopupMenu(activity, controls).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));
    }
}

/*
 * Checks the setting that stops the cursor at the screen edge, for the 5-lead, 12-lead and pseudo
 * 12-lead acquire screens, using the screen helpers inherited from AcquireTestSupport. For each
 * screen, acquisition is started and stop is pressed mid-sweep. Stop must stay enabled with a
 * waiting toast until the trace reaches the next edge. The cursor position read when stop is
 * pressed and the position after stopping must fall in consecutive screen widths.
 */
package com.meldetec.ecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MenuItem;

import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.preferences.PreferencesHelper;
import com.meldetec.ecg.views.AbstractLiveScrollingGraphView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The "stop cursor at screen edge" setting in the 5-lead, 12-lead and pseudo 12-lead acquire screens. */
public class StopAtScreenEdgeTest extends AcquireTestSupport {

	@Test
	public void stopTakesEffectWhenTheTraceReachesTheScreenEdge() throws Exception {
		PreferencesHelper.setBoolPreference(context, context.getString(R.string.pref_key_acquire_stop_cursor_at_screen_edge), true);
		// Each row holds the lead count, the acquire mode (0 for the plain screens) and the ID of
		// that screen's graph view.
		int[][] screens = {{5, 0, R.id.five_lead_graph_view}, {12, 0, R.id.twelve_lead_graph_view},
				{5, AcquireWaveActivity.ACQUIRE_MODE_PSEUDO_TWELVE_LEAD, R.id.pseudo_twelve_lead_graph_view}};
		for (int[] screen : screens) {
			open("1", screen[0], screen[1]);
			press(DialogInterface.BUTTON_NEGATIVE);
			// The pseudo 12-lead screen starts through its wizard's dialogs; the other two use the
			// start menu item.
			if (screen[1] == AcquireWaveActivity.ACQUIRE_MODE_PSEUDO_TWELVE_LEAD) {
				press(DialogInterface.BUTTON_POSITIVE); // wizard intro: Start
				press(DialogInterface.BUTTON_POSITIVE); // V1: Acquire
			} else {
				menu(R.id.menu_acquire_ecg_start);
			}
			AbstractLiveScrollingGraphView view = (AbstractLiveScrollingGraphView) activity.findViewById(screen[2]);
			MenuItem stop = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_acquire_ecg_stop);
			run(300);
			menu(R.id.menu_acquire_ecg_stop);
			// Stop does not end acquisition at once: a waiting toast appears and the stop item
			// stays enabled.
			assertEquals("Preparing to stop please wait.", ShadowToast.getTextOfLatestToast());
			assertTrue(stop.isEnabled());
			// One screen width in data points is the full signal width in mm times the waveform's
			// points per mm.
			int width = (int) (view.getFullSignalWidthInMM() * ((Waveform) field(view, "primaryWaveform")).getPointsPerMM());
			int cursorAtStop = field(view, "previousCursorPositionInDataPoints");
			// Polls in 100-unit steps, at most 60 times, until stop is disabled.
			for (int i = 0; i < 60 && stop.isEnabled(); i++) {
				run(100);
			}
			assertFalse(stop.isEnabled());
			int cursorStopped = field(view, "previousCursorPositionInDataPoints");
			// Integer division places both positions in screen-width bands. For example, with
			// width 1000 and 1500 at stop, the stopped cursor must lie in 2000–2999, which is the
			// band right after the edge.
			assertEquals(cursorAtStop / width + 1, cursorStopped / width);
			closeScreen();
			controller = null;
		}
	}
}

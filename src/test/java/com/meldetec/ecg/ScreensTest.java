/*
 * Robolectric tests of four screens: tutorial paging, the electrode placement diagram selector,
 * the buy-device buttons with and without a network, and the troubleshooting page with its hidden
 * debug switch. Each activity is built through its full setup, and results are read from shadows:
 * started intents, toasts, drawable resource IDs and menu state. Where a change is applied through
 * the main looper, the test idles that looper before reading.
 */
package com.meldetec.ecg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.android.internal.view.menu.MenuBuilder;
import com.meldetec.ecg.preferences.DebugPreferencesActivity;
import com.meldetec.ecg.preferences.PreferencesHelper;
import com.meldetec.ecg.views.ContactUsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * setup() runs the activity through create, start and resume and makes it visible before it is
	 * returned.
	 */
	private static <T extends Activity> T start(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	private static int shownImage(Activity activity, int id) {
		// Reads, from the shadow drawable, which drawable resource the ImageView's current image
		// was created from.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static boolean debugItemShown(Activity activity) {
		// Builds a fresh menu and lets onCreateOptionsMenu fill it, so the result reflects only
		// what that method decides for this activity.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.menu_action_debug_preferences).isVisible();
	}

	@Test
	public void tutorialStepsThroughPagesAndDoneCloses() {
		TutorialActivity tutorial = start(TutorialActivity.class);
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
		assertEquals(R.drawable.tutorial_page_1, shownImage(tutorial, R.id.tutorial_page_image_view));
		// Four Next clicks starting from page 0 reach page 4. The looper is idled afterwards so
		// the menu is up to date before Done and Next are read.
		for (int i = 0; i < 4; i++) {
			shadowOf(tutorial).clickMenuItem(R.id.action_next);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, pager.getCurrentItem());
		Menu menu = shadowOf(tutorial).getOptionsMenu();
		assertTrue(menu.findItem(R.id.action_done).isVisible());
		assertFalse(menu.findItem(R.id.action_next).isVisible());
		shadowOf(tutorial).clickMenuItem(R.id.action_previous);
		assertEquals(3, pager.getCurrentItem());
		shadowOf(tutorial).clickMenuItem(R.id.action_done);
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void electrodePlacementSelectorSwitchesDiagram() {
		Activity activity = start(ElectrodePlacementActivity.class);
		// The placement how-to toast is expected as soon as the screen opens.
		assertEquals(context.getString(R.string.electrode_placement_howto), ShadowToast.getTextOfLatestToast());
		// The selector is a Spinner placed as the action view of a menu item. Idling applies its
		// initial selection (the AHA diagram); selecting position 1 shows the IEC diagram after
		// another idle.
		Spinner selector = (Spinner) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_aha_iec_selector).getActionView();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.diagram_electrode_placement_aha, shownImage(activity, R.id.electrode_placement_image));
		selector.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.diagram_electrode_placement_iec, shownImage(activity, R.id.electrode_placement_image));
	}

	@Test
	public void buyDeviceOpensContactFormAndWebsiteOnlyWhenOnline() {
		Activity activity = start(BuyDeviceActivity.class);
		activity.findViewById(R.id.buy_device_contact_button).performClick();
		assertEquals(ContactUsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.buy_device_website_button).performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(BuyDeviceActivity.BuyDeviceFragment.MELDETEC_WEBSITE_URL, web.getDataString());

		// A null active network means offline. Both buttons must then start nothing and show the
		// no-internet toast.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		activity.findViewById(R.id.buy_device_contact_button).performClick();
		activity.findViewById(R.id.buy_device_website_button).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(context.getString(R.string.message_no_internet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void troubleshootingLoadsPageAndTenthTapTogglesDebugMenu() throws Exception {
		TroubleshootingWebActivity activity = start(TroubleshootingWebActivity.class);
		WebView page = (WebView) activity.findViewById(R.id.troubleshooting_webview);
		assertEquals("file:///android_asset/www/troubleshooting.html", shadowOf(page).getLastLoadedUrl());
		// Opening the asset fails if the file the WebView loads is not packaged.
		activity.getAssets().open("www/troubleshooting.html").close();
		assertFalse(debugItemShown(activity));
		shadowOf(activity).clickMenuItem(R.id.menu_troubleshooting_tutorial);
		assertEquals(TutorialActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// The debug preference is checked before every tap, so any of the first nine taps turning
		// it on fails the test; only the tenth may do so.
		for (int tap = 1; tap <= 10; tap++) {
			assertFalse(PreferencesHelper.getBooleanPreference(context, "pref_key_debug", false));
			activity.findViewById(R.id.troubleshooting_version).performClick();
		}
		assertTrue(PreferencesHelper.getBooleanPreference(context, "pref_key_debug", false));
		assertEquals(context.getString(R.string.troubleshooting_debug_mode_enabled), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		// The screen finishes and restarts itself. Building a new instance from that restart
		// intent shows the debug item, which opens the debug preferences.
		Intent restart = shadowOf(activity).getNextStartedActivity();
		Activity debug = Robolectric.buildActivity(TroubleshootingWebActivity.class, restart).setup().get();
		assertTrue(debugItemShown(debug));
		shadowOf(debug).clickMenuItem(R.id.menu_action_debug_preferences);
		assertEquals(DebugPreferencesActivity.class.getName(),
				shadowOf(debug).getNextStartedActivity().getComponent().getClassName());
	}
}

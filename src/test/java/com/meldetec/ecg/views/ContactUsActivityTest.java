/*
 * Fills in the contact form and sends it through SMTP settings held in system properties. The
 * first test points these at a local GreenMail server. The form must refuse to send while the
 * phone field is empty, then mail one message with the chosen answers. The second test points them
 * at a free port with no listener, which must show an error toast. Either way the form must open
 * Home in a cleared task and finish.
 */
package com.meldetec.ecg.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.meldetec.ecg.AppRunner;
import com.meldetec.ecg.HomeActivity;
import com.meldetec.ecg.R;

import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactUsActivityTest {

	/**
	 * Stays null in the test that starts no mail server, hence the null check on teardown.
	 */
	private GreenMail greenMail;

	@After
	public void stopMail() {
		// Clears the SMTP properties so later tests do not pick them up.
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
		if (greenMail != null) {
			greenMail.stop();
		}
	}

	private Activity filledForm() {
		Activity activity = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.contact_us_name)).setText("Ann Lee");
		((EditText) activity.findViewById(R.id.contact_us_email)).setText("ann@clinic.example");
		// Item 1 of each picker gives Hospital, a specialization and 2 to 5 providers; the phone
		// field is left empty on purpose.
		for (int picker : new int[] {R.id.contact_us_usage, R.id.contact_us_specialization, R.id.contact_us_practice_size}) {
			activity.findViewById(picker).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		}
		return activity;
	}

	private static void send(Activity activity) throws Exception {
		activity.findViewById(R.id.contact_us_send_button).performClick();
		AppRunner.settle();
	}

	@Test
	public void refusesEmptyFieldThenMailsFormAndReturnsHome() throws Exception {
		// Port 0 with dynamicPort lets GreenMail bind a free port, which is read back below.
		greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		greenMail.start();
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
		Activity activity = filledForm();
		assertEquals("United States", ((Button) activity.findViewById(R.id.contact_us_country)).getText().toString());

		send(activity);
		assertEquals("Please fill in all the fields.", ShadowToast.getTextOfLatestToast());
		// An empty field sends no mail and leaves the form open.
		assertEquals(0, greenMail.getReceivedMessages().length);
		assertNull(shadowOf(activity).getNextStartedActivity());

		((EditText) activity.findViewById(R.id.contact_us_phone)).setText("555 0100");
		// With the phone filled, the same form now sends.
		send(activity);
		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("info@vendor.example", mails[0].getAllRecipients()[0].toString());
		String body = GreenMailUtil.getBody(mails[0]);
		assertTrue(body, body.contains("Phone: 555 0100") && body.contains("Usage: Hospital")
				&& body.contains("Country: United States") && body.contains("Practice Size: 2 to 5 providers"));
		assertEquals(activity.getString(R.string.contact_us_send_success), ShadowToast.getTextOfLatestToast());
		assertHomeInNewTask(activity);
	}

	@Test
	public void unreachableMailServerShowsErrorAndReturnsHome() throws Exception {
		int port;
		// Binds a free port and closes it at once, so nothing is listening there when the app
		// connects.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(port));
		Activity activity = filledForm();
		((EditText) activity.findViewById(R.id.contact_us_phone)).setText("555 0100");
		send(activity);
		// A failed send still leads home, just with the error toast.
		assertEquals(activity.getString(R.string.contact_us_send_error), ShadowToast.getTextOfLatestToast());
		assertHomeInNewTask(activity);
	}

	private static void assertHomeInNewTask(Activity activity) {
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// Home must open with FLAG_ACTIVITY_CLEAR_TASK set, and the form must finish itself.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(activity.isFinishing());
	}
}

package com.meldetec.ecg.util;

import android.os.AsyncTask;
import android.util.Log;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain text mail over SMTP with JavaMail. The server and sender come from the system
 * properties mail.smtp.host, mail.smtp.port and mail.from (JavaMail defaults: localhost, 25).
 */
public class EmailHelper {

	public interface EmailHelperListener {
		void onSuccess();
		void onError(String errorMessage);
	}

	/**
	 * Sends off the main thread; the listener is called on the main thread.
	 */
	public static void sendEmail(final String to, final String subject, final String body,
			final EmailHelperListener listener) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
					message.setFrom();
					message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
					message.setSubject(subject);
					message.setText(body);
					Transport.send(message);
					return null;
				} catch (MessagingException e) {
					Log.e("Meldetec", "Sending email failed.", e);
					return e.toString();
				}
			}

			@Override
			protected void onPostExecute(String errorMessage) {
				if (listener != null) {
					if (errorMessage == null) {
						listener.onSuccess();
					} else {
						listener.onError(errorMessage);
					}
				}
			}
		}.execute();
	}
}

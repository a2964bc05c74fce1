/*
 * Builds the small JSON payloads attached to analytics events for the buy-device screen, hardware
 * selection, data sync and the contact-us form. Each static method makes a new JSONObject, puts
 * its arguments under fixed key names and returns it. A JSONException is caught and dropped, so
 * the caller always gets an object, possibly with fewer keys. The string constants are the values
 * for the "action" key, and some repeat across groups (both open constants are "open"), so the
 * event name, not the payload, tells the screens apart.
 */
package com.meldetec.ecg.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTypeHelper
{
	public static final String BUY_DEVICE_ACTION_OPEN = "open";
	public static final String BUY_DEVICE_ACTION_PHOTO = "photo";
	public static final String BUY_DEVICE_ACTION_CONTACT = "contact";
	public static final String BUY_DEVICE_ACTION_CONTACT_NO_INTERNET = "contact no internet";
	public static final String BUY_DEVICE_ACTION_WEBSITE = "website";
	public static final String BUY_DEVICE_ACTION_WEBSITE_NO_INTERNET = "website no internet";
	public static final String BUY_DEVICE_ACTION_CLOSE = "close";

	/**
	 * Values for hardwareSelectionActionEventData's action key, one per hardware choice including
	 * none.
	 */
	public static final String HARDWARE_SELECTION_ACTION_TWELVE_LEAD = "twelve lead";
	public static final String HARDWARE_SELECTION_ACTION_FIVE_LEAD = "five lead";
	public static final String HARDWARE_SELECTION_ACTION_NO_HARDWARE = "no hardware";

	public static final String CONTACT_US_ACTION_OPEN = "open";
	public static final String CONTACT_US_ACTION_SEND = "send";
	public static final String CONTACT_US_ACTION_MISSING_FIELDS = "missing fields";
	public static final String CONTACT_US_ACTION_SEND_ERROR = "send error";
	public static final String CONTACT_US_ACTION_CANCEL = "cancel";

	/**
	 * Returns {"action": action}; a null action leaves the key out, because org.json removes a key
	 * whose value is null.
	 */
	public static JSONObject hardwareSelectionActionEventData(String action)
	{
		JSONObject eventData = new JSONObject();

		try
		{
			eventData.put("action", action);
		}
		catch(JSONException e)
		{
			// MUST BE SOME BAD STRING, CAN'T HAPPEN
		}
		return eventData;
	}


	//-----------------------------------------------------------------------------------------
	// SYNC DATA DOWNLOAD
	//-----------------------------------------------------------------------------------------
	public static JSONObject syncFinishedEventData(int numTablesSynced, int numRowsUploaded, int numRowsDownloaded)
	{
		// The three counts are plain ints under literal keys, so nothing here can reach the catch
		// and the payload carries all three.
		JSONObject eventData = new JSONObject();
		try
		{
			eventData.put("numTablesSynced", numTablesSynced);
			eventData.put("numRowsUploaded", numRowsUploaded);
			eventData.put("numRowsDownloaded", numRowsDownloaded);
		}
		catch(JSONException e)
		{
			// NON CONVERTABLE DATA TYPE, CAN'T HAPPEN
		}

		return eventData;
	}

	public static JSONObject syncTableStartedEventData(String tableName)
	{
		JSONObject eventData = new JSONObject();
		try
		{
			eventData.put("tableName", tableName);
		}
		catch(JSONException e)
		{
			// INCOMPATIBLE JSON DATA, CAN'T HAPPEN
		}
		return eventData;
	}

	/**
	 * Pairs the table name with the message under "error"; a null message or table name leaves
	 * that key out.
	 */
	public static JSONObject syncTableErrorEventData(String tableName, String errorMessage)
	{
		JSONObject eventData = new JSONObject();
		try
		{
			eventData.put("tableName", tableName);
			eventData.put("error", errorMessage);
		}
		catch(JSONException e)
		{
			// INCOMPATIBLE INPUT TYPES, CAN'T HAPPEN
		}
		return eventData;
	}

	/**
	 * Uses the same row-count key names as syncFinishedEventData, plus tableName, so per-table and
	 * whole-sync events share field names.
	 */
	public static JSONObject syncTableFinishedEventData(String tableName, int numRowsUploaded, int numRowsDownloaded)
	{
		JSONObject eventData = new JSONObject();

		try
		{
			eventData.put("tableName", tableName);
			eventData.put("numRowsUploaded", numRowsUploaded);
			eventData.put("numRowsDownloaded", numRowsDownloaded);
		}
		catch(JSONException e)
		{
			// SHOULD NEVER HAPPEN
		}
		return eventData;
	}

	public static JSONObject buyDeviceActionEventData(String action)
	{
		JSONObject eventData = new JSONObject();

		try
		{
			eventData.put("action", action);
		}
		catch(JSONException e)
		{
			// MUST BE SOME BAD STRING, CAN'T HAPPEN
		}

		return eventData;
	}

	/**
	 * Copies seven form fields as strings under matching keys; any null argument is absent from
	 * the result, so the payload may hold fewer than seven keys.
	 */
	public static JSONObject contactUsSendEventData(String name, String email, String phone, String country, String usage, String specialization, String practiceSize)
	{
		JSONObject eventData = new JSONObject();
		try
		{
			eventData.put("name", name);
			eventData.put("email", email);
			eventData.put("phone", phone);
			eventData.put("country", country);
			eventData.put("usage", usage);
			eventData.put("specialization", specialization);

			eventData.put("practiceSize", practiceSize);
		}
		catch(JSONException e)
		{
			// MUST BE SOME BAD STRING, CAN'T HAPPEN
		}
		return eventData;
	}

	/**
	 * The action is always put; the message is added only when it is non-null.
	 */
	public static JSONObject contactUsActionEventData(String action, String message)
	{
		JSONObject eventData = new JSONObject();

		try
		{
			eventData.put("action", action);
			if(message != null)
			{
				eventData.put("message", message);
			}
		}
		catch(JSONException e)
		{
			// SHOULD NEVER HAPPEN
		}

		return eventData;
	}


}

/*
 * Holds the names passed as eventType to EventLogger.trackEvent, so every logger records the same
 * text for the same action. Most values follow a "Section: Action" pattern, which groups related
 * events together in whatever store receives them. EventLoggerMixpanel drops null or empty names,
 * so each value here must stay non-empty to be tracked. EventLoggerLocalDatabase saves the text as
 * is alongside the user tracking ID and payload. Changing a string therefore records later events
 * under the new text, apart from the rows already saved under the old one.
 */
package com.meldetec.ecg.analytics;

/**
 * The purpose of EventType is to provide a common set of event types
 * that may be registered on any number of EventLoggers or listeners.
 */
public class EventType {

    /**
     * Events associated with the initialization of the application.
     */
    public static String APP_STARTED = "App Started";

    /**
     * Activity Events - These events represent the loading of an activity.
     */
    public static String ACTIVITY_HARDWARE_SELECTION = "Activity: Open Hardware Selection";
    /**
     * Each ACTIVITY_OPEN value uses the "Activity: Open …" text, keeping screen-load events apart
     * from the per-section "Open" events further down.
     */
    public static String ACTIVITY_OPEN_HOME = "Activity: Open Home";
    public static String ACTIVITY_OPEN_ELECTRODE_PLACEMENT = "Activity: Open Electrode Placement";
    public static String ACTIVITY_OPEN_ACQUIRE_ECG = "Activity: Open Acquire ECG";
    public static String ACTIVITY_OPEN_VIEW_ECG = "Activity: Open View ECG";
    public static String ACTIVITY_OPEN_COMPARE_ECG = "Activity: Open Compare ECG";
    public static String ACTIVITY_OPEN_CLOUD_MANAGER = "Activity: Open Cloud Manager";
    public static String ACTIVITY_OPEN_SETTINGS = "Activity: Open Settings";
    public static String ACTIVITY_OPEN_HELP = "Activity: Open Help";
    public static String ACTIVITY_OPEN_BUY_DEVICE = "Activity: Open Buy Device";
    public static String ACTIVITY_OPEN_CONTACT_US = "Activity: Open Contact Us";

    /**
     * Hardware Selection Events
     */
    public static String HARDWARE_SELECTION_OPEN = "Hardware Selection: Open";
    /**
     * The choices on the hardware selection screen each log their own name, so every option can be
     * counted separately.
     */
    public static String HARDWARE_SELECTION_TWELVE_LEAD = "Hardware Selection: Twelve Lead";
    public static String HARDWARE_SELECTION_FIVE_LEAD = "Hardware Selection: Five Lead";
    public static String HARDWARE_SELECTION_NO_HARDWARE = "Hardware Selection: No Hardware";
    public static String HARDWARE_SELECTION_ACTION = "Hardware Selection: Action";

    /**
     * Home Events
     */
    public static String HOME_OPEN = "Home: Open";

    /**
     * Electrode Placement Events
     */
    public static String ELECTRODE_PLACEMENT_OPEN = "Electrode Placement: Open";

    /**
     * Acquire ECG Class Events
     */
    public static String ACQUIRE_ECG_OPEN = "Acquire ECG: Open";
    /**
     * The patient step before an acquisition logs either a save or a skip, and recording is
     * bracketed by START and STOP.
     */
    public static String ACQUIRE_ECG_SAVE_PATIENT = "Acquire ECG: Save Patient";
    public static String ACQUIRE_ECG_SKIP_PATIENT = "Acquire ECG: Skip Patient";
    public static String ACQUIRE_ECG_START = "Acquire ECG: Start";
    public static String ACQUIRE_ECG_STOP = "Acquire ECG: Stop";
    public static String ACQUIRE_ECG_TAKE_SNAPSHOT = "Acquire ECG: Take Snapshot";
    public static String ACQUIRE_ECG_CHANGE_V_POSITION = "Acquire ECG: Change V Position";
    /**
     * mm/s is the horizontal sweep speed of the ECG trace and mm/mV its vertical gain. Each gets
     * its own increase and decrease event.
     */
    public static String ACQUIRE_ECG_INCREASE_SCALE_MM_S = "Acquire ECG: Increase Scale mm/s";
    public static String ACQUIRE_ECG_DECREASE_SCALE_MM_S = "Acquire ECG: Decrease Scale mm/s";
    public static String ACQUIRE_ECG_INCREASE_SCALE_MM_MV = "Acquire ECG: Increase Scale mm/mV";
    public static String ACQUIRE_ECG_DECREASE_SCALE_MM_MV = "Acquire ECG: Decrease Scale mm/mV";

    /**
     * USB Events
     */
    public static String USB_CONNECTING = "USB: Connecting";
    /**
     * These values track the stages of a USB connection, from connecting through success, failure,
     * or the user denying access.
     */
    public static String USB_CONNECTED = "USB: Connected";
    public static String USB_FAILED_TO_CONNECT = "USB: Failed To Connect";
    public static String USB_ACCESSED_DENIED_BY_USER = "USB: Access Denied By User";

    /**
     * View ECG Class Events
     */
    public static String VIEW_ECG_OPEN = "View ECG: Open";
    /**
     * The constant is named LOAD, but the recorded text reads "Load Snapshot". Searches of logged
     * data must use the text.
     */
    public static String VIEW_ECG_LOAD = "View ECG: Load Snapshot";
    public static String VIEW_ECG_EDIT_PATIENT_AND_NOTE = "View ECG: Edit Patient and Note";
    public static String VIEW_ECG_SAVE_PATIENT_AND_NOTE = "View ECG: Save Patient and Note";
    public static String VIEW_ECG_CANCEL_PATIENT_AND_NOTE = "View ECG: Cancel Patient and Note";
    public static String VIEW_ECG_SCROLL_LEFT_SMALL = "View ECG: Scroll Left Small";
    public static String VIEW_ECG_SCROLL_LEFT_LARGE = "View ECG: Scroll Left Large";
    public static String VIEW_ECG_SCROLL_RIGHT_SMALL = "View ECG: Scroll Right Small";
    public static String VIEW_ECG_SCROLL_RIGHT_LARGE = "View ECG: Scroll Right Large";
    public static String VIEW_ECG_EXPORT = "View ECG: Export";
    public static String VIEW_ECG_EXPORT_COMPLETE = "View ECG: Export Complete";
    /**
     * These values carry no "Section:" prefix, unlike the event names around them.
     */
    public static String EXPORT_TO_IMAGE = "Image";
    public static String EXPORT_TO_WEB_VIEWER = "Web Viewer";
    public static String EXPORT_USING_EMAIL = "Email";
    public static String EXPORT_USING_SMS = "SMS";
    public static String EXPORT_USING_WEB_BROWSER = "Web Browser";
    public static String EXPORT_USING_OTHER = "Other";
    /**
     * These values match the Acquire ECG scale events but use the "View ECG:" prefix, so scale
     * changes on the viewing screen count apart from those made during acquisition.
     */
    public static String VIEW_ECG_INCREASE_SCALE_MM_S = "View ECG: Increase Scale mm/s";
    public static String VIEW_ECG_DECREASE_SCALE_MM_S = "View ECG: Decrease Scale mm/s";
    public static String VIEW_ECG_INCREASE_SCALE_MM_MV = "View ECG: Increase Scale mm/mV";
    public static String VIEW_ECG_DECREASE_SCALE_MM_MV = "View ECG: Decrease Scale mm/mV";
    public static String VIEW_ECG_ZOOM_PINCH = "View ECG: Zoom Pinch";

    /**
     * Compare ECG Class Events
     */
    public static String COMPARE_ECG_OPEN = "Compare: Open";
    /**
     * The two ECG panes log under separate "Top -" and "Bottom -" texts, so loads and scrolls can
     * be told apart by pane.
     */
    public static String COMPARE_ECG_TOP_LOAD = "Compare: Top - Load";
    public static String COMPARE_ECG_TOP_SCROLL_LEFT_SMALL = "Compare: Top - Scroll Left Small";
    public static String COMPARE_ECG_TOP_SCROLL_LEFT_LARGE = "Compare: Top - Scroll Left Large";
    public static String COMPARE_ECG_TOP_SCROLL_RIGHT_SMALL = "Compare: Top - Scroll Right Small";
    public static String COMPARE_ECG_TOP_SCROLL_RIGHT_LARGE = "Compare: Top - Scroll Right Large";
    public static String COMPARE_ECG_BOTTOM_LOAD = "Compare: Bottom - Load";
    public static String COMPARE_ECG_BOTTOM_SCROLL_LEFT_SMALL = "Compare: Bottom - Scroll Left Small";
    public static String COMPARE_ECG_BOTTOM_SCROLL_LEFT_LARGE = "Compare: Bottom - Scroll Left Large";
    public static String COMPARE_ECG_BOTTOM_SCROLL_RIGHT_SMALL = "Compare: Bottom - Scroll Right Small";
    public static String COMPARE_ECG_BOTTOM_SCROLL_RIGHT_LARGE = "Compare: Bottom - Scroll Right Large";
    public static String COMPARE_ECG_INCREASE_SCALE_MM_S = "Compare: Top - Increase Scale mm/s";
    public static String COMPARE_ECG_DECREASE_SCALE_MM_S = "Compare: Top - Decrease Scale mm/s";
    public static String COMPARE_ECG_INCREASE_SCALE_MM_MV ="Compare: Top - Increase Scale mm/mV";
    public static String COMPARE_ECG_DECREASE_SCALE_MM_MV ="Compare: Top - Decrease Scale mm/mV";
    public static String COMPARE_ECG_ZOOM_PINCH = "View ECG: Zoom Pinch";

    /**
     * Help Events
     */
    public static String HELP_OPEN = "Help: Open";

    /**
     * Sync Events
     */
    public static String SYNC_STARTED = "Sync: Started";
    /**
     * Sync is logged both as a whole run (started and finished) and per table, with a separate
     * table error event.
     */
    public static String SYNC_FINISHED = "Sync: Finished";
    public static String SYNC_TABLE_STARTED = "Sync: Table Started";
    public static String SYNC_TABLE_ERROR = "Sync: Table Error";
    public static String SYNC_TABLE_FINISHED = "Sync: Table Finished";
    /**
     * These two values record what started a sync: an alarm or a user action.
     */
    public static String SYNC_TRIGGERED_BY_ALARM = "Sync: Triggered By Alarm";
    public static String SYNC_TRIGGERED_BY_USER = "Sync: Triggered By User";

    /**
     * Cloud Manager Events
     */
    public static String CLOUD_MANAGER_OPEN = "Cloud Manager: Open";
    /**
     * The add-user flow logs opening, cancelling, error and success as four distinct texts.
     */
    public static String CLOUD_MANAGER_ADD_USER_OPEN = "Cloud Manager: Add User Open";
    public static String CLOUD_MANAGER_ADD_USER_CANCEL = "Cloud Manager: Add User Cancel";
    public static String CLOUD_MANAGER_ADD_USER_ERROR = "Cloud Manager: Add User Error";
    public static String CLOUD_MANAGER_ADD_USER = "Cloud Manager: Add User";

    /**
     * Buy Device Events
     */
    public static String BUY_DEVICE_OPEN = "Buy Device: Open";
    /**
     * The NO_INTERNET variants carry the same text as the plain contact and website events with "
     * - No Internet" appended, so failed attempts stay distinct from successful ones.
     */
    public static String BUY_DEVICE_PHOTO = "Buy Device: Photo";
    public static String BUY_DEVICE_CONTACT = "Buy Device: Contact";
    public static String BUY_DEVICE_CONTACT_NO_INTERNET = "Buy Device: Contact - No Internet";
    public static String BUY_DEVICE_WEBSITE = "Buy Device: Website";
    public static String BUY_DEVICE_WEBSITE_NO_INTERNET = "Buy Device: Website - No Internet";
    public static String BUY_DEVICE_CLOSE = "Buy Device: Close";
    public static String BUY_DEVICE_ACTION = "Buy Device: Action";

    /**
     * Contact Us Events
     */
    public static String CONTACT_US_OPEN = "Contact Us: Open";
    /**
     * The send path logs a successful send, a send error, or missing fields as separate events.
     */
    public static String CONTACT_US_SEND = "Contact Us: Send";
    public static String CONTACT_US_SEND_ERROR = "Contact Us: Send Error";
    public static String CONTACT_US_MISSING_FIELDS = "Contact Us: Missing Fields";
    public static String CONTACT_US_CANCEL = "Contact Us: Cancel";
    public static String CONTACT_US_ACTION = "Contact Us: Action";

    /**
     * Database Events
     */
    public static String DATABASE_CREATE_SEEDING_DATA_ERROR = "Database: Create - Seeding Data Error";
}

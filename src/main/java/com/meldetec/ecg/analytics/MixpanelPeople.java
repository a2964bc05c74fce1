/*
 * Wraps the Mixpanel people profile. The constructor gets a Mixpanel instance with a token read
 * from preferences. init() identifies the profile by Mixpanel's distinct id and records the tablet
 * ID on it. The two show methods pass an Activity through for surveys and notifications.
 */
package com.meldetec.ecg.analytics;

import android.app.Activity;
import android.content.Context;

import com.meldetec.ecg.R;
import com.meldetec.ecg.preferences.PreferencesHelper;
import com.meldetec.ecg.util.AuthHelper;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

public class MixpanelPeople
{
    private Context     context;

    private MixpanelAPI mixpanel;

    public MixpanelPeople(Context context)
    {
        this.context = context;

        mixpanel = MixpanelAPI.getInstance(context, getToken());
    }

    public void init()
    {
        mixpanel.getPeople().identify(mixpanel.getDistinctId());
        mixpanel.getPeople().set("tabletID", AuthHelper.getTabletID(context));
    }

    public void showSurveyIfAvailable(Activity activity)
    {
        mixpanel.getPeople().showSurveyIfAvailable(activity);
    }

    public void showNotificationIfAvailable(Activity activity)
    {
        mixpanel.getPeople().showNotificationIfAvailable(activity);
    }

    private String getToken()
    {
        // A stored preference wins; the string resource value is only the default.
        return PreferencesHelper.getStringPreference(context, context
                .getString(R.string.pref_key_mixpanel_token), context.getString(R
                .string.pref_value_mixpanel_token));
    }
}

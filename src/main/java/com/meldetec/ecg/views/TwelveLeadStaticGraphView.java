/*
 * Shows a static 12-lead graph by giving AbstractStaticGraphView a TwelveLeadGraphViewHelper and
 * registering this view as its surface callback.
 */
package com.meldetec.ecg.views;

import android.content.Context;
import android.util.AttributeSet;

public class TwelveLeadStaticGraphView extends AbstractStaticGraphView {

    public TwelveLeadStaticGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);

        graphViewHelper = new TwelveLeadGraphViewHelper();
        getHolder().addCallback(this);
    }
}

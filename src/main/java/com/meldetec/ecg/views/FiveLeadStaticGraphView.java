/*
 * Sets up a static graph view that uses a FiveLeadGraphViewHelper for its layout and lets callers
 * set the label for the V lead position.
 */
package com.meldetec.ecg.views;

import android.content.Context;
import android.util.AttributeSet;

public class FiveLeadStaticGraphView extends AbstractStaticGraphView {

    public FiveLeadStaticGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);

        graphViewHelper = new FiveLeadGraphViewHelper();

        getHolder().addCallback(this);
    }

    public void setVPositionLabel(String vPosition) {
        ((FiveLeadGraphViewHelper)graphViewHelper).setVPositionLabel(vPosition);
    }
}

/*
 * Configures the shared four-row multi-lead layout for seven leads: six are rendered in two
 * columns and the last is the rhythm strip. setVPositionLabel renames that last lead, falling back
 * to "V" when given null.
 */
package com.meldetec.ecg.views;

public class FiveLeadGraphViewHelper extends AbstractMultiLeadFourRowGraphViewHelper {

	public FiveLeadGraphViewHelper() {		
		leadNames = new String[] { "I", "II", "III", "aVR", "aVL", "aVF", "V" };
		rhythmStripChannel = 6;
		numChannelsRenderedInColumns = 6;
		numColumns = 2;
	}
	
	public void setVPositionLabel(String vPositionString) {
		leadNames[6] = (vPositionString != null) ? vPositionString : "V";
	}
}

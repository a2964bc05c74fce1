package com.meldetec.ecg.views;

public class TwelveLeadGraphViewHelper extends AbstractMultiLeadFourRowGraphViewHelper {

	public TwelveLeadGraphViewHelper() {
		// Four columns of three leads; the rhythm strip repeats lead II.
		leadNames = new String[] { "I", "II", "III", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4", "V5", "V6" };
		rhythmStripChannel = 1;
		numChannelsRenderedInColumns = leadNames.length;
		numColumns = 4;
	}
}

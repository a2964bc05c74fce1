/*
 * Builds window coefficient arrays, selected by one of the integer type constants. RECTANGULAR and
 * any unknown value both yield all ones.
 */
package com.meldetec.ecg.data.dsp;

public class DspWindowFunctions {

	private DspWindowFunctions() {
		
	}

	public final static int RECTANGULAR = 0;
	public final static int BARTLETT = 1;
	public final static int HANNING = 2;
	public final static int HAMMING = 3;
	public final static int BLACKMAN = 4;
	public final static int FLATTOP = 5;

	public static double[] generate(int numSamples, int windowType) {
		double[] w = null;
		int m = numSamples / 2; // midpoint (rounded down for even widths)
		double pi = Math.PI;
		w = new double[numSamples];
		switch (windowType) {
			case BARTLETT:
				for(int n=0; n<numSamples; n++) {
					// A triangle peaking at index m; for example, numSamples 5 gives 0, 0.5, 1,
					// 0.5, 0.
					w[n] = (1.0 - Math.abs(n-m)/(double) m);
				}
				break;
			case HANNING:
				// Dividing by m+1 instead of m keeps the first coefficient above zero.
				double r = pi / (m + 1);
				// The centred loops fill indexes 0 to 2m-1, so for an odd numSamples the last
				// element stays 0.0.
				for(int n=-m; n<m; n++) {
					w[m+n] = 0.5 + 0.5 * Math.cos(n*r);
				}
				break;
			case HAMMING:
				// For example, numSamples 4 gives m 2 and r pi/2, producing 0.08, 0.54, 1, 0.54.
				r = pi / (m);
				for(int n=-m; n<m; n++) {
					w[m+n] = 0.54 + 0.46 * Math.cos(n*r);
				}
				break;
			case BLACKMAN:
				r = pi / (m);
				for(int n=-m; n<m; n++) {
					w[m+n] = 0.42 + 0.5 * Math.cos(n*r) + 0.08 * Math.cos(2*n*r);
				}
				break;
			case FLATTOP:
				r = pi / (m);
				for(int n=-m; n<m; n++) {
					// Numeric Constants
					double a1 = 1.93;
					double a2 = 1.29;
					double a3 = 0.388;
					double a4 = 0.028;
					w[m+n] = 1 + a1*Math.cos  (n*r)
					           + a2*Math.cos(n*r*2.0)
					           + a3*Math.cos(n*r*3.0)
					           + a4*Math.cos(n*r*4.0);
				}
				break;
			case RECTANGULAR:
				// Fall through to default behavior
			default:
				for(int n=0; n<numSamples; n++) {
					w[n]=1.0;
				}
				break;
		}
		return w;
	}
	
}

// Stand-in for com.meapsoft.FFT: in-place radix-2 forward FFT of a power-of-two size.
package com.meapsoft;

public class FFT {
	private final int n;
	private final int[] reversed;
	private final double[] cos;
	private final double[] sin;

	public FFT(int n) {
		this.n = n;
		// Unlike the MEAPsoft FFT, which throws a RuntimeException when n is not a power of two,
		// nothing checks n here.
		int bits = Integer.numberOfTrailingZeros(n);
		reversed = new int[n];
		for (int i = 0; i < n; i++) {
			reversed[i] = Integer.reverse(i) >>> (32 - bits);
		}
		cos = new double[n / 2];
		sin = new double[n / 2];
		for (int k = 0; k < n / 2; k++) {
			cos[k] = Math.cos(-2 * Math.PI * k / n);
			sin[k] = Math.sin(-2 * Math.PI * k / n);
		}
	}

	/** Replaces re/im with X[k] = sum x[t]·e^(-2πi·kt/n). */
	public void fft(double[] re, double[] im) {
		for (int i = 0; i < n; i++) {
			int j = reversed[i];
			if (j > i) {
				double t = re[i]; re[i] = re[j]; re[j] = t;
				t = im[i]; im[i] = im[j]; im[j] = t;
			}
		}
		for (int size = 2; size <= n; size <<= 1) {
			int half = size / 2;
			int step = n / size;
			for (int start = 0; start < n; start += size) {
				for (int k = 0; k < half; k++) {
					int a = start + k;
					int b = a + half;
					double wr = cos[k * step];
					double wi = sin[k * step];
					double tr = wr * re[b] - wi * im[b];
					double ti = wr * im[b] + wi * re[b];
					re[b] = re[a] - tr;
					im[b] = im[a] - ti;
					re[a] += tr;
					im[a] += ti;
				}
			}
		}
	}
}

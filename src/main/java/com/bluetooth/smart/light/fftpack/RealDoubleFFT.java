/*
 * Keeps one DoubleFFT_1D made for size n, so every array passed to ft must hold at least n samples
 * and is overwritten with its spectrum.
 */
package com.bluetooth.smart.light.fftpack;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Forward FFT of n real samples, in place; JTransforms does the work.
 */
public class RealDoubleFFT {

	private final DoubleFFT_1D fft;

	public RealDoubleFFT(int n) {
		fft = new DoubleFFT_1D(n);
	}

	/**
	 * Replaces x by its spectrum in JTransforms' packed real layout.
	 */
	public void ft(double[] x) {
		fft.realForward(x);
	}
}

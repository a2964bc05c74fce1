/*
 * Declares a public analysis class that has no fields or methods.
 */
package com.meldetec.ecg.data.analysis;

public class QRSDetector {}

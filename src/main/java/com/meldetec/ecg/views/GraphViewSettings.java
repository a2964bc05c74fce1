/*
 * Declares a settings class that has no fields or methods.
 */
package com.meldetec.ecg.views;

public class GraphViewSettings {
}

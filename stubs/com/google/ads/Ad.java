/*
 * Stand-in for the AdMob ad type that listeners are handed: here, the AdView.
 */
package com.google.ads;

public interface Ad {
}

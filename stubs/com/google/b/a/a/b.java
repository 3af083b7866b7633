/*
 * Stand-in for the Google Play Games sign-in helper's listener: hears how sign-in went.
 */
package com.google.b.a.a;

public interface b {
	/** Sign-in failed, or the player is signed out. */
	void a();

	/** Sign-in succeeded. */
	void b();
}

/* Stand-in for the Microsoft Live SDK's LiveAuthException. The stand-in sign-in never fails, so nothing throws it here. */
package com.microsoft.live;

public class LiveAuthException extends Exception {
	private static final long serialVersionUID = 1L;
}

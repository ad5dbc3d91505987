/* Stand-in: a no-op left where the app's ad load and show calls were. */
package com;

public final class Pinkamena {
	public static void DianePie() {
	}
}

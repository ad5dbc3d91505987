/* Stand-in for the Microsoft Live SDK's LiveStatus (the SDK is not served by any registry; Live Connect is retired). */
package com.microsoft.live;

public enum LiveStatus {
	CONNECTED
}

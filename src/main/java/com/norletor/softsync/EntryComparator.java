/*
 * Orders SyncEntry objects newest first by timestamp; passing any other type throws
 * ClassCastException at the cast.
 */
package com.norletor.softsync;

import java.util.Comparator;

class EntryComparator implements Comparator {

	public int compare(Object c1, Object c2) {
		long time1 = ((SyncEntry)c1).getTimestamp();
		long time2 = ((SyncEntry)c2).getTimestamp();
		
		// An older entry ranks after a newer one, so 100 vs 200 returns 1.
		if(time1 < time2) {
			return 1;
		} else if(time1 > time2) {
			return -1;
		} else {
			return 0;
		}
    }
}

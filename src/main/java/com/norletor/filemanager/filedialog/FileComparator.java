package com.norletor.filemanager.filedialog;

import android.text.TextUtils;

import com.norletor.apdatacable.DeviceInfo;

import java.util.Comparator;

/**
 * Orders DeviceInfo records. Ascending order puts a "_desktop" imei first, then saved contacts
 * before others, then a non-empty IP first, then the larger message count first. Descending order
 * reverses each step.
 */
public class FileComparator implements Comparator {

	private boolean ascending = true;
	@Override
	public int compare(Object lhs, Object rhs) {
		long lMessageCount= ((DeviceInfo)lhs).getMessageCount();
		long rMessageCount= ((DeviceInfo)rhs).getMessageCount();
		String lIp = ((DeviceInfo)lhs).getIp();
		String rIp = ((DeviceInfo)rhs).getIp();
		String lImei = ((DeviceInfo) lhs).getImei();
		String rImei = ((DeviceInfo) rhs).getImei();
		boolean lSavedContact = ((DeviceInfo) lhs).isSavedContact();
		boolean rSavedContact = ((DeviceInfo) rhs).isSavedContact();
		
		boolean lIsDesktopReceive = false;
		boolean rIsDesktopReceive = false;
		
		if (!TextUtils.isEmpty(lImei) && lImei.endsWith("_desktop")) {
			lIsDesktopReceive = true;
		}
		
		if (!TextUtils.isEmpty(rImei) && rImei.endsWith("_desktop")) {
			rIsDesktopReceive = true;
		}
		int result = 0;
		if (ascending) {
			// Returns immediately when only one side carries the desktop imei; when both do,
			// the later steps decide.
			if (lIsDesktopReceive && !rIsDesktopReceive) {
				return -1;
			} else if (!lIsDesktopReceive && rIsDesktopReceive) {
				return 1;
			} else if (lSavedContact && !rSavedContact) {
				result = -1;
			} else if (!lSavedContact && rSavedContact) {
				result = 1;
			} else if (!TextUtils.isEmpty(lIp) && TextUtils.isEmpty(rIp)) {
				result = -1;				
			} else if (TextUtils.isEmpty(lIp) && !TextUtils.isEmpty(rIp)) {
				result = 1;				
			} else if (lMessageCount > rMessageCount) {
				result = -1;
			} else if (lMessageCount < rMessageCount) {
				result = 1;
			}
		} else {
			if (lIsDesktopReceive && !rIsDesktopReceive) {
				return 1;
			} else if (!lIsDesktopReceive && rIsDesktopReceive) {
				return -1;
			} else if (lSavedContact && !rSavedContact) {
				result = 1;
			} else if (!lSavedContact && rSavedContact) {
				result = -1;
			} else if (!TextUtils.isEmpty(lIp) && TextUtils.isEmpty(rIp)) {
				result = 1;				
			} else if (TextUtils.isEmpty(lIp) && !TextUtils.isEmpty(rIp)) {
				result = -1;				
			} else if (lMessageCount > rMessageCount) {
				result = 1;
			} else if (lMessageCount < rMessageCount) {
				result = -1;
			}
		}
		return result;
	}

}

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
		long lUniqueId= ((DeviceInfo)lhs).getMessageCount();
		long rUniqueId= ((DeviceInfo)rhs).getMessageCount();
		String lRemotePath = ((DeviceInfo)lhs).getIp();
		String rRemotePath = ((DeviceInfo)rhs).getIp();
		String lRemark = ((DeviceInfo) lhs).getImei();
		String rRemark = ((DeviceInfo) rhs).getImei();
		boolean lFinished = ((DeviceInfo) lhs).isSavedContact();
		boolean rFinished = ((DeviceInfo) rhs).isSavedContact();
		
		boolean lIsDesktopReceive = false;
		boolean rIsDesktopReceive = false;
		
		if (!TextUtils.isEmpty(lRemark) && lRemark.endsWith("_desktop")) {
			lIsDesktopReceive = true;
		}
		
		if (!TextUtils.isEmpty(rRemark) && rRemark.endsWith("_desktop")) {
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
			} else if (lFinished && !rFinished) {
				result = -1;
			} else if (!lFinished && rFinished) {
				result = 1;
			} else if (!TextUtils.isEmpty(lRemotePath) && TextUtils.isEmpty(rRemotePath)) {
				result = -1;				
			} else if (TextUtils.isEmpty(lRemotePath) && !TextUtils.isEmpty(rRemotePath)) {
				result = 1;				
			} else if (lUniqueId > rUniqueId) {
				result = -1;
			} else if (lUniqueId < rUniqueId) {
				result = 1;
			}
		} else {
			if (lIsDesktopReceive && !rIsDesktopReceive) {
				return 1;
			} else if (!lIsDesktopReceive && rIsDesktopReceive) {
				return -1;
			} else if (lFinished && !rFinished) {
				result = 1;
			} else if (!lFinished && rFinished) {
				result = -1;
			} else if (!TextUtils.isEmpty(lRemotePath) && TextUtils.isEmpty(rRemotePath)) {
				result = 1;				
			} else if (TextUtils.isEmpty(lRemotePath) && !TextUtils.isEmpty(rRemotePath)) {
				result = -1;				
			} else if (lUniqueId > rUniqueId) {
				result = 1;
			} else if (lUniqueId < rUniqueId) {
				result = -1;
			}
		}
		return result;
	}

}

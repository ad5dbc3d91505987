package com.norletor.filemanager.filedialog;

import android.text.TextUtils;

import com.norletor.apdatacable.DeviceInfo;

import java.util.Comparator;

/**
 * Orders DeviceInfo records. Ascending order puts a "_desktop" remark first, then finished before
 * unfinished, then a non-empty remote path first, then the larger offset first. Descending order
 * reverses each step.
 */
public class FileComparator implements Comparator {

	private boolean ascending = true;
	@Override
	public int compare(Object lhs, Object rhs) {
		long lUniqueId= ((DeviceInfo)lhs).getOffset();
		long rUniqueId= ((DeviceInfo)rhs).getOffset();
		String lRemotePath = ((DeviceInfo)lhs).getRemotePath();
		String rRemotePath = ((DeviceInfo)rhs).getRemotePath();
		String lRemark = ((DeviceInfo) lhs).getRemark();
		String rRemark = ((DeviceInfo) rhs).getRemark();
		boolean lFinished = ((DeviceInfo) lhs).isFinished();
		boolean rFinished = ((DeviceInfo) rhs).isFinished();
		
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
			// Returns immediately when only one side carries the desktop remark; when both do,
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

/*
 * Compares file items by last-modified time; with ascending true the newer item sorts first (times
 * 200 and 100 give -1), and setAscending(false) reverses this.
 */
package com.norletor.filemanager.filedialog;

import java.util.Comparator;

public class ModifiedTimeComparator implements Comparator{
	private boolean ascending = true;
	
	public void setAscending(boolean ascending){
		this.ascending = ascending;
	}
	
	@Override
	public int compare(Object arg0, Object arg1) {
		long c1 = ((FileItem)arg0).getLastModified();
		long c2 = ((FileItem)arg1).getLastModified();
		int result = 0;
		if(!ascending){
			if(c1>c2){
				result = 1;
			}else if(c1<c2){
				result = -1;
			}
		}else{
			if(c1>c2){
				result = -1;
			}else if(c1 < c2){
				result = 1;
			}
		}
		return result;
	}

}

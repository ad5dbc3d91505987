/*
 * Compares file items by the text after their last dot, putting larger extensions first when
 * ascending is true: "a.txt" against "b.doc" gives -1.
 */
package com.norletor.filemanager.filedialog;

import java.util.Comparator;

// Orders by file extension; names without an extension are kept apart from those with one.
public class NameComparator implements Comparator{
	private boolean ascending = true;
	
	public void setAscending(boolean ascending){
		this.ascending = ascending;
	}
	
	@Override
	public int compare(Object arg0, Object arg1) {
		String c1 = ((FileItem)arg0).getFileName();
		String c2 = ((FileItem)arg1).getFileName();
		int r1 = c1.lastIndexOf('.');
		int r2 = c2.lastIndexOf('.');
		int result = -1;
		if((r1 == -1) == (r2 == -1)){
			// With no dot the index is -1 and substring(0) is the whole name, so two extensionless
			// names compare by their full names.
			int diff=c1.substring(r1+1).compareTo(c2.substring(r2+1));
			if(diff>0){
				if(!ascending){
					result = 1;
				}
			}else if(diff<0){
				if(ascending){
					result = 1;
				}
			}else{
				result = 0;
			}
		}else if(r1 == -1){
			if(ascending){
				result = 1;
			}
		}else{
			if(!ascending){
				result = 1;
			}
		}
		return result;
	}
}

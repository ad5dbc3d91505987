/*
 * Holds one browse view's listed items, selected positions and current path; the constructor swaps
 * each null argument for an empty list or "/sdcard".
 */
package com.norletor.filemanager.filedialog;

import java.util.ArrayList;

public class FileBrowseState {
	public ArrayList<FileAdapter.FileItem> items;
	
	public ArrayList<Integer> selectedPositions;
	
	public String path;
	
	public boolean selected = false;
	
	public FileBrowseState(ArrayList<FileAdapter.FileItem> items,ArrayList<Integer> positions,String path){
		if(items == null){
			this.items = new ArrayList<FileAdapter.FileItem>();
		}else{
			// The given list is stored by reference, not copied.
			this.items = items;
		}
		
		if(positions == null){
			this.selectedPositions = new ArrayList<Integer>();
		}else{
			this.selectedPositions = positions;
		}
		
		if(path == null){
			this.path = "/sdcard";
		}else{
			this.path = path;
		}
		
	}
}

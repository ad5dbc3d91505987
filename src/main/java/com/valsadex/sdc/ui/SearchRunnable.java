package com.valsadex.sdc.ui;

import android.os.Bundle;
import android.os.Message;

import com.valsadex.softdatacable.R;

import java.io.File;
import java.util.ArrayList;

class SearchRunnable implements Runnable {
	
	final FileManagerFragment owner;
	
	private String query;
	private boolean fuzzy;
	private boolean caseSensitive;
	
	public SearchRunnable(FileManagerFragment owner,
			String query, boolean fuzzy, boolean caseSensitive) {
		this.owner = owner;
		this.query = query;
		this.fuzzy = fuzzy;
		this.caseSensitive = caseSensitive;
	}
	
	@Override
	public void run() {
		// Progress is reported only through uiHandler message codes. The current list is cleared
		// in place before searching.
		File searchPath = new File(owner.getCurrentPath());
		ArrayList files = owner.getCurrentList();
		owner.shareItems = files;
		files.clear();
		owner.fileSearcher.selected.clear();
		owner.uiHandler.sendEmptyMessage(17);
		
		owner.searchPath = owner.getCurrentPath();
		owner.uiHandler.sendEmptyMessage(20);
		owner.searching = true;
		owner.searching = true;
		owner.uiHandler.sendEmptyMessage(21);
		
		Bundle bundle = new Bundle();
		bundle.putString("SEARCHFILEPATH", "SDC_SEARCHBACKPATH");
		Message msg = owner.uiHandler.obtainMessage(22);
		msg.setData(bundle);
		
		owner.uiHandler.sendMessage(msg);
		// Fuzzy queries are used as given. Otherwise, while searchActive is false, a query without
		// "*" is wrapped in ".*", and a query with "*" has each one turned into ".*"; for example,
		// "a*.txt" becomes "a.*.txt". While searchActive is true, the query is wrapped in ".*".
		// A whole-name search takes the keyword as text too, with "*" as its wildcard ("*.txt" was a bad pattern that
		// killed the app from the search thread).
		String regex = query.replaceAll("[^\\p{L}\\p{N}\\s*]", "\\\\$0").replace("*", ".*");
		if (!fuzzy) {
			// Only "*" is a wildcard: other signs match themselves, so "a(2)" finds "a(2).txt".
			String literal = query.replaceAll("[^\\p{L}\\p{N}\\s*]", "\\\\$0");
			if (!owner.searchActive) {
				if (!query.contains("*")) {
					regex = ".*" + literal + ".*";
				} else {
					regex = literal.replace("*", ".*");
				}
			} else {
				regex = ".*" + literal.replace("*", ".*") + ".*";
			}
		}
		owner.searchFiles(files, searchPath, regex, caseSensitive);
		owner.uiHandler.sendEmptyMessage(18);
		// Cleared after the search returns and before the final status message.
		owner.searching = false;
		owner.searchPath = owner.getString(R.string.done_search, query);
		owner.uiHandler.sendEmptyMessage(20);
		owner.searching = false;
	}
}

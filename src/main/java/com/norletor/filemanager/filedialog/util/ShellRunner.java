/*
 * Runs rm -r and mv through the supplied Runtime as argument arrays, so each path is passed as one
 * argument without shell parsing; callers receive the Process without waiting on it.
 */
package com.norletor.filemanager.filedialog.util;

import java.io.IOException;

public class ShellRunner {
	public final Runtime runtime;
	
	public ShellRunner(Runtime runtime){
		this.runtime = runtime;
	}
	
	public final Process deletePath(String path) throws IOException{
		String[] cmd = {"rm", "-r", path};
		return runtime.exec(cmd);
	}
	
	public final Process movePath(String source, String destination) throws IOException{
		String[] cmd = {"mv", source, destination};
		return runtime.exec(cmd);
	}
}

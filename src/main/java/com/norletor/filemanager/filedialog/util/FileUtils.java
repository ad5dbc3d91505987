/*
 * Static helpers for file handling: readable sizes, string work on slash-separated paths and
 * names, stream copying, and choosing the folder for received files. The path helpers only
 * manipulate strings and never touch the file system. getReceivedFilesDir reads storage state and
 * shared preferences, creates folders, and may write the chosen storage back to preferences.
 */
package com.norletor.filemanager.filedialog.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.valsadex.util.SdcUtils;
import com.norletor.softdatacable.AppConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class FileUtils {

	public static String formatSize(long size) {
		if (size <= 0) {
			return "0 Bytes";
		}

		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// The integer part of log base 1024 picks the unit: 1536 gives 1.058, so index 1, and
		// 1536/1024 prints as "1.5 KB"; 1023 stays at index 0 and prints "1,023 B".
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		DecimalFormat sizeFormat = new DecimalFormat("#,##0.#");
		return sizeFormat.format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
	
	/**
	 * Same scaling as formatSize, but zero or negative gives "0" and any exception leaves the
	 * result "Unknown".
	 */
	public static String formatSizeUnit(long size, boolean appendUnit) {
		String formattedString = "Unknown";
		try{
		if (size <= 0)
			return "0";

		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		DecimalFormat sizeFormat = new DecimalFormat("#,##0.#");
		if(appendUnit)
			formattedString = sizeFormat.format(size / Math.pow(1024, digitGroups)) + " " +units[digitGroups];
		else
			formattedString = sizeFormat.format(size / Math.pow(1024, digitGroups));
		}catch(Exception e){}
		return formattedString;
	}
	
	public static String getReceivedFilesDir(Context context){
		String extState = Environment.getExternalStorageState();
		File directory;
		File appDir;
		String dirPath = null;
		SharedPreferences settings = context.getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode());
		SharedPreferences.Editor editor;
		int i = 0;
		
		if (extState.equals(Environment.MEDIA_MOUNTED)){// memory card is available
			boolean receiveExternal = settings.getBoolean("prefs_receiveExternal", false);	
			// With the external-receive option off, primary external storage is the base;
			// otherwise the first listed storage path other than it is used if it exists, else the
			// primary one.
			if(!receiveExternal)
				directory = Environment.getExternalStorageDirectory();
			else
			{
				ArrayList<String> extLocationStrings = SdcUtils.getStoragePaths();
							
				if(extLocationStrings != null){
					String appPath = Environment.getExternalStorageDirectory().getPath();
					for(i = 0; i < extLocationStrings.size(); i++){
						if(extLocationStrings.get(i).equals(appPath))
							extLocationStrings.remove(i);
					}
					if(extLocationStrings.size() > 0){
						File f = new File(extLocationStrings.get(0));
						//make sure that the location really exists
						if(f.exists())
							directory = f;
						else
							directory = Environment.getExternalStorageDirectory();
					}
					else
						directory = Environment.getExternalStorageDirectory();
				}
				else
					directory = Environment.getExternalStorageDirectory();				
			}
			
			appDir = new File (directory, "ReceivedFiles");
		}
		else{//No external storage available
			appDir = context.getCacheDir();
		}
		
		// A stored storage choice overrides the directory computed above, which is used only when
		// it already exists and nothing is stored.
		String strDir = settings.getString("prefs_choose_storage", null);
		//make sure the directory exists
		boolean dirExists = appDir.exists();
		if (dirExists && strDir == null)
			dirPath = appDir.getAbsolutePath();
		else{
			if (strDir != null) {
				appDir = new File(strDir, "ReceivedFiles");
				if (!appDir.exists())
					appDir.mkdirs();
			}
			else{
				// pick the storage location with the most free space
				ArrayList<String> extPaths = SdcUtils.getExternalStorageDirs(context);
				// Starting at -1 lets the first listed path win even with zero free space; ties
				// keep the earlier path, and an empty list leaves primary storage.
				long maxFreeSpace = -1, freeSpace = -1;
				String largestStrPath;
				largestStrPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				for(i = 0; i < extPaths.size(); i++){
					File f = new File(extPaths.get(i));
					freeSpace = f.getFreeSpace();
					if(freeSpace > maxFreeSpace){
						maxFreeSpace = freeSpace;
						largestStrPath = extPaths.get(i);
					}
				}
				// Saving the winner makes later calls take the stored-choice branch instead of
				// rescanning.
				editor = settings.edit();
				editor.putString("prefs_choose_storage", largestStrPath);
				editor.commit();
				
				appDir = new File(largestStrPath, "ReceivedFiles");
				if(!appDir.exists())
					appDir.mkdirs();
			}
			// Last resort when the chosen folder still does not exist, for instance if mkdirs
			// failed.
			if(!appDir.exists()){
				appDir = new File(Environment.getExternalStorageDirectory(), "ReceivedFiles");
				appDir.mkdirs();
			}
			dirPath = appDir.getAbsolutePath();				
		}
		return dirPath;
	}
	
	public static String getParentPath(String path){
		String newPath;
		int index = path.lastIndexOf('/');
		
		// A root-level path like "/a", or one without a slash, comes back unchanged;
		// "/sdcard/a.txt" gives "/sdcard".
		if(index == -1 || index == 0)
			newPath = path;
		else
			newPath = path.substring(0, index);		
		
		return newPath; 
	}
	
	public static String appendBeforeExtension(String filename, String toAppend){
		String strRet;
		int index = filename.lastIndexOf(".");
		
		// A leading dot counts as no extension, so ".hidden" plus "_1" is ".hidden_1", while
		// "photo.jpg" gives "photo_1.jpg".
		if(index == -1 || index == 0)
			strRet = filename + toAppend;
		else{
			strRet = filename.substring(0, index) + toAppend + filename.substring(index, filename.length());
		}
		return strRet;
	}
	
	public static void copyStream(InputStream in, OutputStream out) throws IOException{
		byte [] buffer = new byte[8192];
		int count;
		// Copies in 8 KB chunks until read returns -1; neither stream is closed here.
		while((count = in.read(buffer)) != -1){
			out.write(buffer, 0, count);
		}
	}
	
	public static String getFileName(String filePath){
		String filename = filePath;
		int index = filePath.lastIndexOf('/');
		
		// Index 0 is excluded, so "/y.txt" is returned whole while "/x/y.txt" gives "y.txt".
		if(index != -1 && index != 0)
			filename = filePath.substring(index + 1);
		
		return filename;
	}
	
	public static String appendToBaseName(String path, String toAppend){
		String newName;
		String filename = getFileName(path);
		int index = filename.lastIndexOf(".");
		
		if(index == -1 || index == 0)
			newName = path + toAppend;
		else{
			// start is where the name begins in path: for "/d.d/a.txt" (10 chars) the name "a.txt"
			// starts at 5 and its dot at 6, giving "/d.d/a" + toAppend + ".txt", so dots in folder
			// names are ignored.
			int start = path.length() - filename.length();
			String part1 = path.substring(0, start + index);
			String part2 = path.substring(index + start);
			newName = part1 + toAppend + part2;
		}
		return newName;
	}
	
	public static String getLastSegment(final String path){
		int base = path.lastIndexOf('/');
		String returned;		
		
		if(base == -1 || path.equals("/")){
			returned = path;
		}
		else if(base == 0 && path.length() > 1){
			returned = path.substring(1);
		}
		else if(base == path.length() - 1){
			// A trailing slash is stripped and the path retried, so "/sdcard/Music/" gives
			// "Music".
			returned = getLastSegment(path.substring(0, path.length() - 1));
		}
		else
			returned = path.substring(base + 1);
		
		return returned;				
	}
	
	public static String getParentDirectory(String path){
		String toReturn;
		
		if(path.equals("/"))
			toReturn = path;
		else {
			if(path.endsWith("/"))
				path = path.substring(0, path.length() - 1);
			// Expects a slash after trimming; "/sdcard/Music/" gives "/sdcard", and "/sdcard"
			// gives "" which becomes "/".
			toReturn = path.substring(0, path.lastIndexOf("/"));
			if(toReturn.equals(""))
				toReturn = "/";
		}
		
		return toReturn;
	}
}

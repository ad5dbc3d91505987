/*
 * Opens the FTP address shown in the fragment when the address row is tapped. The address is
 * handed to a browser through a custom app URI scheme. If starting that activity throws, a fixed
 * vendor web page is opened instead.
 */
package com.norletor.softdatacable;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

class BrowseAddressListener implements View.OnClickListener {
	final ServerFragment fragment;
	
	BrowseAddressListener(final ServerFragment fragment){
		 this.fragment=fragment;
	 }
	@Override
	public void onClick(View view) {
		String url=fragment.ftpAddrText.getText().toString();
		// Empty text, and any text not starting with "ftp", is ignored.
		if(!TextUtils.isEmpty(url) && url.startsWith("ftp")){
			try{
				//Android Chrome		     
				Uri uri = Uri.parse("googlechrome://navigate?url="+url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				fragment.startActivity(intent);


			}catch (Exception e) {				
				Uri uri = Uri.parse("http://www.app-vendor.example/syncpc101/");  
			    Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
			    fragment.startActivity(intent);
				
			}
		}
	}	
}

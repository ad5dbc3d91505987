/*
 * Shows a short toast with the peer's name and, when the peer's intro is not empty, that intro in
 * parentheses on a second line.
 */
package com.valsadex.sdc.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.norletor.apdatacable.PeerInfo;

class ShowDetailClickListener implements View.OnClickListener {
	final FileManagerFragment owner ;
	private final PeerInfo peerInfo ;
	
	/**
	 * The PeerInfo object is captured here, and its name and intro are read again on every tap.
	 */
	ShowDetailClickListener(FileManagerFragment owner, PeerInfo peerInfo) {
	    this.owner = owner ;
	    this.peerInfo = peerInfo ;
	}
	
    @Override
    public void onClick(View v) {
        String text = peerInfo.getName() ;
        if (!TextUtils.isEmpty(peerInfo.getIntro())) text += "\n(" + peerInfo.getIntro() + ")" ;
        Toast.makeText(owner.getActivity(), text, Toast.LENGTH_SHORT).show() ;
    }
};

/*
 * Tests the FTP settings of AutoSyncNew on whatever thread runs it and reports one empty message
 * code to the activity's messageHandler. The constructor makes sure the activity holds a shared
 * FTPClient. run then checks the host, drops any live connection, connects with UTF-8 and logs in.
 * It sends 0 when connected; 1 for no client or host, an illegal state or no connection; 2 for an
 * FTP error reply; 3 for an I/O failure; and 4 for an illegal reply.
 */
package com.norletor.softsync;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.IOException;

class FtpConnectTask implements Runnable {
	final AutoSyncNew activity;

	public FtpConnectTask(AutoSyncNew activity) {
		this.activity = activity;
		if (this.activity.ftpClient == null) {
			this.activity.ftpClient = new FTPClient();
		}
	}

	@Override
	public void run() {
		if (this.activity.ftpClient == null) {
			this.activity.messageHandler.sendEmptyMessage(1);
			return;
		}
		// A null or empty host is rejected before any network use.
		if (this.activity.remoteHost == null || (this.activity.remoteHost != null && this.activity.remoteHost.length() <= 0)) {
			this.activity.messageHandler.sendEmptyMessage(1);
			return;
		}
		if (this.activity.ftpClient.isConnected()) {
			try {
				// Failures while dropping the old connection are only logged, so a stale session
				// does not block the new attempt.
				this.activity.ftpClient.disconnect(true);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (FTPIllegalReplyException e) {
				e.printStackTrace();
			} catch (FTPException e) {
				e.printStackTrace();
			}
		}
		try {
			this.activity.ftpClient.setCharset("UTF-8");
			this.activity.ftpClient.connect(this.activity.remoteHost, this.activity.remotePort);
			// An empty or null user name falls back to anonymous login; the password is used only
			// when a user name is set.
			if (this.activity.loginUser != null && this.activity.loginUser.length() > 0) {
				this.activity.ftpClient.login(this.activity.loginUser, this.activity.loginPassword);
			} else {
				this.activity.ftpClient.login("anonymous", "anonymous@mail.example");
			}
		} catch (IllegalStateException e) {
			this.activity.messageHandler.sendEmptyMessage(1);
			e.printStackTrace();
			return;
		} catch (IOException e) {
			this.activity.messageHandler.sendEmptyMessage(3);
			e.printStackTrace();
			return;
		} catch (FTPIllegalReplyException e) {
			this.activity.messageHandler.sendEmptyMessage(4);
			e.printStackTrace();
			return;
		} catch (FTPException e) {
			this.activity.messageHandler.sendEmptyMessage(2);
			e.printStackTrace();
			return;
		}
		// Even after a login with no exception, the code reports success only if the client still
		// says it is connected.
		if (this.activity.ftpClient.isConnected()) {
			this.activity.messageHandler.sendEmptyMessage(0);
		} else {
			this.activity.messageHandler.sendEmptyMessage(1);
		}
	}
}

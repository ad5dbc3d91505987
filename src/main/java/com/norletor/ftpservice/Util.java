package com.norletor.ftpservice;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Util {

	/**
	 * Turns an IPv4 address as WifiInfo.getIpAddress() gives it (first octet in the lowest byte)
	 * into an InetAddress.
	 */
	public static InetAddress intToInet(int value) {
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			bytes[i] = (byte) ((value >> (8 * i)) & 0xff);
		}
		try {
			return InetAddress.getByAddress(bytes);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/**
	 * Sleeps for the given time; an interrupt ends the sleep early and is otherwise ignored.
	 */
	public static void sleepIgnoreInterupt(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}

package com.norletor.ftpservice;

/**
 * Type of the proxy connection kept in GlobalState/AppRuntime. Nothing in the app connects a
 * proxy, so this is a plain thread type that is never started.
 */
public class ProxyConnector extends Thread {
}

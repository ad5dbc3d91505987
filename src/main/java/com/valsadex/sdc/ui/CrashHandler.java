/*
 * Replaces the process-wide handler for uncaught exceptions and keeps the one installed before it.
 * On a crash it starts a report thread and pauses three seconds. It then passes the crash to the
 * previous handler, or kills the process if there was none. Nothing takes effect until init is
 * called.
 */
package com.valsadex.sdc.ui;

import android.content.Context;

/**
 * Exception handler.
 */
public class CrashHandler implements java.lang.Thread.UncaughtExceptionHandler {

  private static CrashHandler instance;
  private java.lang.Thread.UncaughtExceptionHandler defaultHandler;
  Context context;

  private CrashHandler() {
  }

  public static CrashHandler getInstance() {
    if (instance == null) {
      instance = new CrashHandler();
    }
    return instance;
  }

  private boolean handleException(Throwable e) {
    if (e == null) {
      return false;
    }
    // Every path here returns false, so uncaughtException decides only on whether a previous
    // handler exists.
    CrashReportThread thread = new CrashReportThread(this, e);
    thread.start();
    return false;
  }

  public static boolean isCrashReportEnabled() {
    return true;
  }
  
  public void init(Context context) {
    // Captured before the replacement; without this step the crash could not be handed back to the
    // earlier handler.
    defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(this);
    this.context = context;
  }

  /**
   * Waits 3 s for the report thread; with a previous handler present it then takes the crash,
   * without one this kills the process.
   */
  @Override
  public void uncaughtException(Thread thread, Throwable e) {
    if (!handleException(e) && defaultHandler != null) {
      try {
        Thread.sleep(3000);
      }
      catch (InterruptedException e1) {
        // nothing.
      }
      defaultHandler.uncaughtException(thread, e);
    }
    else {
      try {
        Thread.sleep(3000);
      }
      catch (InterruptedException e1) {
        // nothing.
      }

      android.os.Process.killProcess(android.os.Process.myPid());
      System.exit(10);
    }
  }
}

/*
 * Timer task that, when it fires, posts one message to the A2AjoinNetwork handler: an empty what 6
 * for a scan, or what 5 carrying the list position for a connect.
 */
package com.norletor.apdatacable;

import android.os.Bundle;
import android.os.Message;

import java.util.TimerTask;

class DelayedMessageTask extends TimerTask {

  /**
   * mode selects the message; values other than TYPE_SCAN and TYPE_CONNECT make run send nothing.
   */
  private int mode = 0;
  private int position = 0;

  final static int TYPE_CONNECT = 0;
  final static int TYPE_SCAN = 1;
  final A2AjoinNetwork network;

  public DelayedMessageTask(A2AjoinNetwork network, int mode, int position) {
    super();
    this.network = network;
    this.mode = mode;
    this.position = position;
  }

  @Override
  public void run() {
    if (mode == DelayedMessageTask.TYPE_SCAN) {
      network.handler.sendEmptyMessage(6);
    } else if (mode == DelayedMessageTask.TYPE_CONNECT) {
      Message m = new Message();
      m.what = 5;
      Bundle b = new Bundle();
      b.putInt("position", position);
      // The Bundle travels in obj rather than through setData, so the handler must read position
      // from msg.obj.
      m.obj = b;
      network.handler.sendMessage(m);
    }
  }
}

/*
 * Background task that sends one accept or deny reply. execute takes the IP, the reply text and
 * the port as a decimal string, and doInBackground passes them to service.sendDatagram off the
 * main thread. A bad port, too few arguments or a send failure is swallowed, and nothing is
 * reported.
 */
package com.norletor.apdatacable;

import android.os.AsyncTask;

class SendAckTask extends AsyncTask<String, Void, Void> {
  final A2AnearbyService service;
  SendAckTask(A2AnearbyService service){
    this.service = service;
  }

  protected Void sendAck(String... msgs) {
    try {
      String ip = msgs[0];
      String type = msgs[1];
      int port = Integer.parseInt(msgs[2]);
      service.sendDatagram(ip, type, port);
    } catch (Exception e) {
    }
    return null;
  }

  @Override
  protected Void doInBackground(String... params) {
    return sendAck(params);
  }
}

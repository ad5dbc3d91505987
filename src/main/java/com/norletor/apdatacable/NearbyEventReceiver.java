/*
 * Handles two broadcasts for the nearby service. An ack broadcast turns the user's accept or deny
 * choice into an "iack" or "deny" datagram sent by a SendAckTask, and records the choice in
 * service.ackPending. A new-host broadcast, as sent by NearbyScanThread, is rebuilt into a
 * DeviceInfo. It is added to service.nearbyHosts unless a host with the same IMEI is already
 * there, and it raises a notification when the list grew while the main UI is not resumed.
 */
package com.norletor.apdatacable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.valsadex.sdc.ui.SdcMainUi;
import com.valsadex.util.DeviceUtils;

import java.util.Iterator;

class NearbyEventReceiver extends BroadcastReceiver {
  final A2AnearbyService service;
  NearbyEventReceiver(A2AnearbyService service) {
    this.service = service;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (action != null) {
      if ("nearby_broadcast_ack".equals(action)) {
        boolean ack = intent.getBooleanExtra("nearby_ack_value", false);
        String ip = intent.getStringExtra("nearby_ack_fromIp");
        // Without a port extra the reply is sent to port 28004.
        int port = intent.getIntExtra("nearby_ack_fromPort", 28004);
        if (ack) {
          new SendAckTask(service).execute(ip, "iack", "" + port);
          service.ackPending = true;
        } else {
          new SendAckTask(service).execute(ip, "deny", "" + port);
          service.ackPending = false;
        }

      } else if ("nearby_service_newhost".equals(action)) {
        Bundle bundle = intent.getExtras();
        DeviceInfo hostinfo = new DeviceInfo(bundle.getString("m_ssid"), bundle.getString("m_username"),
            bundle.getString("m_ipAddr"), bundle.getString("m_userintro"), bundle.getInt("m_port"), bundle.getInt("m_networkId"),
            bundle.getString("m_avatar"));

        hostinfo.setImei(bundle.getString("m_imei"));
        hostinfo.setWhatsup(bundle.getString("m_whatsup"));
        hostinfo.setState(bundle.getInt("m_status"));
        // Hosts with a null or empty IMEI are dropped before the duplicate check, since the IMEI
        // is the only key used to tell hosts apart.
        if (TextUtils.isEmpty(hostinfo.getImei())) {
          return;
        }

        boolean found = false;
        Iterator iter = service.nearbyHosts.iterator();
        while (iter.hasNext()) {
          DeviceInfo entry = (DeviceInfo) iter.next();
          if (entry.getImei().equals(hostinfo.getImei())) {
            found = true;
            break;
          }
        }
        // size is read before the add, so the check below sees growth from this host only: with 3
        // known hosts, a new IMEI gives 4 > 3 and a notification, while a repeated IMEI leaves 3
        // and raises none.
        int size = service.nearbyHosts.size();
        if (!found) {
          service.nearbyHosts.add(hostinfo);
        }
        if (!SdcMainUi.isUiResumed() && service.nearbyHosts.size() > size) {
          DeviceUtils.showNearbyDevicesNotification(service, service.nearbyHosts);
        }
      }
    }
  }
}

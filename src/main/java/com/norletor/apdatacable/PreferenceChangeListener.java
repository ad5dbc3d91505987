/*
 * Keeps the service's cached username and avatar in step with shared preferences. When
 * "directpush_username" or "directpush_useravatar" changes, the new string is copied into the
 * service. A null value, as after the key is removed, leaves the old one in place, and other keys
 * are ignored.
 */
package com.norletor.apdatacable;

import android.content.SharedPreferences;

class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
  final A2AnearbyService service;
  PreferenceChangeListener(A2AnearbyService service){
    this.service = service;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    if (key.equals("directpush_username")) {
      String username = prefs.getString("directpush_username", null);
      if (username != null) {
        service.username = username;
      }
    } else if (key.equals("directpush_useravatar")) {
      String avatar = prefs.getString("directpush_useravatar", null);
      if (avatar != null) {
        service.userAvatar = avatar;
      }
    }
  }
}

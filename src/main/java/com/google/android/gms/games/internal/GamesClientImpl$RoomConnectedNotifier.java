/*
 * Delivers a room-connected event to a RoomUpdateListener: the constructor hands the DataHolder to
 * AbstractRoomNotifier, and zza forwards a Room and an int to onRoomConnected.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

final class GamesClientImpl$RoomConnectedNotifier extends GamesClientImpl$AbstractRoomNotifier
{
  GamesClientImpl$RoomConnectedNotifier(DataHolder paramDataHolder)
  {
    super(paramDataHolder);
  }

  @Override
  public void zza(RoomUpdateListener paramRoomUpdateListener, Room paramRoom, int paramInt)
  {
    // The int goes first in the listener call, which reverses the parameter order of zza.
    paramRoomUpdateListener.onRoomConnected(paramInt, paramRoom);
  }
}

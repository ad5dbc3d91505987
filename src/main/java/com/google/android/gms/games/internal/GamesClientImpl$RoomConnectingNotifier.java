/*
 * Delivers a room-connecting event to a RoomStatusUpdateListener: the constructor hands the
 * DataHolder to AbstractRoomStatusNotifier, and zza passes only the Room to onRoomConnecting, with
 * no status code.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;

final class GamesClientImpl$RoomConnectingNotifier extends GamesClientImpl$AbstractRoomStatusNotifier
{
  GamesClientImpl$RoomConnectingNotifier(DataHolder paramDataHolder)
  {
    super(paramDataHolder);
  }

  @Override
  public void zza(RoomStatusUpdateListener paramRoomStatusUpdateListener, Room paramRoom)
  {
    paramRoomStatusUpdateListener.onRoomConnecting(paramRoom);
  }
}

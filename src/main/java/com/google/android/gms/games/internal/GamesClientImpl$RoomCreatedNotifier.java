/*
 * Delivers a room-created event to a RoomUpdateListener: the DataHolder goes to
 * AbstractRoomNotifier, and zza forwards the Room and an int to onRoomCreated.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

final class GamesClientImpl$RoomCreatedNotifier extends GamesClientImpl$AbstractRoomNotifier
{
  public GamesClientImpl$RoomCreatedNotifier(DataHolder paramDataHolder)
  {
    super(paramDataHolder);
  }

  @Override
  public void zza(RoomUpdateListener paramRoomUpdateListener, Room paramRoom, int paramInt)
  {
    // The int comes first here, the reverse of the zza parameter order.
    paramRoomUpdateListener.onRoomCreated(paramInt, paramRoom);
  }
}

/*
 * Base for turn-based match results: the DataHolder backs the GamesDataHolderResult superclass,
 * and the constructor reads it through a TurnBasedMatchBuffer and keeps at most one match, which
 * getMatch returns and subclasses can read directly.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;

abstract class GamesClientImpl$TurnBasedMatchResult extends GamesClientImpl$GamesDataHolderResult
{
  /**
   * Package-visible so subclasses can use it; it is null when the buffer held no rows.
   */
  final TurnBasedMatch zzaES;

  GamesClientImpl$TurnBasedMatchResult(DataHolder paramDataHolder)
  {
    super(paramDataHolder);
    TurnBasedMatchBuffer localTurnBasedMatchBuffer = new TurnBasedMatchBuffer(paramDataHolder);
    try
    {
      int i = localTurnBasedMatchBuffer.getCount();
      // Starts as null so that an empty buffer (count 0) leaves no match; with two rows, only row
      // 0 is used.
      TurnBasedMatch localTurnBasedMatch = null;
      if (i > 0)
      {
        // Frozen before the finally block releases the buffer.
        TurnBasedMatch localTurnBasedMatch2 = (TurnBasedMatch)((TurnBasedMatch)localTurnBasedMatchBuffer.get(0)).freeze();
        localTurnBasedMatch = localTurnBasedMatch2;
      }
      this.zzaES = localTurnBasedMatch;
    }
    finally
    {
      localTurnBasedMatchBuffer.release();
    }
  }

  public TurnBasedMatch getMatch()
  {
    return this.zzaES;
  }
}

/*
 * Builds a send-request result: the DataHolder backs the GamesDataHolderResult superclass, and the
 * constructor reads it through a GameRequestBuffer and keeps at most one GameRequest.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.Requests$SendRequestResult;

final class GamesClientImpl$SendRequestResultImpl extends GamesClientImpl$GamesDataHolderResult
  implements Requests$SendRequestResult
{
  private final GameRequest zzaFi;

  GamesClientImpl$SendRequestResultImpl(DataHolder dataHolder)
  {
    super(dataHolder);
    GameRequestBuffer localGameRequestBuffer = new GameRequestBuffer(dataHolder);
    try
    {
      int i = localGameRequestBuffer.getCount();
      // An empty buffer (count 0) leaves the field null; with three rows, only row 0 is kept.
      if (i > 0)
      {
        // Frozen while the buffer is still open, because the finally block releases it.
        this.zzaFi = (GameRequest)((GameRequest)localGameRequestBuffer.get(0)).freeze();
      }
      else
      {
        this.zzaFi = null;
      }
    }
    finally
    {
      localGameRequestBuffer.release();
    }
  }
}

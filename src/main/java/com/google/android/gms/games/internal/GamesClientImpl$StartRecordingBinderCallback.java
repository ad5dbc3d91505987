/*
 * Finishes a start-recording call: zzgq builds a plain Status from the int code and passes it
 * through zza to the Games$BaseGamesApiMethodImpl supplied at construction.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.zzx;
import com.google.android.gms.games.Games$BaseGamesApiMethodImpl;

final class GamesClientImpl$StartRecordingBinderCallback extends AbstractGamesCallbacks
{
  private final Games$BaseGamesApiMethodImpl zzaFt;

  GamesClientImpl$StartRecordingBinderCallback(Games$BaseGamesApiMethodImpl paramBaseGamesApiMethodImpl)
  {
    this.zzaFt = ((Games$BaseGamesApiMethodImpl)zzx.zzb(paramBaseGamesApiMethodImpl, "Holder must not be null"));
  }

  @Override
  public void zzgq(int paramInt)
  {
    // The code goes straight into the Status constructor and is not mapped through
    // GamesStatusCodes.zzgc.
    this.zzaFt.zza(new Status(paramInt));
  }
}

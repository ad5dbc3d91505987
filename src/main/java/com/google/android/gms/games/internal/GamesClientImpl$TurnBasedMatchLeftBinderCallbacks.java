/*
 * Reports that a turn-based match was left: zzx wraps the DataHolder in LeaveMatchResultImpl and
 * passes it to the holder stored by the constructor.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.api.internal.zza$zzb;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.internal.zzx;

final class GamesClientImpl$TurnBasedMatchLeftBinderCallbacks extends AbstractGamesCallbacks
{
  private final zza$zzb zzaFx;

  public GamesClientImpl$TurnBasedMatchLeftBinderCallbacks(zza$zzb paramHolder)
  {
    this.zzaFx = ((zza$zzb)zzx.zzb(paramHolder, "Holder must not be null"));
  }

  @Override
  public void zzx(DataHolder paramDataHolder)
  {
    // The DataHolder is passed through without being read here.
    this.zzaFx.zzs(new GamesClientImpl$LeaveMatchResultImpl(paramDataHolder));
  }
}

/*
 * Delivers an initiated turn-based match: zzv wraps the DataHolder in InitiateMatchResultImpl and
 * passes it to the holder kept from construction.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.api.internal.zza$zzb;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.internal.zzx;

final class GamesClientImpl$TurnBasedMatchInitiatedBinderCallbacks extends AbstractGamesCallbacks
{
  private final zza$zzb zzaFw;

  public GamesClientImpl$TurnBasedMatchInitiatedBinderCallbacks(zza$zzb paramHolder)
  {
    this.zzaFw = ((zza$zzb)zzx.zzb(paramHolder, "Holder must not be null"));
  }

  @Override
  public void zzv(DataHolder paramDataHolder)
  {
    // Reading the match out of the DataHolder is left to the result class.
    this.zzaFw.zzs(new GamesClientImpl$InitiateMatchResultImpl(paramDataHolder));
  }
}

/*
 * Delivers an updated turn-based match: zzw wraps the DataHolder in UpdateMatchResultImpl and
 * passes it to the holder stored at construction.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.api.internal.zza$zzb;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.internal.zzx;

final class GamesClientImpl$TurnBasedMatchUpdatedBinderCallbacks extends AbstractGamesCallbacks
{
  private final zza$zzb zzaFz;

  public GamesClientImpl$TurnBasedMatchUpdatedBinderCallbacks(zza$zzb paramHolder)
  {
    this.zzaFz = ((zza$zzb)zzx.zzb(paramHolder, "Holder must not be null"));
  }

  @Override
  public void zzw(DataHolder paramDataHolder)
  {
    // The DataHolder is not read here, and extracting the match is left to the result class.
    this.zzaFz.zzs(new GamesClientImpl$UpdateMatchResultImpl(paramDataHolder));
  }
}

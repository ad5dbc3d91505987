/*
 * Delivers a single loaded turn-based match: zzu wraps the DataHolder in LoadMatchResultImpl and
 * hands it to the holder kept from the constructor.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.api.internal.zza$zzb;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.internal.zzx;

final class GamesClientImpl$TurnBasedMatchLoadedBinderCallbacks extends AbstractGamesCallbacks
{
  private final zza$zzb zzaFy;

  public GamesClientImpl$TurnBasedMatchLoadedBinderCallbacks(zza$zzb paramHolder)
  {
    this.zzaFy = ((zza$zzb)zzx.zzb(paramHolder, "Holder must not be null"));
  }

  @Override
  public void zzu(DataHolder paramDataHolder)
  {
    // The DataHolder goes to the result unchanged, and that class extracts the match.
    this.zzaFy.zzs(new GamesClientImpl$LoadMatchResultImpl(paramDataHolder));
  }
}

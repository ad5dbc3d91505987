/*
 * Reports a score submission: zzk wraps the DataHolder in SubmitScoreResultImpl and passes it to
 * the holder stored by the constructor.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.api.internal.zza$zzb;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.internal.zzx;

final class GamesClientImpl$SubmitScoreBinderCallbacks extends AbstractGamesCallbacks
{
  private final zza$zzb zzamC;

  public GamesClientImpl$SubmitScoreBinderCallbacks(zza$zzb paramHolder)
  {
    this.zzamC = ((zza$zzb)zzx.zzb(paramHolder, "Holder must not be null"));
  }

  @Override
  public void zzk(DataHolder paramDataHolder)
  {
    // SubmitScoreResultImpl closes this DataHolder once it has parsed it.
    this.zzamC.zzs(new GamesClientImpl$SubmitScoreResultImpl(paramDataHolder));
  }
}

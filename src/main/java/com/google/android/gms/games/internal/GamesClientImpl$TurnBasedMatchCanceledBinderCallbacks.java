/*
 * Reports a canceled turn-based match: zzi maps the int code to a Status with
 * GamesStatusCodes.zzgc, pairs it with the string in a CancelMatchResultImpl, and sends that to
 * the stored holder.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.zza$zzb;
import com.google.android.gms.common.internal.zzx;
import com.google.android.gms.games.GamesStatusCodes;

final class GamesClientImpl$TurnBasedMatchCanceledBinderCallbacks extends AbstractGamesCallbacks
{
  private final zza$zzb zzaFv;

  public GamesClientImpl$TurnBasedMatchCanceledBinderCallbacks(zza$zzb paramHolder)
  {
    this.zzaFv = ((zza$zzb)zzx.zzb(paramHolder, "Holder must not be null"));
  }

  @Override
  public void zzi(int paramInt, String paramString)
  {
    // The code is mapped before the result is built, so the result carries a Status and not the
    // raw int.
    Status localStatus = GamesStatusCodes.zzgc(paramInt);
    this.zzaFv.zzs(new GamesClientImpl$CancelMatchResultImpl(localStatus, paramString));
  }
}

/*
 * Completes a pending sign-out call: the holder given to the constructor is later handed a Status
 * built from code 0 when zzwr runs.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.zza$zzb;
import com.google.android.gms.common.internal.zzx;
import com.google.android.gms.games.GamesStatusCodes;

final class GamesClientImpl$SignOutCompleteBinderCallbacks extends AbstractGamesCallbacks
{
  private final zza$zzb zzamC;

  public GamesClientImpl$SignOutCompleteBinderCallbacks(zza$zzb paramHolder)
  {
    // The holder is passed through zzx.zzb with a not-null message, and the returned value is
    // kept.
    this.zzamC = ((zza$zzb)zzx.zzb(paramHolder, "Holder must not be null"));
  }

  @Override
  public void zzwr()
  {
    // The code is fixed at 0, since zzwr receives no status.
    Status localStatus = GamesStatusCodes.zzgc(0);
    this.zzamC.zzs(localStatus);
  }
}

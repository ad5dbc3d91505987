/*
 * Delivers a batch of loaded turn-based matches: zzc maps the int code to a Status, wraps it
 * together with the Bundle in a LoadMatchesResultImpl, and passes that to the holder from the
 * constructor.
 */
package com.google.android.gms.games.internal;

import android.os.Bundle;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.zza$zzb;
import com.google.android.gms.common.internal.zzx;
import com.google.android.gms.games.GamesStatusCodes;

final class GamesClientImpl$TurnBasedMatchesLoadedBinderCallbacks extends AbstractGamesCallbacks
{
  private final zza$zzb zzaFA;

  public GamesClientImpl$TurnBasedMatchesLoadedBinderCallbacks(zza$zzb paramHolder)
  {
    this.zzaFA = ((zza$zzb)zzx.zzb(paramHolder, "Holder must not be null"));
  }

  @Override
  public void zzc(int paramInt, Bundle paramBundle)
  {
    // Sets this class's loader on the Bundle before LoadMatchesResultImpl reads it, so that
    // parcelled types inside can be resolved; a null Bundle throws here.
    paramBundle.setClassLoader(getClass().getClassLoader());
    // The code is mapped through GamesStatusCodes.zzgc and is not wrapped directly.
    Status localStatus = GamesStatusCodes.zzgc(paramInt);
    GamesClientImpl$LoadMatchesResultImpl localLoadMatchesResultImpl = new GamesClientImpl$LoadMatchesResultImpl(localStatus, paramBundle);
    this.zzaFA.zzs(localLoadMatchesResultImpl);
  }
}

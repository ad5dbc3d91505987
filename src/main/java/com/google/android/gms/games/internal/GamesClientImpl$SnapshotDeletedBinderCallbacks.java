/*
 * Reports a snapshot deletion: zzj packs the int code and the string into a
 * DeleteSnapshotResultImpl and passes it to the holder supplied at construction.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.api.internal.zza$zzb;
import com.google.android.gms.common.internal.zzx;

final class GamesClientImpl$SnapshotDeletedBinderCallbacks extends AbstractGamesCallbacks
{
  private final zza$zzb zzamC;

  public GamesClientImpl$SnapshotDeletedBinderCallbacks(zza$zzb paramHolder)
  {
    this.zzamC = ((zza$zzb)zzx.zzb(paramHolder, "Holder must not be null"));
  }

  @Override
  public void zzj(int paramInt, String paramString)
  {
    // The int and the string are forwarded unchanged, with no status mapping.
    this.zzamC.zzs(new GamesClientImpl$DeleteSnapshotResultImpl(paramInt, paramString));
  }
}

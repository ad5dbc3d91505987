/*
 * Delivers loaded snapshots: zzN wraps the DataHolder in LoadSnapshotsResultImpl and passes it to
 * the holder kept from the constructor.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.api.internal.zza$zzb;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.internal.zzx;

final class GamesClientImpl$SnapshotsLoadedBinderCallbacks extends AbstractGamesCallbacks
{
  private final zza$zzb zzaFs;

  public GamesClientImpl$SnapshotsLoadedBinderCallbacks(zza$zzb paramHolder)
  {
    this.zzaFs = ((zza$zzb)zzx.zzb(paramHolder, "Holder must not be null"));
  }

  @Override
  public void zzN(DataHolder paramDataHolder)
  {
    // The DataHolder is handed on as is, so reading it is left to LoadSnapshotsResultImpl.
    this.zzaFs.zzs(new GamesClientImpl$LoadSnapshotsResultImpl(paramDataHolder));
  }
}

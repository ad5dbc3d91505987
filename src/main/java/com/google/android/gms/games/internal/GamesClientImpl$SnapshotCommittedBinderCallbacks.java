/*
 * Turns a snapshot-commit callback into a result: zzO wraps the incoming DataHolder in
 * CommitSnapshotResultImpl and passes it to the holder stored at construction.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.api.internal.zza$zzb;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.internal.zzx;

final class GamesClientImpl$SnapshotCommittedBinderCallbacks extends AbstractGamesCallbacks
{
  private final zza$zzb zzaFq;

  public GamesClientImpl$SnapshotCommittedBinderCallbacks(zza$zzb paramHolder)
  {
    // Stores the value that zzx.zzb returns for the holder and its not-null message.
    this.zzaFq = ((zza$zzb)zzx.zzb(paramHolder, "Holder must not be null"));
  }

  @Override
  public void zzO(DataHolder paramDataHolder)
  {
    this.zzaFq.zzs(new GamesClientImpl$CommitSnapshotResultImpl(paramDataHolder));
  }
}

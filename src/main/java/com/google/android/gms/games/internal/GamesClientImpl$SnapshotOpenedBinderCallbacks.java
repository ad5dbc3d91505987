/*
 * Converts snapshot-open callbacks into OpenSnapshotResultImpl results for the stored holder.
 * There are two zza overloads: one takes a DataHolder and a single Contents, and the other adds a
 * string and three Contents and forwards all of them in the same order.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.api.internal.zza$zzb;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.internal.zzx;
import com.google.android.gms.drive.Contents;

final class GamesClientImpl$SnapshotOpenedBinderCallbacks extends AbstractGamesCallbacks
{
  private final zza$zzb zzaFr;

  public GamesClientImpl$SnapshotOpenedBinderCallbacks(zza$zzb paramHolder)
  {
    this.zzaFr = ((zza$zzb)zzx.zzb(paramHolder, "Holder must not be null"));
  }

  @Override
  public void zza(DataHolder paramDataHolder, Contents paramContents)
  {
    // Single-Contents form: only the DataHolder and one Contents reach the result.
    this.zzaFr.zzs(new GamesClientImpl$OpenSnapshotResultImpl(paramDataHolder, paramContents));
  }

  @Override
  public void zza(DataHolder paramDataHolder, String paramString, Contents paramContents1, Contents paramContents2, Contents paramContents3)
  {
    // The three Contents must stay in this order to line up with the matching
    // OpenSnapshotResultImpl constructor parameters.
    this.zzaFr.zzs(new GamesClientImpl$OpenSnapshotResultImpl(paramDataHolder, paramString, paramContents1, paramContents2, paramContents3));
  }
}

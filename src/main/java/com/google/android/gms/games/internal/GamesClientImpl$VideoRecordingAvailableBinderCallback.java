/*
 * Answers a video-availability query: zzd wraps the int code in a new Status, pairs it with the
 * boolean in VideoAvailableResultImpl, and passes that to the holder from the constructor.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.zza$zzb;
import com.google.android.gms.common.internal.zzx;

final class GamesClientImpl$VideoRecordingAvailableBinderCallback extends AbstractGamesCallbacks
{
  private final zza$zzb zzamC;

  GamesClientImpl$VideoRecordingAvailableBinderCallback(zza$zzb paramHolder)
  {
    this.zzamC = ((zza$zzb)zzx.zzb(paramHolder, "Holder must not be null"));
  }

  @Override
  public void zzd(int paramInt, boolean paramBoolean)
  {
    // The raw code goes into Status directly, not through GamesStatusCodes.zzgc.
    this.zzamC.zzs(new GamesClientImpl$VideoAvailableResultImpl(new Status(paramInt), paramBoolean));
  }
}

/*
 * Answers a video-capabilities query: zza wraps the int code in a new Status, pairs it with the
 * VideoCapabilities in VideoCapabilitiesResultImpl, and hands that to the holder stored by the
 * constructor.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.zza$zzb;
import com.google.android.gms.common.internal.zzx;
import com.google.android.gms.games.video.VideoCapabilities;

final class GamesClientImpl$VideoRecordingCapabilitiesBinderCallback extends AbstractGamesCallbacks
{
  private final zza$zzb zzamC;

  GamesClientImpl$VideoRecordingCapabilitiesBinderCallback(zza$zzb paramHolder)
  {
    this.zzamC = ((zza$zzb)zzx.zzb(paramHolder, "Holder must not be null"));
  }

  @Override
  public void zza(int paramInt, VideoCapabilities paramVideoCapabilities)
  {
    // The code becomes a Status without GamesStatusCodes mapping, and the capabilities object is
    // passed on unchanged.
    this.zzamC.zzs(new GamesClientImpl$VideoCapabilitiesResultImpl(new Status(paramInt), paramVideoCapabilities));
  }
}

/*
 * Result of a video-availability query, holding a Status and a boolean given by the caller;
 * getStatus returns the Status.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.video.Videos$VideoAvailableResult;

public final class GamesClientImpl$VideoAvailableResultImpl
  implements Videos$VideoAvailableResult
{
  private final boolean zzaFC;
  private final Status zzUX;

  GamesClientImpl$VideoAvailableResultImpl(Status paramStatus, boolean paramBoolean)
  {
    // The Status arrives already built, so no code mapping happens here.
    this.zzUX = paramStatus;
    this.zzaFC = paramBoolean;
  }

  @Override
  public Status getStatus()
  {
    return this.zzUX;
  }
}

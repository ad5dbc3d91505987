/*
 * Carries the Status and the VideoCapabilities from a capabilities query, both stored as given,
 * and getStatus returns the Status.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.video.VideoCapabilities;
import com.google.android.gms.games.video.Videos$VideoCapabilitiesResult;

public final class GamesClientImpl$VideoCapabilitiesResultImpl
  implements Videos$VideoCapabilitiesResult
{
  private final VideoCapabilities zzaFD;
  private final Status zzUX;

  GamesClientImpl$VideoCapabilitiesResultImpl(Status paramStatus, VideoCapabilities paramVideoCapabilities)
  {
    this.zzUX = paramStatus;
    // Stored as received, with no null check.
    this.zzaFD = paramVideoCapabilities;
  }

  @Override
  public Status getStatus()
  {
    return this.zzUX;
  }
}

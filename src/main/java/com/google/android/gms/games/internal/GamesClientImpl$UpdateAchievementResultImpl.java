/*
 * Pairs an achievement id with the Status of an achievement update; the constructor maps the int
 * code through GamesStatusCodes.zzgc, and the two getters return the stored values.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievements$UpdateAchievementResult;

final class GamesClientImpl$UpdateAchievementResultImpl
  implements Achievements$UpdateAchievementResult
{
  private final String zzaDj;
  private final Status zzUX;

  GamesClientImpl$UpdateAchievementResultImpl(int paramInt, String paramString)
  {
    this.zzUX = GamesStatusCodes.zzgc(paramInt);
    // The string is stored as given, including null.
    this.zzaDj = paramString;
  }

  @Override
  public String getAchievementId()
  {
    return this.zzaDj;
  }

  @Override
  public Status getStatus()
  {
    return this.zzUX;
  }
}

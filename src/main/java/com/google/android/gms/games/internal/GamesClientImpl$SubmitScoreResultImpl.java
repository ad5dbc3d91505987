/*
 * Holds the outcome of a score submission: the constructor builds a ScoreSubmissionData from the
 * DataHolder, and getScoreData returns that object.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.games.leaderboard.Leaderboards$SubmitScoreResult;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;

final class GamesClientImpl$SubmitScoreResultImpl extends GamesClientImpl$GamesDataHolderResult
  implements Leaderboards$SubmitScoreResult
{
  private final ScoreSubmissionData zzaFu;

  public GamesClientImpl$SubmitScoreResultImpl(DataHolder paramDataHolder)
  {
    super(paramDataHolder);
    try
    {
      // Built before the finally block closes the holder, so parsing has to finish inside the
      // constructor.
      ScoreSubmissionData localScoreSubmissionData = new ScoreSubmissionData(paramDataHolder);
      this.zzaFu = localScoreSubmissionData;
    }
    finally
    {
      // Runs even if the ScoreSubmissionData constructor throws, so the holder is closed on both
      // paths.
      paramDataHolder.close();
    }
  }

  @Override
  public ScoreSubmissionData getScoreData()
  {
    return this.zzaFu;
  }
}

/*
 * Exposes the per-request outcomes of a request update: the DataHolder backs the superclass and is
 * parsed by RequestUpdateOutcomes.zzab, and both getters delegate to the parsed object.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.games.internal.request.RequestUpdateOutcomes;
import com.google.android.gms.games.request.Requests$UpdateRequestsResult;

import java.util.Set;

final class GamesClientImpl$UpdateRequestsResultImpl extends GamesClientImpl$GamesDataHolderResult
  implements Requests$UpdateRequestsResult
{
  private final RequestUpdateOutcomes zzaFB;

  GamesClientImpl$UpdateRequestsResultImpl(DataHolder paramDataHolder)
  {
    super(paramDataHolder);
    // Parsed once in the constructor, and every later query goes to this object.
    this.zzaFB = RequestUpdateOutcomes.zzab(paramDataHolder);
  }

  @Override
  public Set<String> getRequestIds()
  {
    return this.zzaFB.getRequestIds();
  }

  @Override
  public int getRequestOutcome(String paramString)
  {
    // Look up ids that getRequestIds returns; the outcome value for an id comes from
    // RequestUpdateOutcomes.
    return this.zzaFB.getRequestOutcome(paramString);
  }
}

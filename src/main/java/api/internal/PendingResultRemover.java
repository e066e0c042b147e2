/*
 * Removes a result from its PendingResultManager's pendingResults set; PendingResultManager
 * creates one instance and passes it to each result it adds.
 */
package api.internal;

import com.google.android.gms.common.api.internal.BasePendingResult;

public final class PendingResultRemover implements PendingResultCallback {
  public final PendingResultManager manager;

  public PendingResultRemover(PendingResultManager manager) {
    this.manager = manager;
  }

  @Override
  public final void onPendingResultRemoved(BasePendingResult<?> result) {
    this.manager.pendingResults.remove(result);
  }
}

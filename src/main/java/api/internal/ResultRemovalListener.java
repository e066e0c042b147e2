/*
 * Attached by ResultRegistry.addPending to each pending result; when called, it removes that
 * result's entry from the registry's results map, whatever status it receives.
 */
package api.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import api.ResultRemover;

public final class ResultRemovalListener implements ResultRemover.RemovalCallback {
  public final ResultRegistry registry;
  public final BasePendingResult result;

  public ResultRemovalListener(ResultRegistry registry1, BasePendingResult result1) {
    this.registry = registry1;
    this.result = result1;
  }

  @Override
  public final void onRemoved(Status status) {
    ResultRegistry.getResults(this.registry).remove(this.result);
  }
}

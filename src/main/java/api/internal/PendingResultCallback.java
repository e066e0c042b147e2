/*
 * Told when a pending result is removed; both PendingResultRemover and BinderDeathListener
 * implement it.
 */
package api.internal;

import com.google.android.gms.common.api.internal.BasePendingResult;

public interface PendingResultCallback {
  void onPendingResultRemoved(BasePendingResult<?> result);
}

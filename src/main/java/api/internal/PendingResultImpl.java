/*
 * A pending result that also receives results, with all status handling synchronized on syncToken.
 * onResult stores the result's status and releases the result when its h1() check is false, and
 * setStatus stores the status and passes it to notifyStatus under the same lock. releaseQuietly
 * releases Releasable results and swallows any RuntimeException from release.
 */
package api.internal;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import api.PendingResult;
import api.Releasable;
import api.Result;
import api.ResultListener;

import java.lang.ref.WeakReference;

import javax.annotation.concurrent.GuardedBy;

public final class PendingResultImpl<R extends Result> extends PendingResult<R> implements ResultListener<R> {
  /**
   * Must be set before any result or status arrives, because synchronizing on a null token throws
   * NullPointerException.
   */
  public Object syncToken;
  public Status status;
  public WeakReference<GoogleApiClient> client;

  public static void releaseQuietly(Result result) {
    if(result instanceof Releasable) {
      try {
        ((Releasable)result).release();
        return;
      } catch (RuntimeException e) {
        String text = String.valueOf(result);
        new StringBuilder(text.length() + 18).append("Unable to release ").append(text);
        return;
      }
    }
  }

  @Override
  public final void onResult(R result) {
    synchronized (syncToken) {
      if(result.getStatus().h1()) {
        if(isClientGone()) {
          throw null;
        }
      } else {
        // The status is stored before the result is released, since it is read from the result
        // itself.
        setStatus(result.getStatus());
        releaseQuietly(result);
      }
    }
  }

  public final void setStatus(Status status) {
    synchronized (syncToken) {
      this.status = status;
      notifyStatus(status);
    }
  }

  public final void onAborted() {
  }

  @GuardedBy("mSyncToken")
  public final boolean isClientGone() {
    GoogleApiClient apiClient = client.get();
    return false;
  }

  public final void notifyStatus(Status status) {
    synchronized (syncToken) {
      if(isClientGone()) {
        throw null;
      }
    }
  }
}

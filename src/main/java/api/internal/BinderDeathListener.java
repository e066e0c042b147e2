/*
 * Links a pending result, its client and a binder through weak references, so that binder death
 * and removal of the pending result both run the same cleanup. The client's remove is called with
 * the result's e() value, and then this listener unlinks itself from the binder. Because all three
 * are held weakly, the listener keeps none of them alive, and each step is skipped when its object
 * has already been collected.
 */
package api.internal;

import android.os.IBinder;

import com.google.android.gms.common.api.internal.BasePendingResult;

import api.ApiClient;

import java.lang.ref.WeakReference;
import java.util.NoSuchElementException;

public final class BinderDeathListener implements IBinder.DeathRecipient, PendingResultCallback {
  public final WeakReference<BasePendingResult<?>> resultRef;
  public final WeakReference<ApiClient> clientRef;
  public final WeakReference<IBinder> binderRef;

  public BinderDeathListener(BasePendingResult<?> r, ApiClient cl, IBinder binder) {
    this.clientRef = new WeakReference(cl);
    this.resultRef = new WeakReference(r);
    this.binderRef = new WeakReference(binder);
  }

  public final void handleRemoval() {
    BasePendingResult br = (BasePendingResult)this.resultRef.get();
    ApiClient cl = (ApiClient)this.clientRef.get();
    // Both the client and the result must still exist, because the key passed to remove comes from
    // the result.
    if(cl != null && br != null) {
      cl.remove(br.e());
    }

    IBinder binder = (IBinder)this.binderRef.get();
    if(binder != null) {
    	// unlinkToDeath throws NoSuchElementException when this recipient is not linked, so
    	// ignoring it lets cleanup run twice, for example removal followed by death, without
    	// failing.
    	try {
            binder.unlinkToDeath(this, 0);
          } catch (NoSuchElementException e) {
          }
    }
  }

  @Override
  final public void onPendingResultRemoved(BasePendingResult<?> result) {
    this.handleRemoval();
  }

  @Override
  final public void binderDied() {
    this.handleRemoval();
  }

  public BinderDeathListener(BasePendingResult result, ApiClient client, IBinder binder, PendingResultRemover remover) {
    // This form passes a null client and drops the remover, so its cleanup only unlinks the
    // binder.
    this(result, (ApiClient)null, binder);
  }
}

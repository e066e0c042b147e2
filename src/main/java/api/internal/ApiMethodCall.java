/*
 * Wraps an API method object so it can run as a queued call: runCall hands the item's client to
 * the method's u, and both a thrown runtime exception and a failure status end up as a Status
 * passed to the method's w. register adds the method to a ResultRegistry as a pending result.
 */
package api.internal;

import android.os.DeadObjectException;

import com.google.android.gms.common.api.Status;

import api.Result;

public final class ApiMethodCall<A extends com.google.android.gms.common.api.internal.a_2<? extends Result, com.google.android.gms.common.api.a_2.b_2>> extends ConfirmationViewBinding {
  public final A apiMethod;

  public ApiMethodCall(int method, A apiMeth) {
    super(method);
    this.apiMethod = apiMeth;
  }

  @Override
  public final void runCall(OrdersPageFragment.BankAccountItem<?> bai) throws DeadObjectException {
    // Only RuntimeException is caught here; anything else, including DeadObjectException, leaves
    // runCall for the caller to handle.
    try {
      this.apiMethod.u(bai.getClient());
    } catch(RuntimeException e) {
      this.onException(e);
    }
  }

  @Override
  public final void onException(RuntimeException re) {
    String name = re.getClass().getSimpleName();
    String message = re.getLocalizedMessage();
    // The text reads like "IllegalStateException: detail"; String.valueOf turns a null message
    // into the text "null" instead of failing, and the capacity is sized from those same parts.
    String msg = new StringBuilder(2 + name.length() + String.valueOf(message).length()).append(name).append(": ").append(message).toString();
    // The exception text is carried in a Status with code 10.
    Status status = new Status(10, msg);
    this.apiMethod.w(status);
  }

  @Override
  public final void onFailure(Status status) {
    this.apiMethod.w(status);
  }

  @Override
  public final void register(ResultRegistry registry, boolean finished) {
    registry.addPending(this.apiMethod, finished);
  }
}

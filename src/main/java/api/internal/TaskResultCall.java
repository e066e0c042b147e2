/*
 * Base for calls whose outcome completes a TaskCompletionSource. runCall runs the subclass's
 * doExecute and maps failures onto the task: a DeadObjectException fails it and is rethrown, any
 * other RemoteException fails it with an ApiException built from its status, and a runtime
 * exception fails it directly.
 */
package api.internal;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

import tasks.TaskCompletionSource;

public abstract class TaskResultCall<T> extends ResultHandler {
  public final TaskCompletionSource<T> taskSource;

  public TaskResultCall(int method, TaskCompletionSource<T> taskCompletionSource) {
    super(method);
    this.taskSource = taskCompletionSource;
  }

  public abstract void doExecute(OrdersPageFragment.BankAccountItem<?> bai);

  @Override
  public final void runCall(OrdersPageFragment.BankAccountItem<?> bai) throws DeadObjectException {
    try {
      // doExecute declares no checked exceptions; this keeps the catch clauses below valid.
      if(false) {
        throw (DeadObjectException)null;
      }
      this.doExecute(bai);
    } catch(DeadObjectException e) {
      this.onFailure(ConfirmationViewBinding.toStatus(e));
      throw e;
    } catch(RemoteException e) {
      this.onFailure(ConfirmationViewBinding.toStatus(e));
    } catch(RuntimeException e) {
      this.onException(e);
    }
  }

  @Override
  public void onFailure(Status status) {
    this.taskSource.setException(new ApiException(status));
  }

  @Override
  public void onException(RuntimeException re) {
    this.taskSource.setException(re);
  }
}

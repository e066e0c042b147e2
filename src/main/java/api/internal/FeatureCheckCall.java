/*
 * A TaskResultCall that completes a Boolean task for one listener key and is built with method 4.
 * When the item's registration map has no record for the key, it reports no required features and
 * is not applicable, and executing it completes the task with false. register adds nothing to the
 * registry.
 */
package api.internal;

import com.google.android.gms.common.Feature;

import tasks.TaskCompletionSource;

public final class FeatureCheckCall extends TaskResultCall<Boolean> {
  public final ListenerHolder.ListenerKey<?> apiKey;

  public FeatureCheckCall(ListenerHolder.ListenerKey<?> apiKey, TaskCompletionSource<Boolean> taskCompletionSource) {
    super(4, taskCompletionSource);
    this.apiKey = apiKey;
  }

  @Override
  public final Feature[] getRequiredFeatures(OrdersPageFragment.BankAccountItem<?> item) {
    if((RegistrationRecord)item.getRegistrationMap().get(this.apiKey) != null) {
      throw null;
    }
    return null;
  }

  @Override
  public final boolean isApplicable(OrdersPageFragment.BankAccountItem<?> item) {
    if((RegistrationRecord)item.getRegistrationMap().get(this.apiKey) != null) {
      throw null;
    }
    return false;
  }

  @Override
  public final void doExecute(OrdersPageFragment.BankAccountItem<?> item) {
    // The record is removed rather than read, so a second run for the same key finds no record.
    RegistrationRecord record = (RegistrationRecord)item.getRegistrationMap().remove(this.apiKey);
    if(record != null) {
      item.getClient();
      throw null;
    } else {
      this.taskSource.setResult(Boolean.FALSE);
    }
  }

  @Override
  public final void register(ResultRegistry registry, boolean finished) {
  }
}

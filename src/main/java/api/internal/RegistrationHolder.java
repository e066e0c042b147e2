/*
 * Pairs a Boolean task source with an ApiKey; both fields are public and unassigned at
 * construction, so the getters can return null.
 */
package api.internal;

import tasks.TaskCompletionSource;

public final class RegistrationHolder {
  public TaskCompletionSource<Boolean> callback;
  public ApiKey<?> key;

  public final TaskCompletionSource<Boolean> getListenerTask() {
    return this.callback;
  }

  public final ApiKey<?> getKey() {
    return this.key;
  }
}

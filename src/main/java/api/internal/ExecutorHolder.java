/*
 * Builds one shared executor in the static initializer from ThreadPoolManager, with a thread
 * factory named "GAC_Executor"; each call to getExecutor returns that same instance.
 */
package api.internal;

import util.ThreadPoolManager;
import threads.NamedThreadFactory;

import java.util.concurrent.ExecutorService;

public final class ExecutorHolder {
  public static final ExecutorService executor;

  static {
    ThreadPoolManager instance = ThreadPoolManager.getInstance();
    NamedThreadFactory threadFactory = new NamedThreadFactory("GAC_Executor");
    executor = instance.newExecutor(2, threadFactory, 9);
  }

  public static ExecutorService getExecutor() {
    return executor;
  }
}

// Stand-in for React Native (com.facebook.react:react-android), whose JS engine and bridge are native
// Android libraries that cannot start on the JVM: no JS runs here. Only the members this project calls.
package com.facebook.react.jstasks;

import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Starts headless JS tasks; with no JS here, each task started is kept where a caller can read it.
 */
public class HeadlessJsTaskContext {

  private static final WeakHashMap<ReactContext, HeadlessJsTaskContext> INSTANCES = new WeakHashMap<>();

  private final List<HeadlessJsTaskConfig> startedTasks = new ArrayList<>();

  public static synchronized HeadlessJsTaskContext getInstance(ReactContext context) {
    HeadlessJsTaskContext taskContext = INSTANCES.get(context);
    if (taskContext == null) {
      taskContext = new HeadlessJsTaskContext();
      INSTANCES.put(context, taskContext);
    }
    return taskContext;
  }

  public synchronized int startTask(HeadlessJsTaskConfig taskConfig) {
    startedTasks.add(taskConfig);
    return startedTasks.size();
  }

  public synchronized List<HeadlessJsTaskConfig> getStartedTasks() {
    return new ArrayList<>(startedTasks);
  }
}

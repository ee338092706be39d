// Stands in for the ART client library, which can't be had here: only what ArtHelper calls.
package com.elverel.art;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the active activity of each thread and starts new activities as children of it.
 */
public final class ActivityTracer {
  private static final Logger S_LOGGER = LoggerFactory.getLogger(ActivityTracer.class);
  private static final ActivityTracer S_INSTANCE = new ActivityTracer();
  private static final AtomicLong S_NEXT_ID = new AtomicLong(1);

  private final ThreadLocal<Activity> m_active = new ThreadLocal<>();

  private ActivityTracer() {
  }

  public static ActivityTracer instance() {
    return S_INSTANCE;
  }

  public Optional<IActivity> getActiveActivity() {
    return Optional.ofNullable(m_active.get());
  }

  public ActivityBuilder getActivityBuilder(String name) {
    return new ActivityBuilder(name);
  }

  public void activateActivity(IActivity activity) {
    m_active.set((Activity) activity);
  }

  public final class ActivityBuilder {
    private final String m_name;

    private ActivityBuilder(String name) {
      m_name = name;
    }

    // The new activity's parent is the thread's active one, and the new one becomes active.
    public IActivity buildAndStartActivity() {
      Activity activity = new Activity(m_name, m_active.get());
      m_active.set(activity);
      return activity;
    }
  }

  private final class Activity implements IActivity {
    private final String m_name;
    private final long m_id = S_NEXT_ID.getAndIncrement();
    private final Activity m_parent;
    private final long m_startNanos = System.nanoTime();
    private final StringBuilder m_attributes = new StringBuilder();
    private String m_failure;

    private Activity(String name, Activity parent) {
      m_name = name;
      m_parent = parent;
    }

    public void addActivityAttributes(String... keysAndValues) {
      m_attributes.append(pairs(keysAndValues));
    }

    public void failException(Exception ex) {
      m_failure = ex.toString();
    }

    public void fail(String reason, String... details) {
      m_failure = reason + pairs(details);
    }

    public void finish() {
      if (m_active.get() == this) {
        m_active.remove();
      }
      long elapsedMillis = (System.nanoTime() - m_startNanos) / 1_000_000;
      S_LOGGER.info("activity name={} id={} parent={} attributes=[{}] failure={} elapsedMs={}",
          m_name, m_id, m_parent == null ? "none" : m_parent.m_id, m_attributes.toString().trim(),
          m_failure == null ? "none" : m_failure, elapsedMillis);
    }
  }

  // Alternating keys and values as " key=value" pairs; a trailing key without a value is dropped.
  private static String pairs(String[] keysAndValues) {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
      text.append(' ').append(keysAndValues[i]).append('=').append(keysAndValues[i + 1]);
    }
    return text.toString();
  }
}

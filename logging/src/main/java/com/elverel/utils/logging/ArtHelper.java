/*
 * Links a logging scope to an ART activity. startActivity records the currently active activity
 * and then builds and starts a new named one. endActivity adds the data entries as attributes and
 * marks failure from any throwable. It then finishes the activity and reactivates the recorded
 * one. The info object carries both activities between the two calls, so endActivity needs the
 * value startActivity returned.
 */
package com.elverel.utils.logging;

import com.elverel.art.ActivityTracer;
import com.elverel.art.IActivity;

import java.util.List;

// This class is loaded only when ART is present so it can
// have direct dependencies on the client library.
class ArtHelper implements IArtHelper {
  public ArtHelper() {
  }

  private static class ActivityInfo implements IActivityInfo {
    IActivity m_previousActivity;
    IActivity m_activity;
  }

  public IActivityInfo startActivity(String name) {
    ActivityInfo info = new ActivityInfo();

    // Read before starting the new activity, since starting it may change which activity is
    // active.
    info.m_previousActivity = ActivityTracer.instance().getActiveActivity().orElse(null);
    info.m_activity = ActivityTracer.instance().getActivityBuilder(name).buildAndStartActivity();

    return info;
  }

  public void endActivity(IActivityInfo iinfo, List<DataEntry> data, Throwable ex) {
    ActivityInfo info = (ActivityInfo) iinfo;
    IActivity activity = info.m_activity;

    try {
      // Set up the activity attributes.
      if (data != null && !data.isEmpty()) {
        // Keys fill even slots and values the next odd slot; two entries give four slots.
        String[] attributes = new String[2 * data.size()];
        for (int i = 0; i < data.size(); i++) {
          attributes[2 * i] = data.get(i).m_key;
          attributes[2 * i + 1] = data.get(i).m_value;
        }
        activity.addActivityAttributes(attributes);
      }

      // Set up the exception info.
      if (ex != null) {
        if (ex instanceof Exception) {
          activity.failException((Exception) ex);
        } else {
          activity.fail("throwable",
              new String[] { "class", ex.getClass().getTypeName(), "message", ex.getMessage() });
        }
      }
    } finally {
      // In finally, so the activity finishes and the previous one returns even if attributes or
      // failure reporting throw.
      activity.finish();

      if (info.m_previousActivity != null) {
        ActivityTracer.instance().activateActivity(info.m_previousActivity);
      }
    }
  }
}

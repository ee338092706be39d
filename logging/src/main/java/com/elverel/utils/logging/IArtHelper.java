package com.elverel.utils.logging;

import java.util.List;

// Interface to the ART client library. ArtHelper implements
// this interface. ArtHelperInstance will only load ArtHelper
// dynamically if it can construct an instance via reflection.
interface IArtHelper {
  /**
   * Opaque handle returned by startActivity that must be passed back unchanged to endActivity.
   */
  interface IActivityInfo {
  }

  IActivityInfo startActivity(String name);

  /**
   * data and ex may be null; ex marks the activity as failed.
   */
  void endActivity(IActivityInfo activityInfo, List<DataEntry> data, Throwable ex);
}

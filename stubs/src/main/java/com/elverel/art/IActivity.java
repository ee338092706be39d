// Stands in for the ART client library, which can't be had here: only what ArtHelper calls.
package com.elverel.art;

/**
 * A traced activity; finish() ends it and writes its line.
 */
public interface IActivity {
  // alternating key and value
  void addActivityAttributes(String... keysAndValues);

  void failException(Exception ex);

  // details are alternating key and value
  void fail(String reason, String... details);

  void finish();
}

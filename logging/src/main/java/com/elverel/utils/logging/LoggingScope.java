package com.elverel.utils.logging;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Runs a body inside a named StructuredLogger scope, optionally traced as an ART activity.
 */
public final class LoggingScope {
  private LoggingScope() {
  }

  /**
   * Opens the scope, runs body and closes the scope with an end line, or with an error line when
   * body throws; the body's result is returned and its throwable rethrown unchanged.
   */
  public static <T> T call(String name, String artActivity, Logger logger, Level msgLevel,
      Level excLevel, boolean logException, boolean autoBegin, Callable<T> body) throws Exception {
    // The returned previous scope must go back to popScope on this thread, or a nested scope would
    // leave the outer one unreachable.
    StructuredLogger.Scope oldScope = StructuredLogger.pushScope(name, artActivity, logger,
        new StructuredLogger.LoggingOptions(msgLevel, excLevel, logException, autoBegin));
    T result;
    try {
      result = body.call();
    } catch (Throwable ex) {
      StructuredLogger.popScope(ex, oldScope);
      throw ex;
    }
    StructuredLogger.popScope(oldScope);
    return result;
  }
}

package com.elverel.utils.logging;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class StructuredLogger {
  private static final Logger S_LOGGER = LoggerFactory.getLogger(StructuredLogger.class);

  /**
   * Scope data used to decide at what level to emit log statements using org.slf4j.event.Level,
   * whether to pass exceptions to the logger, and whether to log at the beginning of a scope.
   */
  final static class LoggingOptions {
    // the level to use when emitting a non exception
    private final Level m_msgLevel;

    // the level to use when emitting an exception
    private final Level m_excLevel;

    // whether or not to pass the exception to the underlying logger
    private final boolean m_logException;

    // whether or not to log at the beginning of a scope (vs. logging only at the end)
    private final boolean m_autoBegin;

    LoggingOptions(Level msgLevel, Level excLevel, boolean logException, boolean autoBegin) {
      this.m_msgLevel = msgLevel;
      this.m_excLevel = excLevel;
      this.m_logException = logException;
      this.m_autoBegin = autoBegin;
    }
  }

  final static class Scope {
    private final String m_name;
    private final long m_startTimeMillis;
    private final Logger m_logger;
    private final LoggingOptions m_loggingOptions;
    /**
     * Created lazily on the first addData call, so it stays null for a scope that never receives
     * data.
     */
    private List<DataEntry> m_data;

    // For ART.
    private IArtHelper.IActivityInfo m_activityInfo;

    private Scope(String name, Logger logger, LoggingOptions loggingOptions) {
      this.m_name = name;
      this.m_logger = logger;
      this.m_loggingOptions = loggingOptions;
      m_startTimeMillis = System.currentTimeMillis();
    }

    private void addData(String key, Object value) {
      if (m_data == null) {
        m_data = new ArrayList<>();
      }
      // A null value becomes the text "null" so every entry carries a string.
      m_data.add(new DataEntry(key, value != null ? value.toString() : "null"));
    }

    private void addData(Object[] keysAndValues) {
      // Pairs are read two at a time; an odd trailing key is ignored, so ("a", 1, "b") adds only
      // a.
      for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
        // A null key throws here.
        addData(keysAndValues[i].toString(), keysAndValues[i + 1]);
      }
    }
  }

  /**
   * The thread local reference to the "current" scope.
   */
  private static final ThreadLocal<Scope> S_CURRENT_SCOPE = new ThreadLocal<>();

  /**
   * Add a single field with name and value at the current scope.
   *
   * @param key
   *          name of debug field
   * @param value
   *          value of debug field
   */
  public static void addData(String key, Object value) {
    Scope scope = S_CURRENT_SCOPE.get();
    if (scope == null) {
      S_LOGGER.warn("tried to add data to non-existent scope");
      return;
    }

    scope.addData(key, value);
  }

  /**
   * Add one or more key-value pairs to the current scope. Argument is a variable length argument
   * list. Expect alternating, key-value pairs.
   *
   * @param keysAndValues
   *          alternating key-value pairs, e.g. "key1", 567, "key2", "abc"
   */
  public static void addData(Object... keysAndValues) {
    Scope scope = S_CURRENT_SCOPE.get();
    if (scope == null) {
      S_LOGGER.warn("tried to add data to non-existent scope");
      return;
    }

    scope.addData(keysAndValues);
  }

  /**
   * Log the start of a new operation, of the scope specified most recently by push scope. Any data
   * to include at the start of this log should be passed in via the keysAndValues argument.
   */
  public static void logBegin(Object... keysAndValues) {
    Scope scope = S_CURRENT_SCOPE.get();
    if (scope == null) {
      S_LOGGER.warn("tried to log from a non-existent scope");
      return;
    }

    // Data is added to the scope before logging, so it also appears in the end log and on the ART
    // activity.
    addData(keysAndValues);
    logScopeStart(scope.m_name, scope.m_data, scope.m_logger, scope.m_loggingOptions);
  }

  /**
   * Log an event at the current scope, using the scope's logger. Additional fields are passed as
   * alternating key-value pairs after the name.
   *
   * @param name
   *          the name of the event
   * @param keysAndValues
   *          additional fields to log with the event
   */
  public static void logEvent(String name, Object... keysAndValues) {
    Scope scope = S_CURRENT_SCOPE.get();
    if (scope == null) {
      S_LOGGER.warn("tried to log from a non-existent scope");
      return;
    }

    logEvent(name, scope.m_logger, keysAndValues);
  }

  /**
   * Log an event, using the passed in logger (any scope or loggers are ignored).
   *
   * @param logger
   *          a logger instance to use
   * @param name
   *          the name of the event
   * @param keysAndValues
   *          additional fields to log with the event
   */
  public static void logEvent(Logger logger, String name, Object... keysAndValues) {
    logEvent(name, logger, keysAndValues);
  }

  static Scope pushScope(String name, String artActivity, Logger logger,
      LoggingOptions loggingOptions) {
    Scope newScope = new Scope(name, logger, loggingOptions);

    // The begin log is written before data can be added, so it never carries scope data.
    if (loggingOptions.m_autoBegin) {
      logScopeStart(name, null, logger, loggingOptions);
    }

    if (!Strings.isNullOrEmpty(artActivity)) {
      startArtActivity(newScope, artActivity);
    }

    // Returns the previous scope so the caller can hand it back to popScope, restoring the stack
    // as a chain of saved references.
    Scope oldScope = S_CURRENT_SCOPE.get();
    S_CURRENT_SCOPE.set(newScope);
    return oldScope;
  }

  static void popScope(Scope oldScope) {
    popScope(null, oldScope);
  }

  static void popScope(Throwable ex, Scope oldScope) {
    Scope currentScope = S_CURRENT_SCOPE.get();
    // The previous scope is restored before anything else, so the thread's scope is correct even
    // if the current one is missing or logging fails.
    S_CURRENT_SCOPE.set(oldScope);

    // Nothing was pushed, so there is no duration or activity to report.
    if (currentScope == null) {
      S_LOGGER.warn("tried to pop a scope with nothing on the stack");
      return;
    }

    long duration = System.currentTimeMillis() - currentScope.m_startTimeMillis;
    logScopeEnd(currentScope.m_name, duration, currentScope.m_data, ex, currentScope.m_logger,
        currentScope.m_loggingOptions);

    // Runs after the end log, so a failing ART call cannot suppress the log entry.
    endArtActivity(currentScope, ex);
  }

  private static void startArtActivity(Scope scope, String activityName) {
    // ART failures are caught and only logged so tracing never breaks the traced operation.
    try {
      IArtHelper artHelper = ArtHelperInstance.get();
      // Null means ART could not be loaded; the scope then runs without an activity.
      if (artHelper == null) {
        return;
      }

      scope.m_activityInfo = artHelper.startActivity(activityName);
    } catch (Throwable ex) {
      S_LOGGER.warn("failed to start ART activity", ex);
    }
  }

  private static void endArtActivity(Scope scope, Throwable ex) {
    // All throwables are caught so popping a scope never throws because of ART.
    try {
      if (scope.m_activityInfo == null) {
        return;
      }

      IArtHelper artHelper = ArtHelperInstance.get();
      // Non-null here, because m_activityInfo is set only when a helper existed at start.
      artHelper.endActivity(scope.m_activityInfo, scope.m_data, ex);
    } catch (Throwable exceptionHere) {
      S_LOGGER.warn("failed to finish ART activity", exceptionHere);
    }
  }

  private static String formatMessage(String operationName, String suffix,
      List<DataEntry> additionalData, Long runTimeMillis, Throwable ex) {
    StructuredLogMessage message = new StructuredLogMessage();
    message.add("event", operationName + "." + suffix); // begin, end or error

    if (runTimeMillis != null) {
      // Converted to seconds, so 1500 ms is logged as 1.5.
      message.add("totalTime", runTimeMillis / 1000D);
    }

    if (additionalData != null) {
      additionalData.forEach(dataEntry -> {
        message.add(dataEntry.m_key, dataEntry.m_value);
      });
    }

    if (ex != null) {
      // Only the message is added; the stack trace is written only when the options pass the
      // exception to the logger.
      message.add("errorMessage", ex.getMessage());
    }

    return message.format();
  }

  private static void logEvent(String name, Logger logger, Object... data) {
    StructuredLogMessage message = new StructuredLogMessage();
    message.add("event", name);

    // Same pairing rule as Scope.addData: a trailing key without a value is dropped.
    for (int i = 0; i + 1 < data.length; i += 2) {
      message.add(data[i].toString(), data[i + 1]);
    }

    logger.info(message.format());
  }

  /**
   * Maps the configured level onto the matching slf4j call; any unlisted level falls back to info.
   */
  private static void logAtLevel(Logger logger, Level level, String message, Throwable ex) {
    switch (level) {
      case DEBUG:
        logger.debug(message, ex);
        break;
      case WARN:
        logger.warn(message, ex);
        break;
      case ERROR:
        logger.error(message, ex);
        break;
      case TRACE:
        logger.trace(message, ex);
        break;
      case INFO:
      default:
        logger.info(message, ex);
    }
  }

  private static void logScopeStart(String operationName, List<DataEntry> additionalData,
      Logger logger, LoggingOptions loggingOptions) {
    String message = formatMessage(operationName, "begin", additionalData, null, null);
    logAtLevel(logger, loggingOptions.m_msgLevel, message, null);
  }

  private static void logScopeEnd(String operationName, long runTimeMillis,
      List<DataEntry> additionalData, Throwable ex, Logger logger, LoggingOptions loggingOptions) {
    // Failures use the exception level and the "error" suffix, while normal exits use the message
    // level and "end".
    Level level = ex == null ? loggingOptions.m_msgLevel : loggingOptions.m_excLevel;
    String message = formatMessage(operationName, ex != null ? "error" : "end", additionalData,
        runTimeMillis, ex);
    logAtLevel(logger, level, message, loggingOptions.m_logException ? ex : null);
  }
}

/*
 * Tests LoggingScope together with StructuredLogger by capturing, in memory, the logback events a
 * scope writes, and checking their exact JSON text and levels. Scopes run on the test's own
 * thread, so the tests can see how nesting, autoBegin, a throwing body and ART tracing change
 * those lines. A separate appender on the ActivityTracer logger records one line for each activity
 * that finishes.
 */
package com.elverel.utils.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.elverel.art.ActivityTracer;
import com.elverel.art.IActivity;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class LoggingScopeTest {
  private final Logger m_logger = (Logger) LoggerFactory.getLogger("test.scope");
  /**
   * JUnit Jupiter makes a new instance for each test by default, so each test gets a fresh, empty
   * appender on the shared "test.scope" logger.
   */
  private final ListAppender<ILoggingEvent> m_lines = capture(m_logger);

  static ListAppender<ILoggingEvent> capture(Logger logger) {
    ListAppender<ILoggingEvent> appender = new ListAppender<>();
    appender.start();
    logger.addAppender(appender);
    return appender;
  }

  private static List<String> messages(ListAppender<ILoggingEvent> appender) {
    return appender.list.stream().map(ILoggingEvent::getFormattedMessage)
        .collect(Collectors.toList());
  }

  /**
   * Fixes the logger to "test.scope", with DEBUG for the begin and end lines and WARN for error
   * lines.
   */
  private <T> T call(String name, String artActivity, boolean logException, boolean autoBegin,
      Callable<T> body) throws Exception {
    return LoggingScope.call(name, artActivity, m_logger, org.slf4j.event.Level.DEBUG,
        org.slf4j.event.Level.WARN, logException, autoBegin, body);
  }

  @Test
  void scopeWritesBeginEndAndEventLines() throws Exception {
    int result = call("load", null, true, false, () -> {
      StructuredLogger.logBegin("path", "a.csv");
      StructuredLogger.addData("rows", 3);
      StructuredLogger.addData("cols", 2, "ok", true);
      StructuredLogger.logEvent("parsed", "n", 1);
      return 7;
    });

    assertEquals(7, result);
    List<String> lines = messages(m_lines);
    assertEquals(3, lines.size());
    assertEquals("{\"event\":\"load.begin\",\"path\":\"a.csv\"}", lines.get(0));
    assertEquals("{\"event\":\"parsed\",\"n\":1}", lines.get(1));
    // totalTime is matched loosely because it depends on elapsed time. The logBegin pair comes
    // first, then the addData pairs in the order they were added, and each of those values is
    // expected as a quoted string, while the logEvent number on the line before stays bare.
    assertTrue(lines.get(2).matches("\\{\"event\":\"load.end\",\"totalTime\":[0-9.]+,"
        + "\"path\":\"a.csv\",\"rows\":\"3\",\"cols\":\"2\",\"ok\":\"true\"}"), lines.get(2));
    assertEquals(Level.DEBUG, m_lines.list.get(0).getLevel());
    assertEquals(Level.DEBUG, m_lines.list.get(2).getLevel());
  }

  @Test
  void throwingBodyWritesErrorLineAndReachesTheCaller() {
    IllegalStateException boom = new IllegalStateException("boom");
    // assertSame checks that the thrown instance itself reaches the caller, not a wrapper around
    // it.
    assertSame(boom, assertThrows(IllegalStateException.class, () -> call("load", null, true,
        false, () -> {
          throw boom;
        })));
    assertThrows(IllegalStateException.class, () -> call("quiet", null, false, false, () -> {
      throw boom;
    }));

    // Only the "load" call has logException true, so only its error line carries the throwable.
    ILoggingEvent logged = m_lines.list.get(0);
    assertEquals(Level.WARN, logged.getLevel());
    assertTrue(logged.getFormattedMessage().matches(
        "\\{\"event\":\"load.error\",\"totalTime\":[0-9.]+,\"errorMessage\":\"boom\"}"));
    assertNotNull(logged.getThrowableProxy());
    assertNull(m_lines.list.get(1).getThrowableProxy());
  }

  @Test
  void autoBeginWritesABeginLineBeforeTheBody() throws Exception {
    call("load", null, true, true, () -> {
      StructuredLogger.addData("rows", 3);
      // With autoBegin the begin line is already written before the body runs, and addData writes
      // nothing on its own; the end line afterwards makes two lines.
      assertEquals(List.of("{\"event\":\"load.begin\"}"), messages(m_lines));
      return null;
    });
    assertEquals(2, m_lines.list.size());
  }

  @Test
  void outerScopeIsCurrentAgainAfterANestedOne() throws Exception {
    call("outer", null, true, false, () -> {
      // Popping the inner scope makes the outer scope current again, so "after" must appear only
      // on outer.end, and lines[0] is inner.end.
      call("inner", null, true, false, () -> null);
      StructuredLogger.addData("after", 1);
      return null;
    });

    List<String> lines = messages(m_lines);
    assertFalse(lines.get(0).contains("after"), lines.get(0));
    assertTrue(lines.get(1).startsWith("{\"event\":\"outer.end\""), lines.get(1));
    assertTrue(lines.get(1).endsWith(",\"after\":\"1\"}"), lines.get(1));
  }

  @Test
  void scopesAreTracedAsArtActivities() throws Exception {
    ListAppender<ILoggingEvent> activities = capture((Logger) LoggerFactory.getLogger(
        ActivityTracer.class));

    call("outer", "Outer", true, false, () -> {
      IActivity outer = ActivityTracer.instance().getActiveActivity().get();
      // A scope with a null activity name opens no activity, so four activity lines are expected,
      // not five.
      call("plain", null, true, false, () -> null);
      call("inner", "Inner", true, false, () -> {
        StructuredLogger.addData("rows", 3);
        return null;
      });
      assertSame(outer, ActivityTracer.instance().getActiveActivity().get());
      assertThrows(IllegalStateException.class, () -> call("failing", "Failing", true, false,
          () -> {
            throw new IllegalStateException("boom");
          }));
      assertThrows(Error.class, () -> call("fatal", "Fatal", true, false, () -> {
        throw new Error("fatal");
      }));
      return null;
    });

    List<String> lines = messages(activities);
    assertEquals(4, lines.size());
    // Activity lines are written when an activity finishes, so the innermost completed scope comes
    // first; its parent is the outer activity and its attributes come from addData.
    assertTrue(lines.get(0).matches("activity name=Inner id=\\d+ parent=\\d+ "
        + "attributes=\\[rows=3] failure=none elapsedMs=\\d+"), lines.get(0));
    assertTrue(lines.get(1).contains(
        "attributes=[] failure=java.lang.IllegalStateException: boom"), lines.get(1));
    assertTrue(lines.get(2).contains(
        "failure=throwable class=java.lang.Error message=fatal"), lines.get(2));
    assertTrue(lines.get(3).matches("activity name=Outer .* parent=none .*"), lines.get(3));
    // Once the outer activity finishes, the thread is left with no active activity.
    assertFalse(ActivityTracer.instance().getActiveActivity().isPresent());
  }

  @Test
  void callsOutsideAnyScopeOnlyWarn() {
    ListAppender<ILoggingEvent> warnings = capture((Logger) LoggerFactory.getLogger(
        StructuredLogger.class));

    // With no open scope, each of these four calls is expected to write one WARN line to
    // StructuredLogger's own logger and nothing to the scope logger.
    StructuredLogger.addData("rows", 3);
    StructuredLogger.addData("rows", 3, "cols", 2);
    StructuredLogger.logBegin("rows", 3);
    StructuredLogger.logEvent("parsed", "n", 1);

    assertEquals(4, warnings.list.size());
    assertTrue(warnings.list.stream().allMatch(event -> event.getLevel() == Level.WARN));
    assertTrue(m_lines.list.isEmpty());
  }
}

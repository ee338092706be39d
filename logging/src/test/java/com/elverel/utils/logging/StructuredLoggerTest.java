package com.elverel.utils.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class StructuredLoggerTest {
  @Test
  void logEventWritesOneJsonLineAndDropsATrailingKey() {
    Logger logger = (Logger) LoggerFactory.getLogger("test.logEvent");
    ListAppender<ILoggingEvent> appender = LoggingScopeTest.capture(logger);

    StructuredLogger.logEvent(logger, "load", "path", "C:\\a \"b\"\n", "rows", 3, "done", true,
        "note", null, "dangling");

    assertEquals(1, appender.list.size());
    assertEquals(Level.INFO, appender.list.get(0).getLevel());
    assertEquals("{\"event\":\"load\",\"path\":\"C:\\\\a \\\"b\\\"\\u000a\",\"rows\":3,\"done\":true,"
        + "\"note\":null}", appender.list.get(0).getFormattedMessage());
  }
}

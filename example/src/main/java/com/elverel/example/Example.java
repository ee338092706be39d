package com.elverel.example;

import com.elverel.utils.DateUtils;
import com.elverel.utils.logging.LoggingScope;
import com.elverel.utils.logging.StructuredLogger;

import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

// The library's public calls, run with "mvn -q compile exec:java" from the project's root.
public class Example {
  private static final Logger S_LOGGER = LoggerFactory.getLogger(Example.class);

  public static void main(String[] args) throws Exception {
    // DATE_FORMAT_20 reads month/day/year, so this is 30 January; unparseable text would give null
    // here.
    Date start = DateUtils.stringToDate(DateUtils.DATE_FORMAT_20, "01/30/2026");
    // Three days on crosses the month end and gives 2 February at the same time of day.
    Date due = DateUtils.getNDaysFrom(start, 3);
    // Nulls are skipped, so the later of start and due, which is due, comes back.
    Date latest = DateUtils.getLatestDate(start, null, due);
    S_LOGGER.info("due {} latest {}", DateUtils.getTimestamp(due), DateUtils.getTimestamp(latest));

    // A scope traced as the ART activity "Import", with a nested scope and activity inside it.
    int rows = LoggingScope.call("import", "Import", S_LOGGER, Level.INFO, Level.ERROR, true,
        false, () -> {
          // autoBegin is false for this scope, so this call writes its only begin line, carrying
          // file.
          StructuredLogger.logBegin("file", "orders.csv");
          StructuredLogger.addData("format", "csv");
          // Scope data is stored as text, so the end line shows "rows":"3", while the event below
          // writes 3 bare.
          StructuredLogger.addData("rows", 3, "skipped", 0);
          StructuredLogger.logEvent("import.parsed", "rows", 3);
          // autoBegin is true here, so "import.save.begin" is written before table is added; the
          // nested end line carries table.
          LoggingScope.call("import.save", "Save", S_LOGGER, Level.INFO, Level.ERROR, true, true,
              () -> {
                StructuredLogger.addData("table", "orders");
                return null;
              });
          return 3;
        });

    // A body that throws writes an error line, and the exception reaches the caller.
    try {
      // logException is false, so the error line goes out at WARN with the message only, without a
      // stack trace.
      LoggingScope.call("export", "Export", S_LOGGER, Level.INFO, Level.WARN, false, false, () -> {
        throw new IOException("disk full");
      });
    } catch (IOException ex) {
      S_LOGGER.info("export failed: {}", ex.getMessage());
    }

    // An event outside any scope, through the given logger.
    StructuredLogger.logEvent(S_LOGGER, "example.done", "rows", rows);
  }
}

package com.elverel.utils.logging;

/**
 * One log line as a JSON object on one line, keys in the order they were added.
 */
class StructuredLogMessage {
  private final StringBuilder m_json = new StringBuilder("{");

  // A Number or Boolean stands bare, null as null, anything else as the string of its toString().
  void add(String key, Object value) {
    // Anything past the opening brace means an earlier entry, so only the first entry has no
    // leading comma.
    if (m_json.length() > 1) {
      m_json.append(',');
    }
    appendString(key);
    m_json.append(':');
    if (value == null || value instanceof Number || value instanceof Boolean) {
      m_json.append(value);
    } else {
      appendString(value.toString());
    }
  }

  String format() {
    // The builder is not closed, so format can be called again and later adds still fit in.
    return m_json + "}";
  }

  private void appendString(String text) {
    m_json.append('"');
    for (char c : text.toCharArray()) {
      if (c == '"' || c == '\\') {
        m_json.append('\\').append(c);
      } else if (c < 0x20) {
        m_json.append(String.format("\\u%04x", (int) c));
      } else {
        m_json.append(c);
      }
    }
    m_json.append('"');
  }
}

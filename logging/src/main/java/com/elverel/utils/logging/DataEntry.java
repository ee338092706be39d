/*
 * Holds a key with its value already turned into a string.
 */
package com.elverel.utils.logging;

class DataEntry {
  final String m_key;
  final String m_value;

  DataEntry(String key, String value) {
    this.m_key = key;
    this.m_value = value;
  }
}

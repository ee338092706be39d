/*
 * Builds the shared ArtHelper once, in static initialization, through reflection, so ART-dependent
 * code loads only then. If lookup or construction throws a caught reflection exception, it logs
 * and leaves the instance null, and get then returns null.
 */
package com.elverel.utils.logging;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Loads ArtHelper via reflection; the instance stays null when ART is unavailable.
class ArtHelperInstance {
  private static final Logger S_LOGGER = LoggerFactory.getLogger(ArtHelperInstance.class);

  private static IArtHelper s_instance;
  static {
    try {
      Class<?> clazz = Class.forName("com.elverel.utils.logging.ArtHelper");
      Constructor<?> ctor = clazz.getConstructor();
      s_instance = (IArtHelper) ctor.newInstance();

      S_LOGGER.info("Initialized ArtHelper");
    } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException ex) {
      S_LOGGER.info("Constructing ArtHelper instance failed, continuing with ART disabled", ex);
    }
  }

  static IArtHelper get() {
    return s_instance;
  }
}

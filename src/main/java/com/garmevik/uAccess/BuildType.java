package com.garmevik.uAccess;

/**
 * Enum for build types.
 */
public enum BuildType
{
  /**
   * Indicates developer debug build.
   */
  DeveloperDebug,
  /**
   * Indicates client demo build.
   */
  ClientDemo,
  /**
   * Indicates QA test build.
   */
  QaTest,
  /**
   * Indicates release build.
   */
  Release;
}

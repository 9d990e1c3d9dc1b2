/*
 * Holds the one-time start-up step as a static no-op; the private constructor keeps the class from
 * being instantiated.
 */
package com.velrovan.nikitalagurohani;

/**
 * One-time app setup run from AndromoApplication.onCreate once the app context is set. Every
 * component this build has sets itself up when first used, so there is nothing to do here.
 */
public final class AppInitializer {

  private AppInitializer() {
  }

  public static void initialize() {
  }
}

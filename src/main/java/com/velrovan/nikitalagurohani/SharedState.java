/*
 * Provides one process-wide instance through a nested holder: class initialisation creates
 * INSTANCE once, on first use of Holder, with no locking in this code.
 */
package com.velrovan.nikitalagurohani;

/**
 * App-wide singleton that AndromoApplication creates early through its holder; it keeps no state
 * of its own here.
 */
public final class SharedState {

  private SharedState() {
  }

  /** Holds the single instance, made when the holder is first used. */
  public static final class Holder {
    public static final SharedState INSTANCE = new SharedState();
  }
}

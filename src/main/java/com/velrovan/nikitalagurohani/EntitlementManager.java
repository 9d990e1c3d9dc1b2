/*
 * Holds one instance, created when Holder's class is first loaded; the private constructor
 * prevents any other instance.
 */
package com.velrovan.nikitalagurohani;

/**
 * Singleton for paid upgrades, created early by AndromoApplication through its holder; nothing
 * in the app asks it anything, so it holds nothing.
 */
public final class EntitlementManager {

  private EntitlementManager() {
  }

  /** Holds the single instance, made when the holder is first used. */
  public static final class Holder {
    public static final EntitlementManager INSTANCE = new EntitlementManager();
  }
}

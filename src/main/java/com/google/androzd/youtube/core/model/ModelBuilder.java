package com.google.androzd.youtube.core.model;

/**
 *  Interface that defines the contract for a class that builds arbitrary objects.
 */
public interface ModelBuilder<T> {
  /**
   * Builds and returns an object of type T.
   */
  public T build();
}

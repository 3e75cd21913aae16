/*
 * Keyed lookup of values: existence check plus value retrieval.
 */
package com.salesforce.crm.datastore;

public interface ValueProvider<T> {
  public boolean hasKey(String key);
  public T get(String key);
}

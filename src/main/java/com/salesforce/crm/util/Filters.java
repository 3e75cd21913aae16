/*
 * Builds one IntentFilter that matches any of the given action strings.
 */
package com.salesforce.crm.util;

import android.content.IntentFilter;

import java.util.Arrays;
import java.util.Collection;

public class Filters {
  public static IntentFilter filterWithActions(String ...actions) {
    return Filters.filterWithActions(Arrays.asList(actions));
  }
  public static IntentFilter filterWithActions(Collection<String> actions) {
    assert(actions != null && actions.size() >= 1);
    // The first action goes to the constructor and the rest are added to it. With assertions off,
    // an empty collection returns null.
    IntentFilter filter = null;
    for (String action : actions)
    {
      if (filter == null)
      {
        filter = new IntentFilter(action);
      }
      else
      {
        filter.addAction(action);
      }
    }
    return filter;
  }
}

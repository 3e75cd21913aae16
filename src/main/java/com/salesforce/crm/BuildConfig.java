package com.salesforce.crm;

public final class BuildConfig {
      public static final boolean DEBUG = false;
}

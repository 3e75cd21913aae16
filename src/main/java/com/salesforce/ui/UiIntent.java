/*
 * Describes a navigation target as an Activity intent, a fragment class with arguments, or both.
 * Callers check hasIntent and hasFragment to choose a route. getIntent copies the arguments into
 * the intent's extras, and getFragment builds a new fragment through its public no-argument
 * constructor and gives it the same arguments.
 */
package com.salesforce.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.salesforce.crm.util.AXMLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Encapsulates a user interface navigation: an Intent to launch,
 * and/or a fragment class with its arguments to show instead.
 */
public class UiIntent {
    private static final Logger logger = AXMLog.getLogger(UiIntent.class);

    private final Intent intent;
    private final Class<? extends Fragment> fragmentClz;
    private final Bundle args;

    public UiIntent(Intent i) {
        this(i, null, null);
    }

    public UiIntent(Intent i, Class<? extends Fragment> fragmentClz, Bundle args) {
        // At least one target must be set; the check runs only when assertions are enabled.
        assert i != null || fragmentClz != null;
        this.intent = i;
        this.fragmentClz = fragmentClz;
        this.args = args;
    }

    /**
     * Sets both an activity intent and a fragment target from one call.
     */
    public UiIntent(Context ctx, Class<? extends Activity> activityClz, Class<? extends Fragment> fragClz, Bundle args) {
        this(new Intent(ctx, activityClz), fragClz, args);
    }

    public boolean hasIntent() {
        return this.intent != null;
    }

    public boolean hasFragment() {
        return this.fragmentClz != null;
    }

    public Intent getIntent() {
        // putExtras changes the held intent on each call; repeated calls write the same keys
        // again.
        if (this.intent != null && this.args != null) {
            this.intent.putExtras(this.args);
        }
        return this.intent;
    }

    public Bundle getArguments() {
        return this.args;
    }

    /**
     * Requires hasFragment(); with no fragment class this throws NullPointerException, which none
     * of the catches below handle. Each call returns a new instance.
     */
    public Fragment getFragment() {
        try {
            Constructor<? extends Fragment> cstr = fragmentClz.getConstructor();
            Fragment f = cstr.newInstance();
            if (this.args != null) {
                f.setArguments(this.args);
            }
            return f;
        } catch (SecurityException ex) {
            // Each reflection failure is logged at SEVERE and rethrown unchecked, so callers need
            // not declare checked exceptions.
            logger.log(Level.SEVERE, "Error constructing fragment " + fragmentClz, ex);
            throw new RuntimeException(ex);
        } catch (NoSuchMethodException ex) {
            logger.log(Level.SEVERE, "Error constructing fragment " + fragmentClz, ex);
            throw new RuntimeException(ex);
        } catch (IllegalArgumentException ex) {
            logger.log(Level.SEVERE, "Error constructing fragment " + fragmentClz, ex);
            throw new RuntimeException(ex);
        } catch (InstantiationException ex) {
            logger.log(Level.SEVERE, "Error constructing fragment " + fragmentClz, ex);
            throw new RuntimeException(ex);
        } catch (IllegalAccessException ex) {
            logger.log(Level.SEVERE, "Error constructing fragment " + fragmentClz, ex);
            throw new RuntimeException(ex);
        } catch (InvocationTargetException ex) {
            logger.log(Level.SEVERE, "Error constructing fragment " + fragmentClz, ex);
            throw new RuntimeException(ex);
        }
    }
}

/*
 * Builds intents that open the new-record screen in one of four modes and, when the activity
 * starts, picks the matching fragment. Every public factory ends in the private six-argument
 * makeIntent. That method stores the object type name and at most one mode-specific extra, and it
 * records the fragment class in the UiIntent. makeInitialPrimaryFragment reads the same extras
 * back in the same priority order: related parent, clone source, log-a-call, otherwise a plain new
 * record.
 */
package com.salesforce.crm.activities.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.salesforce.crm.PhoneEvent;
import com.salesforce.crm.datastore.SCFactory;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.ui.UiIntent;

public class DetailNewActivity extends DetailEditActivity {

    /**
     * The fragments read these keys from their arguments. For example, the clone fragment reads
     * ARG_CLONE_SRC_ID, and the log-a-call fragment reads ARG_LOG_A_CALL_ID and ARG_PHONE_EVENT.
     */
    static final String ARG_PARENT_ID = "dnrf_parent_id";
    static final String ARG_REL_ID = "dnrf_rel_id";
    static final String ARG_CLONE_SRC_ID = "dnrf_clone_src_id";
    static final String ARG_LOG_A_CALL_ID = "dnrf_log_call_for_id";
    static final String ARG_PHONE_EVENT = "dnrf_phone_event";

    public static UiIntent makeIntent(Context ctx, SCObject newIType) {
        return makeIntent(ctx, newIType, null, null);
    }
    public static UiIntent makeIntentForClone(Context ctx, SObject sobjectToClone) {
        // The clone keeps the source's object type and passes its primary ID as the clone source.
        return makeIntent(ctx, sobjectToClone.getSCObject(), null, null, sobjectToClone.getPrimaryId(), null);
    }
    public static UiIntent makeIntent(Context ctx, SCObject newIType, String parentId, Integer relId) {
        return makeIntent(ctx, newIType, parentId, relId, null, null);
    }
    public static UiIntent makeIntentForLogACall(Context ctx, SCFactory schemaFactory, String recordId, PhoneEvent actualCall) {
        // The object type is the schema factory's log-a-call preference. The PhoneEvent is put
        // into the UiIntent's arguments after they were built from the intent extras.
        UiIntent uiIntent = makeIntent(ctx, schemaFactory.getLogACallAsTypePreference(), null, null, null, recordId);
        uiIntent.getArguments().putParcelable(ARG_PHONE_EVENT, actualCall);
        return uiIntent;
    }

    private static UiIntent makeIntent(Context ctx, SCObject newIType, String parentId, Integer relId, String cloneSrcId, String logACallRecId) {
        // Checked only when Java assertions are enabled. Otherwise the related branch below wins,
        // because it is tested first.
        assert parentId == null || cloneSrcId == null : "Can't set both parentId & cloneSrcId";
        Class<? extends Fragment> fragCls = DetailNewFragment.class;

        Intent intent = new Intent(ctx, DetailNewActivity.class);
        intent.putExtra("def_object_type", newIType.getName());
        // Related mode needs both IDs. makeIntent(ctx, type, "x", null) skips this branch and,
        // with no other extras, yields a plain DetailNewFragment.
        if (parentId != null && relId != null) {
            intent.putExtra(ARG_PARENT_ID, parentId);
            intent.putExtra(ARG_REL_ID, relId);
            fragCls = DetailNewRelatedFragment.class;
        } else if (cloneSrcId != null) {
            intent.putExtra(ARG_CLONE_SRC_ID, cloneSrcId);
            fragCls = DetailNewCloneFragment.class;
        } else if (logACallRecId != null) {
            intent.putExtra(ARG_LOG_A_CALL_ID, logACallRecId);
            fragCls = DetailLogACallFragment.class;
        }
        // The fragment's arguments are the intent extras, so it sees the keys set above.
        return new UiIntent(intent, fragCls, intent.getExtras());
    }

    @Override
    protected Fragment makeInitialPrimaryFragment() {
        Bundle extras = getIntent().getExtras();
        // Only the parent key is tested here; makeIntent writes that key only together with the
        // relationship ID.
        if (extras.containsKey(ARG_PARENT_ID)) {
            editFragment = new DetailNewRelatedFragment();
        } else if (extras.containsKey(ARG_CLONE_SRC_ID)) {
            editFragment = new DetailNewCloneFragment();
        } else if (extras.containsKey(ARG_LOG_A_CALL_ID)) {
            editFragment = new DetailLogACallFragment();
        } else {
            editFragment = new DetailNewFragment();
        }
        return editFragment;
    }
}

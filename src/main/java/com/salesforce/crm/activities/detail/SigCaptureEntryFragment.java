/*
 * Shows a touch signature view with Cancel, Clear and Save menu items, and Save stays disabled
 * until a transport service arrives. Saving writes the drawing as a JPEG to an app-private file,
 * then passes that file to performSave, whose returned Intent becomes the activity result.
 * Subclasses override performSave to do something else with the file. A failure is logged and
 * shown in a toast.
 */
package com.salesforce.crm.activities.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.salesforce.crm.BaseTransportFragment;
import com.salesforce.crm.R;
import com.salesforce.crm.datastore.InvalidSchemaReferenceException;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.ui.UiIntent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * User Interface to capture a signature, and return the image as a file URI.
 */
public class SigCaptureEntryFragment extends BaseTransportFragment {
    protected static final Logger logger =
            AXMLog.getLogger(SigCaptureEntryFragment.class);
    /**
     * The same name is used for the private image file and for the attachment name that the other
     * signature classes create and query.
     */
    static final String SIG_CAP_FILENAME = "salesforce_sig.jpg";
    protected static final String JPEG_MEDIA_TYPE = "image/jpeg";

    protected SigCaptureView sigcapView;
    /**
     * Stays null until onTransportServiceAvailable, and the Save item is enabled only once it is
     * set.
     */
    protected ITransportService transport;

    static UiIntent makeIntent(Context ctx) {
        Bundle b = new Bundle();
        // A false flag makes SigCaptureActivity host this fragment rather than the
        // attachment-saving subclass.
        b.putBoolean(SigCaptureActivity.ARG_SAVE_TO_ATTACHMENT, false);

        return new UiIntent(new Intent(ctx, SigCaptureActivity.class), SigCaptureEntryFragment.class, b);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the menu callbacks below are never called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sig_capture_f, container, false/*attachToRoot*/);
        sigcapView = (SigCaptureView)v.findViewById(R.id.sig_capture_view);
        return v;
    }

    @Override
    public void onTransportServiceAvailable(ITransportService transport) {
        this.transport = transport;
        // Rebuilding the menu reruns onPrepareOptionsMenu so Save becomes enabled now that
        // transport is set.
        getSherlockActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sig_cap, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem save = menu.findItem(R.id.menu_save);
        save.setEnabled(transport != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_cancel: cancel(); break;
            case R.id.menu_clear: clear(); break;
            case R.id.menu_save: save(); break;
            // Unknown item ids go to the superclass, whose return value is passed on.
            default: result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    protected void clear() {
        sigcapView.clear();
    }

    protected void cancel() {
        getActivity().setResult(Activity.RESULT_CANCELED);
        // The result is set with no data before finishing.
        getActivity().finish();
    }

    protected void save() {
        // Take a simple signature image as a jpeg file.
        try {
            // The file must exist before performSave, which builds its result from it.
            File sig = saveToFile();
            Intent resultData = performSave(sig);
            getActivity().setResult(Activity.RESULT_OK, resultData);
            getActivity().finish();
        } catch (InvalidSchemaReferenceException e) {
            Toast.makeText(getActivity(), R.string.object_type_no_valid, Toast.LENGTH_LONG).show();
            logger.log(Level.WARNING, e.getMessage(), e);
            cancel();
        } catch (IOException e) {
            logger.log(Level.WARNING, e.getMessage(), e);
            Toast.makeText(getActivity(), R.string.cant_create_sig_file, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            logger.log(Level.WARNING, e.getMessage(), e);
            Toast.makeText(getActivity(), R.string.cant_send_sig_file, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Performs the actual saving.
     *
     * @param sig File to save
     * @return Returns a Intent to return from this Activity.
     * @throws Exception May throw exceptions resulting from remote calls.
     */
    protected Intent performSave(File sig) throws Exception {
        // The file URI and JPEG type travel in an ACTION_ATTACH_DATA intent that save sets as the
        // activity result.
        Uri sigImage = Uri.fromFile(sig);
        Intent result = new Intent(Intent.ACTION_ATTACH_DATA);
        result.setDataAndType(sigImage, JPEG_MEDIA_TYPE);
        return result;
    }

    protected File saveToFile() throws IOException {
        // MODE_PRIVATE replaces any earlier file of this name, and SigCaptureView.save closes the
        // stream itself.
        OutputStream os = getActivity().openFileOutput(SIG_CAP_FILENAME, Context.MODE_PRIVATE);
        sigcapView.save(os);
        // Returns the path of the file just written.
        return getActivity().getFileStreamPath(SIG_CAP_FILENAME);
    }
}

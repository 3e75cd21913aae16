package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.salesforce.crm.R;

/**
 * Stand-in for the barcode scanner's CaptureActivity. There is no camera to decode from, so the
 * code is typed in; OK returns it as the SCAN_RESULT extra that
 * com.google.zxing.integration.android.BarcodeScanner.parseActivityResult reads. Leaving with
 * back returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_stub);

        final EditText code = (EditText) findViewById(R.id.capture_stub_code);
        Button ok = (Button) findViewById(R.id.capture_stub_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent result = new Intent(getIntent().getAction());
                result.putExtra("SCAN_RESULT", code.getText().toString());
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}

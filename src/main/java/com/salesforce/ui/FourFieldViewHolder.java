/*
 * Holds a list row's four text fields and its second table row so binding does not repeat
 * findViewById. textViews lists them as subject, bottom-left, top-right, bottom-right; any view
 * missing from the layout is null.
 */
package com.salesforce.ui;

import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.salesforce.crm.R;

public class FourFieldViewHolder {
    public final TableRow listRow2;
    public final TextView subject;
    public final TextView bottomLeft;
    public final TextView topRight;
    public final TextView bottomRight;
    public final TextView[] textViews;

    public FourFieldViewHolder(View container) {
        this.subject = (TextView)container.findViewById(android.R.id.text1);
        this.bottomLeft = (TextView)container.findViewById(android.R.id.text2);
        this.topRight = (TextView)container.findViewById(R.id.text1_right);
        this.bottomRight = (TextView)container.findViewById(R.id.text2_right);
        this.listRow2 = (TableRow) container.findViewById(R.id.list_row_2) ;
        this.textViews = new TextView[] {this.subject, this.bottomLeft, this.topRight, this.bottomRight};
    }
}

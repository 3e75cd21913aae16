package com.salesforce.crm;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.ui.FourFieldViewHolder;
import com.salesforce.ui.ViewInflatorCursorAdapter;

/**
 * Cursor adapter that fills four text views, topRight, bottomLeft, bottomRight
 * and a required subject text view (in topLeft). The subject comes from the
 * ListColumn__1 column; the other three come from the fields of the sobject
 * named by topRightFieldName, bottomLeftFieldName and bottomRightFieldName.
 * 
 * Extends ViewInflatorCursorAdapter; see that class for details.
 */
public class FourItemCusrorAdapter extends ViewInflatorCursorAdapter {
	protected final SCField topRight;
	protected final SCField bottomLeft;
	protected final SCField bottomRight;

	public FourItemCusrorAdapter(Context context, SCObject scobject, Cursor c,
			int flags, String topRightFieldName, String bottomLeftFieldName,
			String bottomRightFieldName) {
		super(context, c, flags, R.layout.scobject_list_item_4val);
		this.topRight = getField(scobject, topRightFieldName);
		this.bottomLeft = getField(scobject, bottomLeftFieldName);
		this.bottomRight = getField(scobject, bottomRightFieldName);
	}

	/**
	 * A null name gives a null field, and setText shows a null field as empty text.
	 */
	protected SCField getField(SCObject o, String name) {
		return name == null ? null : o.getFields().get(name);
	}

	@Override
	protected Object newHolder(View v) {
		return new FourFieldViewHolder(v);
	}

	@Override
	protected void bindView(View view, Object holder, Context context,
			Cursor cursor) {
		FourFieldViewHolder h = (FourFieldViewHolder) holder;
		CursorHelper c = (CursorHelper) cursor;
		// The three fields are filled before the visibility check below, because that check reads
		// their text.
		setText(context, h.topRight, topRight, c);
		setText(context, h.bottomLeft, bottomLeft, c);
		setText(context, h.bottomRight, bottomRight, c);
		String subject = c.getString("ListColumn__1");
		h.subject.setText(subject);
		// The second row is hidden when both bottom texts are empty.
		int lr2Vis = h.bottomLeft.getText().length() == 0
				&& h.bottomRight.getText().length() == 0 ? View.GONE
				: View.VISIBLE;
		h.listRow2.setVisibility(lr2Vis);
	}

	protected void setText(Context context, TextView tv, SCField field,
			CursorHelper c) {
		// A view without a field is cleared, so a recycled row does not keep text from an earlier
		// record.
		if (field == null) {
			tv.setText("");
		} else {
			Object val = field.getTypedValue(c);
			tv.setText(Formatter.formatVal(context, field, val,
					useShortFormatForField(field)));
		}
	}

	/**
	 * Whether to use the short form for showing date/time fields.
	 * 
	 * @return whether to use short form when formatting for field f.
	 */
	protected boolean useShortFormatForField(SCField f) {
		// Subclasses may override this. The default is the long form for every field.
		return false;
	}
}

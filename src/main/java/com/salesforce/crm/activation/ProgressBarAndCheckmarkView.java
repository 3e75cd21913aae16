/*
 * Compound view that inflates a layout holding a progress bar and a check mark, and shows at most
 * one of them as chosen by a Mode. Every constructor inflates the layout through init and starts
 * in Nothing. setMode maps the mode's two flags onto the two children's visibility.
 */
package com.salesforce.crm.activation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.salesforce.crm.R;

/**
 * View that shows either a progress bar, a check mark, or nothing.
 * 
 * <code>
 * prg.setMode( Mode.ProgressBar );
 * 
 * prg.setMode( Mode.CheckMark );
 * </code>
 */
public class ProgressBarAndCheckmarkView extends RelativeLayout {

	public static enum Mode {
		Nothing( false, false ), 
		ProgressBar( true, false ), 
		CheckMark( false, true );

		/**
		 * Hidden children are made INVISIBLE rather than GONE, so they keep their layout space in
		 * every mode.
		 */
		private boolean showProgress;
		private boolean showCheckmark;

		private Mode( boolean showProgress, boolean showCheckmark ) {
			this.showProgress = showProgress;
			this.showCheckmark = showCheckmark;
		}
	}; 

	private ProgressBar progress;
	private ImageView checkmark;

	private Mode mode;

	public ProgressBarAndCheckmarkView(Context context ) {
		super( context );
		init( context );
	}

	public ProgressBarAndCheckmarkView(Context context, AttributeSet attrs) {
		super( context, attrs );
		init( context );
	}

	public ProgressBarAndCheckmarkView(Context context, AttributeSet attrs, int style ) {
		super( context, attrs, style);
		init( context );
	}

	public Mode getMode(){
		return this.mode;		
	}

	public void setMode( Mode newMode ) {
		// Skips work when the mode is unchanged. The mode starts null, so the first call from init
		// always applies visibility.
		if ( newMode != mode ) {
			mode = newMode; 
			progress.setVisibility( mode.showProgress ? View.VISIBLE : View.INVISIBLE );
			checkmark.setVisibility( mode.showCheckmark ? View.VISIBLE : View.INVISIBLE );
		}
	}

	private void init( Context context ) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaches the inflated children directly to this view, so the findViewById calls below
		// find them.
		inflater.inflate(R.layout.progressbar_and_checkmark, this, true);

		progress = (ProgressBar) findViewById( R.id.progress_bar );
		checkmark = (ImageView) findViewById( R.id.check_mark );

		setMode( Mode.Nothing );
	}
}

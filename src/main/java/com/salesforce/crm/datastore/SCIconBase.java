package com.salesforce.crm.datastore;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.util.AXMLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads icons from bundled assets by name, falling back to bytes stored in a database column.
 */
class SCIconBase{
	protected final Logger logger = AXMLog.getLogger(SCIconBase.class);

	protected Bitmap loadIcon(AssetManager am, CursorHelper row, String iconNameCol, String iconDataCol){
		//icons can be stored two ways, either a icon with the same size
		//already exists in the assets folder (and this is indicated by 
		//the icon name being non null) or we store the icon as a attachment
		//and its bytes are stored on the database with this apps schema

		//so we have two ways to load
		String name = row.getString(iconNameCol);
		Bitmap bitmap;

		if (name != null && name.length() > 0){
			bitmap = loadIcon(am, name);
			if (bitmap != null){
				return bitmap;
			}
		}

		//fall back to the icon bytes stored in the database
		bitmap = loadIconFromCursor(row, iconDataCol);

		return bitmap;
	}

	protected Bitmap loadIcon(AssetManager am, String iconName){
		InputStream is = null;

		try{			
			is = am.open("icons/"+ iconName + "24.png");

			Bitmap bm = BitmapFactory.decodeStream(is);
			// A failed decode or an IOException returns null, and the caller then tries the
			// database bytes.
			if (bm != null){
				return bm;
			}			
		}catch (IOException ex){
			logger.log(Level.INFO, "unable to load icon named '"+iconName+"' from assets", ex);
		}finally{
			if (is != null){
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		return null;
	}

	protected Bitmap loadIconFromCursor(CursorHelper row, String iconDataCol){
		byte[] iconData = row.getBlob(iconDataCol);
		// A null or empty blob returns null without decoding.
		return iconData != null && iconData.length > 0 ? BitmapFactory.decodeByteArray(iconData, 0, iconData.length) : null;
	}
}

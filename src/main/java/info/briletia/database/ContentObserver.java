package info.briletia.database;

import android.os.Handler;

/**
 * Receives call backs for changes to content; onChange runs on the handler's thread, or directly
 * when the handler is null.
 */
public abstract class ContentObserver extends android.database.ContentObserver {

    public ContentObserver(Handler handler) {
        super(handler);
    }
}

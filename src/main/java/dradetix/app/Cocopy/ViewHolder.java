package dradetix.app.Cocopy;

import android.widget.TextView;

/**
 * Holds one TextView reference.
 */
class ViewHolder {
	TextView textView;
}

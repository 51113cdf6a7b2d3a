package dradetix.app.Cocopy;

import android.widget.TextView;

/**
 * Holds one TextView reference. The field name shadows its type.
 */
class ViewHolder {
	TextView TextView;
}

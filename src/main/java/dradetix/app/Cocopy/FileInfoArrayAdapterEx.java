/*
 * Turns each FileInfo into a grid cell inflated from the layout passed in. Recycled cells are
 * reused, and the TextView is kept in a ViewHolder tag, so a rebind only sets the item's name.
 */
package dradetix.app.Cocopy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each FileInfo of the Load dialog's grid by its name, in a cell of the given layout.
 */
public class FileInfoArrayAdapterEx extends ArrayAdapter<FileInfo> {
    private int m_resource;

    public FileInfoArrayAdapterEx(Context context, int resource, List<FileInfo> objects) {
        super(context, resource, objects);
        m_resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(m_resource, parent, false);
            holder = new ViewHolder();
            // The cast means the layout's root view must itself be a TextView.
            holder.textView = (TextView) convertView;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // This runs for new and recycled cells alike, so a reused cell always shows the name of
        // its current position.
        holder.textView.setText(getItem(position).getName());
        return convertView;
    }
}

/*
 * Shows a directory's contents as a six-column grid inside an alert dialog and lets the user walk
 * the tree until a file is picked. show builds the entry list, adapter and dialog for one
 * directory. onItemClick closes that dialog, then either calls show again for a picked directory
 * or passes a picked file to the listener. The open dialog and its adapter are kept in fields, so
 * each click is resolved against the list that the latest show call built.
 */
package dradetix.app.Cocopy;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileSelectionDialogEx implements AdapterView.OnItemClickListener {
    /**
     * ファイルが選択されたときに通知を受けるリスナー.
     */
    public interface OnFileSelectListener {
        void onFileSelect(final File file);
    }
    private OnFileSelectListener m_listener = null;
    private Context m_parent = null;
    private AlertDialog m_dlg = null;
    private FileInfoArrayAdapterEx m_fileinfoarrayadapter;

    public FileSelectionDialogEx (Context parentcontext, OnFileSelectListener listener) {
        m_parent = parentcontext;
        m_listener = listener;
    }
    public void show(final File d) {
        String strTitle = d.getAbsolutePath();
        File[] aFile = d.listFiles();
        List<FileInfo> listFileInfo = new ArrayList<FileInfo>();
        String fileName = null;

        if (aFile != null) {
            for (File f : aFile) {
                fileName = f.getName();
                // Directories are kept so navigation can go on. A file is kept only if .mp3, .MP3
                // or .wav appears after its first character: "song.mp3" passes, but ".mp3" does
                // not, because indexOf returns 0.
                if (f.isDirectory() ||
                        fileName.indexOf(".mp3")>0 ||
                        fileName.indexOf(".MP3")>0 ||
                        fileName.indexOf(".wav")>0) {
                    listFileInfo.add(new FileInfo(f.getName(), f));
                }
            }
            Collections.sort(listFileInfo);
        }

        // The ".." entry is inserted after sorting so it stays first. It is left out at the
        // filesystem root, where getParent returns null.
        if (d.getParent() != null) {
                listFileInfo.add(0, new FileInfo("..", new File(d.getParent())));
            }

            m_fileinfoarrayadapter = new FileInfoArrayAdapterEx(m_parent, R.layout.gridview,
                    listFileInfo);


            GridView gridView = new GridView(m_parent);
            gridView.setAdapter(m_fileinfoarrayadapter);
            gridView.setNumColumns(6);
            gridView.setOnItemClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(m_parent);

        builder.setTitle(strTitle);
        builder.setPositiveButton("Cancel", null);

        builder.setView(gridView);

        m_dlg = builder.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
                            long id) {

        // The current dialog is closed before the pick is handled, because picking a directory
        // opens a fresh dialog.
        if (m_dlg != null) {
            m_dlg.dismiss();
            m_dlg = null;
        }

        FileInfo fileinfo = m_fileinfoarrayadapter.getItem(position);

        // Directories, including the ".." entry, reopen the dialog at that level. Any other entry
        // ends the walk and goes to the listener.
        if (fileinfo.getFile().isDirectory()) {
            show(fileinfo.getFile());
        }
        else {
            m_listener.onFileSelect(fileinfo.getFile());
        }
    }
}

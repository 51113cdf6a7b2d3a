/*
 * Holds the name an entry shows and the File it stands for, and orders entries by that name alone,
 * so sorting a list of them sorts by name.
 */
package dradetix.app.Cocopy;

import java.io.File;

/**
 * One entry of the Load dialog: the name it shows and the file it stands for. Entries sort by name.
 */
public class FileInfo implements Comparable<FileInfo> {
    private String m_strName;
    private File m_file;

    public FileInfo(String strName, File file) {
        m_strName = strName;
        m_file = file;
    }

    public String getName() {
        return m_strName;
    }

    public File getFile() {
        return m_file;
    }

    @Override
    public int compareTo(FileInfo another) {
        // Plain String order is case-sensitive, so "C.MP3" sorts before "a.mp3".
        return m_strName.compareTo(another.getName());
    }
}

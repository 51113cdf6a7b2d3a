/*
 * Lets the user pick a folder and stores its path in the default shared preferences under a key
 * the caller chooses. openDialog offers three fixed paths plus a free choice. The free choice
 * starts openFreeSelectDialog at ROOT_PATH, and that method opens a new dialog for every step down
 * or up the tree. The key and the listener live in static fields that openDialog sets, so
 * setFolderPathToPref writes under whichever key the latest openDialog call supplied.
 */
package dradetix.app.Cocopy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ForderSelectionDialog {
	
	public static String PREF_NAME = "saveforder";
	public static interface ChangeSummaryListener
	{
		public void changeSummaryOfPreferenceScreen(String prefKey, String folderPath);
	}
	private static ChangeSummaryListener csListener;
	private static final String ROOT_PATH = "/sdcard/";
	public static final String DEFAULT_FOLDER_PATH = "/sdcard/dradetix.app.Cocopy/wavs/";
	public static void openDialog(final Context context, ChangeSummaryListener listener, String Name) {
		csListener = listener;
		PREF_NAME = Name;
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setTitle("フォルダを選択");
		final String items[] = {"/sdcard/dradetix.app.Cocopy/wavs/",
				"/sdcard/dradetix.app.ritmo/wavs/",
								"/sdcard/download/",
								"これ以外"
								};
		ad.setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case 0:
							setFolderPathToPref(context, DEFAULT_FOLDER_PATH);
							break;
						case 1:
							setFolderPathToPref(context, "/sdcard/dradetix.app.ritmo/wavs");
							break;
						case 2:
							setFolderPathToPref(context, "/sdcard/download/");
							break;
						case 3:
							openFreeSelectDialog(context, ROOT_PATH);
							break;
						default:
							break;
						}
					}
				});
		ad.create().show();
	}
	
	/**
	 * commit writes synchronously, so the value is saved before the listener updates the summary
	 * with the new path.
	 */
	private static void setFolderPathToPref(Context context, String path) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREF_NAME, path);
		editor.commit();
		if (csListener != null) {
			csListener.changeSummaryOfPreferenceScreen(PREF_NAME, "現在の設定:"+path);
		}
	}
	
	private static void openFreeSelectDialog(final Context context, final String parentPath) {
		final AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setTitle(parentPath);
		try {
			// 指定したストレージ内のフォルダを全て取得
			File[] files = new File(parentPath).listFiles();
			// listFiles returns null for a missing or unreadable path. The empty array leaves only
			// the two control entries.
			if(files == null) files = new File[0];
			ArrayList<String> pathList = new ArrayList<String>();
			// フォルダのみ追加していく
			for(File file : files) {
				if(file.isDirectory()) {
					pathList.add(file.getName()+ "/");
				}
			}
			// ディレクトリ名でソート
			Collections.sort(pathList);
			// 決定・戻る、のぶんも先頭に追加
			pathList.add(0, "このフォルダを選択する" );
			// The two control entries take indexes 0 and 1, so folder names start at index 2 and
			// fall to the default branch of the switch.
			pathList.add(1, "←一つ前に戻る");
			final String[] items = pathList.toArray(new String[0]);
			ad.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
					// 選択
					case 0: setFolderPathToPref(context, parentPath); break;
					// 戻る
					case 1: {
						// ルートフォルダだったら移動させない
						if(parentPath.equals(ROOT_PATH)) {
							Toast.makeText(context, "これ以上戻れません", Toast.LENGTH_SHORT).show();
							openFreeSelectDialog(context, parentPath);
							break;
						}
						// Moving up drops the trailing slash, then cuts just after the previous
						// slash. For example, "/sdcard/music/" becomes "/sdcard/music", and then
						// "/sdcard/" because lastIndexOf gives 7. This relies on every path ending
						// in "/", which the start path and the "/" added to each folder entry
						// ensure.
						String grandparentPath = parentPath.substring(0, parentPath.length() - 1);
						grandparentPath = grandparentPath.substring(0, grandparentPath.lastIndexOf("/") + 1);
						openFreeSelectDialog(context, grandparentPath);
						break;
					}
					// 子フォルダに移動
					default: openFreeSelectDialog(context, parentPath+items[which]); break;
					}
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
		ad.create().show();
	}
}

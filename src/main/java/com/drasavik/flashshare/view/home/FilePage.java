/*
 * Page that browses files in a list. A load shows the progress wheel and scans a directory on a
 * background thread; the result comes back through FileListUpdateTask into items and updateView.
 * The first view creation loads the "FlaShare" root, and later ones redisplay the kept items. Taps
 * go through FileItemClickListener, and openFile either loads a folder or starts the intent that
 * createIntent picks for the entry's type code. Thumbnails and placeholders are chosen per row
 * from the same type codes, with fixed icons for the first rows of the root list.
 */
package com.drasavik.flashshare.view.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavik.flashshare.FlashShareApplication;
import com.drasavik.flashshare.R;
import com.drasavik.flashshare.ipmsg.IPMComEvent;
import com.drasavik.flashshare.media.FileEntry;
import com.drasavik.flashshare.media.MediaScanner;
import com.drasavik.flashshare.util.ApkInfo;
import com.drasavik.flashshare.util.BackgroundTasks;
import com.drasavik.flashshare.util.PackageUtils;
import com.drasavik.flashshare.view.widget.ProgressWheel;

import java.io.File;
import java.util.ArrayList;

/**
 * This class implements the "File" tab in homepage.
 * 
 */
public final class FilePage extends BasePage {
  /**
   * Title strings in the same order as menuIcons.
   */
  static final int[] menuTitles =
      new int[] { R.string.flip_view_file_item_kuaidi_file,
          R.string.flip_view_file_item_kuaidi_SDcard,
          R.string.flip_view_file_item_kuaidi_other_SDcard };
  /**
   * Placeholder icons for the first rows of the "FlaShare" root list, indexed by row position;
   * getPlaceholderResId uses them only for positions below this array's length of three.
   */
  private static final int[] menuIcons =
      new int[] { R.drawable.menu_receive, R.drawable.menu_memory, R.drawable.menu_sd };

  IPMComEvent event = null;
  /**
   * Set once the first view creation has started the root load, so a recreated view redisplays
   * items without scanning again.
   */
  private boolean initialized = false;
  private TextView titleView = null;
  private ProgressWheel progress = null;
  private ListView listView = null;
  FileListAdapter adapter = null;
  private Button backButton = null;
  /**
   * Shared with the adapter and the click listeners; FileListUpdateTask clears and refills this
   * same list object.
   */
  ArrayList<FileEntry> items = new ArrayList();
  final Context context;

  private FilePage(Context context, IPMComEvent event) {
    this.context = context;
    this.event = event;
  }

  public static FilePage newInstance(Context context, IPMComEvent event) {
    return new FilePage(context, event);
  }

  /**
   * Method for creating menu item views.
   * 
   * @return the inflated menu item view.
   */
  final View createPopupItemView() {
    return RelativeLayout.inflate(context, R.layout.res_file_popup_menu_item, null);
  }

  /**
   * Method for open file follow file type (internal method).
   * 
   * @param item - specified file entry.
   */
  void openFile(FileEntry item) {
    // An empty or null path shows a toast and does nothing else.
    String path = item.getPath();
    if (TextUtils.isEmpty(path)) {
      Toast.makeText(context, "selected path error", Toast.LENGTH_SHORT).show();
      return;
    }
    // type 17 is a folder: browse into it
    if (item.getFileType() == 17) {
      loadDirectory(path);
      return;
    }
    // createIntent returns null for type codes it does not handle, and then the tap does nothing.
    Intent intent = createIntent(path, item.getFileType());
    if (intent != null)
      context.startActivity(intent);
  }

  /**
   * With showProgress true the title, list and back button are hidden behind the wheel; with false
   * the list is shown with a title built from the last scan path and the item count.
   */
  void updateView(ArrayList<FileEntry> items, boolean showProgress) {
    if (showProgress) {
      titleView.setVisibility(View.GONE);
      listView.setVisibility(View.GONE);
      backButton.setVisibility(View.GONE);
      progress.setVisibility(View.VISIBLE);
    } else {
      titleView.setVisibility(View.VISIBLE);
      listView.setVisibility(View.VISIBLE);
      if(titleView!=null){
        // E.g. 7 entries give "(7)"; a null list gives "(0)".
        String countText = "(" + (items != null ? items.size() : 0) + ")";
        String sdcardPath = Environment.getExternalStorageDirectory().getPath();
        // The title's name part comes from the last scanned path, not from the items argument.
        String currentDirPath = MediaScanner.getLastScanPath();
        // With no scan path yet, the title text is left as it was.
        if (currentDirPath != null) {
          String str;
          // The root name, the primary external storage path and the other SD card path get fixed
          // labels; any other directory uses its last path segment, e.g. /a/b/Music with 4 entries
          // gives "Music(4)".
          if (currentDirPath.equals("FlaShare"))
            str =this.context.getResources().getString(R.string.str_files) +  countText;
          else if (currentDirPath.equals(sdcardPath))
          	str =this.context.getResources().getString(R.string.flip_view_file_item_kuaidi_SDcard) + countText;
          else if ((MediaScanner.getOtherSdcardPath() != null)
              && (currentDirPath.equals(MediaScanner.getOtherSdcardPath()))) {

            str = this.context.getResources().getString(R.string.flip_view_file_item_kuaidi_other_SDcard) + countText;
          } else {
            str =
                currentDirPath.substring(currentDirPath.lastIndexOf("/") + 1) + countText;
          }
          titleView.setText(str);
        }
      }
      // The back button shows only when a current directory is set, that is below the top-level
      // list.
      if(TextUtils.isEmpty(MediaScanner.currentDir)){
        backButton.setVisibility(View.GONE);
      }else{
        backButton.setVisibility(View.VISIBLE);
      }

      progress.setVisibility(View.GONE);
    }
  }

  void loadDirectory(String pathString) {
    // The wheel is shown before the scan starts; FileListUpdateTask later calls updateView with
    // false to show the list again.
    updateView(null, true);
    BackgroundTasks.execute(new FileLoadTask(this, pathString));
  }

  @Override
  public final Bitmap getThumbnail(ThumbnailKey key) {
    Bitmap thumbnail = null;
    // The key's position is the row index; a position at or past the current item count returns
    // null instead of throwing.
    int index = ((Integer) key.position).intValue();
    FileEntry entry = null;
    if (index < items.size())
      entry = items.get(index);
    if (entry == null)
      return thumbnail;

    // Code 12 is decoded as an image file, 13 gets album art, 14 a video micro thumbnail and 11 is
    // parsed as an APK; other codes return null.
    switch (entry.getFileType()) {
      case 12 : {
        thumbnail = decodeSampledFile(entry.getPath());
        break;
      }
      case 13: {
        thumbnail = findAudioAlbumArt(context, entry.getPath());
        break;
      }
      case 14: {
        thumbnail = ThumbnailUtils.createVideoThumbnail(entry.getPath(),
            MediaStore.Video.Thumbnails.MICRO_KIND);
        break;
      }
      // Parsing the APK also stores its version code, version name and package name on the entry,
      // so loading a thumbnail fills those fields too.
      case 11: {
        ApkInfo info = PackageUtils.parseApkInfo(context, entry.getPath());
        if (info != null) {
          thumbnail = ((BitmapDrawable) info.icon).getBitmap();
          entry.setVersionCode(info.versionCode);
          entry.setVersionName(info.versionName);
          entry.setPackageName((String) info.packageName);
        }
        break;
      }
      default:
        break;
    }
    return thumbnail;

  }

  @Override
  protected final View onCreateView(LayoutInflater inflater, ViewGroup container) {

    View view = inflater.inflate(R.layout.res_file_page, container,false);
    titleView = (TextView)view.findViewById(R.id.list_view_file_title);
    progress = (ProgressWheel)view.findViewById(R.id.progress_wheel);
    adapter = new FileListAdapter(this, (byte) 0);
    listView =(ListView)view.findViewById(R.id.flip_list_view_file);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new FileItemClickListener(this));
    backButton = (Button)view.findViewById(R.id.back_to_parent);
    this.backButton.setOnClickListener(new BackToParentListener(this));
    if (!this.initialized){
      // The first view starts at the "FlaShare" root, which updateView and getPlaceholderResId
      // recognise by that name.
      loadDirectory("FlaShare");
      this.initialized = true;
    }else{
      updateView(items, false);
    }
    return view;
  }

  @Override
  public final void reload() {
    refresh();
  }

  @Override
  public final int getPlaceholderResId(ThumbnailKey key) { 
    int placeholderResId = R.drawable.file_unknown;
    int position = ((Integer) key.position).intValue();
    String currentDirPath = MediaScanner.getLastScanPath();
    // In the root list the first rows use menuIcons: position 1 gets the memory icon, while
    // position 3 is not below the length of three and falls through to the type switch.
    if (currentDirPath != null && currentDirPath.contentEquals("FlaShare") && position < menuIcons.length) {
    	return menuIcons[position];
    }
    // Past those rows the placeholder follows the entry's type code; 16 and any unlisted code
    // share the unknown-file icon.
    int fileType = items.get(position).getFileType();
    switch (fileType) {
      case 11: {
        placeholderResId = R.drawable.file_apk;
        break;
      }
      case 13: {
        placeholderResId = R.drawable.file_audio;
        break;
      }
      case 17: {
        placeholderResId = R.drawable.file_folder;
        break;
      }
      case 16: {
        placeholderResId = R.drawable.file_unknown;
        break;
      }
      default: {
        placeholderResId = R.drawable.file_unknown;
      }
    }
    return placeholderResId;
  }



  /**
   * Method for creating intent according to file type.
   * 
   * @param fileName - file path.
   * @param fileType - file type code.
   * @return created intent object, or null if the type has no viewer.
   */
  public static Intent createIntent(String fileName, int fileType) {
    // Most handled codes get a VIEW intent on a file URI with a MIME type, 11 is delegated to
    // PackageUtils, and unlisted codes return null.
    Intent intent = null;
    switch (fileType) {
      case 12:
      case 18: {
        intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(fileName)), "image/*");
        break;
      }
      // Video (14) and audio (13) add CLEAR_TOP instead of NEW_TASK, with the oneshot and
      // configchange extras set to 0.
      case 14: {
        intent = new Intent("android.intent.action.VIEW");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("oneshot", 0);
        intent.putExtra("configchange", 0);
        intent.setDataAndType(Uri.fromFile(new File(fileName)), "video/*");
        break;
      }
      case 13: {
        intent = new Intent("android.intent.action.VIEW");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("oneshot", 0);
        intent.putExtra("configchange", 0);
        intent.setDataAndType(Uri.fromFile(new File(fileName)), "audio/*");
        break;
      }
      // Code 15 picks the MIME type from the extension: .txt gives text/plain, .doc or .docx gives
      // application/msword, and any other name, e.g. notes.odt, is sent as application/pdf.
      case 15: {
        if (fileName.endsWith(".txt")) {
          intent = new Intent("android.intent.action.VIEW");
          intent.addCategory("android.intent.category.DEFAULT");
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.setDataAndType(Uri.fromFile(new File(fileName)), "text/plain");
        } else if (fileName.endsWith(".doc") || fileName.endsWith(".docx")) {
          intent = new Intent("android.intent.action.VIEW");
          intent.addCategory("android.intent.category.DEFAULT");
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/msword");
        } else {
          intent = new Intent("android.intent.action.VIEW");
          intent.addCategory("android.intent.category.DEFAULT");
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/pdf");
        }
        break;
      }
      // APK entries get their intent from PackageUtils, built with the application context.
      case 11: {
        intent = PackageUtils.createOpenIntent(FlashShareApplication.getAppContext(), fileName);
        break;
      }
      case 16: {
        intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.intent.action.VIEW");
        intent.setDataAndType(Uri.fromFile(new File(fileName)), "*/*");
        break;
      }
      default:
        break;
    }

    return intent;
  }
}

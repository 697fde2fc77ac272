/*
 * Stand-in for the phone's media provider (authority "media"), which Robolectric lacks; the start
 * and the tests register it. A query of images, audio or video (content://media/external/
 * {images,audio,video}/media) lists the files then under the external storage folder (hidden
 * ones aside) whose extension names that kind, newest first, with the columns the app asks for:
 * _id (from the path), _data, title (the name without its extension), _size, date_modified and
 * date_added (the file's time in seconds, as the phone's media store gives them), artist (unknown:
 * tags are not read), album_id (the folder's id) and duration (0: media is not decoded). A
 * "_data like ?" or "_data not like ?" selection matches as SQL's LIKE does. Thumbnail and album
 * queries get an empty cursor; an insert stores nothing and gives back the uri it was handed, which
 * holds no file to write or read (FileNotFoundException), so the app keeps its placeholder icons.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class MediaProvider extends ContentProvider {

    private static final String IMAGES = " jpg jpeg png gif bmp webp ";
    private static final String AUDIO = " mp3 m4a aac ogg wav flac mid amr ";
    private static final String VIDEO = " mp4 3gp mkv webm avi mov ";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor rows = new MatrixCursor(projection);
        List<String> path = uri.getPathSegments();
        String type = path.size() == 3 && path.get(2).equals("media") ? path.get(1) : "";
        String kind = type.equals("images") ? IMAGES : type.equals("audio") ? AUDIO : type.equals("video") ? VIDEO : null;
        if (kind == null) {
            return rows;
        }
        List<File> files = new ArrayList<File>();
        collect(Environment.getExternalStorageDirectory(), kind, files);
        Collections.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        Pattern like = selection == null ? null : like(args[0]);
        boolean not = selection != null && selection.contains(" not like ");
        for (File file : files) {
            if (like == null || like.matcher(file.getPath()).matches() != not) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = column(file, projection[i]);
                }
                rows.addRow(row);
            }
        }
        return rows;
    }

    private static void collect(File dir, String kind, List<File> files) {
        File[] list = dir.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            String name = list[i].getName();
            if (name.startsWith(".")) {
                continue;
            } else if (list[i].isDirectory()) {
                collect(list[i], kind, files);
            } else if (name.lastIndexOf('.') > 0
                    && kind.contains(" " + name.substring(name.lastIndexOf('.') + 1).toLowerCase() + " ")) {
                files.add(list[i]);
            }
        }
    }

    /** SQL's LIKE: % any run of characters, _ any one, ASCII case ignored. */
    private static Pattern like(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private static Object column(File file, String column) {
        String name = file.getName();
        switch (column) {
            case "_id":
                return file.getPath().hashCode() & 0x7fffffff;
            case "_data":
                return file.getPath();
            case "title":
                return name.substring(0, name.lastIndexOf('.'));
            case "_size":
                return file.length();
            case "date_modified":
            case "date_added":
                return file.lastModified() / 1000;
            case "artist":
                return MediaStore.UNKNOWN_STRING;
            case "album_id":
                return file.getParent().hashCode() & 0x7fffffff;
            case "duration":
                return 0;
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return uri;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

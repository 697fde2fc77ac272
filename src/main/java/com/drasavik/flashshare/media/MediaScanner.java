/*
 * Builds lists of FileEntry for installed apps, images, audio, video and plain directory browsing,
 * drawing on PackageManager, MediaStore queries and java.io.File listings. Each public scan
 * returns null when external storage is not mounted, tags every entry with a fileType and
 * sourceType for its kind, and sorts the media and app lists by DATE_COMPARATOR. Browsing keeps
 * static state across calls: scanFiles with "FlaShare" builds a virtual root and records the
 * second card path, and later directory scans use that path and flaShareMode to set currentDir.
 * The scan methods are static synchronized, so they share the class lock over this state, while
 * the getters read it without the lock.
 */
package com.drasavik.flashshare.media;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.log.Logger;
import com.drasavik.flashshare.util.FileTypes;
import com.drasavik.flashshare.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class MediaScanner
{
	private static ScanResultMarker marker = null;
	/**
	 * Replaced by every scanApps call; the mediaId of each app entry is an index into this list,
	 * counted before any apps were skipped.
	 */
	private static List<ResolveInfo> launchableApps = null;
	/**
	 * Set when scanFiles builds the virtual "FlaShare" root and cleared when a scan reaches a
	 * storage root; while set, leaving one of folderNames goes back to the virtual root instead of
	 * the real parent.
	 */
	private static boolean flaShareMode = false;
	/**
	 * folderNames and labelResIds are parallel arrays read with the same index in scanFiles, so
	 * they must keep the same length.
	 */
	private static final String[] folderNames = new String[] { "FlaShare" };
	private static final int[] labelResIds = new int[] { R.string.flip_view_file_item_kuaidi_file };
	/**
	 * Target of a back step from the last scanned directory: "" at the virtual root, "FlaShare"
	 * for the first level below it, otherwise the real parent path.
	 */
	public static String currentDir = "" ;
	private static String lastScanPath = null;
	/**
	 * Second storage root found under /mnt, refreshed only when scanFiles builds the virtual root
	 * and compared against by later directory scans.
	 */
	private static String otherSdcardPath = null;

	public static synchronized ArrayList<FileEntry> scanApps(Context context)
	{
		return scanApps(context, true);
	}

	/**
	 * Returns null when storage is unmounted, when path is null, or when path is not a directory;
	 * lastScanPath is recorded for any non-null path while storage is mounted.
	 */
	public static synchronized ArrayList<FileEntry> scanFiles(Context context, String path)
	{
		ArrayList entries = null;
		if ((Environment.getExternalStorageState().equals("mounted")) && (path != null))
		{
			lastScanPath = path;
			String root = Environment.getExternalStorageDirectory().getPath();
			// The literal "FlaShare" is a virtual root rather than a directory: it lists one entry
			// per folderNames item, then the primary storage root, then the second card if one
			// exists, each typed 17 with parentPath "FlaShare".
			if (path.contentEquals("FlaShare"))
			{
				flaShareMode = true;
				entries = new ArrayList();
				int i = 0;
				while (i < folderNames.length)
				{
					String folderName = folderNames[i];
					int labelResId = labelResIds[i];
					FileEntry fileEntry = new FileEntry();
					String folderPath = root + "/" + folderName;
					fileEntry.setName(context.getResources().getString(labelResId));
					fileEntry.setPath(folderPath);
					fileEntry.setFileType(17);
					fileEntry.setSourceType(4);
					fileEntry.setParentPath(path);
					entries.add(fileEntry);
					i++;
				}
				FileEntry sdcardEntry = new FileEntry();
				sdcardEntry.setName(context.getResources().getString(R.string.flip_view_file_item_kuaidi_SDcard));
				sdcardEntry.setPath(root);
				sdcardEntry.setFileType(17);
				sdcardEntry.setSourceType(4);
				sdcardEntry.setParentPath(path);
				currentDir = "";
				entries.add(sdcardEntry);
				// The second card is looked up again each time the virtual root is built, so
				// otherSdcardPath follows the /mnt listing at that moment.
				otherSdcardPath = findOtherSdcard();
				if (otherSdcardPath != null)
				{					
					FileEntry otherSdcardEntry = new FileEntry();
					otherSdcardEntry.setName(context.getResources().getString(R.string.flip_view_file_item_kuaidi_other_SDcard));
					otherSdcardEntry.setPath(otherSdcardPath);
					otherSdcardEntry.setFileType(17);
					otherSdcardEntry.setSourceType(4);
					otherSdcardEntry.setParentPath(path);
					entries.add(otherSdcardEntry);
				}
			}
			else
			{
				File directory = new File(path);
				entries = scanDirectory(directory);
				if (entries != null)
				{
					FileEntry fileEntry = new FileEntry();
					// Works out where a back step goes; with root /sdcard, scanning
					// /sdcard/Music/Rock sets currentDir to /sdcard/Music, while scanning /sdcard
					// itself or the second card root sets it to "FlaShare" and clears
					// flaShareMode.
					if ((!directory.getAbsolutePath().equalsIgnoreCase(root)) && ((otherSdcardPath == null)|| (!directory.getAbsolutePath().equalsIgnoreCase(otherSdcardPath))))
					{
						// In flaShareMode a folder such as /sdcard/FlaShare was reached from the
						// virtual root, so its back step returns there rather than to /sdcard.
						if ((flaShareMode) && (isFlaShareDir(directory.getAbsolutePath())))
						{
							fileEntry.setPath("FlaShare");
							currentDir = "FlaShare";
						}
						else
						{
							fileEntry.setPath(directory.getParent());
							currentDir = directory.getParent();
						}
					}
					else
					{
						flaShareMode = false;
						fileEntry.setPath("FlaShare");
						currentDir = "FlaShare";
					}
					
					fileEntry.setFileType(17);
					fileEntry.setSourceType(4);
				}
			}
			Logger.log("ScanFile Done");
		}
		return entries;
	}

	/**
	 * Runs one MediaStore image query with the caller's selection, newest first, and returns null
	 * when the resolver gives no cursor; a cursor with no rows yields an empty list.
	 */
	private static synchronized ArrayList<FileEntry> queryImages(Context context, String selection, String[] selectionArgs)
	{
		ArrayList entries = new ArrayList();
		ContentResolver contentResolver = context.getContentResolver();
		String[] imageProjection = { "_id", "_data", "title", "_size", "date_modified", "date_added" };
		Cursor imageCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection, selection, selectionArgs, "date_modified desc");
		if (imageCursor == null)
			entries = null;
		else
		{
			if (imageCursor.getCount() > 0)
			{
				if (imageCursor.moveToFirst())
				{
					int idIndex = imageCursor.getColumnIndex("_id");
					int pathIndex = imageCursor.getColumnIndex("_data");
					int sizeIndex = imageCursor.getColumnIndex("_size");
					int modifyIndex = imageCursor.getColumnIndex("date_modified");

					do
					{
						long size = imageCursor.getLong(sizeIndex);
						// Rows with size zero or less are skipped. date_modified is in seconds; zero
						// or less falls back to the file's own lastModified.
						if (size > 0)
						{
							String path = imageCursor.getString(pathIndex);
							FileEntry entry = new FileEntry();
							File file = new File(path);
							// The name is the text after the last slash of _data, so
							// /sdcard/DCIM/a.jpg gives a.jpg.
							entry.setName(path.substring(path.lastIndexOf("/") + 1));
							entry.setPath(path);
							entry.setSizeText(FileUtils.formatSize(size));
							entry.setSize(size);
							entry.setMediaId(imageCursor.getInt(idIndex));
							entry.setFileType(12);
							entry.setSourceType(1);
							long modifiedMili = imageCursor.getLong(modifyIndex) * 1000L;
							if (modifiedMili > 0L)
								entry.setModified(new Date(modifiedMili));
							else
								entry.setModified(new Date(file.lastModified()));
							entries.add(entry);
						}
					} while (imageCursor.moveToNext());
				}
			}
			imageCursor.close();
		}
		return entries;
	}

	/**
	 * Lists launcher apps whose APK belongs to a user-installed or updated system app, sorted by
	 * DATE_COMPARATOR; returns null when storage is unmounted or the launcher query gives null,
	 * and wantIcon false skips loading icons.
	 */
	public static synchronized ArrayList<FileEntry> scanApps(Context context, boolean wantIcon)
	{
		ArrayList entries = null;
		if (Environment.getExternalStorageState().equals("mounted"))
		{
			entries = new ArrayList();
			PackageManager packageManager = context.getPackageManager();
			Intent intent = new Intent("android.intent.action.MAIN", null);
			intent.addCategory("android.intent.category.LAUNCHER");
			// Overwrites the static list on every call, so the mediaId indices stored in entries
			// refer to the latest scan.
			launchableApps = packageManager.queryIntentActivities(intent, 0);
			if (launchableApps != null)
			{
				for (int i = 0; i < launchableApps.size(); i++)
				{
					PackageInfo packageInfo;
					ApplicationInfo applicatonInfo;
					try
					{
						packageInfo = packageManager.getPackageInfo(launchableApps.get(i).activityInfo.packageName, 0);
						applicatonInfo = packageInfo.applicationInfo;
					}
					catch (PackageManager.NameNotFoundException e)
					{
						e.printStackTrace();
						// A package the manager cannot find is skipped and the loop goes on with
						// the next app.
						continue;
					}
					// User-installed apps and updated system apps are kept, and untouched system
					// apps are dropped.
					if ((packageInfo != null) && (applicatonInfo != null)&& ((applicatonInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 || (applicatonInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0))
						{
						String apk_path = applicatonInfo.publicSourceDir;
						File apkFile = new File(apk_path);
						// APKs that are missing or empty on disk are left out.
						if ((!apkFile.exists()) || (apkFile.length() <= 0L))
							continue;
				
							FileEntry entry = new FileEntry();
							String appsize = FileUtils.formatSize(apkFile.length());
							String appname = (String) packageManager.getApplicationLabel(applicatonInfo);
							String path = apkFile.getPath();
							if (wantIcon)
								entry.setIcon(packageManager.getApplicationIcon(applicatonInfo));
							// mediaId is the loop index into launchableApps, so the indices have
							// gaps wherever apps were skipped.
							entry.setMediaId(i);
							entry.setSizeText(appsize);
							entry.setSize((int) apkFile.length());
							entry.setModified(new Date(apkFile.lastModified()));
							entry.setName(appname);
							entry.setPath(path);
							entry.setFileType(11);
							entry.setSourceType(0);
							entry.setPackageName(applicatonInfo.packageName);
							entry.setVersionName(packageInfo.versionName);
							entry.setVersionCode(packageInfo.versionCode);
							entries.add(entry);
					}
				}
				if(entries.size()>0)
				Collections.sort(entries, FileUtils.DATE_COMPARATOR);
				Logger.log("ScanApk Done");
			}
			else{
				entries = null;
			}
		}
		return entries;
	}

	/**
	 * Returns null when path is not a directory and an empty list when listFiles gives null.
	 */
	private static synchronized ArrayList<FileEntry> scanDirectory(File path)
	{
		ArrayList entries = null;
		if (path.isDirectory())
		{
			entries = new ArrayList();
			File[] myfiles = path.listFiles();
			if (myfiles != null)
			{
				for (int i = 0; i < myfiles.length; i++)
				{
					String filePath = myfiles[i].getAbsolutePath();
					String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
					// Names starting with a dot are skipped, as are regular files of length zero;
					// directories are kept whatever their length.
					if (fileName.charAt(0) == '.' || (!myfiles[i].isDirectory() && myfiles[i].length() <= 0))
						continue;
					FileEntry entry = new FileEntry();
					int fileType;
					// The checks run in this order and the first match wins: directory 17, image
					// 12, audio 13, video 14, APK 11, anything else 16.
					if (myfiles[i].isDirectory())
						fileType = 17;
					else if (FileTypes.isImageFile(myfiles[i].getPath()))
						fileType = 12;
					else if (FileTypes.isAudioFile(myfiles[i].getPath()))
						fileType = 13;
					else if (FileTypes.isVideoFile(myfiles[i].getPath()))
						fileType = 14;
					else if (FileTypes.isApkFile(myfiles[i].getPath()))
						fileType = 11;
					else
						fileType = 16;
					entry.setFileType(fileType);
					entry.setSize(myfiles[i].length());
					entry.setPath(filePath);
					String sizeText = FileUtils.formatSize(myfiles[i].length());
					entry.setName(fileName);
					entry.setSizeText(sizeText);
					entry.setModified(new Date(myfiles[i].lastModified()));
					entry.setSourceType(4);
					entry.setParentPath(path.getPath());
					entries.add(entry);
				}
				if(entries.size()>0){
					// Collections.sort is stable, so after the second sort any entries that
					// TYPE_COMPARATOR ranks equal keep the order set by NAME_COMPARATOR.
					Collections.sort(entries, FileUtils.NAME_COMPARATOR);
					Collections.sort(entries, FileUtils.TYPE_COMPARATOR);
				}
			}
		}
		return entries;
	}

	public static List<ResolveInfo> getLaunchableApps()
	{
		return launchableApps;
	}

	/**
	 * True only when path equals, ignoring case, the storage root plus "/" plus one of
	 * folderNames; with root /sdcard, /sdcard/flashare matches, and a null path gives false.
	 */
	private static boolean isFlaShareDir(String path)
	{
		String defaultPath = null;
		int count = folderNames.length;
		int i = 0;
		if (path != null)
		{
				while (i < count)
				{
					String folderPath = folderNames[i];
					 defaultPath = Environment.getExternalStorageDirectory().getPath()+"/"+folderPath;
					if (path.equalsIgnoreCase(defaultPath))
						return true;
					i++;
				}
			return false;
		}
		return false;
	}

	public static String getLastScanPath()
	{
		return lastScanPath;
	}

	/**
	 * Keeps only rows with positive size and a path FileTypes accepts as audio, sorted by
	 * DATE_COMPARATOR. Returns null when storage is unmounted or the query gives no cursor.
	 */
	public static synchronized ArrayList<FileEntry> scanAudio(Context context)
	{
		ArrayList entries = null;
		if (!Environment.getExternalStorageState().equals("mounted"))
			entries = null;
		else
		{
			// The list is created before the query, so a valid cursor with no rows yields an empty
			// list, not null.
			entries = new ArrayList();
			ContentResolver contentResolver = context.getContentResolver();
			String[] audioProjection = { "_id", "title", "_data", "artist", "_size", "album_id", "date_modified" };
			Cursor audioCursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioProjection, null, null, "date_modified desc");
			if (audioCursor == null)
				entries = null;
			else
			{
				if (audioCursor.getCount() > 0)
				{
					if (audioCursor.moveToFirst())
					{
						int titleIndex = audioCursor.getColumnIndex("title");
						int pathIndex = audioCursor.getColumnIndex("_data");
						int artistIndex = audioCursor.getColumnIndex("artist");
						int sizeIndex = audioCursor.getColumnIndex("_size");
						int albumIndex = audioCursor.getColumnIndex("album_id");
						int modifyIndex = audioCursor.getColumnIndex("date_modified");
						do
						{
							long size = audioCursor.getLong(sizeIndex);
							if (size > 0)
							{
								String path = audioCursor.getString(pathIndex);
								if (path != null && FileTypes.isAudioFile(path))
								{
									FileEntry entry = new FileEntry();
									entry.setName(audioCursor.getString(titleIndex));
									entry.setSize(size);
									entry.setSizeText(FileUtils.formatSize(size));
									entry.setPath(path);
									// mediaId here holds album_id rather than the row _id.
									entry.setMediaId(audioCursor.getInt(albumIndex));
									entry.setPackageName(audioCursor.getString(artistIndex));
									entry.setFileType(13);
									entry.setSourceType(3);
									// This uses the same seconds-to-milliseconds conversion and
									// lastModified fallback as queryImages.
									long modifiedMili = audioCursor.getLong(modifyIndex) * 1000L;
									if (modifiedMili > 0L)
										entry.setModified(new Date(modifiedMili));
									else
									{
										File file = new File(path);
										entry.setModified(new Date(file.lastModified()));
									}
									entries.add(entry);
								}
							}
						} while (audioCursor.moveToNext());
					}
				}
				if(entries.size()>0)
				Collections.sort(entries, FileUtils.DATE_COMPARATOR);
				audioCursor.close();
				Logger.log("ScanAudio Done");
			}
		}
		return entries;
	}

	/**
	 * Not synchronized; it returns what the last virtual-root build in scanFiles stored, or null
	 * before any.
	 */
	public static String getOtherSdcardPath()
	{
		return otherSdcardPath;
	}

	/**
	 * Runs queryImages once per prefix under the storage root and sorts the combined list by
	 * DATE_COMPARATOR; returns null only when storage is unmounted, and a query with no cursor
	 * just adds nothing.
	 */
	public static synchronized ArrayList<FileEntry> scanImages(Context context)
	{
		ArrayList entries = null;
		String[] prefixes = new String[] { "/", "/pic", "/image", "/img", "/photo", "/DCIM" };
		if (!Environment.getExternalStorageState().equals("mounted"))
			entries = null;
		else
		{
			entries = new ArrayList();
			String[] selectionArgs = new String[1];
			// The bound of 6 must stay equal to prefixes.length. selectionArgs is refilled on each pass
			// and used by queryImages before the next overwrite.
			for (int i = 0; i < 6; i++)
			{
				String selection;
				String path;
				String root =Environment.getExternalStorageDirectory().getPath();
				// The "/" prefix keeps only files directly in the root: with root /sdcard, the
				// pattern /sdcard/%/% drops /sdcard/DCIM/a.jpg and keeps /sdcard/a.jpg, while the
				// other prefixes match as plain prefixes, so /pic also takes in /pictures.
				if (prefixes[i].equals("/"))
				{
					path = root + prefixes[i];
					selection = "_data not like ?";
					selectionArgs[0] = (path + "%/%");
				}
				else
				{
					path = root + prefixes[i];
					selection = "_data like ?";
					selectionArgs[0] = (path + "%");
				}
				Logger.log("dir_path=" + path);
				ArrayList additionList = queryImages(context, selection, selectionArgs);
				if (additionList != null)
					entries.addAll(0, additionList);
			}
			if(entries.size()>0)
			Collections.sort(entries, FileUtils.DATE_COMPARATOR);
			Logger.log("ScanImage Done");
		}
		return entries;
	}

	/**
	 * Returns the first child of /mnt in listFiles order whose name contains "sdcard" and whose
	 * path differs from the primary storage path; with primary /mnt/sdcard and /mnt/sdcard2
	 * present it returns /mnt/sdcard2, and it returns null when /mnt cannot be listed or nothing
	 * matches.
	 */
	private static String findOtherSdcard()
	{
		String sdcard = Environment.getExternalStorageDirectory().getPath();
		String otherSdcard = null;
		String contains = "sdcard";
		File[] dirs = new File("/mnt").listFiles();
		if (dirs != null)
		{
			int i = 0;
			while (i < dirs.length)
				if ((!dirs[i].getName().contains(contains))||dirs[i].getPath().equalsIgnoreCase(sdcard))//只获取/mnt目录下的其他sdcard，跳过sdcard
				{
					i++;
				}
				else
				{
					otherSdcard = dirs[i].getPath();
					break;
				}
		}
		Logger.log("ScanFile SDcard2=" + otherSdcard);
		return otherSdcard;
	}

	/**
	 * Keeps rows with positive size, sorted by DATE_COMPARATOR. Returns null when storage is
	 * unmounted or the query gives no cursor.
	 */
	public static synchronized ArrayList<FileEntry> scanVideos(Context context)
	{
		ArrayList entries = null;
		if (!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
			entries = null;
		else
		{
			entries = new ArrayList();
			ContentResolver contentResolver = context.getContentResolver();
			String[] videoProjection = { "_id", "_data", "duration", "title", "_size", "date_modified" };
			Cursor videoCursor = contentResolver.query( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null, null, "date_modified desc");
			if (videoCursor == null)
				entries = null;
			else
			{
				if (videoCursor.getCount() > 0)
				{
					if (videoCursor.moveToFirst())
					{
						int idIndex = videoCursor.getColumnIndex("_id");
						int dataIndex = videoCursor.getColumnIndex("_data");
						int durationIndex = videoCursor.getColumnIndex("duration");
						int titleIndex = videoCursor.getColumnIndex("title");
						int sizeIndex = videoCursor.getColumnIndex("_size");
						int modifyIndex = videoCursor.getColumnIndex("date_modified");
						do
						{
							long size = videoCursor.getLong(sizeIndex);
							if (size > 0)
							{
								FileEntry entry = new FileEntry();
								long durationMills = videoCursor.getLong(durationIndex);
								String path = videoCursor.getString(dataIndex);
								// packageName carries the duration text from
								// FileUtils.formatDuration, and mediaId is the row _id.
								entry.setPackageName(FileUtils.formatDuration(durationMills));
								entry.setPath(path);
								entry.setMediaId(videoCursor.getInt(idIndex));
								entry.setSizeText(FileUtils.formatSize(size));
								entry.setSize(size);
								entry.setName(videoCursor.getString(titleIndex));
								entry.setFileType(14);
								entry.setSourceType(2);
								long dateModified = videoCursor.getLong(modifyIndex) * 1000L;
								if (dateModified > 0L)
									entry.setModified(new Date(dateModified));
								else
								{
									File file = new File(path);
									entry.setModified(new Date(file.lastModified()));
								}
								entries.add(entry);
							}
						} while (videoCursor.moveToNext());
					}
				}
				if(entries.size()>0)	
				Collections.sort(entries, FileUtils.DATE_COMPARATOR);
				videoCursor.close();
				Logger.log("ScanVideo Done");
			}
		}
		return entries;
	}
}

/*
 * Downloads a file over HTTP and keeps a per-url log of its location, size and bytes done, so a
 * download can finish from history, resume or start over. The public download overloads all reach
 * the five-argument form, which reads the log, skips work when the file is already complete,
 * checks disk space, picks the directory and temporary name, then hands off to the subclass's down
 * method. Subclasses call downloadCompletedHandler at the end to rename the temporary file to its
 * suffix and save the final log. The download directory name is static, so it is shared by every
 * instance.
 */
package com.ralnotor.network.download;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.drasavik.flashshare.log.Logger;
import com.ralnotor.network.utils.StringUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 下载器抽象类,所有下载器实现此类.
 */
public abstract class AbsDownload implements IDownload {
	/**
	 * Suffix used by the overloads that take none.
	 */
	private static final String DEFAULT_DOWNLOAD = ".apk";
	static final String DEFAULT_TEMP_DOWNLOAD = ".tmp";

	static final String TAG = "adownload";

	// header
	static final String PARAMS_CONTENT_TYPE = "text/html; charset=UTF-8";
	static final String PARAMS_CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";
	static final String PARAMS_USER_AGENT = "Android";
	static final String PARAMS_ACCEPT = "*/*";
	static final String PARAMS_PRAGMA = "no-cache";
	static final String PARAMS_CONNECTION = "Keep-Alive";
	static final String PARAMS_ACCEPT_LANGUAGE = "zh-CN";
	static final String PARAMS_SKY_CONTENT_VERSION = "1";
	/**
	 * Static and mutable: setDownloadRelativelyPath replaces it and getDownloadRelativePath clears
	 * it, which changes the folder for later downloads of every instance.
	 */
	private static String DOWNLOAD_DIR_NAME = File.separator + "_skydownload";

	/**
	 * A null or one-character value selects a disk; a longer value is treated as a directory path
	 * by getDownloadRelativePath.
	 */
	String diskLocation = DISK_SDCARD;

	IDownloadLog idownloadLog = null;

	Context context;

	public AbsDownload(Context context) {
		this.context = context;
		idownloadLog = new DownloadLog(context);
	}

	/**
	 * 根据特殊的下载需求,检查已下载文件的名称和位置
	 * 不一致则进行更名操作
	 */
	private void checkFile4HistorySuccessed(DownloadContext context, LogEntity downloadLog) {
		// Renames first, then moves, so the move below works on the already renamed path. For
		// example, /sd/_skydownload/x.apk with customName a.apk becomes /sd/_skydownload/a.apk,
		// and with customLocation /data/d it then becomes /data/d/a.apk. The log is saved only
		// after a rename succeeds.
		if (StringUtils.isNotBlank(context.entity.customName) && !downloadLog.location.endsWith(context.entity.customName)) {
			File file = new File(StringUtils.substringBeforeLast(downloadLog.location, File.separator) + File.separator + context.entity.customName);
			boolean isRenameSuccessfed = rename4File(downloadLog.location, file);
			if (isRenameSuccessfed) {
				downloadLog.location = file.getAbsolutePath();
				saveDownloadLog(downloadLog);
			}
		}

		if (StringUtils.isNotBlank(context.entity.customLocation) && !downloadLog.location.startsWith(context.entity.customLocation)) {
			File file = new File(context.entity.customLocation, StringUtils.substringAfterLast(downloadLog.location, File.separator));
			boolean isRenameSuccessfed = rename4File(downloadLog.location, file);
			if (isRenameSuccessfed) {
				downloadLog.location = file.getAbsolutePath();
				saveDownloadLog(downloadLog);
			}
		}
	}

	/**
	 * 检查存储空间是否足够容纳指定大小
	 */
	private static synchronized boolean isCanAccommodate(String path, long size) {
		// A size of zero or less means unknown, so the check passes without querying the file
		// system.
		boolean result = true;
		if (size > 0) {
			StatFs statFs = new StatFs(path);
			long blocSize = statFs.getBlockSize();
			long availableBlocks = statFs.getAvailableBlocks();
			// For example, 4096-byte blocks with 14000 free give 57,344,000 bytes. A
			// 50,000,000-byte file plus the 10,485,760-byte margin needs 60,485,760 bytes, so the
			// result is false.
			long availableSize = blocSize * availableBlocks;
			//支持10M的缓冲区,防止容量不够.
			if ((size + (10 * 1024 * 1024)) > availableSize) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * True only when the task carries a custom directory or file name.
	 */
	private boolean isCustom(DownloadContext context) {
		return null != context && null != context.entity && (StringUtils.isNotBlank(context.entity.customLocation) || StringUtils.isNotBlank(context.entity.customName));
	}

	static boolean isExists(String location) {
		boolean isExists = false;
		if (StringUtils.isNotBlank(location)) {
			File file = new File(location);
			isExists = file.exists();
		}
		return isExists;
	}

	/**
	 * 重命名文件。
	 */
	private synchronized boolean rename4File(String location, File targetFile) {
		// Any existing target is deleted before the rename. The method returns false without
		// touching the disk when the source path is blank or the target is null.
		boolean isRenameSuccessfed = true;
		if (null != targetFile && targetFile.exists()) {
			Logger.log("目标文件存在:" + targetFile.getAbsolutePath());
			targetFile.delete();
		}
		if (!StringUtils.isBlank(location) && null != targetFile) {
			File currentFile = new File(location);
			isRenameSuccessfed = currentFile.renameTo(targetFile);
		} else {
			isRenameSuccessfed = false;
		}

		return isRenameSuccessfed;
	}

	// URLconnection参数设置
	protected void addRequestProperty(HttpURLConnection conn) {
		try {
			conn.setUseCaches(false);
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setRequestMethod("GET");
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("Content-Type", PARAMS_CONTENT_TYPE);
			conn.setRequestProperty("User-Agent", PARAMS_USER_AGENT);
			conn.setRequestProperty("Pragma", PARAMS_PRAGMA);
			conn.setRequestProperty("Accept-Language", PARAMS_ACCEPT_LANGUAGE);
			conn.setRequestProperty("Accept", PARAMS_ACCEPT);
			conn.setRequestProperty("Connection", PARAMS_CONNECTION);
			conn.setRequestProperty("Sky-Content-Version", PARAMS_SKY_CONTENT_VERSION);
			// setRequestProperty replaces the earlier Content-Type value, so this one is the value
			// sent.
			conn.setRequestProperty("Content-Type", PARAMS_CONTENT_TYPE_OCTET_STREAM);
			// Identity encoding keeps Content-Length equal to the bytes on disk, which the size
			// checks compare against.
			conn.setRequestProperty("Accept-Encoding", "identity");
		} catch (Throwable t) {
			// 原样抛出异常,不做包装
			throw sneakyThrow(t);
		}
	}

	void closeRandomAccessFile(RandomAccessFile randomAccessFile) {
		if (null != randomAccessFile) {
			try {
				// Close errors are swallowed so cleanup never masks the download's own outcome.
				randomAccessFile.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 实际的下载方法,由子类实现
	 */
	abstract void down(String url, LogEntity downloadLog, int filesize, IDownloadListener idListener, String suffix, DownloadContext context);

	/**
	 * 默认的扩展名为:.apk
	 */
	public void download(final String url, final int filesize, final IDownloadListener idListener) {
		download(url, filesize, idListener, DEFAULT_DOWNLOAD);
	}

	@Override
	public void download(final String url, final int filesize, final IDownloadListener idListener, final String suffix) {
		// The size check and the logs read the task, so a plain download gets one for its url.
		DownloadContext context = new DownloadContext();
		context.entity = new DownloadEntity<Object>(url);
		download(url, filesize, idListener, suffix, context);
	}

	@Override
	public void download(final String url, final int givenFilesize, final IDownloadListener idListener, final String suffix, final DownloadContext context) {

		// The log for this url drives every branch below: a complete file returns at once, a stale
		// one is reset, and a blank location starts a fresh download.
		LogEntity downloadLog = idownloadLog.read(url); // 已下载日志记录
		if (StringUtils.isNotBlank(downloadLog.location) && downloadLog.downloaded > 0) {
			Logger.log("已下载的字节数:" + downloadLog.downloaded + ",url:" + url);
		}
		boolean isExists = isExists(downloadLog.location);
		// The download counts as complete only when the file still exists, its recorded size is
		// positive, and the downloaded bytes equal that size.
		if (isExists && downloadLog.downloaded == downloadLog.filesize && downloadLog.filesize > 0) {
			Logger.log("文件[" + downloadLog.location + "]已下载完成,不需要再重新下载!" + url + ",文件信息:" + downloadLog.location);
			if (isCustom(context)) {
				checkFile4HistorySuccessed(context, downloadLog);
			}
			//已下载
			DownloadUtils.saveDownloadLog(context.entity, downloadLog, downloadLog.filesize, false, 2);
			idListener.onSuccess(downloadLog.filesize, downloadLog.location);
			return;
		}

		// 如果日志记录中,下载过但临时文件已被删除或下载位置不一致
		boolean isExceptionLocaltion = downloadLog.downloaded > 0 && !isExists(downloadLog.location);
		// The log is also reset when the folder holding the recorded file is gone, such as when
		// /sd/_skydownload was deleted but its log remains.
		isExceptionLocaltion = isExceptionLocaltion || (downloadLog.location != null && !isExists(StringUtils.substringBeforeLast(downloadLog.location, File.separator)));
		if (isExceptionLocaltion) {
			Logger.log("Exception 文件被删除或下载位置变化," + downloadLog.location);
			downloadLog = resetDownloadLog(downloadLog);
		}

		// This stays 0 unless the size lookup below runs, which needs an existing directory and no
		// size from the caller.
		int filesize = 0;
		if (StringUtils.isBlank(downloadLog.location)) { // 初次下载或下载位置变化
			String path = null;
			// A custom location takes no subdirectory; the shared name stays for later downloads.
			String dirName = "";
			if (isCustom(context) && StringUtils.isNotBlank(context.entity.customLocation)) {
				path = context.entity.customLocation;
			} else {
				path = getDownloadRelativePath(); // 相对路径
				dirName = DOWNLOAD_DIR_NAME;
			}

			// Space is checked against the base path before the subdirectory is added, using the
			// size from the log. A size of 0 skips the check.
			if (StringUtils.isBlank(path) || !isCanAccommodate(path, downloadLog.filesize)) {
				idListener.onFail(-1, new Exception("磁盘空间不足![" + path + ",filesize:" + downloadLog.filesize + "]"));
				return;
			}
			path += dirName;

			File file = new File(path);
			if (!file.exists()) {
				// A newly created directory skips the size lookup and the check for an already
				// finished file.
				if (!file.mkdirs()) {
					idListener.onFail(2, new Exception("创建下载目录失败[" + file.getAbsolutePath() + "]!"));
					return;
				}
			} else if (givenFilesize <= 0) {
				filesize = getFileSize(url, downloadLog, context);
				// When the size from the task differs from the size fetched from the server, the
				// mismatch is logged with code 4 and the task's size is used.
				if (context.entity.protolFileSize > 0 && filesize > 0 && context.entity.protolFileSize != filesize) {
					//如果真实的文件大小不一样
					DownloadUtils.saveDownloadLog(context.entity, downloadLog, filesize, true, 4);
					filesize = context.entity.protolFileSize;
				}
				if (filesize <= 0) {
					idListener.onFail(1, new Exception("未知的文件大小!"));
					return;
				}

				String name = DownloadUtils.formatUrl(url) + suffix;
				if (isCustom(context) && StringUtils.isNotBlank(context.entity.customName)) {
					name = context.entity.customName;
				}
				File targetFile = new File(file, name);
				// A finished file with the expected length but no log is adopted as-is and
				// reported with code 3, where a logged completion uses code 2.
				if (targetFile.exists() && (targetFile.length() == filesize)) {
					Logger.log("虽然无下载历史日志,但在特定目录下直接找到了已下载的文件,不需要重新下载!" + url);
					downloadLog.location = targetFile.getAbsolutePath();
					downloadLog.filesize = filesize;
					downloadLog.downloaded = filesize;
					//已下载
					DownloadUtils.saveDownloadLog(context.entity, downloadLog, downloadLog.filesize, false, 3);
					idListener.onSuccess(downloadLog.filesize, downloadLog.location);
					return;
				}
			}
			// The temporary name drops the custom name's extension, so game.apk downloads as
			// game.tmp and downloadCompletedHandler adds the suffix later.
			String filename = DownloadUtils.formatUrl(url) + DEFAULT_TEMP_DOWNLOAD;
			if (isCustom(context) && StringUtils.isNotBlank(context.entity.customName)) {
				String name = StringUtils.substringBeforeLast(context.entity.customName, ".");
				filename = name + DEFAULT_TEMP_DOWNLOAD;
			}
			downloadLog.location = file.getAbsolutePath() + File.separator + filename; // 开始记录下载位置
		}

		Logger.log("开始下载[downloaded:" + downloadLog.downloaded + "],临时文件:" + downloadLog.location + ",url:" + url);

		// 未指定时使用获取到的文件大小
		down(url, downloadLog, givenFilesize <= 0 ? filesize : givenFilesize, idListener, suffix, context);
	}

	@Override
	public void download(final String url, final IDownloadListener idListener) {

		download(url, 0, idListener);
	}

	@Override
	public void download(final String url, final IDownloadListener idListener, String extensionName) {
		download(url, 0, idListener, extensionName);
	}

	String downloadCompletedHandler(DownloadContext context, LogEntity downloadLog, String suffix) {

		// The subclass calls this after writing the last byte. It switches the .tmp path to the
		// requested suffix, for example /sd/_skydownload/abc.tmp with .apk becomes
		// /sd/_skydownload/abc.apk.
		Logger.log("下载完成,下载的扩展名为:" + suffix + ". downloadlog =" + downloadLog);

		File file = null;
		boolean isRenameSuccessfed = true; // 重命名是否成功
		if (downloadLog.location.endsWith(suffix)) {
			Logger.log("扩展名相同，不修改");
			file = new File(downloadLog.location);
		} else {
			Logger.log("扩展名不一致,正在修改文件扩展名..");
			String nLocation = StringUtils.substringBeforeLast(downloadLog.location, DEFAULT_TEMP_DOWNLOAD);
			file = new File(nLocation + suffix);
			isRenameSuccessfed = rename4File(downloadLog.location, file);
		}

		if (isRenameSuccessfed) {
			downloadLog.location = file.getAbsolutePath();
			Logger.log("重命名成功：downloadLog.location = " + downloadLog.location);
		} else {
			Logger.log("重命名失败：downloadLog.location = " + downloadLog.location);
		}
		// Even when the rename fails, the log is marked complete and keeps the temporary path, so
		// the next call finds it finished at that path.
		downloadLog.downloaded = downloadLog.filesize;
		saveDownloadLog(downloadLog);

		return downloadLog.location;
	}

	IDownloadLog getDownloadLog() {
		return idownloadLog;
	}

	String getDownloadRelativePath() {
		String path = null;
		// Picks the SD card root when it is mounted and selected; otherwise it falls back to the
		// app's internal files directory and records that choice in diskLocation.
		if (null == diskLocation || diskLocation.length() <= 1) {
			if (DISK_SDCARD.equals(this.diskLocation) || DISK_SDCARD2.equals(this.diskLocation)) {
				path = getSDPath();
			}
			if (StringUtils.isBlank(path)) {
				diskLocation = DISK_PHONE;
				path = context.getFilesDir().getAbsolutePath();
			}
		} else {
			File storePathFile = new File(diskLocation);
			if (storePathFile.exists() || storePathFile.mkdirs()) {
				path = storePathFile.getAbsolutePath();
			} else {
				// A custom path that neither exists nor can be created stops the download with an
				// unchecked exception.
				throw new RuntimeException("无效的路径[" + diskLocation + "]!");
			}
			// A custom disk path is used directly, and this clears the shared folder name until
			// setDownloadRelativelyPath sets it again.
			DOWNLOAD_DIR_NAME = "";
		}
		return path;
	}

	protected int getFileSize(String urlAddress, LogEntity downloadLog, DownloadContext context) {
		DownloadEntity entity = context.entity;
		int filesize = 0;
		// A master entity answers the size only when the log has no size yet; otherwise a GET
		// request asks the server.
		if (null != entity && null != entity.master && downloadLog.filesize <= 0) {
			filesize = entity.master.getFilesize();
		} else {
			try {
				URL url = new URL(urlAddress);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				addRequestProperty(conn);
				Map<String, List<String>> maps = conn.getHeaderFields();
				if (null != maps) {
					// Content-Length is trusted only for an empty, octet-stream or Android package
					// content type. Any other type is logged with code 4 and gives 0.
					if (conn.getContentType() == null || conn.getContentType().equals("") || conn.getContentType().equals(PARAMS_CONTENT_TYPE_OCTET_STREAM)
							|| conn.getContentType().equals("application/vnd.android.package-archive")) {
						Set<Entry<String, List<String>>> set = maps.entrySet();
						for (Iterator<Entry<String, List<String>>> iterator = set.iterator(); iterator.hasNext();) {
							Entry<String, List<String>> map = iterator.next();
							if (map.getKey() != null && "Content-Length".equalsIgnoreCase(map.getKey())) {
								if (null != map.getValue() && map.getValue().size() > 0) {
									try {
										// An unparsable header leaves the size at 0, which
										// download treats as an unknown size and fails.
										filesize = Integer.parseInt(map.getValue().get(0));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					} else {
						DownloadUtils.saveDownloadLog(urlAddress, 0, null, 0, true, 4);
						Logger.log("Exception 文件头格式不符" + conn.getContentType());
					}
				}
				conn.disconnect();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}

		Logger.log("Exception 预下载文件的大小:" + filesize + ",url:" + urlAddress);
		return filesize;
	}

	String getSDPath() {// 获取SD卡目录
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
		String rtnPath = null;
		if (sdCardExist) {
			rtnPath = Environment.getExternalStorageDirectory().getAbsolutePath();// 获取跟目录
		}
		return rtnPath;
	}

	boolean isVaildStatusCode(int code) {
		Logger.log("下载返回码:" + code);
		// Success and partial content are accepted, along with 301 and 302.
		return (code == 200 || code == 206 || code == 301 || code == 302);
	}

	LogEntity resetDownloadLog(LogEntity downloadLog) {
		Logger.log("Exception 重置下载日志!");
		// The reset log is written straight away so a later read does not bring back the stale
		// location. Write errors are ignored.
		downloadLog.reset();
		try {
			idownloadLog.write(downloadLog);
		} catch (Exception e) {
		}
		return downloadLog;
	}

	synchronized void saveDownloadLog(LogEntity downloadLog) {
		try {
			// A log with at most one part mirrors its total progress into part 0; multi-part logs
			// keep their own part counts.
			if (downloadLog.getParts().size() <= 1) {
				downloadLog.getParts().put(0, downloadLog.downloaded);
			}
			Logger.log("Exception 保存下载[" + downloadLog.url + "]日志:" + downloadLog.toString());
			idownloadLog.write(downloadLog);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setDiskLocation(String location) {
		if (StringUtils.isBlank(location)) {
			throw new RuntimeException("参数不能为空!");
		}
		this.diskLocation = location;

	}

	/**
	 * 设置文件相对路径.若文件绝对路径为(sdcard/a.apk) 若不想设置此方法,使用默认地址起效. 若setDownloadRelativelyPath("download/apk");
	 * 则绝对路径为(sdcard/download/apk/a.apk)
	 */
	public AbsDownload setDownloadRelativelyPath(String location) {
		// For example, download/apk becomes /download/apk, and a blank value becomes a lone
		// separator, which puts files straight under the base path. The value is static, so every
		// instance sees it.
		if (StringUtils.isBlank(location)) {
			location = "";
		}
		if (StringUtils.startsWithIgnoreCase(location, "/")) {
			DOWNLOAD_DIR_NAME = location;
		} else {
			DOWNLOAD_DIR_NAME = File.separator + location;
		}
		return this;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

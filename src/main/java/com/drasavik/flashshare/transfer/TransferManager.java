/*
 * Records each file send and receive as a history row keyed by a serial, through the HistUri
 * content provider, and drives the tasks behind those rows. A row is inserted with result 0 when a
 * task starts, its sizes and temp name are updated while it runs, and finishTask sets result 1 or
 * 2. Inserting a row and finishing it each send one analytics event read back from that row. A
 * send whose sendFile succeeds keeps its file in fileMap and its peer address in ipAddresses under
 * the serial, while a receive keeps only the address; the stop methods use these to cancel locally
 * or to notify the peer.
 */
package com.drasavik.flashshare.transfer;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.drasavik.flashshare.FlashShareApplication;
import com.drasavik.flashshare.R;
import com.drasavik.flashshare.share.FileShareHandler;
import com.drasavik.flashshare.ipmsg.FileMsgInfo;
import com.drasavik.flashshare.ipmsg.IPMComEvent;
import com.drasavik.flashshare.ipmsg.IPMsg;
import com.drasavik.flashshare.ipmsg.RecvFile;
import com.drasavik.flashshare.ipmsg.RecvFile.RecvFileInfo;
import com.drasavik.flashshare.log.Logger;
import com.drasavik.flashshare.provider.HistUri;
import com.drasavik.flashshare.transfer2.FileServer;
import com.drasavik.flashshare.util.AppUtils;
import com.drasavik.flashshare.util.FileUtils;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 文件传输管理类 */
public final class TransferManager {
  private static TransferManager instance = null;

  /** 维护serial对应的IP地址 */
  Map<String, InetAddress> ipAddresses = Collections.synchronizedMap(new HashMap<String, InetAddress>());

  /** 维护serial对应的File对象 */
  private HashMap<String, File> fileMap = new HashMap<String, File>();

  // for log report
  private String username = "";
  /**
   * fileSize, fileName, downloadSize, username, result, tmphistType and stage are overwritten by
   * every reportUploadLog call; errormsg is written only by finishTask, just before its report.
   */
  private String fileSize = "";
  private String fileName = "";
  private String downloadSize = "";
  private String tmphistType = "";
  private String stage = "";
  private String errormsg = "";
  private int result = 0;

  /** analytics */
  private synchronized void reportUploadLog(String serial, final int stageCode) {
    // The stage codes come from the callers: 1 from insertSendRecord, 3 from addRecvTask and 2
    // from finishTask, where the row's direction picks SEND_RET or RECV_RET. The method is
    // synchronized because it fills the shared scratch fields before copying them into the map.
    Map<String, String> paramsMap = new HashMap<String, String>();

    String selectionArgs[] = {serial};
    String projection[] = {"_id", "serial", "username", "direction", "result", "filename",
        "filepath", "fileType", "tmpfilename", "downloadSize", "filesize"};
    Cursor cr = FlashShareApplication.getContext().getContentResolver().query(HistUri.HIST_URI,
        projection, "serial=?", selectionArgs, null);
    // With no cursor, direction stays -1 and tmptype stays 0, so a finish reports status error and
    // fileType none.
    int direction = -1;
    int tmptype = 0;
    if (cr != null) {
      // Only the first row for the serial is read.
      cr.moveToFirst();
      long ifileSize = cr.getLong(cr.getColumnIndex("filesize"));
      long idownloadSize = cr.getLong(cr.getColumnIndex("downloadSize"));
      // The sizes are whatever updateProgress last wrote, or 0 if it has not run for this serial.
      fileSize = FileUtils.formatSize(ifileSize);
      downloadSize = FileUtils.formatSize(idownloadSize);
      Logger.log("[dev.tester]uploadLogEvent ifileSize = " + ifileSize + ",idownloadSize = "
          + idownloadSize + ",fileSize = " + fileSize + ",downloadSize = " + downloadSize);
      fileName = cr.getString(cr.getColumnIndex("filename"));
      username = cr.getString(cr.getColumnIndex("username"));
      result = cr.getInt(cr.getColumnIndex("result"));
      tmptype = cr.getInt(cr.getColumnIndex("fileType"));
      direction = cr.getInt(cr.getColumnIndex("direction"));
      cr.close();
    }
    // 17 is the code both inserts write for directories; 12 and 18 both give IMAGE, and any
    // unlisted code gives none.
    switch (tmptype) {
      case 17:
        tmphistType = "DIR";
        break;
      case 12:
        tmphistType = "IMAGE";
        break;
      case 13:
        tmphistType = "AUDIO";
        break;
      case 14:
        tmphistType = "VIDEO";
        break;
      case 15:
        tmphistType = "TEXT";
        break;
      case 16:
        tmphistType = "OTHER";
        break;
      case 11:
        tmphistType = "APK";
        break;
      case 18:
        tmphistType = "IMAGE";
        break;
      case 19:
        tmphistType = "MOPOAPK";
        break;
      default:
        tmphistType = "none";
        break;
    }
    switch (stageCode) {
      case 1:
        stage = "SEND_START";
        break;
      case 2:
        // 0 is the direction insertSendRecord writes, and 1 is the one addRecvTask writes.
        if (direction == 0) {
          stage = "SEND_RET";
        } else if (direction == 1) {
          stage = "RECV_RET";
        } else {
          stage = "error";
        }
        break;
      case 3:
        stage = "RECV_START";
        break;
      default:
        stage = "error";
        break;
    }
    paramsMap.put("fileType", tmphistType);
    paramsMap.put("fileName", fileName);
    paramsMap.put("fileSize", fileSize);
    // The peer user name goes out under the key con_hstype.
    paramsMap.put("con_hstype", username);
    paramsMap.put("downloadSize", downloadSize);
    paramsMap.put("errormsg", errormsg);
    // ret carries the row result: 0 while running, 1 on success and 2 on failure, as finishTask
    // writes them.
    paramsMap.put("ret", "" + result);
    paramsMap.put("status", stage);
    AppUtils.recordAnalytics(paramsMap, "flashShareFile");
  }

  /**
   * Lazily creates the shared manager on first call.
   */
  public static TransferManager getInstance() {
    if (instance == null) {
      instance = new TransferManager();
    }
    return instance;
  }

  public final File getFile(String serial) {
    // Guarded because putFile runs on SendFileThread, while getFile, isShared and stopSendTask may
    // be called from other threads.
    synchronized (fileMap) {
      return fileMap.get(serial);
    }
  }

  /** True when the file is registered under a serial for sending. */
  public final boolean isShared(File file) {
    synchronized (fileMap) {
      return fileMap.containsValue(file);
    }
  }

  /** 停止之前异常结束未完成的任务 */
  public final void stopUnfinishedTasks() {
    // Rows still at result 0 never reached finishTask. stopRecvTask always marks such a row
    // failed, while stopSendTask does so only when FileServer's cancelTask returns false.
    String projection[] = {"_id", "serial", "username", "direction", "result", "filename",
        "filepath", "downloadSize", "filesize"};
    String selectionArgs[] = {"0"};
    Cursor cr = FlashShareApplication.getContext().getContentResolver().query(HistUri.HIST_URI,
        projection, "result=?", selectionArgs, null);
    if (cr != null) {
      while (cr.moveToNext()) {
        int direction = cr.getInt(cr.getColumnIndex("direction"));
        String serial = cr.getString(cr.getColumnIndex("serial"));
        // Direction 1 is a receive; 0 and any other value go to stopSendTask.
        if (direction == 1) {
          stopRecvTask(serial);
        } else {
          stopSendTask(serial);
        }
      }
      cr.close();
    }
  }

  /**
   * Returns at once. The send runs on SendFileThread, and its history row appears once sendFile
   * returns, marked failed when the offer could not be sent. A missing file is only logged and
   * shows no toast.
   */
  public final void addSendTask(IPMComEvent event, String filePath) {
    File file = new File(filePath);
    if (!file.exists()) {
      Logger.log("addSendTask exception " + filePath + " no find !!!");
    } else {
      // Taken before the thread starts, so the history row, fileMap and ipAddresses all use this
      // one serial.
      String serial = IPMsg.getInstance(null).getSerial();
      new SendFileThread(this, event, file, serial).start();

      // The toast name follows the same rules as insertSendRecord, and the toast appears before
      // the send result is known.
      String fileName = file.getName();
      if (FileUtils.isApkFile(file)) {
        String label = FileUtils.getApkLabel(file.getAbsolutePath());
        if (label != null) {
          fileName = label + ".apk";
        }
      }

      if (fileName.equals("base.apk")) {
        fileName = AppUtils.getApkDisplayName(file);
      }
      // The {0} placeholder in the string resource receives the display name.
      String str = FlashShareApplication.getContext().getResources().getString(R.string.str_file_send);
      Toast.makeText(FlashShareApplication.getContext(), str.replace("{0}", fileName),
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Keeps the sender address for cancel notices, inserts a direction 1 row, then registers the
   * receive, whose finish updates that row. The sizes stay 0 until updateProgress writes them.
   */
  public final void addRecvTask(RecvFileInfo recvFileInfo) {
    String serial = recvFileInfo.getSerial();
    // Stored first so that stopRecvTask can notify the sender whenever RecvFile cannot cancel the
    // task.
    ipAddresses.put(serial, recvFileInfo.getPack().getFromHost());
    List<FileMsgInfo> fileInfos = recvFileInfo.getPack().getFileMsgInfo();
    // Only the first file entry decides the type; with no entries the type defaults to 1, which
    // falls through to the name-based type.
    String type = "1";
    if (fileInfos != null && fileInfos.size() > 0) {
      type = fileInfos.get(0).getFileType();
    }
    String from = recvFileInfo.getFrom();
    String fileName = recvFileInfo.getFileName();
    String saveFilePath = recvFileInfo.getSaveFilePath();
    ContentValues values = new ContentValues();
    values.put("username", from);
    values.put("serial", serial);
    values.put("direction", 1);
    values.put("result", 0);
    values.put("tmpfilename", "");
    values.put("filename", fileName);
    values.put("filepath", saveFilePath);
    values.put("downloadSize", 0);
    values.put("filesize", 0);
    int fileType;
    // "2" marks a directory
    if (type.equals("2")) {
      // 17 is the code that reportUploadLog labels DIR.
      fileType = 17;
    } else {
      fileType = FileUtils.getFileType(fileName);
    }
    values.put("fileType", fileType);
    // The insert must come before reportUploadLog, which reads this row back by serial.
    FlashShareApplication.getContext().getContentResolver().insert(HistUri.HIST_URI, values);
    reportUploadLog(serial, 3);
    RecvFile.getInstance().addTask(recvFileInfo);
  }

  public final void putFile(String serial, File file) {
    Logger.log(serial);
    synchronized (fileMap) {
      fileMap.put(serial, file);
    }
  }

  /**
   * Called from SendFileThread after sendFile returns. Writes a direction 0 row with result 0 and
   * zero sizes.
   */
  public final void insertSendRecord(String serial, String username, File file) {
    // For an APK with a readable label, the name becomes the label plus .apk, so a label Notes
    // gives Notes.apk. A name still equal to base.apk is then replaced by
    // AppUtils.getApkDisplayName.
    String fileName = file.getName();
    if (FileUtils.isApkFile(file)) {
      String label = FileUtils.getApkLabel(file.getAbsolutePath());
      if (label != null) {
        fileName = label + ".apk";
      }
    }

    if (fileName.equals("base.apk")) {
      fileName = AppUtils.getApkDisplayName(file);
    }

    ContentValues values = new ContentValues();
    values.put("username", username);
    values.put("serial", serial);
    values.put("direction", 0);
    values.put("result", 0);
    values.put("filename", fileName);
    values.put("tmpfilename", "");
    values.put("filepath", file.getAbsolutePath());
    values.put("downloadSize", 0);
    values.put("filesize", 0);

    int fileType;
    // Directories are detected on the file itself and get 17, the DIR code; files are typed from
    // the display name.
    if (file.isDirectory()) {
      fileType = 17;
    } else {
      fileType = FileUtils.getFileType(fileName);
    }
    values.put("fileType", fileType);

    FlashShareApplication.getContext().getContentResolver().insert(HistUri.HIST_URI, values);
    // Runs after the insert, so the analytics read finds the new row.
    reportUploadLog(serial, 1);
  }

  /**
   * Static and keyed only by serial, so it needs no instance; every row with that serial is
   * updated.
   */
  public static void updateTmpFileName(String serial, String fileName) {
    ContentValues values = new ContentValues();
    values.put("tmpfilename", fileName);
    String selection = "serial=?";
    String[] selectionArgs = {serial};
    FlashShareApplication.getContext().getContentResolver().update(HistUri.HIST_URI, values,
        selection, selectionArgs);
  }

  /**
   * Writes both sizes in one update; these are the values reportUploadLog formats at the finish.
   */
  public static void updateProgress(String serial, long fileSize, long downloadSize) {
    ContentValues values = new ContentValues();
    values.put("downloadSize", downloadSize);
    values.put("filesize", fileSize);
    String selection = "serial=?";
    String[] selectionArgs = {serial};
    FlashShareApplication.getContext().getContentResolver().update(HistUri.HIST_URI, values,
        selection, selectionArgs);
  }

  public final void finishTask(String serial, boolean success, String errorMsg) {
    // An empty tmpPath leaves filepath unchanged.
    finishTask(serial, success, "", errorMsg);
  }

  public final void finishTask(String serial, boolean success, String tmpPath, String errorMsg) {
    // Starts at 2, the failure code, and becomes 1 on success; 0 is the insert-time value that
    // countUnfinishedTasks and stopUnfinishedTasks look for.
    int result = 2;
    if (success) {
      result = 1;
    }
    ContentValues values = new ContentValues();
    values.put("result", result);
    // A non-empty tmpPath replaces the row's filepath.
    if (!TextUtils.isEmpty(tmpPath)) {
      values.put("filepath", tmpPath);
    }
    FlashShareApplication.getContext().getContentResolver().update(HistUri.HIST_URI, values,
        "serial=?", new String[] {serial});

    // Once the address is dropped, a later stop for this serial sends no cancel notice.
    if (ipAddresses != null) {
      ipAddresses.remove(serial);
    }

    // Set before reporting, because reportUploadLog reads this field.
    errormsg = errorMsg;
    reportUploadLog(serial, 2);

    if (!success) {
      // Posted to the main looper because finishTask also runs on SendFileThread. The same toast
      // is shown when a receive fails.
      handler.post(new SendFailedToast(this));
    }
  }

  /**
   * Bound to the main looper, whichever thread makes the manager.
   */
  private Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Counts rows still at result 0, and returns 0 when the query gives no cursor.
   */
  public static int countUnfinishedTasks() {
    String[] projection = {"_id", "serial", "username", "direction", "result", "filename",
        "filepath", "downloadSize", "filesize"};
    String selection = "result=?";
    String[] selectionArgs = {"0"};
    Cursor cursor = FlashShareApplication.getContext().getContentResolver().query(HistUri.HIST_URI,
        projection, selection, selectionArgs, null);
    int tasks = 0;
    if (cursor != null) {
      tasks = cursor.getCount();
      cursor.close();
    }
    return tasks;
  }

  /** 取消发送文件, 通知对方取消接收文件 */
  public final void stopSendTask(String serial) {
    Logger.log("stopSendTask, serial:" + serial);
    // 取消发送文件
    if (!FileServer.init(null, null).cancelTask(serial)) {
      InetAddress addr = ipAddresses.get(serial);
      if (addr != null) {
        FileShareHandler.getInstance().startCancelThread(addr, serial);
      }
      finishTask(serial, false, "stopSendTask");
    }
    // The file is unregistered either way, so isShared and getFile stop seeing it.
    synchronized (fileMap) {
      fileMap.remove(serial);
    }
  }

  /** 取消接收文件, 通知对方取消发送文件 */
  public final void stopRecvTask(String serial) {
    Logger.log("stopRecvTask, serial:" + serial);
    // The peer is notified only when RecvFile returns false, but the row is marked failed in both
    // cases.
    if (!RecvFile.getInstance().cancelTask(serial)) {
      InetAddress addr = ipAddresses.get(serial);
      if (addr != null) {
        FileShareHandler.getInstance().startCancelThread(addr, serial);
      }
    }
    finishTask(serial, false, "stopRecvTask");
  }
}

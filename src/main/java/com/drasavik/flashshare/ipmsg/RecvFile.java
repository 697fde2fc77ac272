/*
 * Singleton that works off accepted receive tasks one after another. start creates a HandlerThread
 * and a FileReceiveHandler on its looper, and it must run before addTask or cancelTask, since
 * handler and thread stay null until then. addTask records the task by serial and posts message 0
 * carrying it; cancelTask either stops the task running now or removes its pending message.
 */
package com.drasavik.flashshare.ipmsg;

import android.os.HandlerThread;

import java.util.HashMap;

/**
 * The receive worker: accepted offers are fetched one at a time by a FileReceiveHandler on its
 * own looper thread.
 */
public final class RecvFile {
   private static RecvFile instance = null;

   /**
    * Set by stop and read on the handler's thread, hence volatile; start clears it for the next
    * run.
    */
   volatile boolean cancelled = false;
   /**
    * Keyed by serial and guarded by its own monitor, because addTask and cancelTask can run on
    * different threads.
    */
   final HashMap<String, RecvFileInfo> tasks = new HashMap<String, RecvFileInfo>();
   private HandlerThread thread = null;
   private FileReceiveHandler handler = null;

   public static synchronized RecvFile getInstance() {
      if(instance == null) {
         instance = new RecvFile();
      }
      return instance;
   }

   public final void start() {
      this.cancelled = false;
      this.thread = new HandlerThread("RecvFile");
      this.thread.start();
      this.handler = new FileReceiveHandler(this, this.thread.getLooper());
   }

   /**
    * Stops the task being fetched and drops the queued ones.
    */
   public final void stop() {
      this.cancelled = true;
      // Quitting the looper drops the messages still pending, so queued tasks never run; handler
      // keeps pointing at the old looper until the next start.
      this.thread.quit();
      synchronized (this.tasks) {
         this.tasks.clear();
      }
   }

   public final void addTask(RecvFileInfo info) {
      synchronized (this.tasks) {
         this.tasks.put(info.taskId, info);
      }
      // The message object is info itself, which lets removeMessages(0, info) in cancelTask find
      // it.
      this.handler.obtainMessage(0, info).sendToTarget();
   }

   /**
    * False when no task has this serial.
    */
   public final boolean cancelTask(String serial) {
      RecvFileInfo info;
      synchronized (this.tasks) {
         info = this.tasks.remove(serial);
      }
      if(info == null) {
         return false;
      }
      // If the handler is working on this serial, the running task is stopped; if the task is
      // still queued, its message is removed by matching the object.
      if(serial.equals(this.handler.getTaskId())) {
         this.handler.stop();
      } else {
         this.handler.removeMessages(0, info);
      }
      return true;
   }

   public static class RecvFileInfo {
      String taskId;
      IPMPack msg;
      String nickName;
      String hostName;
      String fileName;
      String saveDir;

      public RecvFileInfo(String serial, IPMPack pack, String nickName, String hostName, String fileName, String saveDir) {
         this.taskId = serial;
         this.msg = pack;
         this.nickName = nickName;
         this.hostName = hostName;
         this.fileName = fileName;
         this.saveDir = saveDir;
      }

      public final String getSerial() {
         return this.taskId;
      }

      public final IPMPack getPack() {
         return this.msg;
      }

      public final String getFrom() {
         return this.msg.getUser();
      }

      public final String getFileName() {
         // A null or empty name falls back to the first offered file's name.
         if(this.fileName != null && !this.fileName.equals("")) {
            return this.fileName;
         }
         return this.msg.getFileMsgInfo().get(0).getName();
      }

      public final String getSaveFilePath() {
         return this.saveDir;
      }
   }
}

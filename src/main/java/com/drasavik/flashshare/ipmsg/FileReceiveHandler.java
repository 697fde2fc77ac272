/*
 * Receives files announced by a peer, running each task on the Looper thread behind this Handler.
 * handleMessage with what 0 copies the task details from a RecvFile.RecvFileInfo and prepares the
 * save directory. It then calls receiveFile and finally removes the task id from the shared
 * recvFile.tasks map. receiveFile sends command -1 and folder entries to FileShareHandler over a
 * socket on port 9999. Other entries send a request packet to the sender's port, and type "1"
 * files are streamed into a temporary file while progress goes to TransferManager. Cancellation is
 * polled through isStopped, which joins the shared RecvFile.cancelled flag with the local stopped
 * flag.
 */
package com.drasavik.flashshare.ipmsg;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drasavik.flashshare.share.FileShareHandler;
import com.drasavik.flashshare.log.Logger;
import com.drasavik.flashshare.transfer.TransferManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class FileReceiveHandler extends Handler {
   /**
    * Expected byte count, parsed from a hex string; the read loop stops once this many bytes have
    * arrived.
    */
   private long fileSize;
   private String saveDir;
   private String taskId;
   private String fileName;
   private IPMPack msg;
   private String nickName;
   private String hostName;
   /**
    * Set by stop() and cleared at the start of every task message, so an earlier stop does not
    * carry over.
    */
   private boolean stopped;
   /**
    * Kept as a field so the finally block can delete the partial file after a cancellation.
    */
   private File tempFile;
   /**
    * Reused for every read, so each chunk written is at most 300 bytes.
    */
   private byte[] buffer = new byte[300];

   /**
    * Reassigned for each connection; every finally block closes whichever socket was opened last.
    */
   private Socket socket;
   /**
    * Shared with the owner: its cancelled flag feeds isStopped and its tasks map is cleaned up
    * after each message.
    */
   final RecvFile recvFile;

   public FileReceiveHandler(RecvFile recvFile, Looper looper) {
      super(looper);
      this.recvFile = recvFile;
   }

   /**
    * Needs msg, taskId, nickName, hostName and a saveDir ending in "/", all of which handleMessage
    * sets before calling this.
    */
   private void receiveFile() {
      OutputStream fout = null;
      // Command -1 means the sender serves the file directly on port 9999
      if(this.msg.getCommand() == -1L) {
         InputStream in = null;
         OutputStream op = null;

         try {
            // Only the first FileMsgInfo is used on this route, at the fixed port 9999.
            this.socket = new Socket(this.msg.getFromHost(), 9999);
            in = this.socket.getInputStream();
            op = this.socket.getOutputStream();
            FileMsgInfo info = this.msg.getFileMsgInfo().get(0);
            FileShareHandler.getInstance();
            // The size is hex text, so "1f4" becomes 500 bytes.
            FileShareHandler.receiveFile(this, in, op, info.getName(), info.getDir(), Long.valueOf(info.getFileSize(), 16).longValue());
         } catch (IOException e) {
            TransferManager.getInstance().finishTask(this.taskId, false, "doRecv IOException 1");
            e.printStackTrace();
         } finally {
            try {
               if(op != null) {
                  op.close();
               }

               if(in != null) {
                  in.close();
               }

               if(this.socket != null) {
                  this.socket.close();
               }
            } catch (IOException e) {
               e.printStackTrace();
            }

         }
      } else {
         // The packet number prefixes every per-file request below.
         String no = this.msg.getNo();
         OutputStream out = null;
         InputStream in = null;

         // Each entry opens its own socket; the finally block closes it before the next entry
         // starts.
         for (FileMsgInfo info : this.msg.getFileMsgInfo()) {
            try {
               if(info.getFileType().equals("2")) {
                  try {
                     this.socket = new Socket(this.msg.getFromHost(), 9999);
                     in = this.socket.getInputStream();
                     out = this.socket.getOutputStream();
                     FileShareHandler.getInstance();
                     FileShareHandler.receiveFolder(this, in, out, no, this.saveDir);
                  } catch (Exception e) {
                     TransferManager.getInstance().finishTask(this.taskId, false, "doRecv Exception");
                     e.printStackTrace();
                  } finally {
                     Logger.log("recv file finally");
                     try {
                        if (out != null) {
                           out.close();
                        }

                        if (in != null) {
                           in.close();
                        }

                        if (this.socket != null) {
                           this.socket.close();
                        }
                     } catch (IOException e) {
                        e.printStackTrace();
                     }
                  }
               } else {
                  IPMPack sMsg = null;
                  if(info.getFileType().equals("1")) {
                     // The request body is "<no>:<fileId>:0:", so no "123" and fileId "4" give
                     // "123:4:0:"; type "1" uses command 96 and other types use 98.
                     sMsg = new IPMPack("1", String.valueOf(System.currentTimeMillis()), this.nickName, this.hostName, 96L, no + ":" + info.getFileId() + ":0:", null);
                  } else {
                     sMsg = new IPMPack("1", String.valueOf(System.currentTimeMillis()), this.nickName, this.hostName, 98L, no + ":" + info.getFileId() + ":0:", null);
                  }

                  Logger.log("port:" + this.msg.getFromPort());
                  // Regular files use the port the sender announced, not 9999.
                  this.socket = new Socket(this.msg.getFromHost(), this.msg.getFromPort());
                  in = this.socket.getInputStream();
                  out = this.socket.getOutputStream();
                  // The request is flushed before any read, since the sender answers it with the
                  // raw bytes.
                  out.write(sMsg.getBytes());
                  out.flush();
                  if(info.getFileType().equals("1")) {
                     int rLength = 0;
                     long allow = 0;
                     int percent = 0;
                     // Data goes to a temporary file that is renamed once complete
                     this.checkInSaveDir(info.getName());
                     this.tempFile = new File(this.saveDir + info.getName() + ".td.cfg");
                     this.fileSize = Long.valueOf(info.getFileSize(), 16).longValue();
                     TransferManager.getInstance();
                     // Reports zero progress so the total size is known before the first chunk.
                     TransferManager.updateProgress(this.taskId, this.fileSize, 0L);
                     if(this.tempFile.exists()) {
                        this.tempFile.delete();
                     }

                     this.tempFile.createNewFile();
                     fout = new FileOutputStream(this.tempFile);

                     // Ends when the expected size is reached, the stream ends or a stop is seen.
                     // A fileSize of 0 skips the loop entirely and counts as complete below.
                     while(allow < this.fileSize && (rLength = in.read(this.buffer)) != -1) {
                        fout.write(this.buffer, 0, rLength);
                        fout.flush();
                        allow += rLength;
                        // Progress is sent only when the whole percent changes: 150 of 500 bytes
                        // gives 30, and further chunks inside 30% send nothing.
                        int newPercent = (int)((double)allow / this.fileSize * 100.0D);
                        if(newPercent != percent) {
                           TransferManager.getInstance();
                           TransferManager.updateProgress(this.taskId, this.fileSize, allow);
                           percent = newPercent;
                           Logger.log("recv file rLength:" + rLength + "  percent " + newPercent);
                        }

                        // Cancellation is checked only after a chunk has been written.
                        if(this.isStopped()) {
                           break;
                        }
                     }

                     Logger.log("recv file complete1");
                     // Success needs the exact byte count; only then is the temp file renamed to
                     // its final name.
                     if(allow == this.fileSize) {
                        this.tempFile.renameTo(new File(this.saveDir + info.getName()));
                        TransferManager.getInstance().finishTask(this.taskId, true, this.saveDir + info.getName(), "recv file complete1");
                     } else if(this.isStopped()) {
                        TransferManager.getInstance().finishTask(this.taskId, false, "isStopped");
                     } else {
                        TransferManager.getInstance().finishTask(this.taskId, false, "allow != fileSize");
                        Logger.log("allow != fileSize, allow:" + allow + " fileSize:" + this.fileSize);
                     }

                     Logger.log("recv file complete2");
                  }
               }
            } catch (IOException e) {
               e.printStackTrace();
               TransferManager.getInstance().finishTask(this.taskId, false, "doRecv IOException 2");
               Logger.log("recv file fail " + e.getMessage());
            } finally {
               Logger.log("recv file finally");
               try {
                  if(out != null) {
                     out.close();
                  }

                  if(in != null) {
                     in.close();
                  }

                  if(this.socket != null) {
                     this.socket.close();
                  }

                  if(fout != null) {
                     // Reset to null so the next entry starts without a stale stream.
                     fout.close();
                     fout = null;
                  }

                  // The partial temp file is removed only when RecvFile was cancelled; a local
                  // stop() leaves it in place.
                  if(this.recvFile.cancelled && this.tempFile != null && this.tempFile.exists()) {
                     this.tempFile.delete();
                  }
               } catch (IOException e) {
                  e.printStackTrace();
               }

            }
         }
      }
   }

   /**
    * Compares canonical paths so that "..", or a name such as "../x", cannot leave the save
    * directory.
    */
   public final void checkInSaveDir(String name) throws IOException {
      String basePath = new File(this.saveDir).getCanonicalPath();
      // A trailing separator keeps a sibling such as "/dl2/f" from matching a base of "/dl".
      if(!basePath.endsWith(File.separator)) {
         basePath = basePath + File.separator;
      }

      String targetPath = new File(this.saveDir + name).getCanonicalPath();
      if(!targetPath.startsWith(basePath)) {
         throw new IOException("invalid file name: " + name);
      }
   }

   public final String getTaskId() {
      return this.taskId;
   }

   public final String getSaveDir() {
      return this.saveDir;
   }

   /**
    * True once either the owner cancelled or stop() was called on this handler.
    */
   public final boolean isStopped() {
      return this.recvFile.cancelled || this.stopped;
   }

   public final void stop() {
      this.stopped = true;
   }

   @Override
   public final void handleMessage(Message msg) {
      // Only what 0 is handled; any other message is ignored.
      if(msg.what == 0) {
         this.stopped = false;
         RecvFile.RecvFileInfo info = (RecvFile.RecvFileInfo)msg.obj;
         this.taskId = info.taskId;
         this.msg = info.msg;
         this.nickName = info.nickName;
         this.hostName = info.hostName;
         this.fileName = info.fileName;
         this.saveDir = info.saveDir;
         // A null or empty file list skips the transfer, but the task is still removed below.
         if(this.msg.getFileMsgInfo() != null && this.msg.getFileMsgInfo().size() > 0) {
            // Paths are built by string concatenation, so the directory must end with "/".
            if(!this.saveDir.endsWith("/")) {
               this.saveDir = this.saveDir + "/";
            }

            File dir = new File(this.saveDir);
            if(!dir.exists()) {
               dir.mkdirs();
            }

            this.receiveFile();
         }

         // Locks the shared map while removing this task id.
         synchronized(this.recvFile.tasks) {
            this.recvFile.tasks.remove(info.taskId);
         }
      }

   }
}

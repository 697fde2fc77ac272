/*
 * Immutable value for one offered file, built by parse from the colon-separated text of a file
 * offer and written back in the same form by toString. No field may contain ':', since a colon
 * inside a field would shift every field after it.
 */
package com.drasavik.flashshare.ipmsg;

import java.io.Serializable;

/**
 * One offered file. The size is hexadecimal; the type is "1" for a file and "2" for a folder. On
 * the wire it is "id:name:size:type:dir:".
 */
public final class FileMsgInfo implements Serializable {
   private final String fileId;
   private final String name;
   private final String fileSize;
   private final String fileType;
   private final String dir;

   public FileMsgInfo(String fileId, String name, String fileSize, String fileType, String dir) {
      this.fileId = fileId;
      this.name = name;
      this.fileSize = fileSize;
      this.fileType = fileType;
      this.dir = dir;
   }

   static FileMsgInfo parse(String text) {
      // Limit -1 keeps trailing empty strings, so "7:a.txt:1f:1::" still splits into five leading
      // parts with an empty dir, while "7:a.txt" yields two parts and parse returns null.
      String[] parts = text.split(":", -1);
      if(parts.length < 5) {
         return null;
      }
      return new FileMsgInfo(parts[0], parts[1], parts[2], parts[3], parts[4]);
   }

   public final String getFileId() {
      return this.fileId;
   }

   public final String getName() {
      return this.name;
   }

   public final String getFileSize() {
      return this.fileSize;
   }

   public final String getFileType() {
      return this.fileType;
   }

   public final String getDir() {
      return this.dir;
   }

   @Override
   public final String toString() {
      // The trailing colon gives the extra empty part that parse's split ignores.
      return this.fileId + ":" + this.name + ":" + this.fileSize + ":" + this.fileType + ":" + this.dir + ":";
   }
}

/*
 * One package entry in the version check, holding a package name, version number, download URL,
 * file size and MD5. It implements Serializable.
 */
package com.ralnotor.base.base.md;

import com.ralnotor.network.annotation.JSONField;

import java.io.Serializable;

public class MdItem implements Serializable {

    public String getPackname() {
        return packname;
    }

    public int getFile_version() {
        return file_version;
    }

    public String getUrl() {
        return url;
    }

    public long getFilesize() {
        return filesize;
    }

    public String getMd5() {
        return md5;
    }

    public void setPackname(String packname) {
        this.packname = packname;
    }

    public void setFile_version(int file_version) {
        this.file_version = file_version;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * Fields start as empty strings and zero, so an item built locally and never set serializes
     * with those values rather than with nulls.
     */
    @JSONField(descreption = "包名")
    private String packname = "";

    @JSONField(descreption = "版本号")
    private int file_version = 0;

    @JSONField(descreption = "下载链接")
    private String url = "";

    /**
     * Held as a long, while the version number is an int.
     */
    @JSONField(descreption = "文件大小")
    private long filesize = 0;

    @JSONField(descreption = "文件md5")
    private String md5 = "";
}

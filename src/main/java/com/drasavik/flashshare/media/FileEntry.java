/*
 * Holds the fields of one listed item, whether an installed app, a media file or a directory,
 * which the scanner fills through setters and callers read back through getters. No field is
 * checked or derived here, and each getter returns exactly what was last set.
 */
package com.drasavik.flashshare.media;

import android.graphics.drawable.Drawable;

import java.util.Date;

public final class FileEntry
{
  private String name = null;
  private String path = null;
  private String sizeText = null;
  private String versionName;
  private Drawable icon = null;

  private String parentPath;
  private Date modified;
  /**
   * size, fileType, mediaId and versionCode start at -1, so an entry that never had them set can
   * be told apart from one set to zero.
   */
  private long size = -1L;
  private int fileType = -1;
  private int sortOrder;
  /**
   * mediaId carries different values by source: the launcher list index for apps, album_id for
   * audio, and the MediaStore row _id for images and videos.
   */
  private int mediaId = -1;
  private int sourceType;
  /**
   * packageName holds the package name for apps but also carries the artist of audio entries and
   * the formatted duration of videos.
   */
  private String packageName = null;
  private boolean checked = false;
  private int versionCode = -1;
  private boolean dirty = false;
  private boolean ready = false;

  public Drawable getIcon()
  {
	return this.icon;
  }

  public void setFileType(int fileType)
  {
	this.fileType = fileType;
  }

  public void setSize(long size)
  {
	this.size = size;
  }

  public void setIcon(Drawable icon)
  {
	this.icon = icon;
  }

  public void setName(String name)
  {
	this.name = name;
  }

  public void setModified(Date modified)
  {
	this.modified = modified;
  }

  public String getName()
  {
	return this.name;
  }

  public void setSortOrder(int sortOrder)
  {
	this.sortOrder = sortOrder;
  }

  public void setPath(String path)
  {
	this.path = path;
  }

  public String getPath()
  {
	return this.path;
  }

  public void setMediaId(int mediaId)
  {
	this.mediaId = mediaId;
  }

  public void setSizeText(String sizeText)
  {
	this.sizeText = sizeText;
  }

  public String getSizeText()
  {
	return this.sizeText;
  }

  public void setSourceType(int sourceType)
  {
	this.sourceType = sourceType;
  }

  public void setPackageName(String packageName)
  {
	this.packageName = packageName;
  }

  public int getFileType()
  {
	return this.fileType;
  }

  public void setVersionCode(int versionCode)
  {
	this.versionCode = versionCode;
  }

  public void setVersionName(String versionName)
  {
	this.versionName = versionName;
  }

  public int getSortOrder()
  {
	return this.sortOrder;
  }

  public void setParentPath(String parentPath)
  {
	this.parentPath = parentPath;
  }

  public int getMediaId()
  {
	return this.mediaId;
  }

  public String getPackageName()
  {
	return this.packageName;
  }

  public long getSize()
  {
	return this.size;
  }

  public Date getModified()
  {
	return this.modified;
  }
}

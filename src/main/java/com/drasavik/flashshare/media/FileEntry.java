package com.drasavik.flashshare.media;

import android.graphics.drawable.Drawable;

import java.util.Date;

/**
 * Holds one scan result row. The meaning of some fields depends on which MediaScanner scan filled
 * them.
 */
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
   * A value of -1 in size, fileType, mediaId or versionCode marks a field that was never set.
   */
  private long size = -1L;
  private int fileType = -1;
  private int sortOrder;
  private int mediaId = -1;
  private int sourceType;
  /**
   * Besides app packages, scanAudio stores the artist here and scanVideos stores the formatted
   * duration.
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

  public void setFileType(int paramInt)
  {
	this.fileType = paramInt;
  }

  public void setSize(long paramLong)
  {
	this.size = paramLong;
  }

  public void setIcon(Drawable paramDrawable)
  {
	this.icon = paramDrawable;
  }

  public void setName(String paramString)
  {
	this.name = paramString;
  }

  public void setModified(Date paramDate)
  {
	this.modified = paramDate;
  }

  public String getName()
  {
	return this.name;
  }

  public void setSortOrder(int paramInt)
  {
	this.sortOrder = paramInt;
  }

  public void setPath(String paramString)
  {
	this.path = paramString;
  }

  public String getPath()
  {
	return this.path;
  }

  public void setMediaId(int paramInt)
  {
	this.mediaId = paramInt;
  }

  public void setSizeText(String paramString)
  {
	this.sizeText = paramString;
  }

  public String getSizeText()
  {
	return this.sizeText;
  }

  public void setSourceType(int paramInt)
  {
	this.sourceType = paramInt;
  }

  public void setPackageName(String paramString)
  {
	this.packageName = paramString;
  }

  public int getFileType()
  {
	return this.fileType;
  }

  public void setVersionCode(int paramInt)
  {
	this.versionCode = paramInt;
  }

  public void setVersionName(String paramString)
  {
	this.versionName = paramString;
  }

  public int getSortOrder()
  {
	return this.sortOrder;
  }

  public void setParentPath(String paramString)
  {
	this.parentPath = paramString;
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

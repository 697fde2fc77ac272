/*
 * Serves and consumes a length-prefixed binary protocol for sharing apps, single files and folder
 * trees between peers. handleRequest is the serving side: it dispatches on the first byte of a
 * request, and the rest of the string is the payload, usually ending in an "ff:ff:" marker. The
 * static receiveFile and receiveFolder methods are the requesting side. They write request byte 2
 * or 3, stream the reply into ".td.cfg" temporary files that are renamed once complete, and report
 * progress and outcome to TransferManager under the receiver's task id. handleAppListResponse and
 * handleFileListResponse decode list replies for callbacks that must be registered first. All
 * integers on the wire are big-endian: two bytes for counts and lengths, four for icon sizes.
 */
package com.drasavik.flashshare.share;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.drasavik.flashshare.FlashShareApplication;
import com.drasavik.flashshare.ipmsg.FileReceiveHandler;
import com.drasavik.flashshare.ipmsg.IPMAddress;
import com.drasavik.flashshare.log.Logger;
import com.drasavik.flashshare.media.FileEntry;
import com.drasavik.flashshare.media.MediaScanner;
import com.drasavik.flashshare.transfer.TransferManager;
import com.drasavik.flashshare.transfer2.ConnectionHandler;
import com.drasavik.flashshare.util.BitmapUtils;
import com.drasavik.flashshare.util.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Single shared instance, created lazily by getInstance on its first call; it holds the listener
 * and the callbacks that the instance methods use.
 */
public final class FileShareHandler implements RequestHandler {
	private static FileShareHandler instance;
	private TransferListener listener = null;
	/**
	 * Captured once at construction; only the folder branch of handleRequest goes through this
	 * field, while the other paths call TransferManager.getInstance() directly.
	 */
	private TransferManager fileCache = TransferManager.getInstance();
	/**
	 * Both callbacks are invoked without a null check, so each must be set through its setter
	 * before a non-empty response reaches its handler.
	 */
	AppListListener appListCallback;
	AppListListener fileListCallback;
	
	// Reads exactly length bytes; returns -1 if the stream ends first, 0 otherwise.
	private static int readFully(InputStream in, byte[] b, int length) throws IOException {
		int off = 0;
		int len = length;
		int rLen = -1;
		
		// Each read asks only for the space still free in b. For length 10, a first read returning
		// 4 moves off to 4 and len to 6. Bytes read before the end of the stream are still
		// reported as -1.
		while (off < length) {
			rLen = in.read(b, off, len);
			if (rLen == -1) return rLen;
			off += rLen;
			len -= rLen;
		}
		
		return 0;
	}
		
	/**
	 * Decodes an unsigned 16-bit big-endian value in the range 0 to 65535. Masking with 0xFF stops
	 * Java sign extension, so the bytes 0x01, 0x2C give 300 rather than a negative number.
	 */
	private static int readShort(byte[] a, int offset) {    
        return (a[offset] & 0xFF ) << 8 | (a[offset+1] & 0xFF );
	}

	public final static FileShareHandler getInstance() {
		if (instance == null) {
			instance = new FileShareHandler();
		}
		
		return instance;
	}
	
	/**
	 * Keeps the text after the last slash, so "dir/sub/a.txt" gives "a.txt". A name without a
	 * slash is returned as is, and a trailing slash gives an empty string.
	 */
	private static String getFileName(String fileName){
		int pos = fileName.lastIndexOf("/");
		if (pos != -1)
			return fileName.substring(pos+1);
		else 
			return fileName;
	}
	
	/**
	 * Decodes the reply to request 1 as built in handleRequest: a count, then for each app a path,
	 * a name and a hex size string, each with a two-byte length, then a four-byte icon length and
	 * that many PNG bytes.
	 */
	void handleAppListResponse(byte[] resp) {
		List<AppInfo> entries = new ArrayList<AppInfo>();
		
		// An empty reply produces no callback at all.
		if (resp.length > 0) {
			int count = readShort(resp, 0);
			int offset = 2;
			
			for (int n = 0; n < count; n++) {
				// If the data runs out before count entries, the method returns without calling
				// the callback, and the entries parsed so far are dropped.
				if (offset >= resp.length) return;
				
				AppInfo entry = new AppInfo();
				int len = readShort(resp, offset);
				offset += 2;
				entry.path = new String(resp, offset, len);
				offset += len;
				
				len = readShort(resp, offset);
				offset += 2;
				entry.name = new String(resp, offset, len);
				offset += len;
				
				len = readShort(resp, offset);
				offset += 2;
				entry.size = new String(resp, offset, len);
				offset += len;
				
				int iconLen = (resp[offset] & 0xFF) << 24 | (resp[offset+1] & 0xFF) << 16 
						| (resp[offset+2] & 0xFF) << 8 | resp[offset+3] & 0xFF;
				offset += 4;
				
				// A zero length is what the sender writes when an app has no icon.
				if (iconLen == 0) {
					entry.iconPath = null;
				} else if (iconLen > 0) {
					// store the received icon in the image cache
					String cacheDir = Environment.getExternalStorageDirectory().getPath() + File.separator 
							+ "FlaShare/.img_cache";
					File dir = new File(cacheDir);
					if (!dir.exists()) {
						dir.mkdir();
					}
					
					// The icon file is named from the decimal digits of the current offset
					// followed by the icon length. With offset 120 and length 3456 the name is
					// "1203456.png".
					String iconName = "" + offset + iconLen + ".png";
					String iconPath = Environment.getExternalStorageDirectory().getPath() + "/FlaShare/.img_cache/" + iconName;
					File iconFile = new File(iconPath);
					FileOutputStream fos = null;
					
					try {
						if (!iconFile.exists()) {
							iconFile.createNewFile();
						}
						fos = new FileOutputStream(iconFile);
						fos.write(resp, offset, iconLen);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					
					entry.iconPath = cacheDir + File.separator + iconName;
				} else {
					Logger.log("handlegGetAppListMsgResp, bad len:" + String.valueOf(iconLen));
				}
				
				// Skips past the icon bytes so that offset points at the next entry's path length.
				offset += iconLen;
				entries.add(entry);
			}
			
			// The status passed is always 0 on this path.
			appListCallback.onAppListResult(0, entries);
		}
	}
	
	/**
	 * Decodes the reply to request 5, which encodeEntries writes as name, hex total size and hex
	 * item count per category. It stores them in the name, size and count fields and hands them to
	 * fileListCallback, with the same empty-input and truncation behavior as
	 * handleAppListResponse.
	 */
	void handleFileListResponse(byte[] resp) {
		List<AppInfo> entries = new ArrayList<AppInfo>();
		
		if (resp.length > 0) {
			int count = readShort(resp, 0);
			int offset = 2;
			
			for (int n = 0; n < count; n++) {
				if (offset >= resp.length) return;
				
				AppInfo entry = new AppInfo();
				int len = readShort(resp, offset);
				offset += 2;
				entry.name = new String(resp, offset, len);
				offset += len;
				
				len = readShort(resp, offset);
				offset += 2;
				entry.size = new String(resp, offset, len);
				offset += len;
				
				len = readShort(resp, offset);
				offset += 2;
				entry.count = new String(resp, offset, len);
				offset += len;
				
				entries.add(entry);
			}
			
			fileListCallback.onAppListResult(0, entries);
		}
	}
	
	/**
	 * Recursively streams a directory tree. Each directory record is a two-byte record length,
	 * then a two-byte path length, the relative path and the flag "0". Each file record adds,
	 * after the flag "1", a two-byte length and a decimal size string, and is followed directly by
	 * the raw file bytes.
	 */
	private void transmitFolder(ConnectionHandler connection, OutputStream os, File rootFile) throws IOException {
		// The serial and base directory must have been stored on the connection beforehand;
		// handleRequest does this with setFolderInfo before the first call.
		String serial = connection.getFolderSerial();
		String baseDir = connection.getFolderBaseDir();	
		byte[] buff = new byte[4096];
		int rLength;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		if (rootFile.isDirectory()) {
			// Relative paths strip the base directory and all spaces. With base "/sdcard/Share/",
			// "/sdcard/Share/My Pics/a.jpg" becomes "MyPics/a.jpg", and receiveFolder then creates
			// it under that space-free name.
			String file = rootFile.getAbsolutePath().replace(baseDir, "").replace(" ", "");
			Logger.log("transmitFolder, file:" + file);
			baos.write(toShortBytes(file.getBytes().length));
			baos.write(file.getBytes());
			baos.write("0".getBytes());
			
			// The outer length covers the inner length field, the path and the flag, so the
			// receiver can read the whole header in one call.
			os.write(toShortBytes(baos.size()));
			os.write(baos.toByteArray());
			os.flush();
		}
		
		for (File separFile : rootFile.listFiles()) {
			StringBuilder sb = new StringBuilder();
			
			if (separFile.isDirectory() == false) {
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				InputStream fis = new FileInputStream(separFile);			
				String rPath = separFile.getAbsolutePath().replace(baseDir, "").replace(" ", "");
							
				bao.write(toShortBytes(rPath.getBytes().length));
				bao.write(rPath.getBytes() );
				bao.write("1".getBytes());
				String fileSize = String.valueOf(separFile.length());
				bao.write(toShortBytes(fileSize.getBytes().length));
				bao.write(fileSize.getBytes());
				os.write(toShortBytes(bao.toByteArray().length));
				os.write(bao.toByteArray());
				
				TransferManager.getInstance().updateTmpFileName(serial, getFileName(rPath));
				
				long fLength = separFile.length();
				long sLength = 0;
				int percent = 0;
				// Progress is reported only when the integer percent changes. A 1,000,000-byte
				// file read in 4096-byte chunks therefore produces at most about 100 updates
				// instead of about 245.
				int preLength = percent;
				
				while((rLength = fis.read(buff)) != -1) {
					os.write(buff, 0, rLength);
					os.flush();
					sLength += rLength;
					percent = (int)(sLength / (double)fLength * 100);
					if(preLength != percent) {
						TransferManager.getInstance().updateProgress(serial, fLength, sLength);
						preLength = percent;
					}
					
					if (connection.isCancelled()) break;
				}
				
				os.flush();
				fis.close();
			} else {
				transmitFolder(connection, os, separFile);
			}
			
			if (connection.isCancelled()) break;
		}
	}
	
	/**
	 * Requests a folder by serial and rebuilds it under rootPath. It reads records until the
	 * sender closes the stream, and each record is either a subdirectory to create or a file whose
	 * exact byte count follows its header.
	 */
	public static void receiveFolder(FileReceiveHandler receiver, InputStream is, OutputStream os, 
			String serial, String rootPath) {
		byte[] header = new byte[2];
		int rLength = 0;
		int percent = 0;
		int preLength = percent;
		int succCount = 0;
		
		Logger.log("getFilefolder...");
		File fileBatch = null;
		String tid = receiver.getTaskId();
		OutputStream fosBatch = null;	
		
		try {
			// The request is the byte 3, then "serial,userName", then the "ff:ff:" marker.
			// handleRequest splits it at the first comma and strips the marker.
			os.write(3);
			os.write(String.format("%s,%s", serial, Prefs.getUserName()).getBytes());
			os.write("ff:ff:".getBytes());
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
			TransferManager.getInstance().finishTask(tid, false, "getFilefolder IOException 1");
			Logger.log(e.getMessage());
			return;
		}
		
		try {
			fileBatch = new File(rootPath);
			fileBatch.mkdir();
			TransferManager.getInstance().updateProgress(tid, 0, 0);
			
			while (readFully(is, header, 2) != -1) {
				int len = readShort(header, 0);
				byte[] fileinfoBytes = new byte[len];			
				
				if (readFully(is, fileinfoBytes, fileinfoBytes.length) == -1) {
					throw new IOException("The peer is closed!");
				}
								
				int offset = 0;
				len = readShort(fileinfoBytes, offset);
				offset += 2;
				String recvFilePath = new String(fileinfoBytes, offset, len);
				receiver.checkInSaveDir(recvFilePath);
				offset += len;			
				String flag = new String(fileinfoBytes, offset, 1);
				offset += 1;
				String recvFileSize = null;
				if (flag.equals("1")) {
					len =  readShort(fileinfoBytes, offset);
					offset += 2;
					recvFileSize = new String(fileinfoBytes, offset, len);
				}
				
				// Directory records also count as successes, so a folder holding only empty
				// subdirectories still finishes as a success.
				if (flag.equals("0")) {
					// create sub directory
					fileBatch = new File(rootPath + "/" + recvFilePath);
					fileBatch.mkdir();
					succCount++;
					continue;
				} 					
				
				TransferManager.getInstance().updateTmpFileName(tid, getFileName(recvFilePath));
				
				Logger.log("getFilefolder, file:" + recvFilePath);
				// Data goes to a ".td.cfg" file first; it gets the real name only after all bytes
				// have arrived and the task is not stopped.
				fileBatch = new File(rootPath + "/" + recvFilePath + ".td.cfg");
				if(fileBatch.exists()) {
					fileBatch.delete();
				}
				fileBatch.createNewFile();
				
				fosBatch = new FileOutputStream(fileBatch);				
				long fileSize = Long.valueOf(recvFileSize);
				long fLength = fileSize;
				long allow = 0;
				
				// A fresh buffer for each file is needed because the loop shrinks it to the
				// remaining size. A 10000-byte file is read as 4096, 4096 and then at most 1808
				// bytes, so the next record's header is never read into file data.
				byte[] buff = new byte[4096];
				do {
					if (fLength < 4096) { /*能够保证字节数组buff不溢出 不空洞，又能把文件最后一部分读完*/
						buff = new byte[(int)fLength];
					}
					
					rLength = is.read(buff);
					if (rLength == -1) break;					
					fosBatch.write(buff, 0, rLength);
					fosBatch.flush();
					
					allow += rLength;
					fLength -= rLength;
					percent = (int)(allow / (double)fileSize * 100);
					// preLength is shared by all files in the folder, so a file that starts at the
					// same percent the previous one ended on is not reported until its percent
					// changes.
					if(preLength != percent) {
						TransferManager.getInstance().updateProgress(tid, fileSize, allow);
						Logger.log("recv file rLength:" + rLength + " recv file percent:" + percent + "  getFilefolder, percent:"+percent);
						preLength = percent;
					}
					
					// A complete file ends the loop. Otherwise it repeats until the receiver is
					// stopped, and a short read then triggers the size check below.
					if (fLength == 0) break;
				} while (!receiver.isStopped());
				
				fosBatch.close(); fosBatch = null;
				
				if (allow != fileSize) {
					Logger.log("allow != fileSize, allow:" + allow + " fileSize:" + fileSize);
					throw new Exception("file incomplete!");
				}
				
				if (!receiver.isStopped()) 
					fileBatch.renameTo(new File(rootPath + "/" + recvFilePath));
				
				succCount++;
			}
			
			// A stream that closes before any record arrives is reported as a failure.
			if (succCount <= 0) {
				throw new Exception("no transfer any file!");
			}

			if (!receiver.isStopped()) {
				Logger.log("getFilefolder, success");
				TransferManager.getInstance().finishTask(tid, true, "",  "getFilefolder, success");
			} else {
				TransferManager.getInstance().finishTask(tid, false, "cancelled");
				Logger.log("cancelled");
			}
			Logger.log("recv file:" + fileBatch.getAbsolutePath() + " ok");
		} catch (Exception e) {
			e.printStackTrace();
			TransferManager.getInstance().finishTask(tid, false, "getFilefolder IOException 2");
			Logger.log(e.getMessage());
		} finally {
			Logger.log("recv file finally");
			try {
				if (fosBatch != null) fosBatch.close();				

				// On a stop, only the last file or directory handled is deleted, which is normally
				// the partial temporary file.
				if (receiver.isStopped()) fileBatch.delete();
			} catch(IOException e) {
				e.printStackTrace();
			}		
		}
	}
	
	/**
	 * Requests one file by path and saves it as fileName in the receiver's save directory. The
	 * sender writes only the raw bytes, so the caller must supply fileSize, and reading stops once
	 * that many bytes have arrived.
	 */
	public static void receiveFile(FileReceiveHandler receiver, InputStream is, OutputStream os, 
			String recvFilepath, String fileName, long fileSize) {	
		
		byte[] buff = new byte[512];
		int rLength = 0;
		int percent = 0;
		int preLength = percent;
		
		String tid = receiver.getTaskId();
		OutputStream fosSingle = null;
		File file = null;

		try {
			// The request is the byte 2, then the path, then the "ff:ff:" marker that sendFile
			// strips.
			os.write(2);
			os.write(recvFilepath.getBytes());
			os.write("ff:ff:".getBytes());
			os.flush();
		} catch (IOException e) {
			TransferManager.getInstance().finishTask(tid, false, "getAppFile IOException 1");
			e.printStackTrace();
			return;
		}
		
		String filePath = receiver.getSaveDir();
		try {			
			long allow = 0;
			receiver.checkInSaveDir(fileName);
			file = new File(filePath + fileName + ".td.cfg");
			TransferManager.getInstance().updateProgress(tid, fileSize, 0);
			
			if(file.exists()) {
				file.delete();
				file.createNewFile();
			}

			fosSingle = new FileOutputStream(file);
			
			// With fileSize 0 the loop is skipped, allow equals fileSize, and the task finishes as
			// a success with an empty file.
			while(allow < fileSize)
			{
				if ((rLength = is.read(buff)) == -1)
					break;
				
				fosSingle.write(buff, 0, rLength);
				fosSingle.flush();

				allow += rLength;
				percent = (int)(allow / (double)fileSize * 100);
				if(preLength != percent) {
					TransferManager.getInstance().updateProgress(tid, fileSize, allow);
					Logger.log("recv file rLength:" + rLength + " percent = " + percent);
					preLength = percent;
				}
				
				if (receiver.isStopped()) break;
			}
		
			// A complete file counts as a success even if a stop arrived after the last chunk;
			// stopped and short transfers are reported separately.
			if (allow == fileSize) {
				file.renameTo(new File(filePath + "/" + fileName));
				TransferManager.getInstance().finishTask(tid, true, filePath + "/" + fileName, "success");
			} else if (receiver.isStopped()) {
				TransferManager.getInstance().finishTask(tid, false, "user cancel");
				Logger.log("user cancel !!!");
			} else {
				Logger.log("file incomplete! allow != fileSize, allow:" + allow + " fileSize:" + fileSize);
				TransferManager.getInstance().finishTask(tid, false, "file incomplete");
			}
		} catch (IOException e) {
			e.printStackTrace();
			TransferManager.getInstance().finishTask(tid, false, "getAppFile IOException 2");
			Logger.log(e.getMessage());
		} finally {			
			Logger.log("recv file finally");
			try {
				if (fosSingle != null) fosSingle.close();

				if (receiver.isStopped()) file.delete();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}	

	/**
	 * Answers request 5 with one summary entry each for apps, music, video and images. The size
	 * field holds the total bytes of that category, and the sort order field carries its item
	 * count, so the receiver reads it as count.
	 */
	private static void sendCategories(OutputStream os) {
		ArrayList<FileEntry> Applist;
		ArrayList<FileEntry> Musiclist;
		ArrayList<FileEntry> Videolist;
		ArrayList<FileEntry> Imagelist;
		
		Applist = MediaScanner.scanApps(FlashShareApplication.getContext());
		Musiclist = MediaScanner.scanAudio(FlashShareApplication.getContext());
		Videolist = MediaScanner.scanVideos(FlashShareApplication.getContext());
		Imagelist = MediaScanner.scanImages(FlashShareApplication.getContext());
		
		ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
		long totalSize = 0;
		for (FileEntry ent : Applist) {
			totalSize += ent.getSize();
		}
		FileEntry category = new FileEntry();
		category.setSize(totalSize);
		category.setName("app");
		category.setSortOrder(Applist.size());
		entries.add(category);
		
		totalSize = 0;
		for (FileEntry ent : Musiclist) {
			totalSize += ent.getSize();
		}
		category = new FileEntry();
		category.setSize(totalSize);
		category.setName("music");
		category.setSortOrder(Musiclist.size());
		entries.add(category);
		
		totalSize = 0;
		for (FileEntry ent : Videolist) {
			totalSize += ent.getSize();
		}
		category = new FileEntry();
		category.setSize(totalSize);
		category.setName("video");
		category.setSortOrder(Videolist.size());
		entries.add(category);

		totalSize = 0;
		for (FileEntry ent : Imagelist) {
			totalSize += ent.getSize();
		}
		category = new FileEntry();
		category.setSize(totalSize);
		category.setName("image");
		category.setSortOrder(Imagelist.size());
		entries.add(category);
				
		byte[] applist;
		try {
			applist = encodeEntries(entries);
			os.write(applist);
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Streams the raw bytes of a file with no header, after removing every "ff:ff:" marker from
	 * the requested path.
	 */
	private static void sendFile(OutputStream os, String file) {
		file = file.replaceAll("ff:ff:", "");
		
		File sendFile = new File(file);
		byte[] buff = new byte[512];
		// Paths that TransferManager does not report as shared are answered with no bytes at all.
		if (!TransferManager.getInstance().isShared(sendFile)) return;
		
		InputStream fis = null;
		try {
			fis = new FileInputStream(sendFile);
			int length;
			
			while((length = fis.read(buff)) != -1)
				os.write(buff, 0, length);
			
			os.flush();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fis != null) fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	}
	
	/**
	 * Inverse of readShort: 300 becomes 0x01, 0x2C. Only the low 16 bits of value are kept.
	 */
	private static byte[] toShortBytes(int value) {
		byte[] bytes = new byte[2];
		
		bytes[0] = (byte) (value >> 8 & 0xFF); 
		bytes[1] = (byte) (value & 0xFF);
		
		return bytes;
	}
	
	/**
	 * A null bitmap gives an empty array.
	 */
	private static byte[] bitmapToPng (Bitmap bmp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		if (bmp != null) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		
		return out.toByteArray();
	}
	
	/**
	 * Writes a two-byte count, then for each entry a name, a hex size and a hex sort order, each
	 * with a two-byte length. A size of 4096, for example, is sent as "1000".
	 */
	private static byte[] encodeEntries(ArrayList<FileEntry> entries) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(toShortBytes(entries.size()));
		
		for (FileEntry entry : entries) {
			baos.write(toShortBytes(entry.getName().getBytes().length));
			baos.write(entry.getName().getBytes());
			
			String str = Long.toHexString(entry.getSize());
			baos.write(toShortBytes(str.getBytes().length));
			baos.write(str.getBytes());

			str = Long.toHexString(entry.getSortOrder());
			baos.write(toShortBytes(str.getBytes().length));
			baos.write(str.getBytes());			
		}
		
		Logger.log("" + baos.size());
		return baos.toByteArray();
	}
	
	// Rebuilds the path without empty segments and without its last segment.
	private static String normalizeDir(String path) {
		// For "/sdcard/Share/Photos" the split gives four parts, and the loop stops after "Share",
		// returning "/sdcard/Share/". transmitFolder then sends paths that start with the folder's
		// own name, such as "Photos/a.jpg".
		String[] paths = path.split("/");
		int i = 0;
		String newPath = "";

		for (String pb : paths) {
			i++;
			if (!pb.equals("")) {
				newPath += "/" + pb;
			}

			if (i+1 == paths.length) break;
		}

		newPath += "/";

		return newPath;
	}	
	
	/**
	 * Four-byte big-endian form, read back by the icon-length decoding in handleAppListResponse.
	 */
	private static byte[] toIntBytes(int value) {
		byte[] bytes = new byte[4];
		
		bytes[0] = (byte) (value >> 24 & 0xFF); 
		bytes[1] = (byte) (value >> 16 & 0xFF); 
		bytes[2] = (byte) (value >> 8 & 0xFF); 
		bytes[3] = (byte) (value & 0xFF);
		
		return bytes;
	}

	/**
	 * The first byte of file selects the command: 1 app list, 2 single file, 3 folder, 4 stop
	 * tasks, 5 category summary. Any other value is ignored, and the rest of the string is the
	 * command's payload.
	 */
	@Override
	public final void handleRequest(final ConnectionHandler connection, final OutputStream os,
                                    String file, IPMAddress address) {										

		if (file.getBytes()[0] == 1) {
			byte[] applist;
			ArrayList<FileEntry> Applist;
			Applist = MediaScanner.scanApps(FlashShareApplication.getContext());
			
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(toShortBytes(Applist.size()));
				
				for (FileEntry ent : Applist) {
					baos.write(toShortBytes(ent.getPath().getBytes().length));
					baos.write(ent.getPath().getBytes());
					
					baos.write(toShortBytes(ent.getName().getBytes().length));
					baos.write(ent.getName().getBytes());
					
					String str = Long.toHexString(ent.getSize());
					baos.write(toShortBytes(str.getBytes().length));
					baos.write(str.getBytes());
					
					// Icons are drawn at their intrinsic size, with an alpha-capable configuration
					// unless the drawable is opaque. They are encoded as PNG, re-decoded through
					// BitmapUtils.decodeSampledBytes with 50 by 50, and encoded again before the
					// four-byte length and the bytes are written.
					Drawable drawable = ent.getIcon();
					if (drawable != null) {
						int w = drawable.getIntrinsicWidth();
						int h = drawable.getIntrinsicHeight();
						Bitmap bitmap = Bitmap.createBitmap(w, h, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
						Canvas canvas = new Canvas(bitmap);
						drawable.setBounds(0, 0, w, h);
						drawable.draw(canvas);
						
						byte[] icon = bitmapToPng(bitmap);
						bitmap.recycle();
						bitmap = BitmapUtils.decodeSampledBytes(icon, 50, 50);
						icon = bitmapToPng(bitmap);
						bitmap.recycle();
						
						baos.write(toIntBytes(icon.length));
						baos.write(icon);
					}
					else
					{
						// Four zero bytes mark a missing icon, which the reader decodes as iconLen
						// 0 and a null iconPath.
						baos.write(toIntBytes(0));
					}		
				}
				
				Logger.log("" + baos.size());
				applist = baos.toByteArray();						
				os.write(applist);
				os.flush();
				
				// The listener is told about the peer only after the whole list has been written
				// and flushed.
				if (listener != null) listener.onPeerFound(address);
			} catch (Exception e) {
				e.printStackTrace();
			}			
		} else if (file.getBytes()[0] == 2) {
			file = file.substring(1);
			sendFile(os, file);
		} else if (file.getBytes()[0] == 3) {		
			file = file.substring(1);
			String serial = file.replaceAll("ff:ff:", "");	
			// The limit of 2 keeps any commas inside the user name as part of it.
			String[] fileInfos = serial.split(",", 2);
			serial = fileInfos[0];
			String userName = fileInfos[1];
			
			try {
				File sendFolder = fileCache.getFile(serial);
				if (sendFolder == null) {
					Logger.log("handleGetAppFilefolderMsgReq, file " + serial + " not found!");
				} else {
					// The send record, task registration and base directory are all set up before
					// transmitFolder runs, because it reads the serial and base directory from the
					// connection.
					fileCache.insertSendRecord(serial, userName, sendFolder);
					
					connection.registerTask(serial, connection);
					connection.setFolderInfo(serial, normalizeDir(sendFolder.getAbsolutePath()));
					
					Logger.log("handleGetAppFilefolderMsgReq:"+sendFolder.getAbsolutePath());
					transmitFolder(connection, os, sendFolder);
					if (!connection.isCancelled()) {
						fileCache.finishTask(serial, true, "transmitFolder, success");
					} else {
						fileCache.finishTask(serial, false, "cancelled");
					}
				}				
			} catch (Exception e) {
				fileCache.finishTask(serial, false, "handleGetFilefolderMsgReq Exception");
				e.printStackTrace();
			}
		} else if (file.getBytes()[0] == 4) {
			String serial = file.substring(1);
			serial = serial.replaceAll("ff:ff:", "");
			
			try {
				// One serial may name either a receiving or a sending task, so both are stopped.
				TransferManager.getInstance().stopRecvTask(serial);
				TransferManager.getInstance().stopSendTask(serial);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (file.getBytes()[0] == 5) {
			sendCategories(os);
		}
	}
	
	public final void startListThread(InetAddress addr) {
		new ListRequestThread(this, addr).start();
	}
	
	public final void startCancelThread(InetAddress addr, String serial) {
		new Thread(new CancelNoticeTask(this, addr, serial)).start();
	}

	/**
	 * The listener may stay null; handleRequest checks for that before notifying it.
	 */
	public final void setListener(TransferListener listener) {
		this.listener = listener;
	}
	
	public final void setAppListCallback(AppListListener appListCallback) {
		this.appListCallback = appListCallback;
	}
	
	public final void setFileListCallback(AppListListener fileListCallback) {
		this.fileListCallback = fileListCallback;
	}
	
	public final void startSummaryThread(InetAddress addr) {
		new SummaryRequestThread(this, addr).start();
	}
}

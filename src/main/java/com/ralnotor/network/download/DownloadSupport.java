/*
 * Downloads one file into a file of full size by splitting it into byte ranges, one worker thread
 * per range, and resumes each range from part lengths saved in a LogEntity. down() works out the
 * size, checks the saved part lengths against the thread count, starts the workers and waits for
 * them. Each worker reads its range over HTTP with a Range header or from the entity's master
 * source, and reports every chunk through a ThreadListener. The listeners share atomic counters, a
 * parts map and an ErrorCode. The callback that brings the shared end counter to zero records the
 * parts, clears the status flag and fires onSuccess or onFail.
 */
package com.ralnotor.network.download;

import android.content.Context;
import android.os.Build;

import com.drasavik.flashshare.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadSupport extends AbsDownload {

	private static final String TAG = "[DownloadSupport]";

	public DownloadSupport(Context context) {
		super(context);
		disableConnectionReuseIfNecessary();
	}

	/**
	 * On platform versions before FROYO this turns HTTP keep-alive off for the whole process
	 * through a system property; later versions are left unchanged.
	 */
	private void disableConnectionReuseIfNecessary() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	@Override
	final void down(String url, LogEntity downloadLog, int filesize,
			IDownloadListener listener, String extension, DownloadContext context) {
		final DownloadEntity dEntity = context.entity;
		// A non-positive filesize means the size is unknown, so it is fetched from the server;
		// when the protocol size and the remote size are both positive but differ, the protocol
		// size wins and the mismatch is logged with succeedType 4.
		if (filesize <= 0) {
			int remoteFileSize = getFileSize(url, downloadLog, context);
			if (context.entity.protolFileSize > 0 && remoteFileSize > 0
					&& context.entity.protolFileSize != remoteFileSize) {
				// 文件不匹配，使用协议文件大小
				filesize = context.entity.protolFileSize;
				DownloadUtils.saveDownloadLog(context.entity, downloadLog,
						remoteFileSize, true, 4);
			} else {
				filesize = remoteFileSize;
			}
			if (filesize <= 0) {
				listener.onFail(1,
						new Exception("未知的文件大小!"));
				return;
			}
		}
		context.entity.filesize = filesize;
		// Marks this url as having running part threads; the final callback sets it back to false.
		DownloadThreadStatus.getInstance().status.put(url, true);
		downloadLog.filesize = filesize;
		// 根据文件大小算出下载线程数
		int threadNum;
		if (dEntity.isSingleThreadDownload) {
			threadNum = 1;
		} else {
			threadNum = DownloadUtils.getThreadNum(filesize);
		}
		// Example: 3,000,000 bytes gives 2 threads and a blockSize of 1,500,000, so part 0 covers
		// 0-1,499,999 and part 1 covers 1,500,000-2,999,999; any remainder from the integer
		// division goes to the last part.
		int blockSize = filesize / threadNum;

		listener.onStart(diskLocation);
		try {
			// Sets the file to its full length first so each thread can seek to its own offset and
			// write on its own; a failure here ends with code 2.
			RandomAccessFile tempFile = new RandomAccessFile(
					downloadLog.location, "rw");
			tempFile.setLength(filesize);
			tempFile.close();
		} catch (Exception e) {
			listener.onFail(2,
					new Exception("创建临时文件失败" + downloadLog.location));
			return;
		}
		// Saved part lengths are keyed by thread index, so they only fit the same thread count;
		// otherwise the resume state is dropped and the download starts from zero.
		if (downloadLog.getParts().size() != threadNum) {
			Logger.log("Exception 历史线程数与当前计算的线程数不一致!重新下载..");
			downloadLog.getParts().clear();
			downloadLog.downloaded = 0;
		}
		ConcurrentHashMap<Integer, Integer> partsTmp = new ConcurrentHashMap<Integer, Integer>();
		// 统计所有线程分片下载的总量
		int partsTotal = 0;
		for (int i = 0; i < threadNum; i++) {
			Integer savedPartLen = downloadLog.getParts().get(i);
			partsTotal += (savedPartLen != null && savedPartLen > 0 ? savedPartLen
					: 0);
		}
		Logger.log("Exception 线程分片计算的下载字节总数:" + partsTotal + ",已下载的字节数:"
				+ downloadLog.downloaded);
		// The downloaded total is rebuilt from the per-part lengths, because those are what set
		// the resume offsets below.
		if (downloadLog.downloaded != partsTotal) {
			Logger.log("Exception 线程分片计算的下载字节总数和已下载的不符");
			downloadLog.downloaded = partsTotal;
		}
		listener.onProcess(filesize, downloadLog.downloaded, 0, 0,
				downloadLog.location);
		final ErrorCode errorCode = new ErrorCode();

		// totalDownloaded starts at the resumed count and decides completion; currentDownloaded
		// counts only this session's bytes, for the progress figures.
		final AtomicInteger totalDownloaded = new AtomicInteger(
				downloadLog.downloaded);
		final AtomicInteger currentDownloaded = new AtomicInteger(0);

		final CountDownLatch lock = new CountDownLatch(threadNum);// 每个分片线程结束时计数减一
		final AtomicBoolean isAbort = new AtomicBoolean(false);
		List<DownloadThread> threads = new ArrayList<DownloadThread>(threadNum);
		final long beginTime = System.currentTimeMillis();
		// Decremented in the callback each time a part reports an exception or the total reaches
		// the file size.
		final AtomicInteger threadEndCount = new AtomicInteger(threadNum);
		for (int i = 0; i < threadNum; i++) {
			Integer savedPartLen = downloadLog.getParts().get(i);
			// 从历史记录中取得该分片已下载的长度
			int lastPositionLen = savedPartLen != null && savedPartLen > 0 ? savedPartLen
					: 0;
			// Each part resumes at its block start plus its saved length, so part 1 above with
			// 400,000 bytes saved starts at 1,900,000.
			int startPos = i * blockSize + lastPositionLen;
			RandomAccessFile partFile;
			try {
				// Each thread gets its own RandomAccessFile on the same path, positioned before it
				// starts, so no two threads share a file pointer.
				partFile = new RandomAccessFile(
						downloadLog.location, "rw");
				partFile.seek(startPos);
			} catch (IOException e) {
				// rethrow lets the checked IOException leave down() without a throws clause.
				throw rethrow(e);
			}
			int endPos = (i + 1) * blockSize - 1;
			if(i == threadNum -1)
				endPos = filesize - 1;
			Logger.log("下载分片["+(i+1)+"]:" + startPos + "-" + endPos);
			DownloadThread thread = new DownloadThread(dEntity, url, filesize,
					startPos, endPos, lastPositionLen, partFile, lock, isAbort,
					i, new ThreadListener() {

						@Override
						public void downloaded(int threadId, Throwable ex,
								int downloaded, int partLen) {
							// Exit callbacks pass 0 bytes, so they add nothing to the totals but
							// can still record the part length.
							if (downloaded > 0)
								currentDownloaded.addAndGet(downloaded);
							int all = totalDownloaded.addAndGet(downloaded);
							downloadLog.downloaded = all;
							if (partLen > 0) {
								partsTmp.put(threadId, partLen);
							}
							// Only the latest error code is kept; DownloadComplete matches neither
							// branch and leaves it unchanged.
							if (ex != null) {
								if (ex instanceof IOException
										|| ex instanceof MalformedURLException
										|| ex instanceof ProtocolException) {
									errorCode.lastErrorCode = 4;
								} else if (ex instanceof DownloadException) {
									errorCode.lastErrorCode = ((DownloadException) ex).code;
								}
							}
							if (ex != null || all >= downloadLog.filesize) {
								int lockCount = threadEndCount.decrementAndGet();// 当前还有lockCount个线程在工作
								if (lockCount >= 0)
									Logger.log("下载总线程数["+threadNum+"],等待["+ "->" + lockCount + "]中断.." + downloadLog.url);
								if (Math.abs(lockCount) == 0) {// 最后一个线程
									// Completion is judged by the byte total, not by which
									// exception ended the last thread.
									boolean downloadComplete = all >= downloadLog.filesize;// 文件是否下载完成
									Logger.log("Exception 下载完成，做最后的处理[" + downloadComplete + "].." + downloadLog.url + ",parts：" + partsTmp + ",downloadLog.filesize:"+downloadLog.filesize+",totaled:"+all);
									// Closes the file of the part whose callback arrived last.
									closeRandomAccessFile(partFile);// 关闭最后的文件流
									// Merges this session's part lengths into the log before it is
									// saved.
									downloadLog.addParts(partsTmp);
									if (ex != null || downloadComplete) {
										if (!downloadComplete) {
											saveDownloadLog(downloadLog);
											DownloadThreadStatus
													.getInstance().status
													.put(url, false);
											Logger.log("设置分片下载线程全部结束。" + url);
											// When the last part just ran out of data but the
											// total is short, the failure carries the most recent
											// error code any part recorded, or 0 if none did.
											if (ex instanceof DownloadComplete) {
												listener.onFail(
														errorCode.lastErrorCode,
														ex);
											} else {
												if (ex instanceof IOException
														|| ex instanceof MalformedURLException
														|| ex instanceof ProtocolException) {
													listener.onFail(
															4,
															ex);
												} else if (ex instanceof DownloadException) {
													listener.onFail(
															((DownloadException) ex).code,
															ex);
												} else {
													listener.onFail(
															0,
															ex);
												}
											}
										} else {
											// Logged as success type 1 with the final byte total.
											DownloadUtils.saveDownloadLog(
													dEntity, downloadLog, all,
													false, 1);
											DownloadThreadStatus
													.getInstance().status
													.put(url, false);
											Logger.log("设置分片下载线程全部结束。" + url);
											downloadCompletedHandler(context, downloadLog, extension);
											listener.onSuccess(
													downloadLog.filesize,
													downloadLog.location);
										}
									} 
								}
							} else {
								// Progress reports the resumed total, this session's bytes and the
								// milliseconds since the threads started.
								listener.onProcess(downloadLog.filesize,
										downloadLog.downloaded,
										currentDownloaded.get(),
										(System.currentTimeMillis() - beginTime),
										downloadLog.location);
							}
						}
					});
			threads.add(thread);
			thread.start();
		}

		// down() blocks until every part thread ends; if the waiting thread is interrupted, the
		// shared abort flag makes each part stop with code 3 on its next chunk.
		for (DownloadThread t : threads) {
			try {
				t.join();
			} catch (Exception e) {
				isAbort.set(true);
			}
		}
	}

	/** 不声明地向外抛出受检异常 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// At the call site T is inferred as RuntimeException, so the cast is unchecked and the
		// exception passed in is thrown unchanged; the return type only lets callers write throw
		// rethrow(e).
		throw (T) thrown;
	}

	/**
	 * Thrown by a part thread when its range is already done or its stream ends, so that run()
	 * leaves through the same catch path as on errors.
	 */
	static class DownloadComplete extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	interface ThreadListener {
		 /**
		 * 
		 * @param threadId 线程ID
		 * @param ex 异常实例
		 * @param downloaded 此次更新的下载字节个数
		 * @param partLen 线程最后下载的分片长度
		 */
		public void downloaded(int threadId, Throwable ex, int downloaded,
				int partLen);
	}

	class DownloadThread extends Thread {
		/**
		 * Bytes already in this part: it starts at the saved length, grows with each chunk and is
		 * passed back as partLen.
		 */
		private int length = 0;

		private String url = null;
		private int filesize = 0;
		private int threadId = 0;
		private DownloadEntity dEntity;
		private final int startPos;
		private final int endPos;
		private final ThreadListener listener;
		AtomicBoolean isAbort;
		private final RandomAccessFile partFile;
		private final CountDownLatch lock;

		public DownloadThread(DownloadEntity dEntity, String url, int filesize,
				int startPos, int endPos, int length,
				RandomAccessFile partFile, CountDownLatch lock,
				AtomicBoolean isAbort, int threadId, ThreadListener listener) {
			super();
			this.dEntity = dEntity;
			this.url = url;
			this.filesize = filesize;
			this.startPos = startPos;
			this.endPos = endPos;
			this.partFile = partFile;
			this.lock = lock;
			this.listener = listener;
			this.isAbort = isAbort;
			this.threadId = threadId;
			this.length = length;
		}

		@Override
		public void run() {
			InputStream inStream = null;
			HttpURLConnection connection = null;
			try {
				// A range whose start has reached its end counts as finished, and no request is
				// made.
				if (startPos >= endPos) {
					throw new DownloadComplete();
				}
				int len = 0;
				// With a master source, the whole range is read into memory from it instead of
				// from the network.
				if (dEntity != null && dEntity.master != null) {
					byte[] bs = dEntity.master.getDatas(startPos, endPos);
					inStream = new ByteArrayInputStream(bs);
				} else {
					URL u = new URL(url);
					connection = (HttpURLConnection) u.openConnection();
					addRequestProperty(connection);
					// For part 1 above this sends bytes=1500000-2999999; the end is inclusive,
					// like endPos.
					connection.setRequestProperty("Range", "bytes="
							+ startPos + "-" + endPos);
					connection.setRequestProperty("Accept-Ranges", "bytes");
					// A status code that isValidStatusCode rejects fails the part with code 5.
					if (!isVaildStatusCode(connection.getResponseCode())) {
						throw new DownloadException(
								5,
								"无效的响应码[" + connection.getResponseCode() + "]!");
					}

					inStream = connection.getInputStream();
				}
				byte[] buffer = new byte[8192];
				while (!isInterrupted()
						&& (len = inStream.read(buffer)) != -1) {
					// Abort is checked only after a read returns, so a stopped part still waits
					// for one chunk.
					if (isAbort.get()) {
						throw new DownloadException(
								3,
								"下载线程中断!");
					}
					try {
						partFile.write(buffer, 0, len);
					} catch (IOException ex) {
						throw new DownloadException(
								6, "写文件时出现IO错误");
					}
					length += len;
					listener.downloaded(threadId, null, len, length);
					// Pauses for up to 10 ms between chunks, which slows each part.
					synchronized (this) {
						try {
							wait(10);
						} catch (InterruptedException e) {
						}
					}
				}
				// The end of the stream is also signalled with DownloadComplete so that it reaches
				// the catch below.
				throw new DownloadComplete();
			} catch (Exception e) {
				// Counted down once per thread on every exit path, where the part's file is closed.
				lock.countDown();// 让锁释放一个
				closeRandomAccessFile(partFile);
				listener.downloaded(threadId, e, 0, length);
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e2) {
					}
				}
				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception e2) {
					}
				}
			}
		}
	}

	/**
	 * A mutable holder shared by all listener instances, so parts overwrite one another's code; it
	 * starts at 0.
	 */
	class ErrorCode {
		public int lastErrorCode = 0;
	}
}

package com.ralnotor.network.download;

import java.util.List;

public interface IDownloadProvider {
	/** 一进入下载 handler=0 */
	public static final byte DHANDLER_START = 0;
	/** 进度handler=1 */
	public static final byte DHANDLER_PROCESS = 1;
	/** 完成 handler=2 */
	public static final byte DHANDLER_SUCCESS = 2;
	/** 失败 handler=3 */
	public static final byte DHANDLER_FAIL = 3;
	/** 取消 handler=4 */
	public static final byte DHANDLER_CANCELED = 4;
	/** 该任务在管理器内已经存在 handler=5 */
	public static final byte DHANDLER_EXIST_TASK = 5;
	/** 就绪(即将下载) handler=6 */
	public static final byte DHANDLER_READY = 6;

	/** boolean: 取消该下载 */
	boolean cancelTask(String url);

	/** boolean: cancels the task and keeps its file */
	boolean cancelTask(DownloadEntity<?> entity);

	/**
	 * Tells whether the manager already holds this entity's task.
	 */
	boolean existTask(DownloadEntity<?> entity);

	/** 是否存活 */
	boolean isAlive(DownloadEntity<?> entity);

	/** 从等待队列移除 */
	void removePendingTask(DownloadEntity<?> entity);

	/** 是否在等待队列 */
	boolean isPendingTask(DownloadEntity<?> entity);

	/** 获取下载任务 */
	List<DownloadEntity<?>> getDownloadTasks();

	/** 根据url获取下载任务 */
	DownloadEntity<?> getDownloadTasksByUrl(String url);

	/** int: 获取当前线程池运行的线程 */
	int getRunTasks();

	/** int: 获取当前线程池运行的最大线程数 */
	int getDownloadAtMax();

	/** boolean: 启动下载任务 */
	boolean startTask(DownloadEntity<?> entity);

	/**
	 * True when the manager holds no download tasks.
	 */
	boolean isTaskEmpty();

	/**
	 * Gives the IDownload object that carries out the transfers.
	 */
	IDownload getDownloadSupport();
	

	/** 调整任务列表，并把列表返回 */
	List<DownloadEntity<?>> adjustmentTasks(int atMaxDownloadNum);

	/** void: 调整当前线程池数量 */
	void setAtMax(int max);

	/** void: 销毁provider */
	void destroy();

	/**
	 * boolean: 取消该下载
	 * 
	 * @param delete
	 *            是否删除该文件
	 */
	public boolean cancelTask(DownloadEntity<?> entity, boolean delete);

	/** 删除该url的断点记录 */
	void deleteDownloadLog(String url);

	/** 删除该entity的url的断点记录 */
	void deleteDownloadLog(DownloadEntity<?> entity);
}

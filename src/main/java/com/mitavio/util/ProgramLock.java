/*
 * Guards against a second running copy by holding an operating-system lock on a lock file, by
 * default nazca.lck in the user home. getInstance builds one shared instance; its constructor
 * creates the file if absent and registers a shutdown hook that calls releaseLock, which releases
 * the lock and deletes the file. Only releaseLock deletes the file, so finding it already present
 * makes the first successful tryLock throw AbnormalExitException. clearAbnormalExistedFlagNTryLock
 * clears that flag and tries again.
 */
package com.mitavio.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProgramLock {

	private static final File DEFAULT_LOCK_FILE = new File(
			System.getProperty("user.home"), "nazca.lck");

	private static ProgramLock instance;
	private static Logger log = Logger.getLogger(ProgramLock.class.getName());

	private volatile File lockFile;
	private volatile FileLock lock;
	private volatile boolean alreadyExisted;

	private ProgramLock(File lockFile) throws IOException {
		this.lockFile = lockFile;
		if (!lockFile.exists()) {
			lockFile.createNewFile();
		} else {
			alreadyExisted = true;
		}
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					releaseLock();
				} catch (IOException ex) {
					log.log(Level.SEVERE,
							"Fail to clean up program lock", ex);
				}
			}
		});
	}

	public synchronized void releaseLock() throws IOException {
		if (lock != null) {
			lock.release();
			if(lockFile.exists()){
				lockFile.delete();
			}
			log.info("File lock released");
		}
	}

	public static ProgramLock getInstance() throws IOException {
		return getInstance(DEFAULT_LOCK_FILE);
	}

	public synchronized static ProgramLock getInstance(File lockFile)
			throws IOException {
		// Only the first call's file is used; later calls return the existing instance whatever
		// file they pass.
		if (instance == null) {
			instance = new ProgramLock(lockFile);
		}
		return instance;
	}

	public synchronized boolean tryLock() throws IOException,
			AbnormalExitException {
		if (lock != null) {
			return true;
		}
		Thread t = Thread.currentThread();
		FileChannel fc = new RandomAccessFile(lockFile, "rw").getChannel();
		// FileChannel.tryLock does not block; it returns null when another process holds the lock.
		lock = fc.tryLock();
		if (lock == null) {
			log
					.log(Level.WARNING,
							"File locked by another process");
		} else {
			// The lock stays held when this throws, so a later tryLock returns true at once.
			if (this.alreadyExisted) {
				throw new AbnormalExitException(new Date(lockFile
						.lastModified()));
			}
			log.info(t.getName()
					+ " got the lock");
		}
		return lock != null;
	}
	
	public synchronized boolean clearAbnormalExistedFlagNTryLock() throws IOException{
		this.alreadyExisted = false;
		try{
			return tryLock();
		}catch(AbnormalExitException ex){
			return false;
		}
	}
}

/*
 * Discovers job objects, meaning instances of @Job classes, either by walking a directory tree or
 * from a given class list. The tree walk collects class and jar files and turns each class file
 * path into a class name. It loads that name through JobFinder's own class loader and instantiates
 * annotated classes with their no-arg constructor. Classes that cannot be loaded or created are
 * skipped, while an exception escaping a file's handling aborts the whole search.
 */
package com.mitavio.scheduler.util;

import com.mitavio.scheduler.ScheduleException;
import com.mitavio.scheduler.annotation.Job;
import com.mitavio.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@Deprecated
public class JobFinder {

	/**
	 * Accepts regular files ending in .class or .jar; directories are handled separately by
	 * dirFilter.
	 */
	private static final FileFilter filter = new FileFilter() {

		@Override
		public boolean accept(File pathname) {
			return pathname.isFile() && (pathname.getName().endsWith(".class") || pathname.getName().endsWith(".jar"));
		}
	};
	private static final FileFilter dirFilter = new FileFilter() {

		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	};
	private static Logger log = Logger.getLogger(JobFinder.class.getName());

	public List<?> findJobs(File startPath) throws ScheduleException {
		List jobs = new LinkedList<>();
		List<File> files = new LinkedList<>();
		getFiles(startPath, files);
		for (File file : files) {
			if (file.getName().endsWith(".class")) {
				try {
					// Path relative to startPath: with startPath /app/classes and file
					// /app/classes/com/x/A.class, the string passed on is /com/x/A.class.
					Object job = getClassFromClassFile(StringUtil.filePath2ClassPath(
							file.getAbsolutePath().substring(startPath.getAbsolutePath().length())));
					if (job != null) {
						jobs.add(job);
						log.info("Job [" + job.getClass().getName() + "] found");
					}
				} catch (Exception e) {
					throw new ScheduleException(e);
				}
			} else if (file.getName().endsWith(".jar") || file.getName().endsWith(".war")) {
				try {
					List<?> clazzs = getClassesFromJarFile(file);
					for (Object o : clazzs) {
						jobs.add(o);
						log.info("Job [" + o.getClass().getName() + "] found");
					}
				} catch (Exception e) {
					throw new ScheduleException(e);
				}
			}
		}
		return jobs;
	}

	public List<?> findJobs(Class... classes) throws ScheduleException {
		List jobs = new LinkedList<>();
		try {
			for (Class c : classes) {
				if (c.isAnnotationPresent(Job.class)) {
					jobs.add(c.newInstance());
					log.info("Job [" + c.getName() + "] found");
				}
			}
			return jobs;
		} catch (Exception e) {
			throw new ScheduleException(e);
		}
	}

	private Object getClassFromClassFile(String path)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		// Class files named with '$' hold nested or anonymous classes, which are never treated as
		// jobs.
		if (path.contains("$")) {
			return null;
		}
		try {
			// Loads through JobFinder's loader, not from the scanned file, so a class is found
			// only if that loader can already reach it.
			Class<?> clazz = this.getClass().getClassLoader().loadClass(path);
			if (!clazz.isAnnotationPresent(Job.class))
				return null;
			return clazz.newInstance();
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Only the entry names are used; class bytes are never read from the jar.
	 */
	private List getClassesFromJarFile(File file)
			throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		List jobs = new LinkedList<>();
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(file))) {
			ZipEntry entry = null;
			while ((entry = zis.getNextEntry()) != null) {
				if (entry.getName().endsWith(".class")) {
					Object job = getClassFromClassFile(StringUtil.filePath2ClassPath(entry.getName()));
					if (job != null) {
						jobs.add(job);
					}
				}
				zis.closeEntry();
			}
		}
		return jobs;
	}

	/**
	 * Adds a directory's matching files before descending into its subdirectories. A start path
	 * that is not a directory adds nothing.
	 */
	private void getFiles(File dir, List<File> files) {
		if (dir.isDirectory()) {
			files.addAll(Arrays.asList(dir.listFiles(filter)));
			for (File d : dir.listFiles(dirFilter)) {
				getFiles(d, files);
			}
		}

	}

}

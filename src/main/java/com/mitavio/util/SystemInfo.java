/*
 * Detects the operating system and processor architecture once, from the os.name and os.arch
 * system properties, into one instance created when the class loads; the static isMac, isWindows
 * and similar checks read that instance. Also parses and compares Java version strings, reports
 * physical memory through the com.sun.management bean, and lists disks from Windows file roots or
 * macOS /Volumes, giving an empty list on other systems.
 */
package com.mitavio.util;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

public class SystemInfo {

	public static enum OSType {
		Unknown, Windows, MacOSX, Linux, SunOS
	}

	public static enum OSArch {
		Unknown, x86, x86_64
	}

	private static SystemInfo info = new SystemInfo();

	public static SystemInfo getInstance() {
		return info;
	}
	
	/**
	 * 获取java主版本号。
	 * 比如:返回 8,表示jdk8
	 * 
	 */
	public static int javaMajorVersion(){
		String version = System.getProperty("java.runtime.version");
		// Splitting on '+' and '-' as well as '.' keeps build suffixes out of the leading fields:
		// "11+28" gives 11.
		String[] vs = version.split("[.+-]");
		//如果第一位是1。比如1.8.0_31,就返回8
		if(vs[0].equals("1")){
			return Integer.valueOf(vs[1]);
		}
		//如果不是1。比如9.0.1,就返回9
		else{
			return Integer.valueOf(vs[0]);
		}
		
	}

	private OSType osType;
	private OSArch osArch;

	/**
	 * These field initializers run before the constructor body, so parseOSType and parseOSArch see
	 * the property values.
	 */
	private String nameInfo = System.getProperty("os.name");
	private String archInfo = System.getProperty("os.arch");
	private String osVersion = System.getProperty("os.version");

	private SystemInfo() {
		this.osType = parseOSType(nameInfo);
		this.osArch = parseOSArch(archInfo);
	}

	public String getOSVersion() {
		return this.osVersion;
	}

	public OSArch getArch() {
		return osArch;
	}

	public OSType getType() {
		return osType;
	}

	public String getArchInfo() {
		return archInfo;
	}

	public String getNameInfo() {
		return nameInfo;
	}

	public static boolean is64bit() {
		return getInstance().getArch() == OSArch.x86_64;
	}

	public static OSArch parseOSArch(String arch) {
		arch = arch.toLowerCase();
		if (arch.equals("x86") || arch.equals("i386")) {
			return OSArch.x86;
		}

		// Only these four names are recognized, so "aarch64" maps to Unknown and is64bit returns
		// false for it.
		if (arch.equals("x86_64") || arch.equals("amd64")) {
			return OSArch.x86_64;
		}

		return OSArch.Unknown;
	}

	public static OSType parseOSType(String name) {
		name = name.toLowerCase();
		// The tests look for substrings after lowercasing, so "Windows 10" matches Windows; Mac is
		// tested first.
		if (name.indexOf("mac os x") >= 0) {
			return OSType.MacOSX;
		} else if (name.indexOf("windows") >= 0) {
			return OSType.Windows;
		} else if (name.indexOf("linux") >= 0) {
			return OSType.Linux;
		} else if (name.indexOf("sunos") >= 0) {
			return OSType.SunOS;
		}

		return OSType.Unknown;
	}
	
	public static boolean isAlphaWindowSupported(){
		return isWindows();
	}

	public static boolean isMac() {
		return getInstance().getType() == OSType.MacOSX;
	}

	public static boolean isWindows() {
		return getInstance().getType() == OSType.Windows;
	}

	public static boolean isLinux() {
		return getInstance().getType() == OSType.Linux;
	}

	public static boolean isSunOS() {
		return getInstance().getType() == OSType.SunOS;
	}

	public String toString() {
		return "[" + this.osType + "(" + this.nameInfo + ")," + this.osArch
				+ "(" + this.archInfo + ")]";
	}

	public long getTotalPhysicalMemorySize() {
		return ((OperatingSystemMXBean) ManagementFactory
				.getOperatingSystemMXBean()).getTotalPhysicalMemorySize();
	}

	public static String getCurJavaVersion() {
		return System.getProperty("java.version");
	}
	
	public static int compareJavaVersion(String myVer, String targetVer) {
		String[] myVers = myVer.split("[_-]");
		String[] targetVers = targetVer.split("[_-]");
		int result = -1;

		if (myVers != null && myVers.length > 0) {
			// The parts before the first '_' or '-' are compared as strings. When they are equal,
			// the update parts are compared as numbers, falling back to string order when either
			// is not a number: "1.8.0_31" against "1.8.0_25" gives 31 - 25 = 6. When only one side
			// has an update part, that side is greater. Only the sign of the result matters.
			result = myVers[0].compareTo(targetVers[0]);

			if (result == 0) {
				if (myVers.length > 1 && targetVers.length > 1) {
					if (myVers[1] != null) {
						try {
							int myUpdate = Integer.parseInt(myVers[1]);
							int targetUpdate = Integer.parseInt(targetVers[1]);
							result = myUpdate - targetUpdate;
						} catch (Throwable ex) {
							ex.printStackTrace();
							result = myVers[1].compareTo(targetVers[1]);
						}
					} else {
						result = -1;
					}
				}else if(myVers.length > 1 && targetVers.length == 1){
					result = 1;
				}else if(targetVers.length>1 && myVers.length == 1){
					result = -1;
				}
			}
		}

		return result;
	}
	
	public static List<DiskInfo> getAllDiskInfos(){
		List<DiskInfo> infoList = new ArrayList<DiskInfo>();
		
		if(isWindows()){
			for(File disk:File.listRoots()){
				// Roots reporting zero usable space are skipped, and each entry is named by its
				// root path.
				if(disk.getUsableSpace() > 0){
					DiskInfo info = new DiskInfo();
					info.setName(disk.getPath());
					info.setTotal(disk.getTotalSpace());
					info.setFree(disk.getUsableSpace());
					infoList.add(info);
				}
			}
		}else if(isMac()){
			File disks = new File("/Volumes");
			for(File disk:disks.listFiles()){
				// Entries under /Volumes use their folder name and are skipped when total space is
				// zero, which File reports when a path names no partition.
				if(disk.getTotalSpace() != 0){
					DiskInfo info = new DiskInfo();
					info.setName(disk.getName());
					info.setTotal(disk.getTotalSpace());
					info.setFree(disk.getUsableSpace());
					infoList.add(info);
				}
			}
		}
		
		return infoList;
	}
}

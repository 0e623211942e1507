/*
 * Checks the util package's static helpers against fixed inputs. These cover Chinese ID parsing
 * and validation, email and mobile checks, string helpers, OS and Java version parsing, a
 * file-based program lock, XML property files and a minimum-duration timer. The Java version test
 * overrides the java.runtime.version system property and restores it in finally, so later code
 * sees the real value.
 */
package com.mitavio.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {

	/**
	 * An 18-character ID with a valid final X. The tests expect birthday 1949-12-31 and sex flag
	 * false from it.
	 */
	private static final String GOOD_ID = "11010519491231002X";

	@Test
	void idCardGivesSexAndBirthday() throws Exception {
		assertFalse(ChineseCitizenIDTool.getSexFromID(GOOD_ID));
		assertTrue(ChineseCitizenIDTool.getSexFromID("110105491231001"));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		assertEquals(f.parse("1949-12-31"), ChineseCitizenIDTool.getBirthdayFromID(GOOD_ID));
		// Fifteen-digit IDs hold a two-digit year: 49 is expected as 1949 and 05 as 2005.
		assertEquals(f.parse("2005-12-31"), ChineseCitizenIDTool.getBirthdayFromID("110105051231001"));
	}

	@Test
	void validatorChecksIdCardChecksumBirthdayAndSex() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		assertTrue(Validator.isValidIDCard(GOOD_ID));
		// A lowercase final x is accepted like X.
		assertTrue(Validator.isValidIDCard(GOOD_ID.toLowerCase()));
		// Only the last character differs from GOOD_ID, so the checksum message is expected.
		assertEquals("身份证号最后一位有误", Validator.getIDCardErrorMsg("110105194912310021"));
		// The validator reports a length error for 15 digits, although the parsers above read that
		// form.
		assertEquals("身份证号位数错误", Validator.getIDCardErrorMsg("110105491231002"));
		assertTrue(Validator.isValidIDCard(GOOD_ID, f.parse("1949-12-31")));
		assertEquals("身份证号和出生日期不匹配", Validator.getIDCardErrorMsg(GOOD_ID, f.parse("1949-12-30")));
		assertTrue(Validator.isValidIDCard(GOOD_ID, f.parse("1949-12-31"), false));
		assertEquals("身份证号与性别不匹配", Validator.getIDCardErrorMsg(GOOD_ID, f.parse("1949-12-31"), true));
	}

	@Test
	void validatorChecksEmailAndMobile() {
		assertTrue(Validator.isValidEmail("li.ming+cn@mail.example.com"));
		assertFalse(Validator.isValidEmail("li.ming@"));
		// Null gives false rather than an exception.
		assertFalse(Validator.isValidEmail(null));
		assertTrue(Validator.isValidMobile("13812345678"));
		// A +86 prefix is accepted here, but isValidElevenMobile rejects it below.
		assertTrue(Validator.isValidMobile("+8613812345678"));
		assertFalse(Validator.isValidMobile("23812345678"));
		assertFalse(Validator.isValidMobile("003813812345678"));
		assertFalse(Validator.isValidElevenMobile("+8613812345678"));
	}

	@Test
	void stringUtilHelpers() {
		// The leading separator and .class suffix are dropped and slashes become dots.
		assertEquals("com.mitavio.util.StringUtil",
				StringUtil.filePath2ClassPath(File.separator + "com/mitavio/util/StringUtil.class"));
		assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;", StringUtil.html2text("<a href=\"x\">&"));
		// Only one level of escaping is decoded: "&amp;lt;" becomes "&lt;", not "<".
		assertEquals("&lt;", StringUtil.text2html("&amp;lt;"));
		// The empty field between adjacent commas is kept.
		assertArrayEquals(new String[] { "a", "", "b" }, StringUtil.split("a,,b", ','));
		assertEquals("abc...", StringUtil.shrinkAndAddDots("abcdef", 3));
		assertEquals(2, StringUtil.getChineseWidth("ab中"));
		assertEquals("中文...", StringUtil.trimToChineseWords("中文字符", 2));
		// Expecting 5 for "abc中" fits one byte per Latin letter and two for the Chinese character.
		// The cut at 3 therefore stops before 中, giving "ab".
		assertEquals(5, StringUtil.getUnicodeByteLength("abc中"));
		assertEquals("ab", StringUtil.trimToUnicodeByteLength("ab中c", 3));
		// The extension comes after the last dot of the file name and is lowercased. A dot in the
		// directory is ignored, and no extension gives "".
		assertEquals("txt", StringUtil.getFileExtension("dir.d/a.TXT"));
		assertEquals("", StringUtil.getFileExtension("dir.d/a"));
		assertEquals(SystemInfo.OSType.Linux, StringUtil.parseEnum(SystemInfo.OSType.class, "Linux"));
	}

	@Test
	void systemInfoParsesOsAndComparesJavaVersions() {
		assertEquals(SystemInfo.OSType.MacOSX, SystemInfo.parseOSType("Mac OS X"));
		assertEquals(SystemInfo.OSType.Windows, SystemInfo.parseOSType("Windows 11"));
		assertEquals(SystemInfo.OSType.Linux, SystemInfo.parseOSType("Linux"));
		assertEquals(SystemInfo.OSArch.x86_64, SystemInfo.parseOSArch("amd64"));
		assertEquals(SystemInfo.OSArch.x86, SystemInfo.parseOSArch("i386"));
		assertEquals(SystemInfo.OSArch.Unknown, SystemInfo.parseOSArch("aarch64"));
		// Update numbers compare numerically, so 31 beats 5. A version with an update part beats
		// one without.
		assertTrue(SystemInfo.compareJavaVersion("1.8.0_31", "1.8.0_5") > 0);
		assertTrue(SystemInfo.compareJavaVersion("1.7.0", "1.8.0_5") < 0);
		assertTrue(SystemInfo.compareJavaVersion("1.8.0_5", "1.8.0") > 0);
		assertTrue(SystemInfo.compareJavaVersion(SystemInfo.getCurJavaVersion(), "1.7") >= 0);
		assertEquals(Runtime.version().feature(), SystemInfo.javaMajorVersion());
		String runtimeVersion = System.getProperty("java.runtime.version");
		try {
			// A "11+28" style version string is expected to yield major version 11.
			System.setProperty("java.runtime.version", "11+28");
			assertEquals(11, SystemInfo.javaMajorVersion());
		} finally {
			System.setProperty("java.runtime.version", runtimeVersion);
		}
		assertTrue(SystemInfo.getInstance().getTotalPhysicalMemorySize() > 0);
		assertNotNull(SystemInfo.getAllDiskInfos());
	}

	@Test
	void programLockReportsLeftOverLockFile(@TempDir Path dir) throws Exception {
		File file = dir.resolve("app.lck").toFile();
		assertTrue(file.createNewFile());
		// A lock file already present is treated as left by an abnormal exit, so tryLock throws.
		// Clearing that flag takes the lock, and releaseLock deletes the file.
		ProgramLock lock = ProgramLock.getInstance(file);
		assertThrows(AbnormalExitException.class, lock::tryLock);
		assertTrue(lock.clearAbnormalExistedFlagNTryLock());
		assertTrue(lock.tryLock());
		lock.releaseLock();
		assertFalse(file.exists());
	}

	@Test
	void propertyToolSavesAndLoadsXml(@TempDir Path dir) throws Exception {
		Properties props = new Properties();
		props.setProperty("name", "值");
		PropertyTool.saveProperty(props, dir.toFile(), "demo", "app.xml");
		// The file is saved under a dot-prefixed subdirectory named by the second argument, in the
		// XML properties format.
		assertTrue(Files.readString(dir.resolve(".demo/app.xml")).contains("<entry key=\"name\">"));
		assertEquals(props, PropertyTool.loadProperty(dir.toFile(), "demo", "app.xml"));
	}

	@Test
	void timeFairyLastsAtLeastItsLimit() {
		long start = System.currentTimeMillis();
		// sleepIfNecessary is expected to make the object's lifetime reach at least its 200 ms
		// limit.
		new TimeFairy(200).sleepIfNecessary();
		assertTrue(System.currentTimeMillis() - start >= 200);
	}
}

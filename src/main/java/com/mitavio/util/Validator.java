/*
 * Checks 18-character Chinese resident ID numbers and simple email and mobile formats. Each
 * getIDCardErrorMsg overload returns a Chinese error message, or null when the number passes, and
 * the matching isValidIDCard returns true for null. The overloads chain: the sex check runs first,
 * then the birth date match, then the weighted checksum.
 */
package com.mitavio.util;

import java.util.Date;
import java.util.regex.Pattern;

public final class Validator {

	private Validator() {
	}

	// 加权因子
	private static int[] iW = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8,
			4, 2, 1 };

	// 校验字符
	private static char[] sJYM = { '1', '0', 'x', '9', '8', '7', '6', '5', '4',
			'3', '2' };

	public static String getIDCardErrorMsg(String idCard) {
		
		if (idCard == null || idCard.length() != 18) {
			return "身份证号位数错误";
		}

		int i;
		int iSum = 0;
		int iJYM;
		int iC;
		char cCheck;
		int iVal;

		for (i = 0; i < 17; i++) {
			iC = idCard.charAt(i);
			iVal = iC - '0';
			// Each of the first 17 chars becomes a digit value and is multiplied by its weight; a
			// char below '0' can make the sum negative, which the next check catches.
			iSum += (iVal * iW[i]);
		}

		if (iSum < 0)
			return "身份证号不正确";

		iJYM = iSum % 11;

		// The sum modulo 11 picks the expected last char, and lowercasing lets 'X' match 'x'.
		cCheck = Character.toLowerCase(idCard.charAt(17));

		if (cCheck != sJYM[iJYM]) {
			return "身份证号最后一位有误";
		}

		return null;
	}

	public static boolean isValidIDCard(String idCard) {
		return getIDCardErrorMsg(idCard) == null;
	}

	public static String getIDCardErrorMsg(String idCard, Date birthday) {
		String birthdayStr = NazcaFormater.getMilitaryDateString(birthday);
		int find = -1;

		if (idCard.length() == 18) {
			// The date string must stand at index 6, where the birth date starts.
			find = idCard.indexOf(birthdayStr, 6);
			if (find == 6) {
				return getIDCardErrorMsg(idCard);
			}
		} else {
			return "身份证号位数错误";
		}
		return "身份证号和出生日期不匹配";
	}

	public static boolean isValidIDCard(String idCard, Date birthday) {
		return getIDCardErrorMsg(idCard, birthday) == null;
	}

	public static String getIDCardErrorMsg(String idCard, Date birthday,
			boolean isMale) {
		char c = 0;

		// 要用18位的
		if (idCard.length() == 18) {
			c = idCard.charAt(16);
			boolean realMale = false;
			if (c >= '0' && c <= '9') {
				// The char at index 16 decides sex: an odd digit means male. A mismatch is
				// reported before the date and checksum are checked.
				realMale = ((c - '0') % 2 == 1);
			} else {
				return "身份证号与性别不匹配";
			}
			return isMale ^ realMale ? "身份证号与性别不匹配"
					: getIDCardErrorMsg(idCard, birthday);
		} else {
			return "身份证号位数错误";
		}
	}

	public static boolean isValidIDCard(String idCard, Date birthday,
			boolean isMale) {
		return getIDCardErrorMsg(idCard, birthday, isMale) == null;
	}

	public static boolean isValidEmail(String email) {
		if (email != null) {
			return Pattern
					.matches(
							"\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*",
							email);
		}

		return false;
	}

	public static boolean isValidMobile(String mobile) {
		if (mobile != null) {
			if (mobile.length() == 11) {
				return Pattern.matches("1\\d{10}", mobile);
			} else {
				// Numbers of any other length must be 86, with an optional '+' in front, followed
				// by a 1 and ten more digits.
				return Pattern.matches("(\\+)?861\\d{10}", mobile);
			}
		}

		return false;
	}
	
	public static boolean isValidElevenMobile(String mobile){
		if (mobile != null) {
			return Pattern.matches("1\\d{10}", mobile);
		}

		return false;
	}
}

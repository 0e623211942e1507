/*
 * Reads the sex and birth date encoded at fixed positions of a 15- or 18-character ID number;
 * getBirthdayFromID builds a yyyy-MM-dd string and hands it to NazcaFormater.parseMilitaryDate.
 */
package com.mitavio.util;

import java.util.Date;

public class ChineseCitizenIDTool {
	
	/**
	 * 得到性别信息
	 * @param val 身份证号码，必须是15或者18位长度
	 * @return true 表示男性身份证，否则为女性
	 */
	public static boolean getSexFromID(String val){
		boolean sex = false;
		if(15==val.length()){
			// '0' has code 48, so an odd char code means an odd digit: '7' (55) halves to 27 and
			// doubles to 54, which differs, so the result is male.
			if(Integer.valueOf(val.charAt(14)/2)*2!=val.charAt(14)){
				sex = true;
			}else{
				sex = false;
			}
		}
		if(18==val.length()){
			if(Integer.valueOf(val.charAt(16)/2)*2!=val.charAt(16)){
				sex = true;
			}else{
				sex = false;
			}
		}
		return sex;
	}
	
	/**
	 * 得到出生日期
	 * @param val 身份证号码，必须是15或者18位长度
	 * @return 身份证上的出生日期
	 */
	public static Date getBirthdayFromID(String val){
		String birthday = "";
		if(15==val.length()){
			birthday = ""+val.charAt(6)+val.charAt(7);
			// Years under 10 get the prefix 20 and the others 19, so "05" becomes 2005 and "85"
			// becomes 1985.
			if(Integer.parseInt(birthday) < 10){
				birthday = "20" + birthday;
			}else{
				birthday = "19" + birthday;
			}
			
			birthday +=  "-" + val.charAt(8)+val.charAt(9)+"-"+val.charAt(10)+val.charAt(11);
		}

		if(18==val.length()){
			birthday = ""+val.charAt(6)+val.charAt(7)+val.charAt(8)+val.charAt(9) + "-"+val.charAt(10)+val.charAt(11)+"-"+val.charAt(12)+val.charAt(13);
		}
		
		return NazcaFormater.parseMilitaryDate(birthday);
	}
}

package com.td.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * Pinyin of Chinese names, for sorting, the letter index and searching by initials.
 */
public class PinyinUtils {

	/**
	 * The sort and index key of a name: its full pinyin in capitals ("张三" gives "ZHANGSAN"; Latin
	 * letters are capitalised, other characters kept). A key that does not begin with a letter
	 * A-Z gets "#" in front, the side bar's letter for such names.
	 */
	public static String getAlpha(String str) {
		if (str == null) {
			return "#";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : str.trim().toCharArray()) {
			String py = pinyinOf(c, HanyuPinyinCaseType.UPPERCASE);
			sb.append(py != null ? py : String.valueOf(Character.toUpperCase(c)));
		}
		String key = sb.toString();
		if (key.length() == 0 || key.charAt(0) < 'A' || key.charAt(0) > 'Z') {
			key = "#" + key;
		}
		return key;
	}

	/** The first letter of each character's pinyin, in lower case ("张三" gives "zs"). */
	public static String converterToFirstSpell(String str) {
		if (str == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : str.toCharArray()) {
			String py = pinyinOf(c, HanyuPinyinCaseType.LOWERCASE);
			sb.append(py != null ? py.charAt(0) : Character.toLowerCase(c));
		}
		return sb.toString();
	}

	/** The first reading of a Chinese character, without tone; null for any other character. */
	private static String pinyinOf(char c, HanyuPinyinCaseType caseType) {
		if (c < 0x4E00 || c > 0x9FA5) {
			return null;
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(caseType);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		try {
			String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			if (readings != null && readings.length > 0 && readings[0].length() > 0) {
				return readings[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}

package com.td.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CommonPinyinUtilsTest {

	@Test
	public void namesSortAndIndexByTheirPinyin() {
		List<String> keys = new ArrayList<String>();
		for (String name : Arrays.asList("张三", "李四", "王五", "Amy", "3号楼")) {
			keys.add(PinyinUtils.getAlpha(name));
		}
		Collections.sort(keys);
		assertEquals(Arrays.asList("#3HAOLOU", "AMY", "LISI", "WANGWU", "ZHANGSAN"), keys);
		assertTrue(PinyinUtils.getAlpha("张三").startsWith("Z"));
		assertEquals("zs", PinyinUtils.converterToFirstSpell("张三"));
	}
}

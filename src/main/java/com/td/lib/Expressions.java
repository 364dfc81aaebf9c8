package com.td.lib;

import com.td.ispirit2015.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The emoticons: bracket tokens written in a message and the drawables shown for them, paired by
 * index. Sina tokens all begin with "[sina".
 */
public class Expressions {

	private static final String[] EMO_NAMES = { "[微笑]", "[大笑]", "[难过]", "[惊讶]", "[生气]", "[害羞]", "[赞]",
			"[握手]" };
	private static final Integer[] EMO_IMAGES = { R.drawable.emo_01, R.drawable.emo_02, R.drawable.emo_03,
			R.drawable.emo_04, R.drawable.emo_05, R.drawable.emo_06, R.drawable.emo_07, R.drawable.emo_08 };

	private static final String[] SINA_NAMES = { "[sina哈哈]", "[sina爱你]", "[sina泪]", "[sina鼓掌]" };
	private static final Integer[] SINA_IMAGES = { R.drawable.emo_sina_01, R.drawable.emo_sina_02,
			R.drawable.emo_sina_03, R.drawable.emo_sina_04 };

	public static ArrayList<String> getEmo_Name() {
		return new ArrayList<String>(Arrays.asList(EMO_NAMES));
	}

	public static ArrayList<Integer> getEmo_Image() {
		return new ArrayList<Integer>(Arrays.asList(EMO_IMAGES));
	}

	public static ArrayList<String> getSinaEmo_Name() {
		return new ArrayList<String>(Arrays.asList(SINA_NAMES));
	}

	public static ArrayList<Integer> getSinaEmo_Image() {
		return new ArrayList<Integer>(Arrays.asList(SINA_IMAGES));
	}
}

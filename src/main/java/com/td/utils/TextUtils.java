/*
 * Turns emoticon names in text into HTML img tags whose src is a drawable resource id. It also
 * supplies the Html.ImageGetter that turns those ids back into drawables when the HTML is
 * rendered.
 */
package com.td.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.td.lib.Expressions;

import java.util.ArrayList;

public class TextUtils {

	/** 判空 */
	public static boolean isEmpty(String text) {
		return text == null || text.equals("");
	}
	
	 /**
     * 得到转化idr 后的含有图文混排的字符串
     * 
     * @param contentString 原始内容
     * @return 得到转化idr 后的字符串
     */
    public static String getEmjContent(String contentString,
            ArrayList<String> emo_Name, ArrayList<Integer> emo_Image) {
    	String content = contentString;
        // 解析表情字符需要得到表情的名字和id；
        // 保存 默认表情包的 名字和Id；
        ArrayList<String> emo_Names = Expressions.getEmo_Name();
        // The names and images lists are parallel: if the name at index i occurs, every occurrence
        // becomes <img src='id'/> with the id at index i.
        ArrayList<Integer> emo_Images = Expressions.getEmo_Image();
        // 循环池找到 表情字符 进行 表情转化
        for (int i = 0; i < emo_Names.size(); i++) {
            if (content.contains(emo_Names.get(i))) {
                content = content.replace(emo_Names.get(i), "<img src='"
                        + emo_Images.get(i) + "'/>");
            }
        }
        // 用于 sina表情转化
        // 判断是否存在新浪表情，提高效率；
        if (content.contains("[sina") && content.contains("]")) {
            // 首先调用 获取sina表情的方法
            ArrayList<String> emo_Names_sina = Expressions.getSinaEmo_Name();
            // The same parallel-index rule holds for the sina names and images.
            ArrayList<Integer> emo_Images_sina = Expressions.getSinaEmo_Image();
            // 循环池找到 表情字符 进行 表情转化
            for (int j = 0; j < emo_Names_sina.size(); j++) {
                if (content.contains(emo_Names_sina.get(j))) {
                    content = content.replace(emo_Names_sina.get(j),
                            "<img src='" + emo_Images_sina.get(j) + "'/>");

                }
            }
        }
       return content;
    }
    
    /**
     * 表情显示控件
     */
    public static Html.ImageGetter imageGetter (final Context mContext) {
        Html.ImageGetter imageGetter = new Html.ImageGetter() {
        	
            @Override
            public Drawable getDrawable(String source) {
                // source must be the numeric id written by getEmjContent; any other src makes
                // parseInt throw.
                int acquireId = Integer.parseInt(source);
                Drawable drawable = mContext.getResources().getDrawable(acquireId);
                // Html draws an image within its bounds, so the bounds are set to the drawable's
                // intrinsic size to show it at full size.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight());
                return drawable;
            }
        };
        return imageGetter;
    }
}

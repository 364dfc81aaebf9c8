/*
 * Prefixes the avatar path with OaUrl; a path containing .php also gets &P= and the session
 * appended, so a.php?x=1 becomes OaUrl + a.php?x=1&P=session.
 */
package com.td.utils;

public class AvatarUtils {
    
	 /**
     * 用于 转换应该显示的头像地址
     */
    public static String getAvatarUrl(String OaUrl,String Psession,String avatar) {
    	String avatarAddress;
        if (avatar.contains(".php")) {
        	avatarAddress = OaUrl + avatar + "&P=" + Psession;
        } else {
        	avatarAddress = OaUrl + avatar;
        }
        return avatarAddress;
    }
}

/* Stand-in for ShareSDK's ShareSDK entry point: keeps one Platform per name and the local account
 * that sign-ins complete with (no network, no client apps). */
package cn.sharesdk.framework;

import java.util.LinkedHashMap;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

	private static final String[] NAMES = { Wechat.NAME, WechatMoments.NAME, QQ.NAME, SinaWeibo.NAME };
	private static final LinkedHashMap<String, Platform> sPlatforms = new LinkedHashMap<String, Platform>();
	private static Context sContext;

	static String sUserId;
	static String sUserName;

	public static void initSDK(Context context) {
		sContext = context.getApplicationContext();
	}

	/** Accounts here live in memory only, so there are no cookies to drop. */
	public static void removeCookieOnAuthorize(boolean remove) {
	}

	/**
	 * Sets the account that the next sign-ins (Platform.showUser) complete with; null for either
	 * part brings back the default, which is made from the platform's name.
	 */
	public static void setLocalAccount(String userId, String userName) {
		sUserId = userId;
		sUserName = userName;
	}

	public static synchronized Platform getPlatform(Context context, String name) {
		Platform platform = sPlatforms.get(name);
		if (platform == null) {
			if (Wechat.NAME.equals(name)) {
				platform = new Wechat(context);
			} else if (WechatMoments.NAME.equals(name)) {
				platform = new WechatMoments(context);
			} else if (QQ.NAME.equals(name)) {
				platform = new QQ(context);
			} else if (SinaWeibo.NAME.equals(name)) {
				platform = new SinaWeibo(context);
			} else {
				return null;
			}
			sPlatforms.put(name, platform);
		}
		return platform;
	}

	public static Platform[] getPlatformList() {
		Platform[] list = new Platform[NAMES.length];
		for (int i = 0; i < NAMES.length; i++) {
			list[i] = getPlatform(sContext, NAMES[i]);
		}
		return list;
	}
}

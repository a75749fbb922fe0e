/* Stand-in for ShareSDK's Platform: signs in with the local account set through ShareSDK and records
 * what it is asked to share; every outcome is reported on the main thread. */
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.UUID;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

public abstract class Platform {

	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;
	public static final int SHARE_IMAGE = 2;
	public static final int SHARE_WEBPAGE = 4;

	/** One account per platform name, whichever instance signed in (as the real SDK keeps it on disk). */
	private static final HashMap<String, PlatformDb> sDbs = new HashMap<String, PlatformDb>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private PlatformActionListener mListener;
	private ShareParams mLastShareParams;

	public Platform(Context context) {
	}

	public abstract String getName();

	public PlatformDb getDb() {
		synchronized (sDbs) {
			PlatformDb db = sDbs.get(getName());
			if (db == null) {
				db = new PlatformDb();
				sDbs.put(getName(), db);
			}
			return db;
		}
	}

	public boolean isValid() {
		return getDb().getToken() != null;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	/** No client app takes the sign-in over here: the local account signs in either way. */
	public void SSOSetting(boolean disabled) {
	}

	/** Signs in with the local account (account is ignored) and reports its user info. */
	public void showUser(String account) {
		String userId = ShareSDK.sUserId != null ? ShareSDK.sUserId : getName().toLowerCase() + "_local_user";
		String userName = ShareSDK.sUserName != null ? ShareSDK.sUserName : getName() + " user";
		getDb().set(userId, userName, UUID.randomUUID().toString().replace("-", ""));
		final HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", userId);
		res.put("nickname", userName);
		report(ACTION_USER_INFOR, res);
	}

	public void removeAccount() {
		getDb().set(null, null, null);
	}

	public void share(ShareParams params) {
		mLastShareParams = params;
		report(ACTION_SHARE, new HashMap<String, Object>());
	}

	/** The params of the last share() on this platform, or null. */
	public ShareParams getLastShareParams() {
		return mLastShareParams;
	}

	private void report(final int action, final HashMap<String, Object> res) {
		final PlatformActionListener listener = mListener;
		if (listener == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Platform.this, action, res);
			}
		});
	}

	public static class ShareParams {
		private String title;
		private String text;
		private String imageUrl;
		private String imagePath;
		private Bitmap imageData;
		private String url;
		private String titleUrl;
		private int shareType;

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		public String getImagePath() {
			return imagePath;
		}

		public void setImageData(Bitmap imageData) {
			this.imageData = imageData;
		}

		public Bitmap getImageData() {
			return imageData;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public String getTitleUrl() {
			return titleUrl;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}

		public int getShareType() {
			return shareType;
		}
	}
}

/*
 * Checks the share screen from start to finish. It stores two past daily summaries and a running
 * count for today, then opens ShareActivity from the main screen's share icon. It checks the today
 * and best-day figures, what each of the three share platforms last received, the picture saved to
 * external storage, and the intent sent to the share dialog. It then raises today's count above
 * every stored day and reopens the screen through the menu item, so the best day becomes today.
 */
package com.garvefen.mobipower;

import android.content.Intent;
import android.os.Environment;

import com.garvefen.mobipower.activity.MainActivity;
import com.garvefen.mobipower.activity.ShareActivity;
import com.garvefen.mobipower.activity.ShareDialogActivity;
import com.garvefen.mobipower.util.Constants;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share screen, from the main screen's share icon and from the menu's share item. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareTest extends AppTestBase {

	@Test
	public void shareShowsTodayAndTheBestDayAndSharesThemWithThePictureOfTheShareArea() {
		// Two days back holds 8000, the best stored day. Yesterday's 3000 is lower, so it must not
		// appear as the best day.
		DayRecords.summary(DayRecords.midnight(2), 8000);
		DayRecords.summary(DayRecords.midnight(1), 3000);
		// Today's 500 is the running count, not a stored summary, yet it still fills the today
		// field.
		MainScreenSupport.present(500);
		MainActivity main = MainScreenSupport.launch();

		main.findViewById(R.id.sliding_share_iv).performClick();
		ShareActivity share = follow(main, ShareActivity.class);
		assertEquals("500", text(share, R.id.today_step_tv));
		assertEquals("8000", text(share, R.id.history_max_step_tv));
		share.findViewById(R.id.share_weixin_iv).performClick();
		// getLastShareParams reads what WeChat received from the click just above, so the click
		// has to come first.
		Platform.ShareParams sp = ShareSDK.getPlatform(app, Wechat.NAME).getLastShareParams();
		assertEquals("今天走了500步,历史最高8000步", sp.getText());
		// The link is Constants.SHARE_INFO plus a query string. Both counts travel as parameters,
		// and their order is not checked, so each is found with contains.
		assertTrue(sp.getUrl().startsWith(Constants.SHARE_INFO + "?"));
		assertTrue(sp.getUrl().contains("today_count=500") && sp.getUrl().contains("history_most_count=8000"));
		// the share area's picture, saved by ScreenCaptureHelper, is the shared image
		assertTrue(sp.getImagePath().endsWith("MobiPower/pic/logo.png"));
		// A length above zero shows the capture was really written, not just named in the share
		// parameters.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "MobiPower/pic/logo.png").length() > 0);
		share.findViewById(R.id.share_friend_circle_iv).performClick();
		// WeChat Moments gets the same link as WeChat.
		assertEquals(sp.getUrl(), ShareSDK.getPlatform(app, WechatMoments.NAME).getLastShareParams().getUrl());
		share.findViewById(R.id.share_qq_iv).performClick();
		// QQ carries that link as its title URL, not as its URL.
		assertEquals(sp.getUrl(), ShareSDK.getPlatform(app, QQ.NAME).getLastShareParams().getTitleUrl());
		// the share area's watermarked picture is saved and passed on to the share dialog
		share.findViewById(R.id.share_area_rl).performClick();
		// Tapping the share area starts the dialog directly. Its filePath extra must name a file
		// that is not empty.
		Intent dialog = shadowOf(share).getNextStartedActivity();
		assertEquals(ShareDialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertTrue(new File(dialog.getStringExtra("filePath")).length() > 0);

		// today beats every stored day: it is the best day too
		MainScreenSupport.present(9000);
		// The same main screen is reused: 9000 now beats the stored 8000, and the screen is
		// reached this time through the menu's share item.
		shadowOf(main).clickMenuItem(R.id.action_share);
		share = follow(main, ShareActivity.class);
		assertEquals("9000", text(share, R.id.today_step_tv));
		// When today beats every stored day, both fields show today's count.
		assertEquals("9000", text(share, R.id.history_max_step_tv));
	}
}

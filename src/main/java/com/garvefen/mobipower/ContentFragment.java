/*
 * Builds the main dashboard screen inside the sliding-menu host activity. onCreateView inflates
 * the layout and hands it to initView, which sets the dial fonts and creates the UiController that
 * drives the dial. initView also shows the two-stage help guide until a saved flag marks it done,
 * scales the dial images to the screen width and starts LocAndPedoService. The resume, pause and
 * destroy callbacks are forwarded to the controller, so the controller exists only after
 * onCreateView has run.
 */
package com.garvefen.mobipower;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.mobipower.activity.MainActivity;
import com.garvefen.mobipower.activity.ShareActivity;
import com.garvefen.mobipower.service.LocAndPedoService;
import com.garvefen.mobipower.wavepager.MobiWavePager;

@SuppressLint("ValidFragment")
public class ContentFragment extends Fragment {

	/**
	 * Tracks the help guide stage for this fragment instance only. It is not saved, so a recreated
	 * fragment whose guide flag is still unset starts again at the first help set.
	 */
	private boolean firstGuideFinish = false;
	/**
	 * Preferences file and key under which the finished guide is stored. initView reads the flag
	 * and the help button's second tap writes it, so both must keep using the same pair.
	 */
	private final String INFOS = "mobipowerIntroduceStatus";
	private int MODE = Activity.MODE_PRIVATE;
	private final String MarkFinishGuide = "MarkFinishGuide";

	private Activity mactivity;

	private ImageView rotateCircleIv;
	ImageView transparentBgIv;
	ImageView lineIv;

	UiController mController;

	private MobiWavePager mWavePager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mactivity = getActivity();

		View view = inflater.inflate(R.layout.activity_main, null);

		// initView must run first because it assigns mWavePager, which the next call then
		// registers as an ignored view of the sliding menu.
		initView(view);

		((MainActivity) getActivity()).getSlidingMenu().addIgnoredView(
				mWavePager);

		return view;
	}

	/**
	 * 初始化View
	 */
	private void initView(View view) {

		initTypeface(view);

		mController = new UiController(mactivity, view);

		rotateCircleIv = (ImageView) view.findViewById(R.id.rotate_circle_iv);

		if (!mactivity.getSharedPreferences(INFOS, MODE)
				.getBoolean(MarkFinishGuide, false)) {
			mController.showFirstHelpInformation(view);
		}

		adjustPicSizeAndShowThem(view);

		view.findViewById(R.id.sliding_menu_iv)
				.setVisibility(View.VISIBLE);
		view.findViewById(R.id.sliding_menu_iv)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						((MainActivity) getActivity()).getSlidingMenu()
								.showMenu();
					}
				});
		view.findViewById(R.id.sliding_share_iv)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								ShareActivity.class);
						getActivity().startActivity(intent);
					}
				});

		view.findViewById(R.id.hide_help_btn)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The first tap moves to the second help set; the second hides all and
						// saves the guide flag.
						if (!firstGuideFinish) {
							mController.hideFirstHelpInformation(view);
							mController.showSecondHelpInformation(view);
							firstGuideFinish = true;
						} else {
							mController.hideAllHelpInformation(view);
							mactivity.getSharedPreferences(INFOS, MODE).edit()
									.putBoolean(MarkFinishGuide, true).commit();
						}
					}
				});

		mWavePager = (MobiWavePager) view.findViewById(R.id.wavePager);

		// This runs on every view creation. Android keeps a single instance of a started service,
		// so a repeat call delivers the intent again instead of creating a second service.
		Intent locAndPedoService_intent = new Intent(mactivity,
				LocAndPedoService.class);
		mactivity.startService(locAndPedoService_intent);
	}


	/**
	 * 设置字体
	 */
	void initTypeface(View view) {
		Typeface gotaLight = Typeface.createFromAsset(
				mactivity.getAssets(), "fonts/gota_light.ttf");

		((TextView) view.findViewById(R.id.step_dial)).setTypeface(gotaLight);
		((TextView)view.findViewById(R.id.calorie_dial)).setTypeface(gotaLight);
		((TextView)view.findViewById(R.id.time_dial)).setTypeface(gotaLight);
	}

	/**
	 * 图片根据屏幕大小缩放展示
	 */
	private void adjustPicSizeAndShowThem(View view) {
		Bitmap line_bg_original = BitmapFactory.decodeStream(getResources()
				.openRawResource(R.drawable.line_bg));
		Bitmap rotate_circle_original = BitmapFactory.decodeStream(getResources()
				.openRawResource(R.drawable.rotate_circle));
		Bitmap transparent_bg_original = BitmapFactory.decodeStream(getResources()
				.openRawResource(R.drawable.transparent_bg));

		// All three images are scaled by factors taken from line_bg's size, and the other two are
		// cut from their own (0, 0, width, height) region. They must therefore be at least as
		// large as line_bg, or createBitmap throws.
		int width = line_bg_original.getWidth();
		int height = line_bg_original.getHeight();
		int screen_width = mactivity.getWindowManager().getDefaultDisplay()
				.getWidth();

		// Scaling happens only when the screen is no wider than the image. Example: a 720x720
		// line_bg on a 480-pixel screen gives factors of 480/720 = 0.667 each, so every bitmap
		// becomes 480x480. A 720x800 image gets 0.667 and 0.6, which still yields a 480x480
		// square.
		if (screen_width <= width) {

			int newWidth = screen_width;
			int newHeight = screen_width;
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);

			Bitmap line_bg = Bitmap.createBitmap(line_bg_original, 0, 0, width, height, matrix, true);
			Bitmap rotate_circle = Bitmap.createBitmap(rotate_circle_original, 0, 0, width, height, matrix, true);
			Bitmap transparent_bg = Bitmap.createBitmap(transparent_bg_original, 0, 0, width, height, matrix, true);

			rotateCircleIv.setImageBitmap(rotate_circle);
			((ImageView) view.findViewById(R.id.transparent_bg_iv)).setImageBitmap(transparent_bg);
			((ImageView) view.findViewById(R.id.line_iv)).setImageBitmap(line_bg);

			((TextView) view.findViewById(R.id.time_dial)).setTextSize(35);
			((TextView) view.findViewById(R.id.step_dial)).setTextSize(35);
			((TextView) view.findViewById(R.id.calorie_dial)).setTextSize(25);

		} else {

			// On wider screens the drawables are used at their own size and the dial text sizes
			// keep their layout values. Here the rotating circle is set as a background, while on
			// the scaled path it is set as the image.
			rotateCircleIv
					.setBackgroundResource(R.drawable.rotate_circle);
			((ImageView) view.findViewById(R.id.transparent_bg_iv))
					.setImageResource(R.drawable.transparent_bg);
			((ImageView) view.findViewById(R.id.line_iv))
					.setImageResource(R.drawable.line_bg);
		}
		// The decoded originals are only needed for measuring and scaling, and are released on
		// both paths, except at a scale of one: createBitmap then hands back the original, shown.
		if (screen_width != width) {
			line_bg_original.recycle();
			rotate_circle_original.recycle();
			transparent_bg_original.recycle();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		mController.onResume();
	}

	@Override
	public void onPause() {
		mController.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		mController.onDestroy();
		super.onDestroy();

	}
}

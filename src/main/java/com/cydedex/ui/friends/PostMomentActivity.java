/*
 * Lets the user write a short post of up to 100 counted characters, with optional photos, and
 * publish it through MomentManager. Photo paths arrive as a serializable list extra named "photo",
 * and the first one is shown as a preview. On submit with photos, a background thread compresses
 * them into uploadPaths, then a handler message brings control back to postMoment on the thread
 * that created the handler. A text-only post calls postMoment directly. On success the new
 * MomentItem goes back to the caller through setResult and the screen closes.
 */
package com.cydedex.ui.friends;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.common.MaxLengthInputFilter;
import com.cydedex.data.MomentItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.widget.LoadingBtn;

import java.util.ArrayList;
import java.util.List;

import account.MomentManager;

import app.http.ErrorCodes;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import com.cydedex.support.util.ImageCompressUitls;
import app.util2.UrlUtils;

public class PostMomentActivity extends BaseActivity2
{
	private SimpleDraweeView imageView; // display one of the picture which is selected
	private EditText contentEdit; // content of the post moment
	private LoadingBtn submitButton;
	private TextView textCountView;
	/**
	 * Raw photo paths from the launching intent, cast to String where they are used; null or empty
	 * means a text-only post.
	 */
	private List photos = null;
	private String momentText;
	/**
	 * Compressed paths that convertPhotos fills in the same order as photos; the list is reused
	 * and cleared on each submit.
	 */
	private List uploadPaths = null;
	private MomentManager momentPresenter = null;

	/**
	 * Created lazily by initHandler on the first submit that has photos; message 1 runs postMoment
	 * with momentText and uploadPaths.
	 */
	private Handler handler = null;

	@Override
	protected BaseActivity.TransitionMode getOverridePendingTransitionMode()
	{
		return BaseActivity.TransitionMode.FADE;
	}

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState)
	{
		setContentView(AppResources.layout.activity_post_moment);
		setTitle(AppResources.string.people_postmoment_title);

		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("photo")) {
			photos = (List) intent.getSerializableExtra("photo");
		}

		momentPresenter = MomentManager.getInstance();

		initView();
	}

	private void initHandler()
	{
		// One handler is kept across repeated submits, so onDestroy can clear every message it
		// queued.
		if (handler != null) {
			return;
		}

		// The no-argument Handler binds to the looper of the calling thread, which is the UI
		// thread of the click listener, so postMoment and its view updates run there.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what) {
					case 1:
						postMoment(momentText, uploadPaths);
						break;
					default:
						break;
				}
			}
		};
	}

	private void postMoment(String text, List imagePaths)
	{
		momentPresenter.uploadAndPublishMoment(text, imagePaths, new MomentManager.MomentListener() {
			@Override
			public void onMoment(int errCode, MomentItem item)
			{
				// Loading stops on both outcomes, so the button can be pressed again after a
				// failure.
				submitButton.stopLoading();
				if (ErrorCodes.isSuccess(errCode)) {
					Intent intent = new Intent();
					intent.putExtra("result", errCode);
					intent.putExtra("moment", item);
					PostMomentActivity.this.setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					AppUtils.showShortToast(ErrorCodes.getErrorMessage(errCode));
				}
			}
		});
	}

	// Prepares the selected photos off the UI thread, then posts through the handler
	private void convertPhotos()
	{
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				if (uploadPaths == null) {
					uploadPaths = new ArrayList();
				}
				// Clearing drops the paths from an earlier submit, so a retry does not upload them
				// twice.
				uploadPaths.clear();
				String path = null;
				for (Object obj : photos) {
					path = (String) obj;
					path = ImageCompressUitls.compressImgFile(path);
					uploadPaths.add(path);
				}
				// Sent only after every photo has been processed, so postMoment sees the complete
				// list.
				handler.sendEmptyMessage(1);
			}
		}).start();
	}

	View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			momentText = contentEdit.getText().toString();
			// Nothing happens when the text and the photo list are both empty.
			if (TextUtils.isEmpty(momentText) && CommonUtils.isListEmpty(photos)) {
				return;
			}
			if (!CommonUtils.isListEmpty(photos)) {
				initHandler();
				convertPhotos();
			} else {
				postMoment(momentText, null);
			}
			// Loading starts in both branches, and the postMoment callback is what stops it.
			submitButton.startLoading();
		}
	};

	private void updateTextCount()
	{
		// Adds the countChineseChars result to the raw length; for example, 10 characters for
		// which the helper returns 4 give 14, so the label shows 86 left out of 100.
		int count = MaxLengthInputFilter.countChineseChars(contentEdit.getText().toString()) + contentEdit.getText().length();
		textCountView.setText(String.valueOf(100 - count));
	}

	final TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable arg0)
		{
			updateTextCount();
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
		  int arg3)
		{

		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
		{

		}
	};

	private void initView()
	{
		imageView = findViewById(AppResources.id.iv_moment_image);
		contentEdit = findViewById(AppResources.id.ev_moment_text);
		submitButton = findViewById(AppResources.id.btn_submit);
		textCountView = findViewById(AppResources.id.moment_text_num);

		if (CommonUtils.isListEmpty(photos)) {
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setVisibility(View.VISIBLE);
			String path = UrlUtils.toFileUrl((String) photos.get(0));
			ImageLoader.setViewImage(path, imageView);
		}
		submitButton.setOnClickListener(submitListener);

		// Called once before the watcher is attached, so the label is right for the starting text.
		updateTextCount();
		contentEdit.addTextChangedListener(textWatcher);
		contentEdit.setFilters(new InputFilter[]{new MaxLengthInputFilter(100)});
	}

	@Override
	public void onBackPressed()
	{
		// Back does not close the screen at once; only the positive button of the confirm dialog
		// finishes the activity.
		DialogUtils.showResourceDialog(PostMomentActivity.this, AppResources.string.people_confirm_leave, AppResources.string.cancel,
		  AppResources.string.exit, true, new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialog, int which)
			  {
				  if (DialogInterface.BUTTON_POSITIVE == which) {
					  finish();
				  }
			  }
		  });
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (handler != null) {
			// Drops a queued message 1, so postMoment is not started for a destroyed activity.
			handler.removeCallbacksAndMessages(null);
		}
	}

}

package com.solmetra.psomobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.solmetra.psomobile.server.DrawableCallback;
import com.solmetra.psomobile.server.PhotoDownloadRequest;

/**
 * This activity can show up more than one photographs
 * 
 */
public class ShowHistoryPhotos extends Activity implements DrawableCallback
{
	/**
	 * Kept within 0 to photoCount-1 by the wrapping in showNextPhoto and showPreviousPhoto.
	 */
	private int currentIndex;
	private int photoCount;
	private int[] photoIds;
	private ImageSwitcher imageSwitcher;
	private ProgressDialog loadingDialog;

	public ShowHistoryPhotos()
	{
	}

	private View createImageView()
	{
		ImageView view = new ImageView(getApplicationContext());

		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return view;
	}

	private void onNextClicked(View view)
	{
		showNextPhoto();
	}

	private void onPreviousClicked(View view)
	{
		showPreviousPhoto();
	}

	// Real update for image after all rendering processes
	// are done. Must be called in UI thread
	private void showPhoto(Drawable photo)
	{
		if (loadingDialog.isShowing())
		{
			loadingDialog.dismiss();
		}
		imageSwitcher.setImageDrawable(photo);
	}

	// This is called in a thread from the user interface
	private void fetchPhoto(int index)
	{
		// Runs on the worker thread from showPhotoAt. The result comes back through
		// onDrawableLoaded or onError.
		PhotoDownloadRequest pdr = new PhotoDownloadRequest(photoIds[index], this);
		pdr.execute(this, null);
	}

	private void showNextPhoto()
	{
		++currentIndex;
		// Rotate index to the beginning of array
		if (currentIndex == photoCount)
		{
			currentIndex = 0;
		}

		// Basic animation
		Animation animIn = AnimationUtils.makeInAnimation(this, true);
		Animation animOut = AnimationUtils.makeOutAnimation(this, true);
		imageSwitcher.setInAnimation(animIn);
		imageSwitcher.setOutAnimation(animOut);

		showPhotoAt(currentIndex);
	}

	private void showPreviousPhoto()
	{
		--currentIndex;
		// Rotate index to the end of array
		if (currentIndex < 0)
		{
			currentIndex = photoCount - 1;
		}

		// Basic animation
		Animation animIn = AnimationUtils.makeInAnimation(this, false);
		Animation animOut = AnimationUtils.makeOutAnimation(this, false);
		imageSwitcher.setInAnimation(animIn);
		imageSwitcher.setOutAnimation(animOut);

		showPhotoAt(currentIndex);
	}

	/**
	 * Each call assigns a new loadingDialog, and showPhoto dismisses only the most recent one.
	 */
	private void showPhotoAt(int index)
	{
		synchronized (this)
		{
			// Download the photo, show it when complete
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setIndeterminate(true);
			loadingDialog.setMessage("Loading ...");
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loadingDialog.show();

			new Thread(new Runnable() {
				@Override
				public void run()
				{
					fetchPhoto(index);
				}
			}).start();
		}
	}

	/**
	 * A failed download ends the loading dialog and tells the user why.
	 */
	@Override
	public void onError(final String errorMessage)
	{
		imageSwitcher.post(new Runnable() {
			@Override
			public void run()
			{
				if (loadingDialog.isShowing())
				{
					loadingDialog.dismiss();
				}
				AppUtils.showLongToast(ShowHistoryPhotos.this, errorMessage);
			}
		});
	}

	@Override
	public void onDrawableLoaded(final Drawable photo)
	{
		// The update must be done in UI thread
		imageSwitcher.post(new Runnable() {
			@Override
			public void run()
			{
				showPhoto(photo);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uploadhistory_photos);

		// Activate back arrow in action bar
		AppUtils.setupActionBar(getActionBar());

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			photoIds = extras.getIntArray("PHOTOS");
		}

		// Missing or empty ids close the screen before any view is set up. The wrapping relies on
		// photoCount being at least 1.
		if (null == photoIds || photoIds.length == 0)
		{
			finish();
			return;
		}

		photoCount = photoIds.length;

		imageSwitcher = (ImageSwitcher)findViewById(R.id.imageSwitcher);
		imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView()
			{
				return createImageView();
			}
		});

		// Install the increment/next handlers for flip
		Button btnNext = (Button)findViewById(R.id.buttonNext);
		Button btnPrevious = (Button)findViewById(R.id.buttonPrevious);

		// With a single photo, the navigation buttons are hidden.
		if (photoIds.length > 1)
		{
			btnNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					onNextClicked(v);
				}
			});
			btnPrevious.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					onPreviousClicked(v);
				}
			});
		}
		else
		{
			btnNext.setVisibility(View.GONE);
			btnPrevious.setVisibility(View.GONE);
		}

		// Download the photo, show it when complete
		showPhotoAt(0);

		overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
	}

	@Override
	protected void onDestroy()
	{
		// A download may still be running; its result finds no dialog to dismiss.
		if (null != loadingDialog && loadingDialog.isShowing())
		{
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
		case R.id.btnDone:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

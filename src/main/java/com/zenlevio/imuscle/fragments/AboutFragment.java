/*
 * Builds a contact screen: it inflates its layout into itself, wires a mail button and two link
 * buttons to outside intents, and fills a horizontal strip with one tile per application from
 * DataHelper. A background thread then walks the same application list again, downloads each icon,
 * and posts it to the matching tile's image view while hiding that tile's progress bar. The thread
 * finds each tile by its position, so it relies on the tiles having been added in the same order
 * as the list it iterates.
 */
package com.zenlevio.imuscle.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.data.App;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.the3d4medical.imuscle2.smartphones.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class AboutFragment extends LinearLayout {

	private View mView;
	private Context mContext;
	private LinearLayout linearLayout;

	public static final String twitterURL = "https://twitter.com/ExampleStudio";
	public static final String facebookURL = "https://www.facebook.com/ExampleStudio";

	public AboutFragment(Context context) {
		super(context, null);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated layout directly to this LinearLayout, so
		// later findViewById calls search those inflated children.
		mView = inflater.inflate(R.layout.about,this);
		((Button)mView.findViewById(R.id.mail_button)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				// The message/rfc822 type limits the chooser to apps that handle e-mail, and the
				// recipient, subject and body all come from string resources.
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mContext.getString(R.string.about_email)});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mContext.getString(R.string.app_name));
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mContext.getString(R.string.like_app));
				Intent chooser = Intent.createChooser(emailIntent, null);
				mContext.startActivity(chooser);
			}
		});

		((Button)mView.findViewById(R.id.twitter_button)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterURL));
				mContext.startActivity(intent);
			}
		});

		((Button)mView.findViewById(R.id.facebook_button)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookURL));
				mContext.startActivity(intent);
			}
		});

		linearLayout = new LinearLayout(mContext);
		linearLayout.setOrientation(HORIZONTAL);
		// Sizes here are raw pixels: the strip is 130 px tall, and each tile below is 200 by 130
		// px with 5 px on each side, so n apps take n × 210 px of scroll width.
		LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 130);
		linearLayout.setLayoutParams(params);

		HorizontalScrollView scrollView = (HorizontalScrollView)mView.findViewById(R.id.apps_scroll_view);
		// A HorizontalScrollView accepts only one direct child, so it is cleared before the strip
		// is added.
		scrollView.removeAllViews();
		scrollView.addView(linearLayout);

		linearLayout.removeAllViews();
		for (App app : DataHelper.getInstance().getApplications()) {

			View appView = inflater.inflate(R.layout.app_item, null);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(200, 130);
			layoutParams.leftMargin = 5;
			layoutParams.rightMargin = 5;
			appView.setLayoutParams(layoutParams);
			// The App is stored as the tag so the click handler reads the url from whichever view
			// was clicked.
			appView.setTag(app);
			linearLayout.addView(appView);

			appView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					App app = (App) v.getTag();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.url));
					mContext.startActivity(intent);
				}
			});
		}

		MainActivity.setTitle(mContext.getString(R.string.about_contact));

		// Download the app icons in the background and show them on the UI thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int i = 0;
					for (final App app : DataHelper.getInstance().getApplications()) {
						// i advances with the loop, so the third app reads the third tile; this
						// holds only while the list returns the same apps in the same order as
						// when the tiles were built.
						View view = linearLayout.getChildAt(i++);
						final ImageView thumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
						final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);
						// A malformed iconURL throws here, outside the inner try, and the outer
						// catch then ends the loop, so every remaining tile keeps its progress
						// bar.
						URL url = new URL(app.iconURL);
						Bitmap bmp = null;
						// an icon that fails to download stays blank; the others still load
						try (InputStream in = url.openConnection().getInputStream()) {
							bmp = BitmapFactory.decodeStream(in);
						} catch (IOException e) {
							e.printStackTrace();
						}
						final Bitmap finalBmp = bmp;
						// Views may only be touched on the UI thread, so the bitmap is posted to
						// the image view; it can be null after a failed download, and the spinner
						// is hidden either way.
						thumbnailView.post(new Runnable() {
							public void run() {
								thumbnailView.setImageBitmap(finalBmp);
								progressBar.setVisibility(View.INVISIBLE);
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}

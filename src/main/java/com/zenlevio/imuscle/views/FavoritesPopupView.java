/*
 * Shows a small confirmation with a star image and a title, which setFavorites switches between
 * the added-to-favorites and removed-from-favorites states.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.the3d4medical.imuscle2.smartphones.R;

public class FavoritesPopupView extends LinearLayout {
    private Context mContext;
    private View mView;

    private TextView mTitleView;
    private ImageView mImageView;

    public FavoritesPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root makes the layout's views children of this LinearLayout,
        // so they are looked up through mView.
        mView = inflater.inflate(R.layout.favorites_popup, this);

        mTitleView = (TextView)mView.findViewById(R.id.title);
        mImageView = (ImageView)mView.findViewById(R.id.image);
    }

    /**
     * True selects the filled star with the added message, and false the plain star with the
     * removed message. Each call replaces both the image and the text, so the view always shows
     * the last state passed in.
     */
    public void setFavorites(boolean favorites) {
        if (favorites) {
            mImageView.setImageDrawable(getResources().getDrawable(R.drawable.details_star_selected));
            mTitleView.setText(mContext.getString(R.string.added_to_favorites));
        }
        else {
            mImageView.setImageDrawable(getResources().getDrawable(R.drawable.details_star));
            mTitleView.setText(mContext.getString(R.string.removed_from_favorites));
        }
    }
}

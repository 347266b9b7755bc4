/*
 * Hosts the workout progress screen: a radio group swaps one content frame between a viewing pane
 * and an editing pane. A share button, visible only in view mode, offers share targets to the
 * viewing pane. update() reloads the active workouts and either refreshes both panes or, when
 * there are none, hides the content, the radio group and the share button behind a hint. It runs
 * once at construction and again whenever a user change is announced while the view is attached.
 */
package com.zenlevio.imuscle.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.ShareHelper;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.PopupView;
import com.zenlevio.imuscle.views.ShareView;
import com.the3d4medical.imuscle2.smartphones.R;

public class ProgressWorkoutsFragment extends LinearLayout
{
    private Context                    mContext;
    private View                       mView;
    private RadioGroup                 radioGroup;

    private FrameLayout                mMainFrame;
    private FrameLayout                mContentFrame;
    private RelativeLayout             mHintFrame;
    /**
     * Both panes are created once and kept, so switching modes reuses them instead of rebuilding
     * them.
     */
    private ProgressViewFragment       mViewFragment;
    private ProgressEditFragment       mEditFragment;

    private Button                     mShareButton;
    private PopupView                  mPopupView;

    private EventService.Command       mUserChangedCommand;

    public ProgressWorkoutsFragment(Context context)
    {
        super(context, null);
        mContext = context;

        mView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
        		.inflate(R.layout.progress_workouts, this);

        mMainFrame = (FrameLayout) mView.findViewById(R.id.main_frame);
        mContentFrame = (FrameLayout) mView.findViewById(R.id.content_frame);

        mHintFrame = (RelativeLayout) mView.findViewById(R.id.hint_frame);

        //Share Button
        mShareButton = (Button) mView.findViewById(R.id.share_button);
        //Share Button OnClickListener
        mShareButton.setOnClickListener(new OnClickListener()
        {


            @Override
            public void onClick(View v)
            {
                // Sharing needs a connection; when offline, a dialog explains this and the share
                // popup is not opened.
                if (!Utils.isOnline(mContext))
                {

                	 ContextThemeWrapper ctw = new ContextThemeWrapper( mContext, android.R.style.Theme_Holo_Dialog );
                     AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw);


                     alertDialogBuilder.setTitle(mContext.getString(R.string.no_internet_title));
                    alertDialogBuilder
                            .setMessage(mContext.getString(R.string.no_internet_desc))
                            .setPositiveButton(mContext.getString(R.string.ok),new DialogInterface.OnClickListener() {
                                // The empty handler is enough, because pressing an AlertDialog
                                // button closes the dialog.
                                public void onClick(DialogInterface dialog,int id)
                                {

                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // show it
                    alertDialog.show();
                	
                	return;
                }

                ShareView shareView = new ShareView(mContext, null);
                shareView.setOnShareListener(new ShareView.OnShareListener()
                {
                    @Override
                    public void onShare(ShareHelper.Type type)
                    {
                        // The popup is closed before the chosen share type is handed to the
                        // viewing pane.
                        mPopupView.dismiss(true);
                        mViewFragment.share(type);
                    }
                });

                // A new PopupView is built for each click and kept in mPopupView so the share
                // listener above can dismiss it.
                mPopupView = new PopupView(mContext);
                mPopupView.setContentView(shareView);
                mPopupView.showInView(mMainFrame, v, PopupView.ARROW_DIRECTION_UP, true);
            }
        });

        mViewFragment = new ProgressViewFragment(mContext, null);
        mEditFragment = new ProgressEditFragment(mContext, null);

        radioGroup = (RadioGroup) mView.findViewById(R.id.progress_type);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Clearing first keeps exactly one pane in the frame; the pane then added is
                // refreshed so it shows current data.
                mContentFrame.removeAllViews();

                if (checkedId == R.id.view_button)
                {
                    // show
                    mShareButton.setVisibility(VISIBLE);

                    mContentFrame.addView(mViewFragment);
                    mViewFragment.update();
                } else
                {
                    // edit
                    mShareButton.setVisibility(INVISIBLE);

                    mContentFrame.addView(mEditFragment);
                    mEditFragment.update();
                }
            }
        });

        // The viewing pane is placed directly at start, without going through the radio listener.
        mContentFrame.addView(mViewFragment);

        // The user-change command is created after this call and only subscribed once the view is
        // attached.
        update();

        MainActivity.setTitle((mContext.getString(R.string.workout_progress)));

        mUserChangedCommand = new EventService.Command()
		{
    		@Override
    		public void onCommand(Object sender)
    		{
    			update();
    		}
		};
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        EventService.getInstance().addSubscription("UserDidChanged", mUserChangedCommand);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        EventService.getInstance().removeSubscription("UserDidChanged", mUserChangedCommand);
    }

    public void update()
    {
        mContentFrame.setVisibility(VISIBLE);
        mHintFrame.setVisibility(INVISIBLE);

        // The share button follows the current mode here, and is hidden further down when there
        // are no active workouts.
        mShareButton.setVisibility(radioGroup.getCheckedRadioButtonId() == R.id.view_button ? VISIBLE : INVISIBLE);

        radioGroup.setVisibility(VISIBLE);

        // Active workouts are reloaded first, so the empty check and both panes see the reloaded
        // list.
        DataHelper.getInstance().loadActiveWorkouts();
        if (DataHelper.getInstance().getActiveWorkouts().size() == 0)
        {
            mContentFrame.setVisibility(INVISIBLE);
            mHintFrame.setVisibility(VISIBLE);

            mShareButton.setVisibility(INVISIBLE);
            radioGroup.setVisibility(INVISIBLE);
        } else
        {
            // Both panes are refreshed, not just the visible one, so the hidden pane is already up
            // to date when the user switches.
            mViewFragment.update();
            mEditFragment.update();
        }
    }
}

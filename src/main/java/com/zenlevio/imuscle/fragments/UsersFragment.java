/*
 * Shows the current user's profile summary (name, weight, BMI, body fat, avatar) with a menu to
 * switch to other users and an in-place editor for editing or creating a user. The constructor
 * inflates the layout, wires the click handlers and builds three event commands.
 * onAttachedToWindow and onDetachedFromWindow subscribe and unsubscribe those commands on
 * EventService, so weight and body-tracker events re-run updateValues. updateValues reads the
 * current user from DataHelper and the database, fills the views and rebuilds the switch buttons
 * and menu heights, which toggleMenu and toggleUsers then animate. editProfile and addUser put a
 * UsersEditFragment in the edit frame, swap it in with showEditView, and leave through
 * hideEditView on cancel or done.
 */
package com.zenlevio.imuscle.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.animations.DropDownAnimation;
import com.zenlevio.imuscle.animations.ExpandAnimation;
import com.zenlevio.imuscle.data.BodyStats;
import com.zenlevio.imuscle.data.User;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.PopupView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.io.File;
import java.util.ArrayList;

public class UsersFragment extends LinearLayout {

	/**
	 * Host callbacks. onEdit and onDone fire when the edit view starts showing and hiding.
	 * onUserWillSelect can veto a switch, or an add when passed null, by returning false. onHint
	 * fires after the BMI hint popup is shown.
	 */
	public interface UsersFragmentListener {

		void onEdit();

		void onDone();

		boolean onUserWillSelect(final User user);

		void onHint();
	}

	private Context mContext;
	private View mView;
	private ImageView mAvatarView;
	private ImageView mArrowView;
	private TextView mNameView;
	private TextView mWeightView;
	private TextView mBodyFatView;
	private TextView mBMIView;
	private FrameLayout mProfileFrame;
	private RelativeLayout mMenuFrame;
	private FrameLayout mEditFrame;
	private FrameLayout mMainFrame;
	private LinearLayout mUsersList;
	private Button mSwitchUsersButton;
	private Button mHintButton;
	private Button mEditButton;
	/**
	 * True while the other-users list is collapsed; flipped only by toggleUsers.
	 */
	private boolean isUsersHidden;
	/**
	 * Tracks the tablet drop-down menu; the constructor sets it to true only on tablets, and only
	 * toggleMenu flips it.
	 */
	private boolean isMenuHidden;

	/**
	 * Main frame height recorded by showEditView on tablets and restored by hideEditView.
	 */
	private int mOriginalHeight;
	private PopupView mPopupView;
	/**
	 * Kept in step with the hint popup through its show and dismiss callbacks.
	 */
	private boolean mIsHintVisible;

	private UsersFragmentListener mListener;
	/**
	 * The three commands are created once in the constructor, so the same instances can be passed
	 * to both addSubscription and removeSubscription.
	 */
	private EventService.Command mWeightCommand;
	private EventService.Command mBodyTrackerCommand;
	private EventService.Command mRotateCommand;

	public UsersFragment(final Context context) {
		super(context, null);

		this.mContext = context;

		LayoutInflater inflater = (LayoutInflater) this.mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate attaches the layout to this view and returns the root, so
		// mView is this panel itself.
		this.mView = inflater.inflate(R.layout.users, this);

		this.mAvatarView = (ImageView) this.mView.findViewById(R.id.icon);
		this.mArrowView = (ImageView) this.mView.findViewById(R.id.arrow);
		this.mNameView = (TextView) this.mView.findViewById(R.id.name);
		this.mWeightView = (TextView) this.mView.findViewById(R.id.weight);
		this.mBodyFatView = (TextView) this.mView.findViewById(R.id.body_fat);
		this.mBMIView = (TextView) this.mView.findViewById(R.id.bmi);
		this.mProfileFrame = (FrameLayout) this.mView
				.findViewById(R.id.profile_frame);
		this.mMenuFrame = (RelativeLayout) this.mView
				.findViewById(R.id.menu_frame);
		this.mEditFrame = (FrameLayout) this.mView
				.findViewById(R.id.edit_frame);
		this.mMainFrame = (FrameLayout) this.mView
				.findViewById(R.id.main_frame);
		this.mUsersList = (LinearLayout) this.mView
				.findViewById(R.id.users_list);
		this.mSwitchUsersButton = (Button) this.mView
				.findViewById(R.id.switch_user);
		this.mSwitchUsersButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				UsersFragment.this.toggleUsers();
			}

		});
		this.mHintButton = (Button) this.mView
				.findViewById(R.id.hint_button);
		// Builds a 240dp-wide text view holding the BMI hint and shows it in a popup on
		// MainActivity's main frame, anchored at the button. The arrow points left on tablets and
		// right on phones.
		this.mHintButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				TextView textView = new TextView(UsersFragment.this.mContext);
				textView.setText(UsersFragment.this.mContext
						.getString(R.string.bmi_hint));
				textView.setLayoutParams(new FrameLayout.LayoutParams(Utils
						.convertDpToPixels(UsersFragment.this.mContext, 240),
						LinearLayout.LayoutParams.WRAP_CONTENT));
				textView.setTextSize(12.0f);
				textView.setTextColor(UsersFragment.this.getResources()
						.getColor(R.color.text));

				UsersFragment.this.mPopupView = new PopupView(
						UsersFragment.this.mContext);
				UsersFragment.this.mPopupView.setContentView(textView);
				if (Utils.isTablet(UsersFragment.this.mContext)) {
					UsersFragment.this.mPopupView.showInView(MainActivity.mMainFrame,
							arg0, PopupView.ARROW_DIRECTION_LEFT, true);
				} else {
					UsersFragment.this.mPopupView.showInView(MainActivity.mMainFrame,
							arg0, PopupView.ARROW_DIRECTION_RIGHT, true);
				}

				// The listener is attached after showInView, and mIsHintVisible changes only
				// through these two callbacks.
				UsersFragment.this.mPopupView
						.setPopupViewListener(new PopupView.PopupViewListener() {

							@Override
							public void onShow() {

								UsersFragment.this.mIsHintVisible = true;
							}

							@Override
							public void onDismiss() {

								UsersFragment.this.mIsHintVisible = false;
							}

						});

				if (UsersFragment.this.mListener != null) {

					UsersFragment.this.mListener.onHint();

				}
			}
		});
		// With no current user, a tap starts adding one. On tablets with a user, it opens or
		// closes the drop-down menu. On phones with a user, it does nothing.
		this.mProfileFrame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (DataHelper.getInstance().getCurrentUser() == null) {

					UsersFragment.this.addUser();

				} else if (Utils.isTablet(UsersFragment.this.mContext)) {

					UsersFragment.this.toggleMenu();

				}
			}
		});
		this.mEditButton = (Button) this.mView.findViewById(R.id.edit_profile);
		this.mEditButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				UsersFragment.this.editProfile();
			}
		});
		Button newUserButton = (Button) this.mView.findViewById(R.id.add_user);
		newUserButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				UsersFragment.this.addUser();
			}
		});

		// Starting state: edit frame hidden, users list collapsed, switch button hidden until
		// updateValues finds other users.
		this.mEditFrame.setVisibility(View.INVISIBLE);
		this.mMainFrame.setVisibility(View.VISIBLE);
		this.isUsersHidden = true;
		this.mUsersList.setVisibility(View.GONE);
		if (Utils.isTablet(this.mContext)) {
			this.isMenuHidden = true;
			this.mMenuFrame.setVisibility(View.GONE);
		}
		this.mSwitchUsersButton.setVisibility(View.GONE);
		this.mIsHintVisible = false;

		// Fills the views once at construction; later refreshes come from the subscribed commands
		// and the public update.
		this.updateValues();

		this.mWeightCommand =
				new EventService.Command() {

					@Override
					public void onCommand(Object data) {

						UsersFragment.this.updateValues();
					}

				};

		this.mBodyTrackerCommand =
				new EventService.Command() {

					@Override
					public void onCommand(Object data) {

						UsersFragment.this.updateValues();
					}

				};

		// On a configuration change, raises a visible hint popup to the top of the main frame's
		// children so it is drawn above the other views.
		this.mRotateCommand =
				new EventService.Command() {

					@Override
					public void onCommand(Object data) {
						if (UsersFragment.this.mPopupView != null
								&& UsersFragment.this.mPopupView.isVisible) {
							MainActivity.mMainFrame.bringChildToFront(UsersFragment.this.mPopupView);
						}
					}
				};
	}

	/**
	 * Subscriptions live only while attached, so a detached panel stops refreshing on these
	 * events.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		EventService.getInstance().addSubscription("WeightDidChanged", this.mWeightCommand);
		EventService.getInstance().addSubscription("BodyTrackerDidUpdated", this.mBodyTrackerCommand);
		EventService.getInstance().addSubscription("ConfigurationDidChanged", this.mRotateCommand);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventService.getInstance().removeSubscription("WeightDidChanged", this.mWeightCommand);
		EventService.getInstance().removeSubscription("BodyTrackerDidUpdated", this.mBodyTrackerCommand);
		EventService.getInstance().removeSubscription("ConfigurationDidChanged", this.mRotateCommand);
	}

	/**
	 * Public entry for hosts to force a refresh from the current data.
	 */
	public void update() {

		this.updateValues();
	}

	/**
	 * Rebuilds every displayed value from DataHelper's current user and the database. It also
	 * recomputes the switch-button visibility, the list of other-user buttons and the menu frame
	 * height.
	 */
	private void updateValues() {

		User user = DataHelper.getInstance().getCurrentUser();

		// With no current user, placeholders are shown and the edit button is disabled. It returns
		// before any database query, and the users list and menu height are left as they were.
		if (user == null) {

			this.mNameView.setText(this.mContext
					.getString(R.string.user_name));
			this.mWeightView.setText("0.0");
			this.mBodyFatView.setText(this.mContext.getString(R.string.na));
			this.mBMIView.setText("0.0");
			this.mAvatarView.setImageResource(R.drawable.profile_icon);
			this.mSwitchUsersButton.setVisibility(View.GONE);
			this.mEditButton.setEnabled(false);
			this.mEditButton.setTextColor(this.getResources().getColor(
					R.color.text_disabled));
			return;
		}

		this.mNameView.setText(user.name);
		// A weight type of "K" shows one decimal. Otherwise the rounded value is formatted to two
		// decimals and one trailing zero is dropped: "150.50" becomes "150.5", and "150.00"
		// becomes "150.0".
		if (DataHelper.getInstance().getCurrentUser().weightType.equals("K")) {
			this.mWeightView.setText(String.format("%.1f", user.weight));
		} else {
			String localStr = String.format("%.2f",
					Utils.roundInches(user.weight));
			if (localStr.charAt(localStr.length() - 1) == '0')
				localStr = localStr.substring(0, localStr.length() - 1);

			this.mWeightView.setText(localStr);
		}
		// An empty image name, or a name whose file is missing from the pictures path, falls back
		// to the default profile icon.
		if (user.imageName.length() == 0) {

			this.mAvatarView.setImageResource(R.drawable.profile_icon);

		} else {

			File destination = new File(Utils.getPicturesPath(), user.imageName);
			if (destination.exists() && destination.isFile()) {

				Bitmap bitmap = BitmapFactory.decodeFile(destination.getAbsolutePath());
				this.mAvatarView.setImageBitmap(bitmap);

			} else {
				this.mAvatarView.setImageResource(R.drawable.profile_icon);
			}
		}

		// BMI is kilograms divided by height in metres squared. Weight is converted to "K" and
		// height to "C", then height is divided by 100. For 70 kg and 175 cm: 70 / (1.75 × 1.75) =
		// 22.86, shown as "22.9". A zero height or weight, or a non-positive result, shows "-".
		if (user.height == 0 || user.weight == 0) {
			this.mBMIView.setText("-");
		} else {
			float weight = Utils.convertKgLb(user.weight,
					user.weightType, "K");
			float height = Utils.convertCmInch(
					user.height, user.heightType, "C");
			float bmi = weight / ((height / 100) * (height / 100));
			if (bmi > 0)
				this.mBMIView.setText(String.format("%.1f", bmi));
			else
				this.mBMIView.setText("-");
		}
		// Body fat comes from a BodyStats built for this user's latest stats_body date. The
		// MAX(date) value is passed to Date(long), which takes milliseconds since the epoch. The
		// current date is used only when the cursor returns no rows.
		java.util.Date currentDate = new java.util.Date();
		SQLiteDatabase db = DatabaseHelper.getInstance(this.mContext)
				.getReadableDatabase();
		Cursor myCursor = db
				.rawQuery("SELECT MAX(date) FROM stats_body WHERE user_id = "
						+ user.identifier, null);
		myCursor.moveToFirst();
		java.util.Date lastBodyDate;
		if (myCursor.getCount() > 0)
			lastBodyDate = new java.util.Date(myCursor.getLong(0));
		else
			lastBodyDate = currentDate;
		myCursor.close();
		BodyStats bodyStats = new BodyStats(db, user.identifier,
				user.isMale, lastBodyDate);
		// intValue truncates toward zero, so a fat of 18.7 shows as "18%"; zero or less shows the
		// n/a string.
		if (bodyStats.fat > 0)
			this.mBodyFatView.setText(String
					.format("%d%%", bodyStats.fat.intValue()));
		else
			this.mBodyFatView.setText(this.mContext
					.getString(R.string.na));
		// Collects every user whose identifier differs from the current one. The switch button is
		// visible only when at least one exists.
		ArrayList<User> users = new ArrayList<User>();
		for (User otherUser : DataHelper.getInstance().getUsers()) {
			if (otherUser.identifier != user.identifier) {
				users.add(otherUser);
			}
		}
		if (users.size() > 0)
			this.mSwitchUsersButton.setVisibility(View.VISIBLE);
		else
			this.mSwitchUsersButton.setVisibility(View.GONE);
		// The list is rebuilt from scratch on each call, with one borderless button per other
		// user. The button's tag carries its User, so the click handler can select it. Each button
		// is 20dp tall with 5dp top and bottom margins, which makes the 30dp per child used for
		// list heights below.
		this.mUsersList.removeAllViews();
		for (User otherUser : users) {
			Button btn = new Button(this.mContext, null,
					R.style.MenuItem);
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					Utils.convertDpToPixels(
							this.mContext, 20));

			// Tablets left-align names with an 80dp left margin; phones right-align them with 10dp
			// side margins.
			if (Utils.isTablet(this.mContext)) {
				lParams.setMargins(
						Utils.convertDpToPixels(
								this.mContext, 80),
						Utils.convertDpToPixels(
								this.mContext, 5),
						Utils.convertDpToPixels(
								this.mContext, 10),
						Utils.convertDpToPixels(
								this.mContext, 5));
				btn.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			} else {
				lParams.setMargins(
						Utils.convertDpToPixels(
								this.mContext, 10),
						Utils.convertDpToPixels(
								this.mContext, 5),
						Utils.convertDpToPixels(
								this.mContext, 10),
						Utils.convertDpToPixels(
								this.mContext, 5));
				btn.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			}
			btn.setLayoutParams(lParams);
			btn.setText(otherUser.name);
			btn.setTextAppearance(this.mContext, R.style.MenuItem);
			btn.setBackgroundColor(this.getResources().getColor(
					android.R.color.transparent));
			btn.setTag(otherUser);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					UsersFragment.this.selectUser((User) view.getTag());
				}
			});
			this.mUsersList.addView(btn);
		}
		// The menu frame height is 120dp as a base, or 150dp when the switch button is visible,
		// plus 30dp per listed user when the list is expanded. With two other users and the list
		// open: 150 + 2 × 30 = 210dp.
		int users_menu_height = Utils.convertDpToPixels(
				this.mContext, 120);
		// With no other users left, an open list is hidden; isUsersHidden is not changed here.
		if (users.size() == 0) {
			if ((this.mUsersList.getVisibility() == View.VISIBLE))
				this.mUsersList.setVisibility(View.GONE);
		}
		if (this.mSwitchUsersButton.getVisibility() == View.VISIBLE) {
			users_menu_height = Utils.convertDpToPixels(
					this.mContext, 150);
			if (!this.isUsersHidden) {
				this.mUsersList.setVisibility(View.VISIBLE);
				// The list height is set directly to its child count times 30dp. It matches the
				// height toggleUsers animates to.
				this.mUsersList.getLayoutParams().height = this.mUsersList.getChildCount()
						* (Utils.convertDpToPixels(
								this.mContext, 30));
				this.mUsersList.requestLayout();
				users_menu_height += this.mUsersList.getLayoutParams().height;
			}
		}
		this.mMenuFrame.getLayoutParams().height = users_menu_height;
		this.mMenuFrame.requestLayout();
		this.mEditButton.setEnabled(true);
		this.mEditButton.setTextColor(this.getResources().getColor(
				R.color.text));
	}

	/**
	 * A listener can veto the switch by returning false. Otherwise the current user is set and the
	 * views refreshed before the list state is flipped, which collapses it when called from one of
	 * the list's own buttons. UserDidChanged is posted last.
	 */
	public void selectUser(User user) {

		if (this.mListener != null && this.mListener.onUserWillSelect(user) == false)
			return;

		DataHelper.getInstance().setCurrentUser(user);

		this.updateValues();
		this.toggleUsers();

		EventService.getInstance().post("UserDidChanged", null);
	}

	/**
	 * Flips isMenuHidden and animates the menu frame over 400ms. Hiding shrinks it from its
	 * current height and sets it GONE when the animation ends. Showing grows it to the same height
	 * updateValues computes. The arrow plays a rotation animation chosen by direction.
	 */
	private void toggleMenu() {

		this.isMenuHidden = !this.isMenuHidden;
		Animation rotation;
		if (this.isMenuHidden) {
			rotation = AnimationUtils.loadAnimation(
					this.mContext, R.anim.clockoverwise_rotation);
			DropDownAnimation expandAnimation = new DropDownAnimation(
					this.mMenuFrame, this.mMenuFrame.getHeight(),
					false);
			expandAnimation.setDuration(400);
			expandAnimation
					.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {

							UsersFragment.this.mMenuFrame
									.setVisibility(View.GONE);
						}
					});
			this.mMenuFrame.startAnimation(expandAnimation);
		} else {
			rotation = AnimationUtils.loadAnimation(
					this.mContext, R.anim.clockwise_rotation);
			// The height is zeroed before the frame becomes visible, so it opens from nothing
			// instead of appearing first at its previous height.
			this.mMenuFrame.getLayoutParams().height = 0;
			this.mMenuFrame.requestLayout();
			this.mMenuFrame.setVisibility(View.VISIBLE);
			int users_menu_height = Utils.convertDpToPixels(
					this.mContext, 120);
			if (this.mSwitchUsersButton.getVisibility() == View.VISIBLE) {
				users_menu_height = Utils.convertDpToPixels(
						this.mContext, 150);
				if (this.isUsersHidden == false) {
					users_menu_height += this.mUsersList.getChildCount()
							* (Utils.convertDpToPixels(
									this.mContext, 30));
				}
			}
			DropDownAnimation expandAnimation = new DropDownAnimation(
					this.mMenuFrame, users_menu_height, true);
			expandAnimation.setDuration(400);
			this.mMenuFrame.startAnimation(expandAnimation);
		}
		this.mArrowView.startAnimation(rotation);
	}

	/**
	 * Flips isUsersHidden and animates both the list and the menu frame over 400ms, using the
	 * child count × 30dp as the list height. The switch button text takes the menu_item color when
	 * collapsed and menu_selected_item when expanded.
	 */
	private void toggleUsers() {

		this.isUsersHidden = !this.isUsersHidden;
		if (this.isUsersHidden) {
			this.mSwitchUsersButton.setTextColor(this.getResources()
					.getColor(R.color.menu_item));
			int childHeight = this.mUsersList.getChildCount()
					* Utils.convertDpToPixels(this.mContext, 30);
			// On collapse the list is set GONE before its animation starts, whereas expanding
			// first zeroes its height and then makes it visible.
			this.mUsersList.setVisibility(View.GONE);
			ExpandAnimation expandAnimation = new ExpandAnimation(
					this.mUsersList, 0, childHeight, false);
			expandAnimation.setDuration(400);
			this.mUsersList.startAnimation(expandAnimation);
			ExpandAnimation expandAnimation1 = new ExpandAnimation(
					this.mMenuFrame, this.mMenuFrame.getHeight(),
					childHeight, false);
			expandAnimation1.setDuration(400);
			this.mMenuFrame.startAnimation(expandAnimation1);
		} else {
			this.mSwitchUsersButton.setTextColor(this.getResources()
					.getColor(R.color.menu_selected_item));
			this.mUsersList.getLayoutParams().height = 0;
			this.mUsersList.requestLayout();
			this.mUsersList.setVisibility(View.VISIBLE);
			int childHeight = this.mUsersList.getChildCount()
					* Utils.convertDpToPixels(this.mContext, 30);
			ExpandAnimation expandAnimation = new ExpandAnimation(
					this.mUsersList, 0, childHeight, true);
			expandAnimation.setDuration(400);
			this.mUsersList.startAnimation(expandAnimation);
			ExpandAnimation expandAnimation1 = new ExpandAnimation(
					this.mMenuFrame, this.mMenuFrame.getHeight(),
					childHeight, true);
			expandAnimation1.setDuration(400);
			this.mMenuFrame.startAnimation(expandAnimation1);
		}
	}

	/**
	 * Tablets push the edit frame up and out, then restore the main frame's recorded height and
	 * push it down and in. Phones push the edit frame out to the right and bring the main frame in
	 * from the left. onDone is called at once, not after the animations end.
	 */
	private void hideEditView() {

		Animation pushOutAnimation;
		if (Utils.isTablet(this.mContext)) {
			pushOutAnimation = AnimationUtils.loadAnimation(
					this.mContext, R.anim.push_up_out);
			pushOutAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					// Relies on mOriginalHeight having been recorded by showEditView on a tablet.
					UsersFragment.this.mMainFrame.getLayoutParams().height = UsersFragment.this.mOriginalHeight;
					UsersFragment.this.mEditFrame.setVisibility(View.GONE);
					UsersFragment.this.mMainFrame.setVisibility(View.VISIBLE);
					Animation pushInAnimation = AnimationUtils
							.loadAnimation(UsersFragment.this.mContext,
									R.anim.push_down_in);
					pushInAnimation
							.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {

									// After the slide-in, the fixed restored height is replaced by
									// wrap-content, so the frame resizes to its contents again.
									UsersFragment.this.mMainFrame
											.setLayoutParams(new FrameLayout.LayoutParams(
													FrameLayout.LayoutParams.MATCH_PARENT,
													FrameLayout.LayoutParams.WRAP_CONTENT));
								}
							});
					UsersFragment.this.mMainFrame.startAnimation(pushInAnimation);
				}
			});
			this.mEditFrame.startAnimation(pushOutAnimation);
		} else {
			pushOutAnimation = AnimationUtils.loadAnimation(
					this.mContext, R.anim.push_right_out);
			pushOutAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					UsersFragment.this.mEditFrame.setVisibility(View.GONE);
					UsersFragment.this.mMainFrame.setVisibility(View.VISIBLE);
					Animation pushInAnimation = AnimationUtils
							.loadAnimation(UsersFragment.this.mContext,
									R.anim.push_left_in);
					UsersFragment.this.mMainFrame.startAnimation(pushInAnimation);
				}
			});
			this.mEditFrame.startAnimation(pushOutAnimation);
		}

		if (this.mListener != null) {

			this.mListener.onDone();

		}
	}

	/**
	 * Mirror of hideEditView: the main frame animates out, then the edit frame is made visible and
	 * animated in. The main frame is set INVISIBLE, which keeps its layout space. onEdit is called
	 * at once.
	 */
	private void showEditView() {

		Animation pushOutAnimation;
		if (Utils.isTablet(this.mContext)) {
			pushOutAnimation = AnimationUtils.loadAnimation(
					this.mContext, R.anim.push_up_out);
			pushOutAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					UsersFragment.this.mEditFrame.setVisibility(View.VISIBLE);
					UsersFragment.this.mMainFrame.setVisibility(View.INVISIBLE);
					Animation pushInAnimation = AnimationUtils
							.loadAnimation(UsersFragment.this.mContext,
									R.anim.push_down_in);
					UsersFragment.this.mEditFrame.startAnimation(pushInAnimation);
				}
			});
			this.mMainFrame.startAnimation(pushOutAnimation);
			// Read right after the slide-out starts, while the main frame is still laid out at its
			// full height.
			this.mOriginalHeight = this.mMainFrame.getHeight();
		} else {
			pushOutAnimation = AnimationUtils.loadAnimation(
					this.mContext, R.anim.push_right_out);
			pushOutAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					UsersFragment.this.mEditFrame.setVisibility(View.VISIBLE);
					UsersFragment.this.mMainFrame.setVisibility(View.INVISIBLE);
					Animation pushInAnimation = AnimationUtils
							.loadAnimation(UsersFragment.this.mContext,
									R.anim.push_left_in);
					UsersFragment.this.mEditFrame.startAnimation(pushInAnimation);
				}
			});
			this.mMainFrame.startAnimation(pushOutAnimation);
		}

		if (this.mListener != null) {

			this.mListener.onEdit();

		}
	}

	/**
	 * Opens the editor on the current user; the edit button that leads here is disabled when there
	 * is none. On done it posts AllUsersDidDeleted if no current user remains, UserDidChanged if
	 * the editor passed null, and UserDidUpdated otherwise.
	 */
	private void editProfile() {

		UsersEditFragment ueView = new UsersEditFragment(this.mContext,
				DataHelper.getInstance().getCurrentUser());
		ueView.setUsersEditListener(new UsersEditFragment.UsersEditListener() {

			public void onCancel() {

				UsersFragment.this.hideEditView();
			}

			public void onDone(final User user) {

				UsersFragment.this.hideEditView();
				UsersFragment.this.updateValues();
				if (DataHelper.getInstance().getCurrentUser() == null) {

					EventService.getInstance().post("AllUsersDidDeleted", null);

				} else if (user == null) {

					EventService.getInstance().post("UserDidChanged", null);

				} else {

					EventService.getInstance().post("UserDidUpdated", null);
				}
			}
		});

		// Clearing first keeps a single editor in the edit frame.
		this.mEditFrame.removeAllViews();
		this.mEditFrame.addView(ueView);
		this.showEditView();
	}

	/**
	 * The listener is asked with null before adding and can veto it. The editor gets a fresh User
	 * built on the writable database.
	 */
	public void addUser() {

		if (this.mListener != null && this.mListener.onUserWillSelect(null) == false)
			return;

		UsersEditFragment ueView = new UsersEditFragment(this.mContext,
				new User(DatabaseHelper.getInstance(this.mContext).getWritableDatabase()));
		ueView.setUsersEditListener(new UsersEditFragment.UsersEditListener() {

			public void onCancel() {

				UsersFragment.this.hideEditView();
			}

			public void onDone(final User user) {

				// commit writes synchronously, so "current_user" holds the new identifier before
				// loadUsers and updateValues run.
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(UsersFragment.this.mContext);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("current_user", user.identifier);
				editor.commit();
				DataHelper.getInstance().loadUsers();
				UsersFragment.this.updateValues();
				UsersFragment.this.hideEditView();

				EventService.getInstance().post("UserDidChanged", null);
			}
		});

		this.mEditFrame.removeAllViews();
		this.mEditFrame.addView(ueView);
		this.showEditView();
	}
	/**
	 * True between the hint popup's onShow and onDismiss callbacks.
	 */
	public boolean isHintVisible() {

		return mIsHintVisible;
	}

	/**
	 * May be null; every call site checks before calling it.
	 */
	public void setUsersFragmentListener(final UsersFragmentListener listener) {

		this.mListener = listener;
	}

}

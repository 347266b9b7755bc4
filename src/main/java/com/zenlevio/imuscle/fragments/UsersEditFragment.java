/*
 * Edits a single User in place. The constructor inflates the form, wires popup lists for age,
 * weight and height, toggles for sex and units, an image picker, and save, cancel and delete
 * actions, then fills the fields through updateValues. Each edit writes straight to mUser and
 * calls updateValues to redraw the labels, so cancel depends on mUser.restore() to undo edits.
 * Save copies the name, writes any new avatar as a PNG, calls mUser.save() and reports to the
 * UsersEditListener. Event subscriptions are added in onAttachedToWindow and removed in
 * onDetachedFromWindow; the avatar changes only when an AvatarDidSelect event delivers a Bitmap.
 */
package com.zenlevio.imuscle.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlevio.imuscle.data.User;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.HeightListView;
import com.zenlevio.imuscle.views.ValuesListView;
import com.zenlevio.imuscle.views.WeightListView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

public class UsersEditFragment extends LinearLayout {

	
	/**
	 * Request code for the image chooser, which is started on the hosting Activity, so the result
	 * is delivered to that Activity and not to this view.
	 */
	public static int PICK_IMAGE = 998;
	
	UsersEditListener mListener;
	
	private Context mContext;
	private View mView;
	private EditText mNameField;
	
	private Button mAgeButton;
	private Button mSexButton;
	private Button mWeightButton;
	private Button mHeightButton;
	private Button mWeightTypeButton;
	private Button mHeightTypeButton;
	private Button mImageButton;
	
	private ImageView mAvatarView;
	
	private Button mCancelButton;
	private Button mSaveButton;
	
	private Button mDeleteButton;
	
	private ValuesListView mAgeListView;
	private HeightListView mHeightListView;
	private WeightListView mWeightListView;
	
	private PopupWindow popupWindow;
	
	/**
	 * Resized avatar from the latest AvatarDidSelect event; it stays null until one arrives, and
	 * save writes a file only when it is non-null.
	 */
	private Bitmap image;
	
	private User mUser;
	
	private EventService.Command mWeightCommand;
	private EventService.Command mWeightIncrementCommand;
	private EventService.Command mAvatarCommand;
	private EventService.Command mRotateCommand;
	
	public UsersEditFragment(Context context, User user) {
		super(context, null);
		
		mContext = context;
		mUser = user;

		LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = layoutInflater.inflate(R.layout.users_edit, this);
				
		// One popup is reused for the age, weight and height lists; each button sets the content
		// and matches the width to itself before showing, so the initial width of 120 is always
		// replaced.
		popupWindow = new PopupWindow(mContext);			
		popupWindow.setFocusable(true);		
		popupWindow.setWidth(120);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		
		mWeightListView = new WeightListView(mContext, null, true);
		mWeightListView.setType(mUser.weightType);
		mWeightListView.setOnClickListener(new WeightListView.OnWeightListClickListener() {
			public void onWeightListClick(Number value) {
				mUser.weight = value.floatValue();
				updateValues();
			}
		});
		
		mHeightListView = new HeightListView(mContext, null);
		mHeightListView.setType(mUser.heightType);
		mHeightListView.setOnClickListener(new HeightListView.OnHeightListClickListener() {
			public void onHeightListClick(Number value) {
				mUser.height = value.floatValue();
				updateValues();
			}
		});
		
		// Age entries come from DataHelper; the click handler casts each chosen object to String
		// and parses it, so every entry must be a numeric string or Integer.valueOf throws.
		mAgeListView = new ValuesListView(mContext, DataHelper.getInstance().getAge(), new ArrayList<Object>(DataHelper.getInstance().getAge()));		
		mAgeListView.setOnClickListener(new ValuesListView.OnValuesListClickListener() {
			public void onValuesListClick(int position, Object object) {
				popupWindow.dismiss();
				mUser.age = Integer.valueOf((String) object);
				updateValues();
			}
		});		
		
		mNameField = (EditText) mView.findViewById(R.id.name);		
		// The keyboard is hidden and focus moves to the root; returning false still lets the
		// default editor action run.
		mNameField.setOnEditorActionListener(new EditText.OnEditorActionListener() {			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				InputMethodManager inputManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(mNameField.getWindowToken(), 0);
				mView.requestFocus();
				return false;
			}
		});
		// The hint is cleared while typing and put back when focus leaves, which hideKeyboard
		// triggers through clearFocus.
		mNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					mNameField.setHint("");
				} else {
					mNameField.setHint(mContext.getString(R.string.enter_user_name));
				}
			}
		});		
		mAgeButton = (Button) mView.findViewById(R.id.age);
		mAgeButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// The age is passed as a String to match the String entries the list holds.
				mAgeListView.setCurrentValue(String.valueOf(mUser.age));
				popupWindow.setWidth(mAgeButton.getWidth());
				popupWindow.setContentView(mAgeListView);
				popupWindow.showAsDropDown(v);
			}
		});
		mSexButton = (Button) mView.findViewById(R.id.sex);
		mSexButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mUser.isMale = !mUser.isMale;
				updateValues();
			}
		});
		mWeightButton = (Button) mView.findViewById(R.id.button_weight);
		mWeightButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {		
				// The unit is set again before each showing, because the unit button may have
				// toggled it since the list was last opened.
				mWeightListView.setType(mUser.weightType);
				mWeightListView.setCurrentValue(mUser.weight);
				popupWindow.setWidth(mWeightButton.getWidth());
				popupWindow.setContentView(mWeightListView);
				popupWindow.showAsDropDown(v);
			}
		});
		mWeightTypeButton = (Button) mView.findViewById(R.id.weight_type);
		mWeightTypeButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				mUser.toogleWeightType();
				updateValues();
				// A stored user, whose identifier is not -1, has the unit change saved at once and
				// announced with WeightDidChanged; a new user is written only by save.
				if (mUser.identifier != -1) {
					mUser.save();
					EventService.getInstance().post("WeightDidChanged", null);
				}
			}
		});
		mHeightButton = (Button) mView.findViewById(R.id.height);
		mHeightButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				mHeightListView.setType(mUser.heightType);
				mHeightListView.setCurrentValue(mUser.height);
				popupWindow.setWidth(mHeightButton.getWidth());
				popupWindow.setContentView(mHeightListView);
				popupWindow.showAsDropDown(v);
			}
		});
		mHeightTypeButton = (Button) mView.findViewById(R.id.height_type);
		mHeightTypeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Height is held in centimetres for "C" and in inches for "F" and is converted on
				// every toggle; any type other than "C" is treated as feet and switches to "C".
				if(mUser.heightType.equals("C")) {
					mUser.heightType = "F";
					mUser.height = Utils.convertCmInch(mUser.height.floatValue(), "C", "F");
				} else {
					mUser.heightType = "C";
					mUser.height = Utils.convertCmInch(mUser.height.floatValue(), "F", "C");
				}
				updateValues();
				if (mUser.identifier != -1) {
					mUser.save();
					EventService.getInstance().post("HeightDidChanged", null);
				}
			}
		});
		
		mAvatarView = (ImageView) mView.findViewById(R.id.avatar);
		
		mImageButton = (Button) mView.findViewById(R.id.select_image);
		mImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The chooser opens only when requestForPermission returns true; mContext must be
				// an Activity or the cast throws.
				if (Utils.requestForPermission((Activity) mContext)) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					((Activity) mContext).startActivityForResult(Intent.createChooser(intent, mContext.getString(R.string.select_picture)), PICK_IMAGE);
				}				
			}
		});		
		
		mCancelButton = (Button) mView.findViewById(R.id.cancel);
		mCancelButton.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View arg0) {
				hideKeyboard();
				cancel();
			}
		});
		mSaveButton = (Button) mView.findViewById(R.id.save);
		mSaveButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
				hideKeyboard();
				save();
			}
		});
		
		mDeleteButton = (Button) mView.findViewById(R.id.delete_user);
		mDeleteButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
				// Because the dialog cannot be cancelled, the user must pick a button. Confirming
				// deletes the user, reloads the user list and calls onDone with null to signal
				// deletion, while the negative button does nothing.
				ContextThemeWrapper ctw = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Dialog);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw);
	 
				alertDialogBuilder.setTitle(mContext.getString(R.string.delete_user_title, mUser.name));
				alertDialogBuilder.setMessage(mContext.getString(R.string.delete_user_desc));
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton(mContext.getString(R.string.delete),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						mUser.delete();
						DataHelper.getInstance().loadUsers();
						if (mListener != null) {
							mListener.onDone(null);
						}
					}
				});
		 
				alertDialogBuilder.setNegativeButton(mContext.getString(R.string.cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
				
					}
				});
		 
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
		
		// An unsaved user, marked by identifier -1, has nothing to delete, so the button is
		// hidden.
		mDeleteButton.setVisibility(View.VISIBLE);
		if (mUser.identifier == -1) {
			mDeleteButton.setVisibility(View.GONE);
		}
		
		
		// The default icon stays unless a regular file with the user's image name exists. image
		// stays null here, so an existing avatar is not written again on save.
		mAvatarView.setImageResource(R.drawable.edit_profile_icon);		
		image = null;
		File file = new File(Utils.getPicturesPath(), mUser.imageName);
		if (file.exists() && file.isFile()) {
			mAvatarView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
		}
		
		mNameField.setText(mUser.name);
		updateValues();
		
		// Both weight events only redraw the labels from mUser.
		mWeightCommand = new EventService.Command() {
			public void onCommand(Object data) {
				updateValues();
			}
		};
		mWeightIncrementCommand = new EventService.Command() {		
			public void onCommand(Object data) {
				updateValues();
			}
		};
		mAvatarCommand = new EventService.Command() {
			public void onCommand(Object data) {
				// The picked bitmap is scaled to 100 by 100 and kept in image, so save can write
				// it as the user's new avatar.
				image = Utils.getResizedBitmap((Bitmap) data, 100, 100);
				mAvatarView.setImageBitmap(image);
			}
		};
		
		// Tablets only: the open popup is dismissed before a configuration change, which keeps it
		// from outliving its anchor button.
		if (Utils.isTablet(context)) {
			mRotateCommand = new EventService.Command() {
				public void onCommand(Object data) {
					if (popupWindow != null) {
						popupWindow.dismiss();
					}
				}
			};
		}		
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		EventService.getInstance().addSubscription("WeightDidChanged", mWeightCommand);
		EventService.getInstance().addSubscription("WeightIncrementTypeDidChanged", mWeightIncrementCommand);
		EventService.getInstance().addSubscription("AvatarDidSelect", mAvatarCommand);
		if (mRotateCommand != null) {
			EventService.getInstance().addSubscription("ConfigurationWillChanged", mRotateCommand);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventService.getInstance().removeSubscription("WeightDidChanged", mWeightCommand);
		EventService.getInstance().removeSubscription("WeightIncrementTypeDidChanged", mWeightIncrementCommand);
		EventService.getInstance().removeSubscription("AvatarDidSelect", mAvatarCommand);
		EventService.getInstance().removeSubscription("ConfigurationWillChanged", mRotateCommand);
	}

	/**
	 * Rebuilds every label from mUser, so each handler changes the model and calls this to refresh
	 * the form.
	 */
	private void updateValues() {
		mAgeButton.setText(String.format("%d", mUser.age));
		if (mUser.isMale) {
			mSexButton.setText(mContext.getString(R.string.male));
		} else {
			mSexButton.setText(mContext.getString(R.string.female));
		}
		mWeightButton.setText(String.format("%.1f", mUser.weight));
		if (mUser.weightType.equals("K")) {
			mWeightButton.setText(String.format("%.1f", mUser.weight.floatValue()));
		} else {
			// Pounds are shown with two decimals and one trailing zero dropped; if roundInches
			// returns 150.5, "%.2f" gives "150.50", which becomes "150.5", while 150.25 stays as
			// it is.
			String string = String.format("%.2f", Utils.roundInches(mUser.weight.floatValue()));
			if (string.charAt(string.length() - 1) == '0') {
				string = string.substring(0, string.length() - 1);
			}
			mWeightButton.setText(string);
		}
		if (mUser.heightType.equals("C")) {
			// Centimetres are shown as metres, so 180 becomes "1.80".
			mHeightButton.setText(String.format("%.2f", mUser.height.floatValue() / 100.0f));
		} else {
			// The total inches are rounded before the split; 70.6 rounds to 71, 71 / 12 truncates
			// to 5 feet, leaving 71 - 60 = 11 inches, shown as 5' 11".
			int foot = (int) (Math.round(mUser.height.floatValue()) / 12.0f);
			int inch = Math.round(mUser.height.floatValue()) - (foot * 12);
			mHeightButton.setText(String.format("%d' %d\"", foot, inch));
		}
		// A weight type of "P" shows lb and anything else shows kg; likewise "F" shows ft and
		// anything else shows m.
		if (mUser.weightType.equals("P")) {
			mWeightTypeButton.setText(mContext.getString(R.string.lb));
		} else {
			mWeightTypeButton.setText(mContext.getString(R.string.kg));
		}
		if (mUser.heightType.equals("F")) {
			mHeightTypeButton.setText(mContext.getString(R.string.ft));
		} else {
			mHeightTypeButton.setText(mContext.getString(R.string.m));
		}
	}

	/**
	 * Edits were written straight into mUser, so restore is what undoes them before the listener
	 * is told.
	 */
	public void cancel() {
		mUser.restore();
		if (mListener != null) {
			mListener.onCancel();
		}
	}
	
	public void save() {		
		// A blank or whitespace-only name stops the save with an alert, and nothing is written.
		if (mNameField.getText().toString().trim().length() == 0) {
			ContextThemeWrapper ctw = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Dialog);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw);
 
			alertDialogBuilder.setTitle("");
			alertDialogBuilder.setMessage(mContext.getString(R.string.enter_user_name));
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setPositiveButton(mContext.getString(R.string.ok).toUpperCase(),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
				}
			});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			
			return;
		}
		
		if (image != null) {
			try {
				// The file name is the md5 of the current date string plus ".png", written at full
				// quality into the pictures path. If writing fails, the stack trace is printed,
				// imageName is left as it was and the save goes on.
				String imageName = Utils.md5(new Date().toString());
				imageName = imageName + ".png";
				File file = new File(Utils.getPicturesPath(), imageName);
				FileOutputStream out;				
				out = new FileOutputStream(file);	
				image.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
				mUser.imageName = imageName; 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The name is stored as typed, untrimmed; trimming is used only for the emptiness check
		// above.
		mUser.name = mNameField.getText().toString();
		mUser.save();
		if (mListener != null) {
			mListener.onDone(mUser);
		}
	}
	
	public void setUsersEditListener(UsersEditListener listener) {
		mListener = listener;		
	}
	
	/**
	 * onDone receives the saved user, or null after a deletion.
	 */
	public interface UsersEditListener {
		void onDone(User user);
		void onCancel();
	}
	
	/**
	 * Uses the focused view's window token; when nothing has focus, a new View stands in so the
	 * call still has a view to take a token from. Clearing the name field's focus then restores
	 * its hint.
	 */
	private void hideKeyboard() {   
		Activity activity = ((Activity) mContext);		
	    InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE); 
	    View view = activity.getCurrentFocus();
	    if (view == null) {
	        view = new View(activity);
	    }
	    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0); 
	    mNameField.clearFocus();
	}
	
}

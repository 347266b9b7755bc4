/*
 * Wraps an EditText and a clear button into a search box that reports typing, completion and
 * clearing to one optional listener. Every text change calls onChange and shows the clear button
 * only while the text is non-empty. The editor action hides the keyboard, drops focus and calls
 * onDone. The clear button empties the text, which triggers onChange("") before onClear(""). The
 * hint from setHint is hidden while the field has focus and restored from mHint when focus leaves.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.the3d4medical.imuscle2.smartphones.R;

public class SearchField extends FrameLayout {
	private Context mContext;
	private EditText mSearchField;
	private Button mClearButton;
	private String mHint;
	private OnSearchFieldListener mListener;
	
	public interface OnSearchFieldListener 
	{
		public void onDone(String value);
		public void onChange(String value);
		public void onClear(String value);
	}	

	
	public SearchField(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.search_field, this);
		
		// Unlike the wiring below, the layout is inflated even in the editor; there mSearchField
		// and mClearButton stay null.
		if (isInEditMode()) return;
		
		mSearchField = (EditText) view.findViewById(R.id.field);
		mSearchField.setOnFocusChangeListener (new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus)
					mSearchField.setHint("");
				else
					mSearchField.setHint(mHint);
			}
		});
		
		mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				hideKeyboard();
            	if (mListener != null)
            		mListener.onDone(mSearchField.getText().toString());
				// Returning false lets the EditText also apply its default handling for the
				// action.
				return false;
			}
		});	
		
		mSearchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence sequence, int startTextLength, int lengthAfter,
					int textLength) {

			}

			@Override
			public void onTextChanged(CharSequence sequence, int startTextLength, int lengthBefore,
					int textLength) {

			}

			@Override
			public void afterTextChanged(Editable editable) {		
		        if (mListener != null)
		        	mListener.onChange(mSearchField.getText().toString());

				// Runs after every edit, including setText calls from code and from the clear
				// button.
				if (mSearchField.getText().toString().length() == 0)
					mClearButton.setVisibility(View.INVISIBLE);
				else
					mClearButton.setVisibility(View.VISIBLE);				
			}
		});			
		
		mClearButton = (Button) view.findViewById(R.id.clear_button);
		mClearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchField.setText("");
				
		        if (mListener != null)
		        	mListener.onClear("");
			}
		});	
		// Starts hidden because the field starts empty and afterTextChanged has not run yet.
		mClearButton.setVisibility(View.INVISIBLE);
	}
	
	@Override
    public void setEnabled(boolean enabled)
    {
		super.setEnabled(enabled);
		Log.v("iMuscle 2", "mSearchField setEnabled "+enabled);
		mSearchField.setEnabled(enabled);
		// Turning focusability off along with enabled keeps a disabled field from taking focus and
		// raising the keyboard.
		mSearchField.setFocusable(enabled);
		mSearchField.setFocusableInTouchMode(enabled);
		mClearButton.setEnabled(enabled);
    }	
	
	public void setText(String text) {
		mSearchField.setText(text);
	}	
	
	public String getText() {
		return mSearchField.getText().toString();
	}		
	
	public void setHint(String hint) {
		mHint = hint;
		mSearchField.setHint(mHint);
	}	
	
	public void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
		// Clearing focus also runs the focus listener, which puts the hint back.
		mSearchField.clearFocus();
	}

	public void setOnSearchFieldListener(OnSearchFieldListener listener) 
	{
		mListener = listener;
	}		
}

/*
 * Shows a body image with ten measurement text fields and ten marker lines, and places every one
 * of them by hand in onLayout. The body's width comes from the view's height, and each marker's y
 * position is a fixed fraction of that height. Neck, chest, waist, hip and thigh lines run from a
 * point on the body toward the right edge, with their fields in a right column. Shoulder, arm,
 * calf and ankle lines run from the left side into the body, with their fields in a left column.
 * The constructor finds every child before any layout pass uses them.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenlevio.imuscle.helpers.Utils;
import com.the3d4medical.imuscle2.smartphones.R;

public class ModelTrackerView extends FrameLayout {

    private View mView;
    private Context mContext;

    private ImageView mBodyView;

    private EditText mNeckField;
    private EditText mShoulderField;
    private EditText mChestField;
    private EditText mUpperArmField;
    private EditText mLowerArmField;
    private EditText mWaistField;
    private EditText mHipField;
    private EditText mThighField;
    private EditText mCalfField;
    private EditText mAnkleField;

    private ImageView mNeckLine;
    private ImageView mShoulderLine;
    private ImageView mChestLine;
    private ImageView mUpperArmLine;
    private ImageView mLowerArmLine;
    private ImageView mWaistLine;
    private ImageView mHipLine;
    private ImageView mThighLine;
    private ImageView mCalfLine;
    private ImageView mAnkleLine;

    public ModelTrackerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root, inflate attaches the layout's children to this FrameLayout and
        // returns the root, so mView is this view and the lookups below search its own subtree.
        mView = inflater.inflate(R.layout.model_tracker, this);

        mBodyView = (ImageView)mView.findViewById(R.id.body_view);

        mNeckField = (EditText)mView.findViewById(R.id.edit_neck);
        mShoulderField = (EditText)mView.findViewById(R.id.edit_shoulder);
        mChestField = (EditText)mView.findViewById(R.id.edit_chest);
        mUpperArmField = (EditText)mView.findViewById(R.id.edit_u_arm);
        mLowerArmField = (EditText)mView.findViewById(R.id.edit_l_arm);
        mWaistField = (EditText)mView.findViewById(R.id.edit_waist);
        mHipField = (EditText)mView.findViewById(R.id.edit_hip);
        mThighField = (EditText)mView.findViewById(R.id.edit_thigh);
        mCalfField = (EditText)mView.findViewById(R.id.edit_calf);
        mAnkleField = (EditText)mView.findViewById(R.id.edit_ankle);

        mNeckLine = (ImageView)mView.findViewById(R.id.neck_line);
        mShoulderLine = (ImageView)mView.findViewById(R.id.shoulder_line);
        mChestLine = (ImageView)mView.findViewById(R.id.chest_line);
        mUpperArmLine = (ImageView)mView.findViewById(R.id.u_arm_line);
        mLowerArmLine = (ImageView)mView.findViewById(R.id.l_arm_line);
        mWaistLine = (ImageView)mView.findViewById(R.id.waist_line);
        mHipLine = (ImageView)mView.findViewById(R.id.hip_line);
        mThighLine = (ImageView)mView.findViewById(R.id.thigh_line);
        mCalfLine = (ImageView)mView.findViewById(R.id.calf_line);
        mAnkleLine = (ImageView)mView.findViewById(R.id.ankle_line);

        // Starts with the male drawable, so callers only need setMale(false) to switch.
        setMale(true);
    }

    /**
     * Swaps only the body drawable; the line and field positions from onLayout are the same for
     * both bodies.
     */
    public void setMale(boolean male) {
        if (male)
            mBodyView.setImageDrawable(getResources().getDrawable(R.drawable.body_tracker_single));
        else
            mBodyView.setImageDrawable(getResources().getDrawable(R.drawable.body_tracker_single_female));
    }

    @Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // FrameLayout first places the children from their layout params, and every child is then
        // laid out again below, which replaces those positions.
        super.onLayout(changed, left, top, right, bottom);
        int w = right - left;
        int h = bottom - top;
        Log.v("iMuscle 2", "w " + w + " h "+h);

        // The body is taken to be 0.416 of the height wide and centred; for example, h = 1000 and
        // w = 800 give bodyWidth 416 and bodyX 192.
        int bodyWidth = (int)((float)h * 0.416f);
        int bodyX = (w - bodyWidth) / 2;

        int margin = Utils.convertDpToPixels(mContext, 12);
        int lineMargin = Utils.convertDpToPixels(mContext, 20);
        int lineHeight = Utils.convertDpToPixels(mContext, 10);
        int textFieldWidth = Utils.convertDpToPixels(mContext, 65);
        int textFieldHeight = Utils.convertDpToPixels(mContext, 35);

        int maxExternalDistance = Utils.convertDpToPixels(mContext, 200);
        int externalDistance = 0;
        // externalDistance is either 0 or the full 200dp, never a value in between; with the
        // example, bodyX 192 at 1px per dp is not above 200, so the fields stay against the edges.
        if (bodyX > maxExternalDistance) {
            externalDistance = maxExternalDistance;
        }

        int x;
        int y;
        int topX;
        int leftX;

        // neck
        leftX = (int)((float)bodyWidth / 1.66f) + bodyX;
        y = (int)((float)h / 6.66f);
        // Right-side lines always end lineMargin short of the right edge, whatever
        // externalDistance is, so they run behind the right-hand fields.
        mNeckLine.layout(leftX, y, w-lineMargin, y + lineHeight);

        // x of the fields on the right side
        x = w - textFieldWidth - externalDistance;
        // topX is a y coordinate despite its name: the field's top sits margin above its line, so
        // the field overlaps the line vertically.
        topX = y - margin;
        mNeckField.layout(x, topX, x + textFieldWidth, topX + textFieldHeight);

        // chest
        leftX = (int)((float)bodyWidth / 1.51f) + bodyX;
        y = (int)((float)h / 4.28f);
        mChestLine.layout(leftX, y, w-lineMargin, y + lineHeight);

        topX = y - margin;
        mChestField.layout(x, topX, x + textFieldWidth, topX + textFieldHeight);

        // waist
        leftX = (int)((float)bodyWidth / 2.0f) + bodyX;
        y = (int)((float)h / 2.72f);
        mWaistLine.layout(leftX, y, w-lineMargin, y + lineHeight);

        topX = y - margin;
        // waistY is the bottom edge of the waist field, compared against the top of the hip field
        // below.
        int waistY = topX + textFieldHeight;
        mWaistField.layout(x, topX, x + textFieldWidth, topX + textFieldHeight);

        // hip
        leftX = (int)((float)bodyWidth / 1.51f) + bodyX;
        y = (int)((float)h / 2.26f);
        mHipLine.layout(leftX, y, w-lineMargin, y + lineHeight);

        topX = y - margin;
        int hipY = topX;
        int hipBottomY = hipY + textFieldHeight;
        mHipField.layout(x, topX, x + textFieldWidth, topX + textFieldHeight);

        Log.v("iMuscle 2", "waistY " + waistY + " hipY " + hipY);
        // move the waist field up if it gets too close to the hip field
        if (hipY - waistY < Utils.convertDpToPixels(mContext, 5)) {
            topX = hipY - textFieldHeight - Utils.convertDpToPixels(mContext, 5);
            mWaistField.layout(x, topX, x + textFieldWidth, topX + textFieldHeight);
        }
        // thigh
        leftX = (int)((float)bodyWidth / 1.51f) + bodyX;
        y = (int)((float)h / 1.96f);
        mThighLine.layout(leftX, y, w-lineMargin, y + lineHeight);

        topX = y - margin;
        int thighY = topX;
        Log.v("iMuscle 2", "hipY " + hipBottomY + " thighY " + thighY);
        // The thigh field is pushed down to 10dp below the hip field's bottom when they crowd;
        // with h = 1000, the hip bottom is 465 and the thigh top is 498, so it stays.
        if (thighY - hipBottomY < Utils.convertDpToPixels(mContext, 10)) {
            topX = hipBottomY + Utils.convertDpToPixels(mContext, 10);
        }
        mThighField.layout(x, topX, x + textFieldWidth, topX + textFieldHeight);

        // shoulder
        y = (int)((float)h / 5.45f);
        // Left-side lines start lineMargin in from the left, or from externalDistance, and end at
        // a point inside the body, here bodyX + bodyWidth / 3.57.
        mShoulderLine.layout(lineMargin + externalDistance, y, bodyX + (int)((float)bodyWidth / 3.57f), y + lineHeight);
        topX = y - margin;
        // The left column mirrors the right one, starting at externalDistance instead of ending
        // there.
        mShoulderField.layout(externalDistance, topX, textFieldWidth + externalDistance, topX + textFieldHeight);
        // u arm
        y = (int)((float)h / 3.24f);
        mUpperArmLine.layout(lineMargin + externalDistance, y, bodyX + (int)((float)bodyWidth / 4.54f), y + lineHeight);

        topX = y - margin;
        mUpperArmField.layout(externalDistance, topX, textFieldWidth + externalDistance, topX + textFieldHeight);

        // l arm
        y = (int)((float)h / 2.4f);
        mLowerArmLine.layout(lineMargin + externalDistance, y, bodyX + (int)((float)bodyWidth / 5.55f), y + lineHeight);

        topX = y - margin;
        mLowerArmField.layout(externalDistance, topX, textFieldWidth + externalDistance, topX + textFieldHeight);

        // calf
        y = (int)((float)h / 1.31f);
        mCalfLine.layout(lineMargin + externalDistance, y, bodyX + (int)((float)bodyWidth / 2.77f), y + lineHeight);

        topX = y - margin;
        mCalfField.layout(externalDistance, topX, textFieldWidth + externalDistance, topX + textFieldHeight);

        // ankle
        y = (int)((float)h / 1.09f);
        mAnkleLine.layout(lineMargin + externalDistance, y, bodyX + (int)((float)bodyWidth / 2.63f), y + lineHeight);

        topX = y - margin;
        mAnkleField.layout(externalDistance, topX, textFieldWidth + externalDistance, topX + textFieldHeight);

    }
}

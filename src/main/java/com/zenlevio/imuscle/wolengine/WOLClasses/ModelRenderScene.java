/*
 * Adds group selection, visibility and screen-space queries to the base render scene, walking the
 * groups and pins of every object in wolModel. Selection is held both in each group's isSelected
 * flag and in the shared selectedGroup field, which the geometry queries read; the methods keep
 * the two in step. Screen positions come from translate3DpointTo2D, and selection results go to
 * mListener when one is set.
 */
package com.zenlevio.imuscle.wolengine.WOLClasses;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.wolengine.GLKMath;

import java.util.ArrayList;

public class ModelRenderScene extends RenderScene {

    public ModelRenderScene(Context context) {
        super(context);
    }

    /**
     * Per object, all flags are cleared and then the first case-insensitive match is selected,
     * animated and reported, so a match in a later object replaces selectedGroup and causes
     * another animation and callback.
     */
    public void selectGroupWithName(String groupName) {

        for (int i = 0; i < wolModel.objects.length; i++) {
            WOLObject obj = wolModel.objects[i];

            for (int j = 0; j < obj.getGroups().count(); j++) {

                WOLGroup group = (WOLGroup) obj.getGroups().objectAtIndex(j);
                group.isSelected = false;
            }

            for (int j = 0; j < obj.getGroups().count(); j++) {

                WOLGroup group = (WOLGroup) obj.getGroups().objectAtIndex(j);

                if (groupName.equalsIgnoreCase(group.name)) {

                    group.isSelected = true;
                    selectedGroup = group;
                    selectGroupWithAnimation();

                    if (mListener != null) {
                        mListener.onGroupSelected(selectedGroup);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Groups whose name matches any entry, ignoring case, stop being drawn; others keep their
     * state. The break only ends the name scan for that group.
     */
    public void hideGroups(ArrayList<String> array) {

        for (int i = 0; i < wolModel.objects.length; i++) {
            WOLObject obj = wolModel.objects[i];

            for (int j=0; j < obj.getGroups().count(); j++) {

                WOLGroup group = (WOLGroup)obj.getGroups().objectAtIndex(j);

                for (String string : array) {
                    if (string.equalsIgnoreCase(group.name)) {
                        group.setDrawable(false);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same matching as hideGroups, making the named groups drawable again.
     */
    public void showGroups(ArrayList<String> array) {

        for (int i = 0; i < wolModel.objects.length; i++) {
            WOLObject obj = wolModel.objects[i];

            for (int j=0; j < obj.getGroups().count(); j++) {

                WOLGroup group = (WOLGroup)obj.getGroups().objectAtIndex(j);

                for (String string : array) {
                    if (string.equalsIgnoreCase(group.name)) {
                        group.setDrawable(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Clears both selection records without calling mListener or animating.
     */
    public void clearSelection() {
        Log.v("iMuscle 2", "selection clearSelection");
        selectedGroup = null;
        for (int i = 0; i < wolModel.objects.length; i++) {
            WOLObject obj = wolModel.objects[i];

            for (int j=0; j < obj.getGroups().count(); j++) {

                WOLGroup group = (WOLGroup)obj.getGroups().objectAtIndex(j);

                group.isSelected = false;
            }
        }
    }

    /**
     * Animates to a plain translation of (0, 13, -120).
     */
    public void backToFrontalPosition() {
        float[] newMatrix = GLKMath.GLKMatrix4MakeTranslation(0, 13f, -120.0f);
        animateToMatrix(newMatrix);
    }

    /**
     * Projects the translate of the first pin whose related group has the selected group's name,
     * ignoring case, truncated to whole pixels; null with no selection or no such pin.
     */
    public Point pinPointForSelectedPart() {
        if (selectedGroup != null) {
            for (int i = 0; i < wolModel.objects.length; i++) {
                WOLObject obj = wolModel.objects[i];

                for (int j = 0; j < obj.getPins().count(); j++) {

                    WOLPin pin = (WOLPin)obj.getPins().objectAtIndex(j);

                    if (selectedGroup.name.equalsIgnoreCase(pin.relatedGroup.name)) {
                        float[] res = translate3DpointTo2D(pin.translate);
                        return new Point((int)res[0], (int)res[1]);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Bounding box of the selected group's first takePoints projected vertices, seeded from vd(0).
     * Values are truncated when stored: (10.7, 20.2) and (30.1, 5.9) give left 10, top 5, right
     * 30, bottom 20.
     */
    public Rect rectOfSelectedPart() {

        if (selectedGroup != null) {
            float[] res = translate3DpointTo2D(selectedGroup.vd(0).vertex);
            int top = (int) res[1];
            int bottom = (int) res[1];
            int left = (int) res[0];
            int right = (int) res[0];

            for (int i = 0; i < WOLGroup.takePoints; i++) {
                float[] vec = selectedGroup.vd(i).vertex;
                res = translate3DpointTo2D(vec);

                if (res[1] < top) {
                    top = (int) res[1];
                }

                if (res[1] > bottom) {
                    bottom = (int) res[1];
                }

                if (res[0] < left) {
                    left = (int) res[0];
                }

                if (res[0] > right) {
                    right = (int) res[0];
                }
            }

            return new Rect(left, top, right, bottom);
        }

        return null;
    }

    /**
     * Mean projected position of the same vertices, or null with no selection.
     */
    public Point centerOfSelectedPart() {

        if (selectedGroup != null) {

            float[] vec;
            final int vCount = WOLGroup.takePoints;
            float x = 0.0f;
            float y = 0.0f;

            for (int i = 0; i < vCount; i++) {
                vec = selectedGroup.vd(i).vertex;
                float[] res = translate3DpointTo2D(vec);

                x += res[0];
                y += res[1];
            }
            // The casts apply before division, so an x sum of 25.7 over 2 points yields 25 / 2 =
            // 12.
            return new Point((int)x / vCount , (int)y / vCount);
        }
        return null;
    }

    /**
     * Among projected vertices with a larger y than middle, keeps the nearest whose truncated
     * distance exceeds dx and stays under min, with a vertical gap over 40; returns middle when
     * none qualifies or nothing is selected.
     */
    public Point nearestPointToPoint(Point middle, int dx) {

        float[] vec;
        rectOfSelectedPart();
        float[] res;

        Point newMin = middle;
        // Starting bound; each accepted candidate lowers it, so the last one kept is the nearest.
        int min = 1000;

        if (selectedGroup != null) {

            for (int i = 0; i < WOLGroup.takePoints; i++) {
                vec = selectedGroup.vd(i).vertex;
                res = translate3DpointTo2D(vec);

                Point point = new Point((int)res[0], (int)res[1]);
                if (res[1] > middle.y) {
                    float dy = Math.abs(middle.y - res[1]);
                    float distanceX = Math.abs(middle.x - res[0]);
                    // Example: middle (100, 100), dx 20 and a vertex at (130, 160) give sqrt(900 +
                    // 3600) ≈ 67.08, truncated to 67, which passes every test.
                    int distance = (int) Math.sqrt(distanceX * distanceX + Math.abs(middle.y - res[1]) * Math.abs(middle.y - res[1]));

                    if (distance > dx  && distance < min && dy > 40) {
                        min = distance;
                        newMin = point;
                    }
                }
            }
            return newMin;
        }
        return middle;
    }

    /**
     * mListener hears onGroupWillSelect before the base pick and the final selection after it; a
     * pick on a name in DataHelper's ignored list is undone first, clearing the group's flag and
     * selectedGroup.
     */
    @Override
    public void pickObject() {
        if (mListener != null) {
            mListener.onGroupWillSelect();
        }

        super.pickObject();

        if (selectedGroup != null)
        {
            Iterable<String> hiddingList = DataHelper.getInstance().getIgnoredMuscles();

            for (String str : hiddingList)
            {
                if (selectedGroup != null && str.equalsIgnoreCase(selectedGroup.name))
                {
                    selectedGroup.isSelected = false;
                    selectedGroup = null;
                    break;
                }
            }
        }

        // Reported even when null, including after an ignored pick.
        if (mListener != null) {
            mListener.onGroupSelected(selectedGroup);
        }
        if (selectedGroup != null) {
            selectGroupWithAnimation();
        }
    }
}

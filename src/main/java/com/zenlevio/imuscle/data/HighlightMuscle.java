/*
 * Holds a muscle's name, overlay and background image names, and its highlight area in front, back
 * and left views, each parsed from a "{x,y,width,height}" string. A view with no area borrows
 * another view's area.
 */
package com.zenlevio.imuscle.data;

import android.graphics.Rect;

public class HighlightMuscle {

    public String name = "";
    private String backgroundName = "00_full_body_bw";
    private String imageName = "";

    private Rect front = new Rect(0, 0, 0, 0);
    private Rect back = new Rect(0, 0, 0, 0);
    private Rect left = new Rect(0, 0, 0, 0);

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String name) {
        // Spaces become underscores and letters go lowercase: "Upper Chest" gives
        // "upper_chest.png".
        this.imageName = name.replace(" ", "_").toLowerCase() + ".png";
    }

    public String getBackgroundName() {
        return backgroundName;
    }

    public void setBackgroundName(String name) {
        this.backgroundName = name + ".png";
    }

    public Rect getFront() {
        if (front.isEmpty())
            return firstNotEmptyRect();
        return front;
    }

    public void setFront(String rect) {
        front = rectFromString(rect);
    }

    public Rect getBack() {
        if (back.isEmpty())
            return firstNotEmptyRect();
        return back;
    }

    public void setBack(String rect) {
        back = rectFromString(rect);
    }

    public Rect getLeft() {
        if (left.isEmpty())
            return firstNotEmptyRect();
        return left;
    }

    public void setLeft(String rect) {
        left = rectFromString(rect);
    }

    /**
     * Checks front, back, then left, and returns a fresh empty Rect if all three are empty;
     * Rect.isEmpty counts zero width or height as empty.
     */
    private Rect firstNotEmptyRect() {
        if (!front.isEmpty()) {
            return front;
        } else if (!back.isEmpty()) {
            return back;
        } else if (!left.isEmpty()) {
            return left;
        }
        return new Rect(0, 0, 0, 0);
    }

    /**
     * Width and height are added to the origin: "{10,20,30,40}" gives left 10, top 20, right 40,
     * bottom 60. Any count of parts other than four yields an empty Rect; parts must be plain
     * integers or Integer.valueOf throws.
     */
    private Rect rectFromString(String string) {
        String[] parts = string.replace("{", "").replace("}", "").split(",");
        Rect rect = new Rect(0, 0, 0, 0);

        if (parts.length == 4) {
            int x = Integer.valueOf(parts[0]);
            int y = Integer.valueOf(parts[1]);

            rect = new Rect(x, y, x + Integer.valueOf(parts[2]), y + Integer.valueOf(parts[3]));
        }

        return rect;
    }
}

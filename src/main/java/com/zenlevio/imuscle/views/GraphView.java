/*
 * Draws one or more numeric series as a line chart on a plain canvas, with optional value labels
 * on the left, category labels along the bottom, area fill and axis lines, and reports a tap as
 * the nearest column. Callers add series with addValues, set labels and per-series paints, and
 * then call update. update scans the data to fix the value scale, label step and margins, and then
 * invalidates; onDraw, the touch handler and the point lookups read those cached fields, so they
 * reflect the data only as of the last update. A value v maps to y = height - v*stepY - offsetY,
 * and column i maps to x = offsetX + i*stepX. A small popup can be attached to a parent layout,
 * and a one-second timer removes it after about three idle ticks.
 */
package com.zenlevio.imuscle.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenlevio.imuscle.helpers.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ClickableViewAccessibility") public class GraphView extends View {
    private Context mContext;
    private int mWidth;
    private Paint linePaint;
    private Paint pointPaint;
    private Paint seriesPaint;
    private Paint valuesPaint;
    private Paint axisPaint;
    private Paint fillPaint;

    /**
     * One list per series, in the order added; every series is drawn against the same x positions,
     * so index i of each list shares column i.
     */
    private ArrayList<ArrayList<Number>> mValues;
    /**
     * Category labels, one per column, drawn under the x positions; the single-sample layout reads
     * only the first entry.
     */
    private ArrayList<String> mSeries;
    /**
     * Per-series paints, kept index-aligned with mValues by addValues.
     */
    private ArrayList<Paint> mLinePaints;
    private ArrayList<Paint> mPointPaints;
    private ArrayList<Paint> mFillPaints;

    /**
     * Axis titles; an empty string means no title is drawn and no space is reserved for it.
     */
    public String axisYTitle = "";
    public String axisXTitle = "";

    /**
     * Pixels between adjacent columns; update computes it, and onDraw recomputes it from the
     * canvas width with integer division.
     */
    private float stepX;
    /**
     * Pixels per value unit on the vertical scale.
     */
    private float stepY;
    /**
     * Step between value labels; maxValue is also rounded up to a multiple of it.
     */
    private float increment;
    /**
     * maxValue is the rounded-up top of the scale; update keeps minValue at 0, so negative values
     * land below the baseline.
     */
    private float maxValue;
    private float minValue;
    /**
     * Left and bottom margins in pixels; update replaces offsetX after it has used it for stepX.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Number of samples in the last series that update scanned; 0 makes onDraw paint only the
     * background and makes the lookups return null.
     */
    private int valuesCount;

    public boolean drawAxisX = false;
    public boolean drawAxisY = false;
    public boolean drawValues = false;
    public boolean drawFill = false;
    public int pointSize = 3;
    public int backgroundColor = Color.BLACK;

    /**
     * Width reserved on the right for the X title and height reserved at the top for the Y title.
     */
    private int titleOffsetX;
    private int titleOffsetY;

    private GraphViewListener mListener;

    public interface GraphViewListener {
        public void onPointSelect(int pos, Point point);
    }

    private SmallGraphPopupView mPopupView;

    private Timer mHideTimer;

    /**
     * Timer ticks since the popup was shown or the view last got a touch event; the timer thread
     * and the UI thread both write it.
     */
    private int mTimerCounter;
    private class HideTimerTask extends TimerTask {
        @Override
        public void run() {
            // The timer runs with a zero delay and a one-second period, so the counter passes 3 on
            // the fourth tick, about three seconds after a reset at a tick boundary.
            mTimerCounter++;
            if (mTimerCounter > 3) {
                // This message goes out again on every later tick until hidePopup cancels the
                // timer.
                mHideTimerHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * A Handler built without a Looper uses the looper of the thread that constructs the view, so
     * hidePopup runs there rather than on the Timer thread.
     */
    private final Handler mHideTimerHandler = new Handler() {
        public void handleMessage(Message msg) {
            hidePopup();
        }
    };

    public GraphView(Context context) {
        this(context, null);
    };

    /**
     * Sets up template paints, all white except the gray fill, with text sizes in pixels.
     * addValues copies linePaint, pointPaint and fillPaint for each series, so changing a template
     * later does not touch series already added.
     */
    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1);
        linePaint.setAntiAlias(true);

        pointPaint = new Paint();
        pointPaint.setColor(Color.WHITE);
        pointPaint.setAntiAlias(true);

        seriesPaint = new Paint();
        seriesPaint.setColor(Color.WHITE);
        seriesPaint.setTextSize(12);
        seriesPaint.setStyle(Paint.Style.FILL);
        seriesPaint.setAntiAlias(true);

        valuesPaint = new Paint();
        valuesPaint.setColor(Color.WHITE);
        valuesPaint.setTextSize(12);
        valuesPaint.setStyle(Paint.Style.FILL);
        valuesPaint.setAntiAlias(true);

        axisPaint = new Paint();
        axisPaint.setColor(Color.WHITE);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(1);
        axisPaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setColor(Color.GRAY);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        mValues = new ArrayList<ArrayList<Number>>();
        mSeries = new ArrayList<String>();
        mLinePaints = new ArrayList<Paint>();
        mPointPaints = new ArrayList<Paint>();
        mFillPaints = new ArrayList<Paint>();
    }

    /**
     * Empties the series and their paints but keeps the scale fields; valuesCount still holds the
     * old count until update runs again.
     */
    public void clear() {
        mValues.clear();
        mSeries.clear();
        mLinePaints.clear();
        mPointPaints.clear();
        mFillPaints.clear();
    }

    /**
     * Each series gets its own copies of the template paints. The idx taken by setLineColor,
     * setPointColor, setLineWidth and setFillColor is therefore the order of the addValues calls,
     * and an index exists only after its call.
     */
    public void addValues(ArrayList<Number> values) {
        mValues.add(values);
        Paint linePaint = new Paint(this.linePaint);
        mLinePaints.add(linePaint);
        Paint pointPaint = new Paint(this.pointPaint);
        mPointPaints.add(pointPaint);
        Paint fillPaint = new Paint(this.fillPaint);
        mFillPaints.add(fillPaint);
    }

    public void setSeries(ArrayList<String> series) {
        mSeries.clear();
        mSeries.addAll(series);
    }

    public void setLineColor(int color, int idx) {
        mLinePaints.get(idx).setColor(color);
    }

    public void setSeriesColor(int color) {
        seriesPaint.setColor(color);
    }

    public void setValuesColor(int color) {
        valuesPaint.setColor(color);
    }

    public void setPointColor(int color, int idx) {
        mPointPaints.get(idx).setColor(color);
    }

    /**
     * Radius in pixels of the circle drawn at each sample.
     */
    public void setPointSize(int radius) {
        pointSize = radius;
    }

    public void setLineWidth(int width, int idx) {
        mLinePaints.get(idx).setStrokeWidth(width);
    }

    public void setFillColor(int color, int idx) {
        mFillPaints.get(idx).setColor(color);
    }

    public void setValuesTextSize(int size) {
        valuesPaint.setTextSize(size);
    }

    public void setSeriesTextSize(int size) {
        seriesPaint.setTextSize(size);
    }

    /**
     * Only stores the colour, which onDraw paints with drawColor; the View's own background is not
     * set, and no redraw is requested.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public ArrayList<Number> getValues(int position) {
        return mValues.get(position);
    }

    /**
     * The first call creates the popup, adds it to parentView and starts the hide timer; later
     * calls only change the text and position of the existing popup. The popup is as wide as its
     * text plus 20dp, 50dp tall, centred on showPoint.x, and placed with FrameLayout.LayoutParams
     * margins.
     */
    public void showPopup(ViewGroup parentView, Point showPoint, String text) {
        if (mPopupView == null) {
            mPopupView = new SmallGraphPopupView(mContext);

            mPopupView.setText(text);
            int tw = mPopupView.getTextWidth() + Utils.convertDpToPixels(mContext, 20);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(tw, Utils.convertDpToPixels(mContext, 50));
            params.leftMargin = showPoint.x - tw / 2;
            // A point in the upper half gets the popup 5dp below it; a lower point gets it 55dp
            // above, which is the popup's 50dp height plus the same 5dp gap.
            if (showPoint.y < getHeight() / 2) {
                params.topMargin = showPoint.y + Utils.convertDpToPixels(mContext, 5);
                mPopupView.setArrowDirection(false);
            } else {
                params.topMargin = showPoint.y - Utils.convertDpToPixels(mContext, 55);
                mPopupView.setArrowDirection(true);
            }

            mPopupView.setLayoutParams(params);

            parentView.addView(mPopupView);

            // The counter is reset before the timer starts, so a new popup stays for the full idle
            // period.
            mTimerCounter = 0;
            mHideTimer = new Timer();
            mHideTimer.schedule(new HideTimerTask(), 0, 1000);
        } else {
            // When the popup already exists, the running timer is kept and mTimerCounter is not
            // reset here, so only touch events extend its life.
            mPopupView.setText(text);
            int tw = mPopupView.getTextWidth() + Utils.convertDpToPixels(mContext, 20);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(tw, Utils.convertDpToPixels(mContext, 50));
            params.leftMargin = showPoint.x - tw / 2;
            if (showPoint.y < getHeight() / 2) {
                params.topMargin = showPoint.y + Utils.convertDpToPixels(mContext, 5);
                mPopupView.setArrowDirection(false);
            } else {
                params.topMargin = showPoint.y - Utils.convertDpToPixels(mContext, 55);
                mPopupView.setArrowDirection(true);
            }

            mPopupView.setLayoutParams(params);
        }
    }

    public void hidePopup() {
        if (mPopupView != null) {
            // The timer is cancelled first so no further ticks run; messages already queued find
            // mPopupView null and do nothing.
            mHideTimer.cancel();
            mHideTimer = null;
            ViewGroup parentView = ((ViewGroup)mPopupView.getParent());
            parentView.removeView(mPopupView);
            mPopupView = null;
        }
    }

    /**
     * Recomputes the scale and margins from the current series and titles, then requests a redraw;
     * call it after changing data, titles or drawValues.
     */
    public void update() {
        // Calculate max value
        maxValue = 0;
        minValue = 0;
        offsetX = Utils.convertDpToPixels(mContext, 40);
        offsetY = Utils.convertDpToPixels(mContext, 40);

        // valuesCount ends as the size of the last series, not the longest one. The maximum scan
        // starts from 0, so if every value is zero or negative, maxValue stays 0.
        valuesCount = 0;
        for (ArrayList<Number> values : mValues) {
            valuesCount = values.size();
            for (Number value : values) {
                if (value.floatValue() > maxValue) {
                    maxValue = value.floatValue();
                }
            }
        }

        // Label step by magnitude: up to 100 gives 10, up to 500 gives 50, up to 1000 gives 100,
        // up to 5000 gives 250, up to 10000 gives 1000, and up to 100000 gives 10000; above that
        // it falls back to 10.
        increment = 10;
        if (maxValue > 100 && maxValue <= 500) {
            increment = 50;
        }
        if (maxValue > 500 && maxValue <= 1000) {
            increment = 100;
        }
        if (maxValue > 1000 && maxValue <= 5000) {
            increment = 250;
        }
        if (maxValue > 5000 && maxValue <= 10000) {
            increment = 1000;
        }
        if (maxValue > 10000 && maxValue <= 100000) {
            increment = 10000;
        }

        titleOffsetY = 0;
        titleOffsetX = 0;

        // Reserves 30dp at the top for the Y title; the X title's measured width is reserved on
        // the right instead.
        if (axisYTitle.length() > 0) {
            titleOffsetY = Utils.convertDpToPixels(mContext, 30);
        }

        if (axisXTitle.length() > 0) {
            Rect bounds = new Rect();
            seriesPaint.getTextBounds(axisXTitle, 0, axisXTitle.length(), bounds);
            titleOffsetX = bounds.width();
        }

        // Rounds the top up to a whole number of steps. For example, a maximum of 730 uses
        // increment 100, and ceil(7.3) = 8, so maxValue becomes 800.
        maxValue = (int)increment * (float)Math.ceil(maxValue / increment);
        // This stepX uses the provisional 40dp offsetX; onDraw recomputes it with the final
        // margin.
        stepX = getWidth() - offsetX * 2 - titleOffsetX;
        if (valuesCount > 1) {
            stepX = (getWidth() - offsetX * 2 - titleOffsetX) / (valuesCount - 1);
        }
        stepY = (getHeight() - offsetY - Utils.convertDpToPixels(mContext, 20) - titleOffsetY) / (maxValue - minValue);
        // The bounds are equal only when maxValue is 0; the whole plot height is then used instead
        // of dividing by zero.
        if (maxValue == minValue) {
            stepY = (getHeight() - offsetY - Utils.convertDpToPixels(mContext, 20) - titleOffsetY);
        }

        // The left margin fits the top value label, which has the most digits, plus 20dp, and
        // grows further if the Y title is wider.
        Rect bounds = new Rect();
        String metricsValue = String.format("%d", (int)maxValue);
        seriesPaint.getTextBounds(metricsValue, 0, metricsValue.length(), bounds);
        offsetX = bounds.width() + Utils.convertDpToPixels(mContext, 20);

        if (axisYTitle.length() > 0) {
            seriesPaint.getTextBounds(axisYTitle, 0, axisYTitle.length(), bounds);
            if (bounds.width() + Utils.convertDpToPixels(mContext, 20) > offsetX) {
                offsetX = bounds.width() + Utils.convertDpToPixels(mContext, 20);
            }
        }

        // Without value labels, the margin only needs half the widest category label, so the label
        // centred on column 0 is not clipped; 20dp is the minimum.
        if (!drawValues) {
            offsetX = 0;
            for (String series : mSeries) {
                Rect rect = new Rect();
                seriesPaint.getTextBounds(series, 0, series.length(), rect);
                int halfWidth = rect.width() / 2;
                if (halfWidth > offsetX) {
                    offsetX = halfWidth;
                }
            }

            if (offsetX < Utils.convertDpToPixels(mContext, 20)) {
                offsetX = Utils.convertDpToPixels(mContext, 20);
            }
        }

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(backgroundColor);

        // Only the background is drawn until update has seen at least one sample in the last
        // series.
        if (valuesCount == 0) {
            return;
        }

        // Integer division truncates the step: width 300, offsetX 20, no X title and 5 samples
        // give (300 - 40) / 4 = 65 pixels. A single sample uses half the free width.
        if (valuesCount > 1) {
            stepX = (canvas.getWidth() - offsetX * 2 - titleOffsetX) / (valuesCount - 1);
        } else {
            stepX = (canvas.getWidth() - offsetX * 2 - titleOffsetX) / 2;
        }

        // Plot height divided by the value range; for example, height 400 with a 40 px bottom
        // margin, a 20 px top gap and range 800 gives 340 / 800 = 0.425 px per unit.
        stepY = (canvas.getHeight() - offsetY - Utils.convertDpToPixels(mContext, 20) - titleOffsetY) / (maxValue - minValue);
        if (maxValue == minValue) {
            stepY = getHeight() - offsetY - Utils.convertDpToPixels(mContext, 20) - titleOffsetY;
        }

        // drawAxisX draws the vertical line just left of column 0, from 20dp below the top to one
        // pixel under the baseline.
        if (drawAxisX) {
            // Draw axis X
            canvas.drawLine(offsetX - 1, Utils.convertDpToPixels(mContext, 20), offsetX - 1, canvas.getHeight() - offsetY + 1, axisPaint);
        }

        // drawAxisY draws the horizontal baseline, ending at the last category label's column, or
        // at the right margin for a single sample.
        if (drawAxisY) {
            // Draw axis Y
            float axisEndX = offsetX + (mSeries.size() - 1) * stepX;
            if (valuesCount == 1) {
                axisEndX = canvas.getWidth() - offsetX;
            }
            canvas.drawLine(offsetX - 1, canvas.getHeight() - offsetY + 1, axisEndX, canvas.getHeight() - offsetY + 1, axisPaint);
        }

        // Local count of label steps, shadowing the field: a range of 800 with increment 100 gives
        // 8, so the loop below prints 9 labels, from 0 to 800.
        float valuesCount = (maxValue - minValue) / increment;
        if (maxValue == minValue) {
            valuesCount = 1;
        }
        float value = 0;
        float y = canvas.getHeight() - offsetY;
        float yStep = (canvas.getHeight() - offsetY - Utils.convertDpToPixels(mContext, 20) - titleOffsetY) / ((maxValue - minValue) / increment);
        // With a flat scale, one full-height step is used and the increment field is set to 0, so
        // every label reads 0; the next update sets it again.
        if (maxValue == minValue) {
            yStep = canvas.getHeight() - offsetY - Utils.convertDpToPixels(mContext, 20) - titleOffsetY;
            increment = 0;
        }
        if (drawValues) {
            for (int k = 0; k <= valuesCount; k++) {
                // Value labels sit at the left edge, 10dp above their gridline height.
                canvas.drawText(String.format("%d", (int)value), 0, y - Utils.convertDpToPixels(mContext, 10), valuesPaint);
                y -= yStep;
                value += increment;
            }

            if (axisYTitle.length() > 0) {
                Rect bounds = new Rect();
                seriesPaint.getTextBounds(axisYTitle, 0, axisYTitle.length(), bounds);
                canvas.drawText(axisYTitle, 0, bounds.height(), seriesPaint);
            }
        }

        // The X title goes in the reserved right strip, at baseline height.
        if (axisXTitle.length() > 0) {
            canvas.drawText(axisXTitle, canvas.getWidth() - titleOffsetX, canvas.getHeight() - offsetY, seriesPaint);
        }

        // Single-sample layout: each non-empty series becomes one point at the horizontal centre
        // of the area right of offsetX, with a stem down to the baseline, and each pass draws the
        // first category label there, so mSeries needs at least one entry.
        if (this.valuesCount == 1) {
            for (int k = 0; k < mValues.size(); k++) {
                ArrayList<Number> values = mValues.get(k);
                if (values.size() == 0) {
                    continue;
                }

                float x = offsetX + (canvas.getWidth() - offsetX) / 2;
                float x1 = x;
                float y1 = canvas.getHeight() - values.get(0).floatValue() * stepY - offsetY;
                if (maxValue == minValue) {
                    y1 = canvas.getHeight() - offsetY;
                }

                String series = mSeries.get(0);
                Rect bounds = new Rect();
                seriesPaint.getTextBounds(series, 0, series.length(), bounds);
                canvas.drawText(series, x - bounds.width() / 2, canvas.getHeight() - bounds.height(), seriesPaint);

                Paint paint = mLinePaints.get(k);
                // The stem starts 6 px below the point's centre and stops 2 px above the baseline.
                canvas.drawLine(x1, y1 + 6, x, canvas.getHeight() - offsetY - 2, paint);
                paint = mPointPaints.get(k);
                canvas.drawCircle(x1, y1, pointSize, paint);
            }
            return;
        }

        // Category labels are centred under their columns, one text height above the bottom edge;
        // labels beyond the data still get columns.
        for (int k = 0; k < mSeries.size(); k++) {
            String series = mSeries.get(k);
            float x = offsetX + k * stepX;
            Rect bounds = new Rect();
            seriesPaint.getTextBounds(series, 0, series.length(), bounds);
            canvas.drawText(series, x - bounds.width() / 2, canvas.getHeight() - bounds.height(), seriesPaint);
        }

        for (int k = 0; k < mValues.size(); k++) {
            ArrayList<Number> values = mValues.get(k);
            if (values.size() == 0) {
                continue;
            }

            // The path runs through every sample of this series, starting at column 0.
            Path path = new Path();
            float x = offsetX;
            y =  canvas.getHeight() - values.get(0).floatValue() * stepY - offsetY;
            path.moveTo(x, y);
            for (int i = 1; i < values.size(); i++) {
                x = offsetX + i * stepX;
                y = canvas.getHeight() - values.get(i).floatValue() * stepY - offsetY;
                path.lineTo(x, y);
            }

            // The fill copies the line, drops to the baseline under the last sample, runs back to
            // column 0 and closes; it is drawn before the line so the line stays on top.
            if (drawFill) {
                Path fillPath = new Path(path);
                fillPath.lineTo(x, canvas.getHeight() - offsetY);
                fillPath.lineTo(offsetX, canvas.getHeight() - offsetY);
                fillPath.close();
                Paint fillPaint = mFillPaints.get(k);
                canvas.drawPath(fillPath, fillPaint);
            }

            Paint paint = mLinePaints.get(k);
            canvas.drawPath(path, paint);

            // Point circles are drawn last so they cover the joints of the line.
            for (int i = 0; i < values.size(); i++) {
                x = offsetX + i * stepX;
                y =  canvas.getHeight() - values.get(i).floatValue() * stepY - offsetY;
                paint = mPointPaints.get(k);
                canvas.drawCircle(x, y, pointSize, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no data, the event goes straight to View's default handling.
        if (mValues.size() == 0 || valuesCount == 0) {
            return super.onTouchEvent(event);
        }

        // Any touch event, not only a tap, restarts the popup's idle count.
        mTimerCounter = 0;

        float x = event.getX();
        float y = event.getY();
        // Only the finger-up event selects a column. The first column whose band, stepX/2 on
        // either side, strictly contains x wins, and a touch outside every band falls back to
        // column 0.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int index = 0;
            for (int i = 0; i < valuesCount; i++) {
                float fIndex = offsetX + i * stepX;
                if (x > fIndex - stepX / 2.0f && x < fIndex + stepX / 2.0f) {
                    index = i;
                    break;
                }
            }

            x = offsetX + index * stepX;
            // y comes from the first series only, so that series needs at least valuesCount
            // entries.
            y = getHeight() - mValues.get(0).get(index).floatValue() * stepY - offsetY;

            if (valuesCount == 1) {
                x = offsetX + (getWidth() - offsetX) / 2;
            }

            if (mListener != null) {
                mListener.onPointSelect(index, new Point((int)x, (int)y));
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Finds the smallest value across all series, compared as ints and starting from the first
     * sample of the first series, so ties keep the earliest one. x matches the drawn column, but y
     * is value*stepY + offsetY, measured from the top rather than from the baseline as in
     * getPointForPosition.
     */
    public Point getMinValuePoint() {
        if (mValues.size() == 0 || valuesCount == 0) {
            return null;
        }

        int minValue = mValues.get(0).get(0).intValue();
        int series = 0;
        int index = 0;

        for (int k = 0; k < mValues.size(); k++) {
            ArrayList<Number> values = mValues.get(k);
            int i = 0;
            for (Number value : values) {
                if (value.intValue() < minValue) {
                    minValue = value.intValue();
                    series = k;
                    index = i;
                }
                i++;
            }
        }

        float x = offsetX + index * stepX;
        float y = mValues.get(series).get(index).floatValue() * stepY + offsetY;

        if (valuesCount == 1) {
            x = offsetX + (getWidth() - offsetX) / 2;
        }

        return new Point((int)x, (int)y);
    }

    /**
     * Horizontally, the centre of the area right of offsetX; vertically, offsetY above the middle
     * of the view.
     */
    public Point getCenterPoint() {
        return new Point(offsetX + (getWidth() - offsetX) / 2, getHeight() / 2 - offsetY);
    }

    /**
     * Screen position of sample pos of the first series, using the same mapping as onDraw; pos
     * must lie within that series.
     */
    public Point getPointForPosition(int pos) {
        if (mValues.size() == 0 || valuesCount == 0) {
            return null;
        }

        float x = offsetX + pos * stepX;
        float y = getHeight() - mValues.get(0).get(pos).floatValue() * stepY - offsetY;

        if (valuesCount == 1) {
            x = offsetX + (getWidth() - offsetX) / 2;
        }

        return new Point((int)x, (int)y);
    }

    public int getValuesCount() {
        return valuesCount;
    }

    public void setGraphViewListener(GraphViewListener listener) {
        mListener = listener;
    }
}

// Stand-in for Circle-Progress-View's CircleProgressView (not served by any registry): draws a track
// circle, the value as an arc of it (from the top, in the set direction) and a text in the centre.
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int[] barColors = {Color.DKGRAY};
    private float maxValue = 100;
    private float value;
    private Direction direction = Direction.CW;
    private TextMode textMode = TextMode.PERCENT;
    private String text = "";

    /**
     * The attrs go only to View, so layout attributes for the value, colours or text have no
     * effect in this stub, unlike the library, which reads its own styled attributes in its
     * constructor.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(0x40808080);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBarColor(int... colors) {
        barColors = colors;
        invalidate();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setValue(float value) {
        this.value = Math.max(0, Math.min(value, maxValue));
        invalidate();
    }

    public float getCurrentValue() {
        return value;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextMode(TextMode textMode) {
        this.textMode = textMode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float stroke = size / 10;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float r = (size - stroke) / 2;
        bounds.set(cx - r, cy - r, cx + r, cy + r);
        rimPaint.setStrokeWidth(stroke);
        barPaint.setStrokeWidth(stroke);
        if (barColors.length > 1) {
            barPaint.setShader(new SweepGradient(cx, cy, barColors, null));
        } else {
            barPaint.setShader(null);
            barPaint.setColor(barColors[0]);
        }
        canvas.drawCircle(cx, cy, r, rimPaint);
        float sweep = maxValue > 0 ? 360 * value / maxValue : 0;
        canvas.drawArc(bounds, -90, direction == Direction.CW ? sweep : -sweep, false, barPaint);
        String shown = textMode == TextMode.TEXT ? text
                : Math.round(maxValue > 0 ? 100 * value / maxValue : 0) + "%";
        textPaint.setColor(barColors[barColors.length - 1]);
        textPaint.setTextSize(r * 0.6f);
        canvas.drawText(shown, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}

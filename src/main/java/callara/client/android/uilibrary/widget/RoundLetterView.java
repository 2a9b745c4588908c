/*
 * Draws one text label centered on a rounded rectangle, either filled or outlined, and sizes the
 * view to the width of its text. init reads the appearance once from XML attributes and falls back
 * to the static defaults. The style setters then update both the field and the matching Paint and
 * call invalidate, so the next onDraw shows the change. Width comes from the measured text width
 * plus horizontal space. Height comes from the parent's measure spec or, in setTitleText, from the
 * text size.
 */
package callara.client.android.uilibrary.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import callara.client.android.uilibrary.R;
import callara.client.android.utils.android.ScreenUtils;
import callara.client.android.utils.java.StringUtils;

public class RoundLetterView extends View {
    private static int DEFAULT_TITLE_COLOR = Color.WHITE;
    private static int DEFAULT_BACKGROUND_COLOR = Color.CYAN;
    /**
     * This is a raw pixel size: it goes straight to TextPaint.setTextSize without any dp
     * conversion, so it renders at 25px on every screen density.
     */
    private static float DEFAULT_TITLE_SIZE = 25F;
    private static String DEFAULT_TITLE = "A";
    private static boolean DEFAULT_BACKGROUND_FILL = true;

	private int mTitleColor = DEFAULT_TITLE_COLOR;
	private int mBackgroundColor = DEFAULT_BACKGROUND_COLOR;
	private String mTitleText = DEFAULT_TITLE;
    private float mTitleSize = DEFAULT_TITLE_SIZE;
    private boolean isBackgroundColorFill = DEFAULT_BACKGROUND_FILL;
    private Typeface mFont = Typeface.defaultFromStyle(Typeface.NORMAL);
    private TextPaint mTitleTextPaint;
    private Paint mBackgroundPaint;
    /**
     * Created once in init and reset in every onDraw, so drawing allocates no new objects.
     */
    private RectF mInnerRectF;

    public RoundLetterView(Context context) {
        super(context);
        init(null, 0);
    }

    public RoundLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public RoundLetterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Every constructor calls this. Each attribute is read only when present, so unset ones keep
     * the field defaults. Both paints are then built from the resulting fields, and they must
     * exist before any setter runs because the setters write into them.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.RoundLetterView, defStyle, 0);

        if (a != null) {
            if(a.hasValue(R.styleable.RoundLetterView_rlv_titleText)) {
                mTitleText = a.getString(
                        R.styleable.RoundLetterView_rlv_titleText);
            }

            if(a.hasValue(R.styleable.RoundLetterView_rlv_titleSize)) {
                mTitleSize = a.getDimension(
                        R.styleable.RoundLetterView_rlv_titleSize,
                        DEFAULT_TITLE_SIZE);
            }

            if(a.hasValue(R.styleable.RoundLetterView_rlv_titleColor)) {
                mTitleColor = a.getColor(
                        R.styleable.RoundLetterView_rlv_titleColor,
                        DEFAULT_TITLE_COLOR);
            }

            if(a.hasValue(R.styleable.RoundLetterView_rlv_backgroundColorValue)) {
                mBackgroundColor = a.getColor(
                        R.styleable.RoundLetterView_rlv_backgroundColorValue,
                        DEFAULT_BACKGROUND_COLOR);
            }

            if(a.hasValue(R.styleable.RoundLetterView_rlv_backgroundColorFill)) {
                isBackgroundColorFill = a.getBoolean(
                        R.styleable.RoundLetterView_rlv_backgroundColorFill,
                        DEFAULT_BACKGROUND_FILL);
            }
            // The TypedArray must be recycled once read; its values have already been copied into
            // the fields.
            a.recycle();
        }

        mTitleTextPaint = new TextPaint();
        mTitleTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTitleTextPaint.setTypeface(mFont);
        mTitleTextPaint.setTextAlign(Paint.Align.CENTER);
        mTitleTextPaint.setLinearText(true);
        mTitleTextPaint.setColor(mTitleColor);
        mTitleTextPaint.setTextSize(mTitleSize);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // false draws only the rounded outline in mBackgroundColor; true fills the whole shape.
        if(!isBackgroundColorFill) {
            mBackgroundPaint.setStyle(Paint.Style.STROKE);
        } else {
            mBackgroundPaint.setStyle(Paint.Style.FILL);
        }
        mBackgroundPaint.setColor(mBackgroundColor);

        mInnerRectF = new RectF();

        // Sets 5dp of padding on each side and 2dp at top and bottom. onMeasure does not read
        // padding, but setTitleText adds the left and right padding to the width.
        setPadding(ScreenUtils.dp2px(getContext(), 5),
                ScreenUtils.dp2px(getContext(), 2),
                ScreenUtils.dp2px(getContext(), 5),
                ScreenUtils.dp2px(getContext(), 2));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the text width at mTitleSize plus a fixed 10dp, the same as the two 5dp side
        // paddings from init. For example, a 40px-wide text at density 2 gives 40 + 20 = 60. A
        // null or empty title gives width 0. Height is the size carried by the parent's spec,
        // whatever its mode.
        float width = 0;
        if(!TextUtils.isEmpty(mTitleText)) {
            width = StringUtils.getTextWidth(mTitleText, mTitleSize) + ScreenUtils.dp2px(getContext(), 10);
        }
        setMeasuredDimension((int)width, MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(!TextUtils.isEmpty(mTitleText)) {
            // The rectangle spans the full measured size, not the padded area, so the shape
            // reaches every edge of the view.
            mInnerRectF.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
            final float centerX = mInnerRectF.centerX();
            final float centerY = mInnerRectF.centerY();
            int xPos = (int) centerX;
            // The baseline is placed so the middle of the glyphs sits at centerY. Ascent is
            // negative: with ascent -20 and descent 5 the offset is -(-15)/2 = 7.5, so the
            // baseline lands 7.5px below center. X needs no offset because the paint aligns text
            // to CENTER.
            int yPos = (int) (centerY - ((mTitleTextPaint.descent() + mTitleTextPaint.ascent()) / 2)) ;
            // The corner radius is a fixed 8 pixels on both axes and is not scaled with density.
            canvas.drawRoundRect(mInnerRectF, 8F, 8F, mBackgroundPaint);
            canvas.drawText(mTitleText, xPos, yPos, mTitleTextPaint);
        }
    }

    /**
     * Gets the title text to display.
     *
     * @return The title text.
     */
    public String getTitleText() {
        return mTitleText;
    }

    /**
     * Sets the title to display.
     *
     * @param title The new title text to draw.
     */
    public void setTitleText(String title) {
        // Null is stored as an empty string, which makes onMeasure report width 0 and onDraw draw
        // nothing.
        mTitleText = title == null ? "" : title;
        ViewGroup.LayoutParams params = getLayoutParams();
        // A view not yet given layout params gets new ones here, with height set to the text size
        // plus 4dp.
        if(params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    (int) getTitleSize() + ScreenUtils.dp2px(getContext(), 4));
        }
        // Width is fixed to the text width plus the current left and right padding.
        // setLayoutParams also requests a new layout pass, so the parent re-lays out the view.
        params.width = (int) StringUtils.getTextWidth(mTitleText, getTitleSize()) + getPaddingLeft() + getPaddingRight();
        setLayoutParams(params);

        invalidate();
    }

    /**
     * Gets the title background color to display.
     *
     * @return The background color.
     */
    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Sets the background color to display.
     *
     * @param backgroundColor The new background color to draw.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Overrides View.setBackgroundColor without calling super, so the color goes only to the
        // rounded-rectangle paint and the view's own background is left as it was.
        mBackgroundColor = backgroundColor;
        mBackgroundPaint.setColor(backgroundColor);

        invalidate();
    }

    /**
     * Gets whether the title background color is filled.
     *
     * @return Whether the background color for drawing to fill.
     */
    public boolean isBackgroundColorFill() {
        return isBackgroundColorFill;
    }

    /**
     * Sets the title background color to fill
     *
     * @param isBackgroundColorFill Whether the background color for drawing to fill.
     */
    public void setBackgroundColorFill(boolean isBackgroundColorFill) {
        this.isBackgroundColorFill = isBackgroundColorFill;
        // Switching style affects only drawing; the size stays the same.
        if(!isBackgroundColorFill) {
            mBackgroundPaint.setStyle(Paint.Style.STROKE);
        } else {
            mBackgroundPaint.setStyle(Paint.Style.FILL);
        }

        invalidate();
    }

    /**
     * Gets size of the title text to display.
     *
     * @return The title text size.
     */
    public float getTitleSize() {
        return mTitleSize;
    }

    /**
     * Sets size of the title text to display.
     *
     * @param titleSize The size of title text.
     */
    public void setTitleSize(float titleSize) {
        // Only the paint changes and a redraw is scheduled. No layout is requested, so the view's
        // width follows the new size only after a later measure pass or setTitleText call.
        mTitleSize = titleSize;
        mTitleTextPaint.setTextSize(mTitleSize);

        invalidate();
    }

    /**
     * Gets the title color to display.
     *
     * @return The title color.
     */
    public int getTitleColor() {
        return mTitleColor;
    }

    /**
     * Sets the color of the title to display.
     *
     * @param titleColor The new title color to draw.
     */
    public void setTitleColor(int titleColor) {
        mTitleColor = titleColor;
        mTitleTextPaint.setColor(mTitleColor);

        invalidate();
    }


    /**
     * Set typeface of title to display.
     *
     * @param font typeface of title.
     */
    public void setTextTypeface(Typeface font) {
        // Affects drawing only: onMeasure and setTitleText compute width from the text and size
        // alone, without this typeface.
        mFont = font;
        mTitleTextPaint.setTypeface(mFont);

        invalidate();
    }
}

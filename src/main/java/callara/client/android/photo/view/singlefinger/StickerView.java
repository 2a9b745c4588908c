/*
 * Shows one editable sticker: a bitmap placed by a transform matrix, with optional outlined text
 * fitted inside inset margins and four corner controls for delete, flip, rotate-and-scale and text
 * input. setWaterMark loads the bitmap, text paints and margins and resets the matrix, and it must
 * run before touches, because the touch code reads the content rectangle and mapped points it sets
 * up. onDraw maps the corner, centre and margin points through the matrix, and dispatchTouchEvent
 * then hit-tests and rotates, scales or moves against those last-drawn points. Flips swap the
 * bitmap for a mirrored copy and re-derive the text area, and results go to an OnStickerListener.
 */
package callara.client.android.photo.view.singlefinger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import callara.client.android.utils.java.StringUtils;

import yourpet.client.android.R;

public class StickerView extends View {
	/**
	 * Exclusive bounds on the accumulated scale factor; a zoom step whose product would land on or
	 * outside them is dropped whole.
	 */
	public static final float MIN_SCALE_SIZE = 0.2f;
    public static final float MAX_SCALE_SIZE = 4.0f;

	/**
	 * Callbacks for the owner: onDelete after the sticker's bitmap is cleared, onInput when the
	 * input control or a quick tap on the content is released, onTouch on the down event that
	 * starts a gesture.
	 */
	public interface OnStickerListener {
		void onDelete(StickerView sticker);

		void onInput(StickerView sticker);

		void onTouch(StickerView sticker);
	}

	/**
	 * Mirror states visited in the order TOP, LEFT, BOTTOM, RIGHT; relative to the bitmap passed
	 * in, LEFT is mirrored horizontally, BOTTOM in both axes, RIGHT vertically only, and TOP is
	 * unmirrored again.
	 */
	private enum FlipStatus {
		TOP, LEFT, BOTTOM, RIGHT
	}

	private FlipStatus mFlipStatus = FlipStatus.TOP;

	private Paint mPaint;
	private Paint mBorderPaint;
	private Bitmap mZoomBitmap;
	private float mZoomWidth, mZoomHeight;
	private Bitmap mDeleteBitmap;
	private float mDeleteWidth, mDeleteHeight;
	private Bitmap mFlipBitmap;
	private float mFlipWidth, mFlipHeight;
	private Bitmap mInputBitmap;
	private float mInputWidth, mInputHeight;

	/**
	 * Axis-aligned bounds of the transformed bitmap, refreshed in onDraw; a move gesture starts
	 * only inside it, so once rotated it also covers space beyond the picture's corners.
	 */
	private RectF mContentRect;
	private RectF mOriginContentRect;
	private RectF mViewRect;
	/**
	 * Places the bitmap on screen; rotations, scales and moves are all post-concatenated onto it,
	 * the first two about the mapped centre.
	 */
	private Matrix mBitmapMatrix;
	/**
	 * Untransformed corners in the order top-left, top-right, bottom-right, bottom-left, then the
	 * centre twice; mPoints holds their screen positions from the latest onDraw, and its indices 8
	 * and 9 are the pivot for every rotate, scale and move check.
	 */
	private float[] mOriginPoints;
	private float[] mPoints;
	/**
	 * Margin corners as left/top, right/top, right/bottom, left/bottom pairs in bitmap space;
	 * onDraw takes one mapped pair as the text origin according to the flip state.
	 */
	private float[] mOriginMarginPoints;
	private float[] mMarginPoints;
	private boolean mInZoom;
	private boolean mInInput;
	private boolean mInDelete;
	private boolean mInFlip;
	private boolean mInMove;
	private float mLastPointX, mLastPointY;
	/**
	 * Set only when a down lands on the content, so a release within 200 ms of it counts as a tap.
	 */
	private long mLastDownTime;
	private int mPosition;
	private Bitmap mBitmap;
	private String mText;
	/**
	 * Margins as given to setWaterMark; the current set below holds these scaled by the zoom and
	 * swapped for the flip state.
	 */
	private int mInputMarginLeft, mInputMarginTop, mInputMarginRight,
			mInputMarginBottom;
	private int mCurrentInputMarginLeft, mCurrentInputMarginTop,
			mCurrentInputMarginRight, mCurrentInputMarginBottom;
	private TextPaint mStrokeTextPaint;
	private TextPaint mTextPaint;

	private boolean mDrawControllers = true;
	private boolean mDrawInputController = true;

	private OnStickerListener mOnStickerListener;

	/**
	 * Total degrees turned by zoom gestures, reused to rotate the text bitmap, which is drawn with
	 * its own matrix rather than mBitmapMatrix.
	 */
	private float mStickerRotate;
	/**
	 * Product of the applied zoom steps; calculateTextMargin scales the text area by it.
	 */
	private float mStickerScaleSize = 1.0f;

	/**
	 * Class-wide counter; each constructed view takes the next value into mPosition.
	 */
	private static int sPosition = 0;

	private float mSpacingMult = 1.0f;
    private float mSpacingAdd = 0.0f;
    
    /**
     * Range searched by findNewTextSize, which starts at the maximum and steps down by one.
     */
    private float mMinTextSize = 10.0f;
    private float mMaxTextSize = 100.0f;
    
    /**
     * Text area set by calculateTextMargin; onDraw allocates bitmaps of this size truncated to
     * int, and Bitmap.createBitmap throws if either side comes to zero or less.
     */
    private float mTextCanvasWidth;
    private float mTextCanvasHeight;
    
	public StickerView(Context context) {
		this(context, null);
	}

	public StickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Decodes the four control icons once and keeps their pixel sizes, which set both where they
	 * are drawn and the size of their hit boxes.
	 */
	private void init() {
		mPosition = sPosition++;
		// 画笔
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(4);
		mPaint.setColor(Color.WHITE);// 画笔颜色
		mBorderPaint = new Paint(mPaint);
		mBorderPaint.setColor(Color.parseColor("#B2ffffff"));
		mBorderPaint.setShadowLayer(DisplayUtil.dip2px(getContext(), 2), 0, 0,
				Color.parseColor("#33000000"));

		mZoomBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.controller_zoom);
		mZoomWidth = mZoomBitmap.getWidth();
		mZoomHeight = mZoomBitmap.getHeight();

		mDeleteBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.controller_close);
		mDeleteWidth = mDeleteBitmap.getWidth();
		mDeleteHeight = mDeleteBitmap.getHeight();

		mFlipBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.controller_flip);
		mFlipWidth = mFlipBitmap.getWidth();
		mFlipHeight = mFlipBitmap.getHeight();

		mInputBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.controller_input);
		mInputWidth = mInputBitmap.getWidth();
		mInputHeight = mInputBitmap.getHeight();
	}

	public String getText() {
		return mText;
	}
	
	/**
	 * Changes only the string; the text size is fitted again on the next draw.
	 */
	public void setText(String text) {
		mText = text;
		postInvalidate();
	}

	
	/**
	 * Replaces the sticker's content and resets rotation, scale, flip state and position. A
	 * non-zero strokeType gives an outline paint whose width is its absolute value, so -3 and 3
	 * both draw a 3 px outline. Any exception inside the try is printed and swallowed, leaving the
	 * fields after the failing step as they were, while postInvalidate still runs.
	 */
	public void setWaterMark(Bitmap bit,
			String text, int textColor,
			int strokeType, int strokeColor, 
			int insertLeft, int insertTop,
			int insertRight, int insertBottom) {
		// The view owns the bitmap it holds: the previous one is recycled here, so callers must
		// not draw it afterwards.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		
		try {
			mBitmap = bit;
			mStickerScaleSize = 1.0f;
			mStickerRotate = 0;
			mFlipStatus = FlipStatus.TOP;

			Typeface typeFace = Typeface.createFromAsset(getResources().getAssets(), "fonts/meng.ttf");
			
			int nStrokeWidth = Math.abs(strokeType);
			if (nStrokeWidth > 0) {
				mStrokeTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
				mStrokeTextPaint.density = this.getResources().getDisplayMetrics().density;
				mStrokeTextPaint.setColor(strokeColor);
				mStrokeTextPaint.setTypeface(typeFace);
				mStrokeTextPaint.setTextSize(mMaxTextSize);
				mStrokeTextPaint.setStyle(Paint.Style.STROKE);
				mStrokeTextPaint.setStrokeWidth(nStrokeWidth);
			} else {
				mStrokeTextPaint = null;
			}

			mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
			mTextPaint.density = this.getResources().getDisplayMetrics().density;
			mTextPaint.setTypeface(typeFace);
			mTextPaint.setTextSize(mMaxTextSize);
			mTextPaint.setStyle(Paint.Style.FILL);
			mTextPaint.setStrokeWidth(0);
			mTextPaint.setColor(textColor);

			mText = text;
			
			mInputMarginTop = insertTop;
			mInputMarginLeft = insertLeft;
			mInputMarginBottom = insertBottom;
			mInputMarginRight = insertRight;
			mCurrentInputMarginTop = mInputMarginTop;
			mCurrentInputMarginLeft = mInputMarginLeft;
			mCurrentInputMarginBottom = mInputMarginBottom;
			mCurrentInputMarginRight = mInputMarginRight;

			// Runs after the scale and flip reset and the margin assignments above, since it
			// derives the text area from all of them and from mBitmap.
			calculateTextMargin();

			float px = mBitmap.getWidth();
            float py = mBitmap.getHeight();
			// The centre pair appears twice; only indices 8 and 9 are ever read.
			mOriginPoints = new float[] { 0, 0, px, 0, px, py, 0, py, px / 2, py / 2, px / 2, py / 2 };

			mOriginMarginPoints = new float[] { 
			        mInputMarginLeft, mInputMarginTop,
					mInputMarginRight, mInputMarginTop, 
					mInputMarginRight, mInputMarginBottom,
					mInputMarginLeft,mInputMarginBottom
            };

			mPoints = new float[12];
			mMarginPoints = new float[8];
			
			mOriginContentRect = new RectF(0, 0, px, py);
			mContentRect = new RectF();

			mBitmapMatrix = new Matrix();
            // Both offsets subtract from the display width, so the sticker starts centred in a
            // square whose side is the screen width: at 1080 px wide, a 400x200 bitmap starts at
            // (340, 440).
            float transtLeft = ((float) DisplayUtil.getDisplayWidthPixels(getContext()) - mBitmap.getWidth()) / 2;
            float transtTop = ((float) DisplayUtil.getDisplayWidthPixels(getContext()) - mBitmap.getHeight()) / 2;
            mBitmapMatrix.postTranslate(transtLeft, transtTop);
		} catch (Exception e) {
			e.printStackTrace();
		}
		postInvalidate();
	}

	@Override
	public void setFocusable(boolean focusable) {
		super.setFocusable(focusable);
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until setWaterMark has supplied a bitmap and matrix, nor after a delete
		// clears the bitmap.
		if (mBitmap == null || mBitmapMatrix == null) {
			return;
		}
		
		// Refreshes the screen positions that the border, controls, text origin and all touch
		// handling read until the next draw.
		mBitmapMatrix.mapPoints(mPoints, mOriginPoints);

		mBitmapMatrix.mapPoints(mMarginPoints, mOriginMarginPoints);

		mBitmapMatrix.mapRect(mContentRect, mOriginContentRect);
		
		canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

		canvas.drawBitmap(mBitmap, mBitmapMatrix, mPaint);
		
		canvas.restore();

		if (mText != null && mTextPaint != null) {

			float currentInputMarginLeftNow = 0, currentInputMarginTopNow =0;
			// Picks which mapped margin corner the text starts at, following the flip state.
			if (mFlipStatus == FlipStatus.TOP) {
				currentInputMarginLeftNow = mMarginPoints[0];
				currentInputMarginTopNow = mMarginPoints[1];
			} else if (mFlipStatus == FlipStatus.LEFT) {
				currentInputMarginLeftNow = mMarginPoints[2];
				currentInputMarginTopNow = mMarginPoints[3];
			} else if (mFlipStatus == FlipStatus.BOTTOM) {
				currentInputMarginLeftNow = mMarginPoints[4];
				currentInputMarginTopNow = mMarginPoints[5];
			} else if (mFlipStatus == FlipStatus.RIGHT) {
				currentInputMarginLeftNow = mMarginPoints[6];
				currentInputMarginTopNow = mMarginPoints[7];
			}

			// Fits the text into the area calculateTextMargin last derived; the fill and outline
			// paints both take this size.
			float newTextSize = getTextSize(mTextCanvasWidth, mTextCanvasHeight);
			mTextPaint.setTextSize(newTextSize);

			Bitmap bmp = Bitmap.createBitmap((int) mTextCanvasWidth,
					(int) mTextCanvasHeight, Bitmap.Config.ARGB_8888);
			Canvas cv;
			StaticLayout layout;
			// With an outline paint, the outline is rendered into its own bitmap and drawn first,
			// then a fresh bitmap gets the fill, so the fill lands on top of the outline.
			if (mStrokeTextPaint != null) {
				mStrokeTextPaint.setTextSize(newTextSize);
					
				cv = new Canvas(bmp);
				layout = new StaticLayout(mText,
					mStrokeTextPaint, (int) mTextCanvasWidth,
					Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
				
				cv.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                    | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                    | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
				
				// StaticLayout reports the width it was given, so with several lines the
				// horizontal offset is zero and only vertical centring applies; a single line is
				// centred by the width StringUtils.getTextWidth returns. Math.max keeps text
				// larger than the area from shifting up or left.
				if (layout.getLineCount() > 1) {
	                cv.translate(
	                		Math.max(0,
	                				(mTextCanvasWidth - layout.getWidth()) / 2),
	                		Math.max(0,
	                				(mTextCanvasHeight - layout.getHeight()) / 2));
	            } else {
	            	cv.translate(
	            			Math.max(0, 
	            					(mTextCanvasWidth - StringUtils.getTextWidth(mText, newTextSize)) / 2),
	            					Math.max(0,
	            							(mTextCanvasHeight - layout.getHeight()) / 2));
	            }
		        layout.draw(cv);
		        cv.restore();
	
			    Matrix matrix = new Matrix();
				// Rotating about the text bitmap's origin and then translating keeps its top-left
				// on the chosen margin point while it turns with the sticker; no scale is applied
				// because the area itself was already scaled.
				matrix.postRotate(mStickerRotate, 0, 0);
				matrix.postTranslate(currentInputMarginLeftNow, currentInputMarginTopNow);
				
				canvas.drawBitmap(bmp, matrix, mPaint);
				
				// The outline bitmap is freed straight after drawing and replaced by an empty one
				// of the same size for the fill pass.
				bmp.recycle();
				
				bmp = Bitmap.createBitmap((int) mTextCanvasWidth,
						(int) mTextCanvasHeight, Bitmap.Config.ARGB_8888);
			}
			
			cv = new Canvas(bmp);
			layout = new StaticLayout(mText,
					mTextPaint, (int) mTextCanvasWidth,
					Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
			
			cv.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			
			if (layout.getLineCount() > 1) {
                cv.translate(Math.max(0, (mTextCanvasWidth - layout.getWidth()) / 2),
                    Math.max(0, (mTextCanvasHeight - layout.getHeight()) / 2));
            } else {
                cv.translate(Math.max(0, 
                		(mTextCanvasWidth - StringUtils.getTextWidth(mText, newTextSize)) / 2),
                		Math.max(0,
                				(mTextCanvasHeight - layout.getHeight()) / 2));
            }
	        layout.draw(cv);
	        cv.restore();

		    Matrix matrix = new Matrix();
			matrix.postRotate(mStickerRotate, 0, 0);
			matrix.postTranslate(currentInputMarginLeftNow, currentInputMarginTopNow);
			
			canvas.drawBitmap(bmp, matrix, mPaint);
			
			// A new text bitmap is allocated and recycled on every frame.
			bmp.recycle();
		}

		// The border runs through the four mapped corners, so it turns with the sticker; the icons
		// sit centred on the top-left (delete), top-right (flip), bottom-right (zoom) and
		// bottom-left (input) corners.
		if (mDrawControllers && isFocusable()) {
			// 边框线
			canvas.drawLine(mPoints[0], mPoints[1], mPoints[2], mPoints[3],
					mBorderPaint);
			canvas.drawLine(mPoints[2], mPoints[3], mPoints[4], mPoints[5],
					mBorderPaint);
			canvas.drawLine(mPoints[4], mPoints[5], mPoints[6], mPoints[7],
					mBorderPaint);
			canvas.drawLine(mPoints[6], mPoints[7], mPoints[0], mPoints[1],
					mBorderPaint);

			// 删除
			canvas.drawBitmap(mDeleteBitmap, mPoints[0] - mDeleteWidth / 2, mPoints[1]
					- mDeleteHeight / 2, mBorderPaint);

			// 翻转
			canvas.drawBitmap(mFlipBitmap, mPoints[2] - mFlipWidth / 2, mPoints[3]
					- mFlipHeight / 2, mBorderPaint);

			// 旋转和缩放
			canvas.drawBitmap(mZoomBitmap, mPoints[4] - mZoomWidth / 2, mPoints[5]
					- mZoomHeight / 2, mBorderPaint);

			// 编辑
            if (mDrawInputController) {
                canvas.drawBitmap(mInputBitmap, mPoints[6] - mInputWidth / 2, mPoints[7]
                        - mInputHeight / 2, mBorderPaint);
            }
		}
	}

	/**
	 * Renders the view into a bitmap of its current size with the controls switched off for that
	 * one draw, so the result holds only the sticker and its text.
	 */
	public Bitmap getBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		mDrawControllers = false;
		draw(canvas);
		mDrawControllers = true;
		canvas.save();
		return bitmap;
	}
    
	/**
	 * Both control flags also gate hit testing, so hidden controls cannot be pressed.
	 */
	public void setShowControllers(boolean show) {
		mDrawControllers = show;
		postInvalidate();
	}
    
    public void setShowInputController(boolean show) {
        mDrawInputController = show;
        postInvalidate();
    }
    
	/**
	 * The hit box is an axis-aligned rectangle of the icon's size, centred on the mapped corner;
	 * it does not rotate with the sticker. The other three tests follow the same rule for their
	 * corners.
	 */
	private boolean isInDelete(float x, float y) {
		if (!mDrawControllers || !isFocusable()) {
			return false;
		}

		int position = 0;
		float rx = mPoints[position];
		float ry = mPoints[position + 1];

		RectF rectF = new RectF(rx - mDeleteWidth / 2, ry - mDeleteHeight / 2, rx
				+ mDeleteWidth / 2, ry + mDeleteHeight / 2);
		if (rectF.contains(x, y)) {
			return true;
		}
		return false;
	}

	private boolean isInFlip(float x, float y) {
		if (!mDrawControllers || !isFocusable()) {
			return false;
		}

		int position = 2;
		float rx = mPoints[position];
		float ry = mPoints[position + 1];

		RectF rectF = new RectF(rx - mFlipWidth / 2, ry - mFlipHeight / 2, rx
				+ mFlipWidth / 2, ry + mFlipHeight / 2);
		if (rectF.contains(x, y)) {
			return true;
		}
		return false;
	}

	private boolean isInZoom(float x, float y) {
		if (!mDrawControllers || !isFocusable()) {
			return false;
		}

		int position = 4;
		float rx = mPoints[position];
		float ry = mPoints[position + 1];

		RectF rectF = new RectF(rx - mZoomWidth / 2, ry - mZoomHeight / 2, rx
				+ mZoomWidth / 2, ry + mZoomHeight / 2);
		if (rectF.contains(x, y)) {
			return true;
		}
		return false;
	}

	/**
	 * Also false while the input control is hidden.
	 */
	private boolean isInInput(float x, float y) {
		if (!mDrawControllers || !mDrawInputController || !isFocusable()) {
			return false;
		}
        
		int position = 6;
		float rx = mPoints[position];
		float ry = mPoints[position + 1];

		RectF rectF = new RectF(rx - mInputWidth / 2, ry - mInputHeight / 2, rx
				+ mInputWidth / 2, ry + mInputHeight / 2);
		if (rectF.contains(x, y)) {
			return true;
		}
		return false;
	}

	/**
	 * Handles a single pointer. On down, the first hit wins in the order zoom, delete, flip,
	 * input, content; the chosen mode then steers moves and the release.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		// The bounds that the sticker centre must stay inside are taken from the measured size on
		// the first touch and are not refreshed later.
		if (mViewRect == null) {
			mViewRect = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
		}

		float x = event.getX();
		float y = event.getY();
		boolean ret = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (isInZoom(x, y)) {
				mInZoom = true;
				mLastPointY = y;
				mLastPointX = x;
				break;
			}

			if (isInDelete(x, y)) {
				mInDelete = true;
				break;
			}

			if (isInFlip(x, y)) {
				mInFlip = true;
				break;
			}

			if (isInInput(x, y)) {
				mInInput = true;
				break;
			}

			if (mContentRect.contains(x, y)) {
				mLastPointY = y;
				mLastPointX = x;
				mInMove = true;
				mLastDownTime = System.currentTimeMillis();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Derives the text area again on every move, before this move's scale change, so the
			// text size lags the zoom by one move.
			calculateTextMargin();

			if (mInZoom) {
				// Rotation is the change in the finger's angle around the centre. Crossing the
				// ±180 boundary gives a step near ±360, for example 179 to -179 yields -358, which
				// lands on the same visual angle as +2.
				float originDegree = calculateDegree(mLastPointX, mLastPointY);
				float nowDegree = calculateDegree(event.getX(), event.getY());

				float stickerRotate = nowDegree - originDegree;
				mBitmapMatrix.postRotate(stickerRotate, mPoints[8], mPoints[9]);
				mStickerRotate += stickerRotate;

				// Scale is the finger's distance from the centre over the top-left corner's
				// distance, so a corner 100 px away with the finger at 150 px gives 1.5; at an
				// accumulated 3.0 that makes 4.5, not below MAX_SCALE_SIZE, so the scale is
				// skipped while the rotation stays.
				float nowLenght = calculateLength(mPoints[0], mPoints[1]);
				float touchLenght = calculateLength(event.getX(), event.getY());

				// The square root of a square is the absolute difference, so this skips the scale
				// only when the two lengths are equal.
				if (FloatMath.sqrt((nowLenght - touchLenght)
						* (nowLenght - touchLenght)) > 0) {
					float scale = touchLenght / nowLenght;
					float nowsc = mStickerScaleSize * scale;
                    if (nowsc > MIN_SCALE_SIZE && nowsc < MAX_SCALE_SIZE) {
                        mBitmapMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);
                        mStickerScaleSize = nowsc;
                    }
				}
				// mPoints keeps the old positions until the next draw, so a further move before
				// then measures against the earlier corners.
				invalidate();
				mLastPointX = x;
				mLastPointY = y;
				break;
			}

			// Moves of 2 px or less are ignored without updating the last point, so small motions
			// add up until they pass the threshold.
			if (mInMove) {
				float cX = x - mLastPointX;
				float cY = y - mLastPointY;
				mInZoom = false;
				if (FloatMath.sqrt(cX * cX + cY * cY) > 2) {
					// A move is refused when it would carry the centre outside the view bounds,
					// and the last point then stays put too.
					if (canStickerMove(cX, cY)) {
						mBitmapMatrix.postTranslate(cX, cY);
						postInvalidate();
						mLastPointX = x;
						mLastPointY = y;
					}
				}
				break;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isInDelete(x, y) && mInDelete) {
				doDeleteSticker();
			}
			if (isInFlip(x, y) && mInFlip) {
				doFlipSticker();
			}
			if (isInInput(x, y) && mInInput) {
				doInputSticker();
			}
			// A release within 200 ms of a down on the content counts as a tap and opens input;
			// downs on controls leave mLastDownTime at 0, so they never meet this test.
			if (mDrawInputController && System.currentTimeMillis() - mLastDownTime < 200) {
				doInputSticker();
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			// Up and cancel both end the gesture by clearing every mode flag and the saved touch
			// state.
			mLastPointX = 0;
			mLastPointY = 0;
			mInZoom = false;
			mInMove = false;
			mInDelete = false;
			mInFlip = false;
			mInInput = false;
			mLastDownTime = 0;
			break;
		}
		// The event is consumed while any mode is active; because up clears the flags first, the
		// release goes to the superclass, and onTouch fires only on the down that started a
		// gesture.
		if (mInZoom || mInFlip || mInDelete || mInInput || mInMove) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && mOnStickerListener != null) {
				mOnStickerListener.onTouch(this);
			}
			ret = true;
		} else {
			ret = super.dispatchTouchEvent(event);
		}
		return ret;
	}

	private void doDeleteSticker() {

		// Clearing through setWaterMark recycles the current bitmap and leaves mBitmap null, so
		// onDraw draws nothing from then on.
		setWaterMark(null, null, 0, 0, 0, 0, 0, 0, 0);

		if (mOnStickerListener != null) {
			mOnStickerListener.onDelete(this);
		}
	}

	/**
	 * Each press advances one flip state and swaps mBitmap for a copy mirrored along one axis,
	 * alternating horizontal and vertical; mBitmapMatrix is untouched, so position, rotation and
	 * scale carry over. After four presses the pixels are back in the original orientation.
	 */
	private void doFlipSticker() {
		if (mFlipStatus == FlipStatus.TOP) {
			createLeftBitmap();

			mFlipStatus = FlipStatus.LEFT;
		} else if (mFlipStatus == FlipStatus.LEFT) {
			createBottomBitmap();
			mFlipStatus = FlipStatus.BOTTOM;
		} else if (mFlipStatus == FlipStatus.BOTTOM) {
			createRightBitmap();
			mFlipStatus = FlipStatus.RIGHT;
		} else if (mFlipStatus == FlipStatus.RIGHT) {
			createTopBitmap();
			mFlipStatus = FlipStatus.TOP;
		}

		calculateTextMargin();

		postInvalidate();
	}
	/**
	 * Scales the margins by the current zoom and swaps them to match the flip state, then takes
	 * the text area as the scaled bitmap minus opposite margins, each margin truncated to int. For
	 * a 400x300 bitmap at scale 1.5 with left 20, top 30, right 40 and bottom 50 in the TOP state,
	 * the margins become 30, 45, 60 and 75 and the area 510 by 330.
	 */
	private void calculateTextMargin(){
		float currentCanvasWidth = mBitmap.getWidth()
				* mStickerScaleSize;
		float currentCanvasHeight = mBitmap.getHeight()
				* mStickerScaleSize;

		if (mFlipStatus == FlipStatus.TOP) {
			mCurrentInputMarginLeft = (int) (mStickerScaleSize * mInputMarginLeft);
			mCurrentInputMarginTop = (int) (mStickerScaleSize * mInputMarginTop);
			mCurrentInputMarginRight = (int) (mStickerScaleSize * mInputMarginRight);
			mCurrentInputMarginBottom = (int) (mStickerScaleSize * mInputMarginBottom);
		} else if (mFlipStatus == FlipStatus.LEFT) {
			mCurrentInputMarginLeft = (int) (mStickerScaleSize * mInputMarginRight);
			mCurrentInputMarginTop = (int) (mStickerScaleSize * mInputMarginTop);
			mCurrentInputMarginRight = (int) (mStickerScaleSize * mInputMarginLeft);
			mCurrentInputMarginBottom = (int) (mStickerScaleSize * mInputMarginBottom);
		} else if (mFlipStatus == FlipStatus.BOTTOM) {
			mCurrentInputMarginLeft = (int) (mStickerScaleSize * mInputMarginRight) ;
			mCurrentInputMarginTop = (int) (mStickerScaleSize * mInputMarginBottom);
			mCurrentInputMarginRight = (int) (mStickerScaleSize * mInputMarginLeft);
			mCurrentInputMarginBottom = (int) (mStickerScaleSize * mInputMarginTop);
		} else if (mFlipStatus == FlipStatus.RIGHT) {
			mCurrentInputMarginLeft = (int) (mStickerScaleSize * mInputMarginLeft);
			mCurrentInputMarginTop = (int) (mStickerScaleSize * mInputMarginBottom);
			mCurrentInputMarginRight = (int) (mStickerScaleSize * mInputMarginRight);
			mCurrentInputMarginBottom = (int) (mStickerScaleSize * mInputMarginTop);
		}
		mTextCanvasWidth = currentCanvasWidth
				- mCurrentInputMarginLeft
				- mCurrentInputMarginRight;
		mTextCanvasHeight = currentCanvasHeight
				- mCurrentInputMarginTop
				- mCurrentInputMarginBottom;
	}

	private void doInputSticker() {
		if (mOnStickerListener != null) {
			mOnStickerListener.onInput(this);
		}
	}

	/**
	 * Tests only the centre: moving it by (cx, cy) must leave it inside the view bounds, so parts
	 * of the sticker may still extend past the edges.
	 */
	private boolean canStickerMove(float cx, float cy) {
		float px = cx + mPoints[8];
		float py = cy + mPoints[9];
		if (mViewRect.contains(px, py)) {
			return true;
		}
		return false;
	}

	/**
	 * Distance from the sticker centre as last drawn.
	 */
	private float calculateLength(float x, float y) {
		float ex = x - mPoints[8];
		float ey = y - mPoints[9];
		float el = FloatMath.sqrt(ex * ex + ey * ey);
		return el;
	}

	/**
	 * Angle of the point around the last-drawn centre in degrees, from atan2, so it lies between
	 * -180 and 180.
	 */
	private float calculateDegree(float rx, float ry) {
		double delta_x = rx - mPoints[8];
		double delta_y = ry - mPoints[9];
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	/**
	 * Replaces mBitmap with a vertically mirrored copy and recycles the old one; used for the step
	 * from RIGHT back to TOP.
	 */
	private void createTopBitmap() {
		if (mBitmap != null) {
			int w = mBitmap.getWidth();
			int h = mBitmap.getHeight();
			Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(newb);

			Matrix m = new Matrix();
			m.postScale(1, -1);
			Bitmap newBitmap = Bitmap.createBitmap(mBitmap, 0, 0, w, h, m, true);
			cv.drawBitmap(
					newBitmap,
					new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight()),
					new Rect(0, 0, w, h), null);
			
			cv.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
				    | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
				    | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
				cv.restore();
			    mBitmap.recycle();
			mBitmap = newBitmap;
		}
	}

	/**
	 * Replaces mBitmap with a horizontally mirrored copy and recycles the old one; used for TOP to
	 * LEFT.
	 */
	private void createLeftBitmap() {
		if (mBitmap != null) {
			int w = mBitmap.getWidth();
			int h = mBitmap.getHeight();
			Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(newb);

			Matrix m = new Matrix();
			m.postScale(-1, 1);
			Bitmap newBitmap = Bitmap.createBitmap(mBitmap, 0, 0, w, h, m, true);
			cv.drawBitmap(
					newBitmap,
					new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight()),
					new Rect(0, 0, w, h), null);

            cv.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                    | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                    | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			cv.restore();
			
			mBitmap.recycle();
			mBitmap = newBitmap;
		}
	}

	/**
	 * Replaces mBitmap with a vertically mirrored copy and recycles the old one; used for LEFT to
	 * BOTTOM.
	 */
	private void createBottomBitmap() {
		if (mBitmap != null) {
			int w = mBitmap.getWidth();
			int h = mBitmap.getHeight();
			Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(newb);

			Matrix m = new Matrix();
			m.postScale(1, -1);
			Bitmap newBitmap = Bitmap.createBitmap(mBitmap, 0, 0, w, h, m, true);
			cv.drawBitmap(
					newBitmap,
					new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight()),
					new Rect(0, 0, w, h), null);

            cv.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
					| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
					| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			cv.restore();

			mBitmap.recycle();
			mBitmap = newBitmap;
		}
	}

	/**
	 * Replaces mBitmap with a horizontally mirrored copy and recycles the old one; used for BOTTOM
	 * to RIGHT.
	 */
	private void createRightBitmap() {
		if (mBitmap != null) {
			int w = mBitmap.getWidth();
			int h = mBitmap.getHeight();
			Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(newb);

			Matrix m = new Matrix();
			m.postScale(-1, 1);
			Bitmap newBitmap = Bitmap.createBitmap(mBitmap, 0, 0, w, h, m, true);
			cv.drawBitmap(
					newBitmap,
					new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight()),
					new Rect(0, 0, w, h), null);

            cv.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                    | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                    | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			cv.restore();
			
			mBitmap.recycle();
			mBitmap = newBitmap;
		}
	}

	/**
	 * Falls back to the minimum size for missing or empty text, for a limit of zero or less in
	 * either direction, or for a text paint sized zero; otherwise it searches for the largest size
	 * that fits. It reads mTextPaint once the text and limits pass, so that paint must exist by
	 * then.
	 */
	public float getTextSize(float widthLimit, float heightLimit) {
        CharSequence text = getText();
        if (text == null || text.length() == 0 || heightLimit <= 0 || widthLimit <= 0 || mTextPaint.getTextSize() == 0) {
            return mMinTextSize;
        }

        return findNewTextSize(widthLimit, heightLimit, text);
    }

	/**
	 * Starts at the maximum and lowers the size by one until the wrapped layout's height fits or
	 * the minimum is reached, so text that fits only at 37 builds 64 layouts. It works on a copy
	 * of mTextPaint, so the live paint keeps its size during the search.
	 */
	private float findNewTextSize(float width, float height, CharSequence text) {
        float targetTextSize = mMaxTextSize;
        TextPaint textPaint = new TextPaint(mTextPaint);
        int textHeight = getTextHeight(text, textPaint, (int) width, targetTextSize);
        while (textHeight > height && targetTextSize > mMinTextSize) {
            targetTextSize = Math.max(targetTextSize - 1, mMinTextSize);
            textHeight = getTextHeight(text, textPaint, (int) width, targetTextSize);
        }
        return targetTextSize;
    }
    
    /**
     * Height of the text wrapped to the given width at the given size; it also resizes the paint
     * passed in.
     */
    private int getTextHeight(CharSequence source, TextPaint paint, int width, float textSize) {
        paint.setTextSize(textSize);
        StaticLayout layout = new StaticLayout(source, paint, width, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
        return layout.getHeight();
    }
    
	/**
	 * Replaces any earlier listener; every callback site checks for null, so null turns callbacks
	 * off.
	 */
	public void setOnStickerListener(OnStickerListener stickerListener) {
		mOnStickerListener = stickerListener;
	}
}

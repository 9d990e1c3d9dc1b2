package com.velrovan.nikitalagurohani;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to keep the drawable's aspect ratio, filling width, height or both
 * per the adjust flags, optionally bounded by a scaled ancestor.
 */
public class AspectRatioImageView extends ImageView {

  private final boolean fitHeight;
  private final boolean fitWidth;
  private final double widthRatio;
  private final double heightRatio;
  private final int referenceViewId;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Obtain our attributes.
    TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
        defStyle, 0);
    // Adjust is a bit set: 1 fits width, 2 fits height, 3 both; 0 leaves measuring to ImageView.
    int adjust = attrsArray.getInt(R.styleable.AspectRatioImageView_adjust, 0);
    this.fitWidth = (adjust & 1) == 1;
    this.fitHeight = (adjust & 2) == 2;
    // View.NO_ID means no reference view; both ratios default to 1.0.
    this.referenceViewId = attrsArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
    this.widthRatio = attrsArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    this.heightRatio = attrsArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    attrsArray.recycle();

  }

  // This method uses math to find the largest width and height available given the following
  // constraints:
  //
  // 1.  Image must fill any unspecified dimension. This is determined by the adjust flags.
  // 2.  Image must fit within the maximum available width/height without changing the aspect ratio.
  // 3.  Image must fill as much of the largest unspecified dimension as possible.
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    // Query available width.
    int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
    int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    // Initialize available space to the maximum values.
    int horizontalPaddingSum = getPaddingLeft() + getPaddingRight();
    int verticalPaddingSum = getPaddingTop() + getPaddingBottom();
    double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPaddingSum;
    double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPaddingSum;

    // If a view was specified and an explicit ratio was provided then use the reference view as
    // the bounds of how much we can use.
    if (this.referenceViewId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
      ViewParent ancestor = getParent();
      while (ancestor instanceof View) {
        View ancestorView = (View) ancestor;
        if (ancestorView.getId() == this.referenceViewId) {

          // Get the layout parameters of the reference view so we can get a specified height
          // if one is available.
          ViewGroup.LayoutParams layoutParams = ancestorView.getLayoutParams();
          if (layoutParams != null) {

            // Update the available width if one is provided.
            double numberOfPixels;
            // A fixed layout size wins; match_parent, wrap_content or 0 fall back to the
            // ancestor's last measured size. Example: 1000 px wide, widthRatio 0.5, horizontal
            // padding 20 gives 480 px available.
            if (layoutParams.width > 0) {
              numberOfPixels = layoutParams.width;
            } else {
              numberOfPixels = ancestorView.getMeasuredWidth();
            }
            double result = (numberOfPixels * this.widthRatio) - horizontalPaddingSum;
            // The ancestor bound only ever shrinks the available space, and a non-positive result
            // is ignored.
            if (result > 0 && availableWidth > result) {
              availableWidth = result;
            }
            // Update the available height if one is provided.
            if (layoutParams.height > 0) {
              numberOfPixels = layoutParams.height;
            } else {
              numberOfPixels = ancestorView.getMeasuredHeight();
            }
            result = (numberOfPixels * this.heightRatio) - verticalPaddingSum;
            if (result > 0 && availableHeight > result) {
              availableHeight = result;
            }
          }
          // Stops at the nearest ancestor with the id; if none matches, the loop ends at the root
          // and the bounds stay as they were.
          break;
        }
        ancestor = ancestorView.getParent();
      }
    }

    // Initialize the drawable resource.
    Drawable drawable = getDrawable();

    // If there is no drawable yet, just call through to super.
    if (drawable == null) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    // Adjust to fit the width and the height within the maximum available space.
    if (this.fitWidth && this.fitHeight) {

      double oldWidth = drawable.getIntrinsicWidth();
      double oldHeight = drawable.getIntrinsicHeight();

      // Don't multiply by zero.
      if (oldWidth <= 0 || oldHeight <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }

      // Calculate the multiplier using the available height and width values.
      double widthScaleFactor = availableWidth / oldWidth;
      double heightScaleFactor = availableHeight / oldHeight;

      // Use the lesser of the two scale factors.
      double scaleFactor = Math.min(Math.abs(widthScaleFactor), Math.abs(heightScaleFactor));

      // Calculate the new width and height.
      int newWidth = (int) ((oldWidth * scaleFactor) + 0.5) + horizontalPaddingSum;
      int newHeight = (int) ((oldHeight * scaleFactor) + 0.5) + verticalPaddingSum;

      // EXACTLY makes ImageView take both computed sizes whatever the incoming modes were.
      int measuredWidth = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
      int measuredHeight = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
      super.onMeasure(measuredWidth, measuredHeight);
      return;
    }

    // Adjust to only fit width.
    if (this.fitWidth) {

      double oldWidth = drawable.getIntrinsicWidth();

      // Don't multiply by zero.
      if (oldWidth <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }

      // Calculate the multiplier using the available width.
      double widthScaleFactor = availableWidth / oldWidth;

      // Calculate the new height.
      int newHeight =
          (int) ((drawable.getIntrinsicHeight() * widthScaleFactor) + 0.5) + verticalPaddingSum;

      // Height follows the width scale, e.g. a 200x100 drawable with 600 px available width gets
      // 300 plus vertical padding; the width spec passes through unchanged.
      int measuredHeight = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
      super.onMeasure(widthMeasureSpec, measuredHeight);
      return;
    }

    // Adjust to fit height.
    if (this.fitHeight) {

      double oldHeight = drawable.getIntrinsicHeight();

      // Don't multiply by zero.
      if (oldHeight <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }

      // Calculate the multiplier using the available height.
      double heightScaleFactor = availableHeight / oldHeight;

      // Calculate the new width.
      int newWidth =
          (int) ((drawable.getIntrinsicWidth() * heightScaleFactor) + 0.5) + horizontalPaddingSum;

      // Width follows the height scale; the incoming height spec passes through unchanged.
      int measuredWidth = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
      super.onMeasure(measuredWidth, heightMeasureSpec);
      return;
    }

    // Neither width nor height is being adjusted so just use the values from the attributes.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}

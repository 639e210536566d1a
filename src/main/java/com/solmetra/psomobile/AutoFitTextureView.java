/*
 * A TextureView that keeps a set width-to-height ratio by shrinking one measured side to fit
 * within the space its parent offers. setAspectRatio stores the ratio and triggers a new layout,
 * and onMeasure applies it; a zero in either part keeps the offered size.
 */
package com.solmetra.psomobile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView
{
  private int ratioWidth = 0;
  private int ratioHeight = 0;

  public AutoFitTextureView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  /**
   * Negative values throw; zero is accepted and turns ratio fitting off.
   */
  public void setAspectRatio(int width, int height)
  {
    if(width < 0 || height < 0)
    {
      throw new IllegalArgumentException("Size cannot be negative.");
    }
    else
    {
      this.ratioWidth = width;
      this.ratioHeight = height;
      this.requestLayout();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int width = View.MeasureSpec.getSize(widthMeasureSpec);
    int height = View.MeasureSpec.getSize(heightMeasureSpec);
    if(this.ratioWidth == 0 || this.ratioHeight == 0)
    {
      this.setMeasuredDimension(width, height);
    }
    else if(width < height * this.ratioWidth / this.ratioHeight)
    {
      this.setMeasuredDimension(width, width * this.ratioHeight / this.ratioWidth);
    }
    else
    {
      // Offered 1920x1080 with ratio 4:3, 1080*4/3 is 1440, so the view measures 1440x1080.
      this.setMeasuredDimension(height * this.ratioWidth / this.ratioHeight, height);
    }

  }
}

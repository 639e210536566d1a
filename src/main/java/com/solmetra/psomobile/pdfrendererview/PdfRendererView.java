package com.solmetra.psomobile.pdfrendererview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.IOException;

/**
 * Shows the pages of a PDF file one below the other, each rendered into a bitmap by the framework's
 * PdfRenderer.
 */
public class PdfRendererView extends ScrollView
{
  private final LinearLayout pages;

  public PdfRendererView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    pages = new LinearLayout(context);
    pages.setOrientation(LinearLayout.VERTICAL);
    addView(pages, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Replaces the shown document with the PDF file at path, scrolled to the top. Before the first
   * layout the screen width stands in for the view width. A file that cannot be opened leaves the
   * view empty.
   */
  public void renderFile(String path, RenderQuality quality)
  {
    pages.removeAllViews();
    scrollTo(0, 0);
    final int width = (0 != getWidth() ? getWidth() : getResources().getDisplayMetrics().widthPixels) * quality.scale;

    try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
         PdfRenderer renderer = new PdfRenderer(fd))
    {
      for (int i = 0; i < renderer.getPageCount(); i++)
      {
        try (PdfRenderer.Page page = renderer.openPage(i))
        {
          // Page sizes are in points; the height keeps the page's aspect ratio.
          final Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
          bitmap.eraseColor(Color.WHITE);
          page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

          final ImageView pageView = new ImageView(getContext());
          pageView.setAdjustViewBounds(true);
          pageView.setImageBitmap(bitmap);
          pages.addView(pageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
      }
    }
    // A damaged file fails with IOException, a password-protected one with SecurityException.
    catch (IOException | RuntimeException e)
    {
      Log.e(PdfRendererView.class.getSimpleName(), "Cannot render " + path, e);
    }
  }
}

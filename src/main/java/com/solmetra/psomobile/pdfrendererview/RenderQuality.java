package com.solmetra.psomobile.pdfrendererview;

/**
 * How finely PdfRendererView renders pages: the bitmap width is the view width times scale.
 */
public enum RenderQuality
{
  NORMAL(1);

  final int scale;

  RenderQuality(int scale)
  {
    this.scale = scale;
  }
}

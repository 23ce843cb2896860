/*
 * Keeps URLSpan's link and click behavior but leaves the text paint untouched, so the link text is
 * drawn unstyled.
 */
package ru.cymevo.utils;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class URLNoStyleSpan extends URLSpan {

  public URLNoStyleSpan(String url) {
    super(url);
  }

  @Override
  public void updateDrawState(TextPaint textPaint) {
  }
}

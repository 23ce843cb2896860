package ru.cymevo.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Links the web addresses of a text: each gets a URLSpan, an address without a scheme links to
 * "http://" + address. Spans already on the text stay, and text already under a link is left as
 * it is. Only removeBrs changes the text: it takes out the "<br>" tags first.
 */
public class UrlReplacer {
    private static final Pattern BR = Pattern.compile("<br\\s*/?>", Pattern.CASE_INSENSITIVE);

    private final CharSequence text;
    private final boolean removeBrs;
    private boolean foundUrls;

    public UrlReplacer(CharSequence text, boolean removeBrs) {
        this.text = text;
        this.removeBrs = removeBrs;
    }

    public CharSequence doReplace() {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        if (removeBrs) {
            Matcher br = BR.matcher(sb);
            while (br.find()) {
                sb.delete(br.start(), br.end());
                br.reset(sb);
            }
        }
        Matcher m = Patterns.WEB_URL.matcher(sb);
        while (m.find()) {
            if (0 != sb.getSpans(m.start(), m.end(), URLSpan.class).length) {
                continue;
            }
            String url = m.group();
            sb.setSpan(new URLSpan(url.matches("(?s)[a-zA-Z][a-zA-Z0-9+.\\-]*://.*") ? url : "http://" + url), m.start(), m.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            foundUrls = true;
        }
        return sb;
    }

    /**
     * True when doReplace linked at least one address.
     */
    public boolean foundUrls() {
        return foundUrls;
    }
}

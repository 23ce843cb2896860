// Stand-in for the TextDrawable library, which no registry serves: a ShapeDrawable that fills a
// rectangle or rounded rectangle with the given colour and draws the text centred on it in white,
// sized to half the shorter side. Made through builder(); beginConfig() sets an intrinsic
// width/height (by default it has none and takes the size it is given).
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

public class TextDrawable extends ShapeDrawable {

    /**
     * The library's shape builder also offers rect(), round(), roundRect() and buildRound(); this
     * stub offers only beginConfig and the two builds.
     */
    public interface IShapeBuilder {
        IConfigBuilder beginConfig();

        TextDrawable buildRect(String text, int color);

        TextDrawable buildRoundRect(String text, int color, int radius);
    }

    /**
     * The library's config builder also sets text colour, font, font size, border, bold and upper
     * case; this stub sets only width and height, so text is always white at half the shorter
     * side.
     */
    public interface IConfigBuilder {
        IConfigBuilder width(int width);

        IConfigBuilder height(int height);

        IShapeBuilder endConfig();
    }

    private final String text;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(Shape shape, String text, int color, int width, int height) {
        super(shape);
        this.text = text == null ? "" : text;
        getPaint().setColor(color);
        getPaint().setAntiAlias(true);
        setIntrinsicWidth(width);
        setIntrinsicHeight(height);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final Rect bounds = getBounds();
        final int width = bounds.width();
        final int height = bounds.height();
        if (width <= 0 || height <= 0 || text.length() == 0) {
            return;
        }
        textPaint.setTextSize(Math.min(width, height) / 2f);
        final float baseline = bounds.exactCenterY() - (textPaint.ascent() + textPaint.descent()) / 2f;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    private static final class Builder implements IShapeBuilder, IConfigBuilder {
        private int width = -1;
        private int height = -1;

        @Override
        public IConfigBuilder beginConfig() {
            return this;
        }

        @Override
        public IConfigBuilder width(int width) {
            this.width = width;
            return this;
        }

        @Override
        public IConfigBuilder height(int height) {
            this.height = height;
            return this;
        }

        @Override
        public IShapeBuilder endConfig() {
            return this;
        }

        @Override
        public TextDrawable buildRect(String text, int color) {
            return new TextDrawable(new RectShape(), text, color, width, height);
        }

        @Override
        public TextDrawable buildRoundRect(String text, int color, int radius) {
            final float[] radii = new float[8];
            for (int i = 0; i < radii.length; i++) {
                radii[i] = radius;
            }
            return new TextDrawable(new RoundRectShape(radii, null, null), text, color, width, height);
        }
    }
}

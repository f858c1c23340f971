/*
 * Static helpers that recolour a drawable with a colour matrix filter and render a drawable into a
 * bitmap. Each recolouring overload builds the same matrix: its colour rows ignore the source
 * colour and use only their offset column, and its alpha row passes the source alpha through. The
 * int overloads load the drawable from the context's resources before filtering.
 */
package wifi.control.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class ImageUtils
{
		//----------------------------------------------------------------------------------------------

		public static Drawable getColoredDrawable(Context context, int drawable, int colorRgbHex)
		{
				// Passes MULTIPLY on to the four-argument resource overload.
				return getColoredDrawable(context, drawable, colorRgbHex, PorterDuff.Mode.MULTIPLY);
		}

		public static Drawable getColoredDrawable(Context context, Drawable drawable, int colorRgbHex)
		{
				// Replace the drawable's colour with the given RGB colour, keeping its alpha
				float r = (0xFF0000 & colorRgbHex) / 65535;
				float g = (0xFF00 & colorRgbHex) / 255;
				// The low byte is used directly as the blue offset, e.g. 0x0000FF gives 255, a
				// fully blue channel.
				float b = (0xFF & colorRgbHex);
				// Rows are R, G, B and A, each with R, G, B and A multipliers followed by an
				// offset. Zero multipliers make every pixel's colour come from the offsets alone,
				// while the 1 in the last row copies the source alpha.
				float[] colors =
								{
												0, 0, 0, 0, r,
												0, 0, 0, 0, g,
												0, 0, 0, 0, b,
												0, 0, 0, 1, 0
								};
				ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colors);

				// mutate() gives this drawable its own state, so the filter does not appear on
				// other drawables sharing the same constant state.
				Drawable mutatedDrawable = drawable.mutate();
				mutatedDrawable.setColorFilter(colorFilter);
				return mutatedDrawable;
		}

		public static Drawable getColoredDrawable(Context context, Drawable drawable, int colorRgbHex, PorterDuff.Mode mode)
		{
				// Replace the drawable's colour with the given RGB colour, keeping its alpha
				float r = (0xFF0000 & colorRgbHex) / 65535;
				float g = (0xFF00 & colorRgbHex) / 255;
				float b = (0xFF & colorRgbHex);
				float[] colors =
								{
												0, 0, 0, 0, r,
												0, 0, 0, 0, g,
												0, 0, 0, 0, b,
												0, 0, 0, 1, 0
								};
				ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colors);

				Drawable mutatedDrawable = drawable.mutate();
				mutatedDrawable.setColorFilter(colorFilter);
				return mutatedDrawable;
		}

		public static Drawable getColoredDrawable(Context context, int drawable, int colorRgbHex, PorterDuff.Mode mode)
		{
				// Replace the drawable's colour with the given RGB colour, keeping its alpha
				float r = (0xFF0000 & colorRgbHex) / 65535;
				float g = (0xFF00 & colorRgbHex) / 255;
				float b = (0xFF & colorRgbHex);
				float[] colors =
								{
												0, 0, 0, 0, r,
												0, 0, 0, 0, g,
												0, 0, 0, 0, b,
												0, 0, 0, 1, 0
								};
				ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colors);

				// Loads the drawable from resources and mutates it before filtering, for the same
				// reason as above.
				Drawable mutatedDrawable = context.getResources().getDrawable(drawable).mutate();
				mutatedDrawable.setColorFilter(colorFilter);
				return mutatedDrawable;
		}

		/**
		 * Converts a {@link android.graphics.drawable.Drawable} into a {@link android.graphics.Bitmap}.
		 */
		public static Bitmap drawableToBitmap(Drawable drawable)
		{
				Bitmap bitmap;
				// Drawables without an intrinsic size report zero or a negative value, and a
				// bitmap cannot be created with such a size, so a 1x1 bitmap is used instead.
				if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
				{
						bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				}
				else
				{
						bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
										drawable.getIntrinsicHeight(),
										Bitmap.Config.ARGB_8888);
				}

				Canvas canvas = new Canvas(bitmap);
				// The bounds are set to fill the whole bitmap so the drawable is scaled to it.
				// This changes the bounds of the passed drawable itself.
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
				return bitmap;
		}

}

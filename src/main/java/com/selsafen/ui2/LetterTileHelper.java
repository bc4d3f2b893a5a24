/*
 * Loads, once per instance, the resources needed to draw a contact's letter tile: a white,
 * centered, anti-aliased light sans-serif paint, the tile font size, a fallback app icon and a
 * color array. pickColor maps an identifier's hash to one of the first eight colors in that array,
 * so the same identifier always gets the same color.
 */
package com.selsafen.ui2;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import app.dialer.saharavoicetelecom.R;

/**
 * This is a helper class holding the state for drawing letter tiles, when the
 * contact does not have a photo to display, such as colors and sizes.
 */
public final class LetterTileHelper {

	/**
	 * The static bitmap to use when we have no other photo to display.
	 */
	public final Bitmap defaultIcon;

	/**
	 * An array of predefined colors to choose from.
	 */
	private final TypedArray tileColors;

	/**
	 * The paint used to draw the letters onto the tile
	 */
	public final TextPaint textPaint = new TextPaint();
	/**
	 * The font size used to draw the letter in the center of the tile
	 */
	public final int fontSize;

	/**
	 * An utility rect to calculate the text width/height
	 */
	public final Rect bounds = new Rect();
	/**
	 * An utility canvas to draw the text on the tile
	 */
	public final Canvas canvas = new Canvas();

	/**
	 * An utility buffer to draw the character
	 */
	public final char[] letterBuffer = new char[1];

	/**
	 * Builds an instance of {@link LetterTileHelper}, with information defining
	 * how the tiles will be drawn
	 * 
	 * @param context
	 */
	public LetterTileHelper(final Context context) {
		final Resources r = context.getResources();
		textPaint.setTypeface(Typeface.create("sans-serif-light",
				Typeface.NORMAL));
		textPaint.setColor(Color.WHITE);
		// Center alignment makes the x value passed when drawing the letter its middle rather than
		// its left edge.
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
		tileColors = r.obtainTypedArray(R.array.letter_tile_colors);
		fontSize = r.getDimensionPixelSize(R.dimen.tile_letter_font_size);
		defaultIcon = BitmapFactory.decodeResource(r,
				android.R.drawable.sym_def_app_icon);
	}

	/**
	 * Pick a color in the list of predefined colors, chosen based on a hash
	 * of the given identifier. The color array is kept for the next pick.
	 * 
	 * @param identifier
	 *            The identifier to hash.
	 * @return The selected color as a value 0xAARRGGBB format
	 */
	public final int pickColor(final String identifier) {
		// The identifier must not be null. For example, "a" hashes to 97, and 97 % 8 gives index
		// 1, the second color. The index runs from 0 to 7 whatever the array's size.
		final int color = Math.abs(identifier.hashCode()) % 8;
		return tileColors.getColor(color, Color.BLACK);
	}
}

/*
 * Draws centred white text over the bitmap that the parent class's drawDefault produces, rotated
 * about the button's centre. The text comes from setText or the android:text attribute.
 * drawDefault splits it at explicit newlines or, when there are none, wraps it word by word, then
 * stacks the lines using a gap derived from the height of a "t".
 */
package net.dorlavia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import java.util.ArrayList;

import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.util.Static;

public class TextButton extends IconButton {
	// FIELDS
	private static final int MAX_CHARACTERS_PER_LINE = 16;

	
	private String text = "text";
	private Typeface font;

	private int textSize = 15;
	private Paint paintText;
	private Rect bounds;

	// CONSTRUCTOR

	public TextButton(Context context) {
		super(context);
		init(context);
	}

	public TextButton(Context context, int id) {
		super(context, id);
		init(context);
	}

	public TextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		init(attrs);
	}

	public TextButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		init(attrs);
	}

	public String getText() {
		return text;
	}

	/**
	 * Greedy word wrap: a word joins the current line while line length plus word length stays
	 * within 16, otherwise the line is closed and the word starts a new one. Example: "take a new
	 * picture" gives "take a new" (4+1, then 6+3) and "picture" (10+7=17 > 16). A word longer than
	 * 16 characters gets a line of its own.
	 */
	private String[] makeMultiLineText(String string) {
		paintText.setTextSize(getTextSize());
		paintText.getTextBounds(string, 0, string.length(), bounds);
		String[] words = string.split(" ");

		ArrayList<String> lines = new ArrayList<String>();
		String line = "";
		for (String word : words) {
			if (line.length() == 0) {
				line = word;
			} else if (line.length() + word.length() <= MAX_CHARACTERS_PER_LINE) {
				line += " " + word;
			} else {
				lines.add(line);
				line = word;
			}
		}
		// The last line is never closed inside the loop, so it is added here, and the result
		// always holds at least one entry.
		lines.add(line);
		return lines.toArray(new String[lines.size()]);
	}

	public void setText(String text) {
		this.text = text;
		dirty = true;
		invalidate();
	}

	public int getTextSize() {
		return textSize;
	}

	private void init(AttributeSet attrs) {
		TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.TextButton);
		String text = array.getString(R.styleable.TextButton_android_text);
		// textSize falls back to a sixth of radius, e.g. radius 90 gives 15 px.
		textSize = array.getDimensionPixelSize(R.styleable.TextButton_android_textSize, radius / 6);
		setText(text);
		array.recycle();
	}

	private void init(Context context) {
		if (!isInEditMode()) {
			// Skipped in the layout editor, where font stays null and the paint keeps its default
			// typeface.
			font = Typeface.createFromAsset(context.getAssets(), Static.CAPSUULA_FONT_PATH);
		}
		paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setAntiAlias(true);
		paintText.setColor(Color.WHITE);
		if (font != null) {
			paintText.setTypeface(font);
		}
		paintText.setTextAlign(Align.CENTER);
		bounds = new Rect();
	}

	@Override
	protected Bitmap drawDefault() {

		mBitmapDefault = super.drawDefault();

		if (getText() != null) {
			paintText.setTextSize(getTextSize());
			paintText.getTextBounds("t", 0, 1, bounds);
			canvas.save();
			canvas.rotate(currentRotation - 45, getCenter().x, getCenter().y);

			String[] lines;

			if (getText().contains("\n")) {
				lines = getText().split("\n");
			} else {
				lines = makeMultiLineText(text);
			}

			// Line gap is the "t" height divided by 3.5, so a 14 px height gives a 4 px gap.
			float lineSpacing = (float) (bounds.height() / 3.5);

			float bottomLine;

			if (lines.length == 1) {
				bottomLine = radius + bounds.height() / 2.0f;
			} else {
				float totalHeight = (float) lines.length * bounds.height() + (lines.length - 1) * lineSpacing;
				// Baseline of the first line, centring the block on getCenter().x: three lines of
				// height 14 give totalHeight 42 + 8 = 50, so the first baseline is 25 - 14 = 11 px
				// above it, and each later line sits 18 px lower.
				bottomLine = getCenter().x - totalHeight / 2.0f + bounds.height();
			}
			float offset = 0.0f;
			for (String line : lines) {
				canvas.drawText(line, getCenter().x, bottomLine + offset, paintText);
				offset += bounds.height() + lineSpacing;
			}

			canvas.restore();
		}

		return mBitmapDefault;
	}
}

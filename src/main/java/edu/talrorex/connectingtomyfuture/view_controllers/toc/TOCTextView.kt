/*
 * Draws a table-of-contents label's text with a two-color linear gradient whose colors depend on
 * the row index stored in position. Each layout pass rebuilds the gradient from the view's current
 * size and sets it as the text paint's shader. This means position must be set before layout for
 * its colors to apply.
 */
package edu.talrorex.connectingtomyfuture.view_controllers.toc

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.widget.TextView

import androidx.core.content.ContextCompat

import edu.talrorex.connectingtomyfuture.R

class TOCTextView : TextView
{
	constructor(context: Context) : super(context) { }
	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { }
	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) { }

	// Row index that picks the color pair; it is read only in onLayout, so a later change shows
	// after the next layout.
	var position:Int = 0

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int)
	{
		super.onLayout(changed, left, top, right, bottom)
		val arrayOfColorInts:ArrayList<Int> = switchColor()
		// Runs from the right edge at mid-height to the top-left corner, and CLAMP holds the end
		// colors beyond those points; for a 200x40 view that is (200,20) to (0,0).
		val gradient = LinearGradient(0f + this.width, this.height / 2f, 0f, 0f, arrayOfColorInts.toIntArray(), null, Shader.TileMode.CLAMP)
		paint.shader = gradient
	}

	// Indexes 0 to 11 map to fixed pairs; any other value, negatives included, falls back to the
	// softBlue and softGreen resource colors.
	private fun switchColor(): ArrayList<Int>
	{
		when(position)
		{
			0 -> return arrayListOf(Color.parseColor("#323232"),Color.parseColor("#cdcdcd"))
			1 -> return arrayListOf(Color.parseColor("#d41b7d"),Color.parseColor("#3e9dcb"))
			2 -> return arrayListOf(Color.parseColor("#57b047"),Color.parseColor("#3e9dcb"))
			3 -> return arrayListOf(Color.parseColor("#3e9dcb"),Color.parseColor("#685695"))
			4 -> return arrayListOf(Color.parseColor("#685694"),Color.parseColor("#d41b7d"))
			5 -> return arrayListOf(Color.parseColor("#3e9dcb"),Color.parseColor("#57b047"))
			6 -> return arrayListOf(Color.parseColor("#685695"),Color.parseColor("#3ba0cd"))
			7 -> return arrayListOf(Color.parseColor("#d41b7d"),Color.parseColor("#685695"))
			8 -> return arrayListOf(Color.parseColor("#57b047"),Color.parseColor("#3ba0cd"))
			9 -> return arrayListOf(Color.parseColor("#3e9dcb"),Color.parseColor("#685695"))
			10 -> return arrayListOf(Color.parseColor("#685695"),Color.parseColor("#d41b7d"))
			11 -> return arrayListOf(Color.parseColor("#3e9dcb"),Color.parseColor("#58b048"))
			else -> return arrayListOf(ContextCompat.getColor(this.context, R.color.softBlue),ContextCompat.getColor(this.context, R.color.softGreen))
		}
	}
}

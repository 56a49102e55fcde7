/*
 * Mutable rectangle stored as four edges, where right and bottom lie one past the last covered
 * pixel, so width is right - left. It can be built from edges, copied, or taken from a Graphics
 * clip. The methods move, grow, resize and align it in place. Its overlap tests treat rectangles
 * that only share an edge as not overlapping.
 */
import javax.microedition.lcdui.Graphics;

public final class Rect {
	public int top;
	public int left;
	public int bottom;
	public int right;

	/**
	 * Arguments come as edges in left, top, right, bottom order, not as a width and height.
	 */
	public Rect(int left, int top, int right, int bottom) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	public Rect(Rect cpy) {
		top = cpy.top;
		left = cpy.left;
		bottom = cpy.bottom;
		right = cpy.right;
	}

	/**
	 * Captures the current clip of g, so right = clipX + clipWidth lands one past the clip's last
	 * column.
	 */
	public Rect(Graphics g) {
		left = g.getClipX();
		right = left + g.getClipWidth();
		top = g.getClipY();
		bottom = top + g.getClipHeight();
	}

	public final void translate(int x, int y) {
		if (x != 0) {
			left += x;
			right += x;
		}

		if (y != 0) {
			bottom += y;
			top += y;
		}
	}

	/**
	 * Keeps the size by shifting right and bottom by the same delta before left and top are
	 * overwritten. Example: left 10, right 50, moveTo(30, ...) gives right 70, so the width stays
	 * 40.
	 */
	public final void moveTo(int x, int y) {
		right += x - left;
		bottom += y - top;
		left = x;
		top = y;
	}

	/**
	 * Grows from the bottom-right corner; negative values shrink it.
	 */
	public final void extend(int x, int y) {
		bottom += y;
		right += x;
	}

	// negative values leave that dimension unchanged
	public final void setSize(int width, int height) {
		if (width >= 0)
			right = left + width;
		if (height >= 0)
			bottom = top + height;
	}

	public final int getWidth() {
		return right - left;
	}

	public final int getHeight() {
		return bottom - top;
	}

	/**
	 * Edges are exclusive: a rectangle whose bottom is 20 does not meet a hitbox whose top is 20.
	 */
	public final boolean intersects(Rect hitbox) {
		if (bottom <= hitbox.top)
			return false;
		if (top >= hitbox.bottom)
			return false;
		if (right <= hitbox.left)
			return false;
		if (left >= hitbox.right)
			return false;
		return true;
	}

	public final boolean intersectsCoords(int hbLeft, int hbTop, int hbRight, int hbBottom) {
		if (bottom <= hbTop)
			return false;
		if (top >= hbBottom)
			return false;
		if (right <= hbLeft)
			return false;
		if (left >= hbRight)
			return false;
		return true;
	}

	/**
	 * The clip is reset to the fixed area first because clipRect intersects with the existing
	 * clip, and a smaller clip left from earlier drawing would otherwise narrow the result
	 * further.
	 */
	public final void applyClip(Graphics g) {
		g.setClip(0, 0, 240, 260);
		g.clipRect(left, top, getWidth(), getHeight());
	}

	/**
	 * When relative is true, the result is an offset inside the parent and ignores parent.left. For
	 * example, with a parent width of 100 at left 10 and this width 40, relative true gives left 30
	 * and relative false gives left 40. Only the horizontal position changes.
	 */
	public final void centerIn(Rect parent, boolean relative) {
		final int parentW = parent.right - parent.left;
		final int thisW = right - left;

		final int newLeft = (parentW - thisW) / 2 + (relative ? 0 : parent.left);
		left = newLeft;
		right = newLeft + thisW;
	}

	/**
	 * Keeps the width and changes only the horizontal edges; the vertical position is untouched.
	 */
	public final void alignRight(Rect parent) {
		final int w = right - left;
		right = parent.right;
		left = right - w;
	}

	public final void alignTop(Rect parent) {
		final int h = bottom - top;
		top = parent.top;
		bottom = top + h;
	}

	public final void alignBottom(Rect parent) {
		final int h = bottom - top;
		bottom = parent.bottom;
		top = bottom - h;
	}

	public final boolean sameBounds(Rect hitbox) {
		return left == hitbox.left && top == hitbox.top && right == hitbox.right && bottom == hitbox.bottom;
	}
}

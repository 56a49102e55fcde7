/*
 * Abstract screen element that keeps its own copy of a Rect. Moving, resizing, anchoring and
 * deactivating report its area to AppHost.invalidate with its listIndex and a reason byte, and set
 * dirty. Subclasses implement paint and onEvent.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
	/**
	 * The constructor accepts null, but the move, resize and invalidate methods all dereference
	 * bounds, so they need a non-null rectangle.
	 */
	public Rect bounds;
	public boolean active;
	public boolean dirty;
	public byte layer;

	public byte listPos;
	public byte listIndex;

	public byte mode;
	public boolean restrictToBounds;

	public Widget(Rect rect) {
		if (rect != null)
			this.bounds = new Rect(rect);
		else
			this.bounds = null;
		active = true;
		dirty = true;
	}

	public abstract void onEvent(byte event);

	public final void moveBy(int x, int y) {
		// The area is invalidated before and after the change, so both the old and the new
		// position are reported. Here the second call passes layer as the reason.
		invalidate((byte) 0x1E);
		bounds.translate(x, y);
		dirty = true;
		invalidate(layer);
	}

	public final void moveTo(int x, int y) {
		invalidate((byte) 0x1E);
		bounds.moveTo(x, y);
		dirty = true;
		invalidate((byte) 0x1E);
	}

	public final void resizeTo(int width, int height) {
		invalidate((byte) 0x1E);
		bounds.setSize(width, height);
		dirty = true;
		invalidate((byte) 0x1E);
	}

	/**
	 * Activation only marks dirty, while deactivation reports the area before active is cleared.
	 */
	public final void setActive(boolean active) {
		if (active) {
			if (!this.active) {
				dirty = true;
				this.active = true;
			}
		} else {
			if (this.active) {
				invalidate((byte) 0x1E);
				this.active = false;
			}
		}
	}

	public abstract void paint(Graphics g, Rect clipRect);

	/**
	 * Invalidation is skipped when the bounds lie fully outside the fixed screen area. When
	 * restrictToBounds is set, it is also skipped when they miss AppHost.viewport.
	 */
	public final void invalidate(byte reason) {
		if (!bounds.intersectsCoords(0, 0, 240, 260))
			return;
		if (restrictToBounds && !bounds.intersects(AppHost.viewport))
			return;
		dirty = true;
		// A copy is passed, so later changes to bounds do not alter the reported area.
		AppHost.invalidate(new Rect(bounds), listIndex, reason);
	}

	/**
	 * Both values are narrowed to byte, so 200 becomes -56.
	 */
	public final void setAnchor(int listPos, int listIndex) {
		this.listPos = (byte) listPos;
		this.listIndex = (byte) listIndex;
		invalidate((byte) 0x1E);
	}
}

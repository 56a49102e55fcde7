import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The MIDlet's full-screen canvas and widget host. It runs the loop that ticks the state machine,
 * turns keys into the event bits the state handlers test, keeps the widget lists and paints them:
 * the 240x260 play area on top and the soft-key bar (y 260 to 320) below it.
 *
 * Everything that touches the game (tick, paint, keys) runs under LOCK, so the loop thread and the
 * event thread never work on the lists at the same time.
 */
public class AppHost extends Canvas implements Runnable {

	/** Time of one frame in ms. */
	private static final int FRAME = 60;
	/**
	 * Raised every frame while busy: FontMetrics.tick() runs a frame only when some bit is set (or
	 * while loading), and state 47 or a running animation must go on without keys or timers.
	 */
	private static final int FRAME_BIT = 0;
	/** Font of the soft-key labels, the font of the menu button labels. */
	private static final byte KEY_FONT = 3;
	/**
	 * Areas outside this rectangle are never added to the dirty area, and every repaint is clamped
	 * to it, so nothing here paints over the soft-key bar.
	 */
	private static final Rect PLAY_AREA = new Rect(0, 0, 240, 260);
	/**
	 * Static, so the loop thread, the event thread and every instance share one monitor.
	 */
	private static final Object LOCK = new Object();

	/** The main list: widgets that live in no slot (logo, loading bar, letters, fireworks). */
	public static Widget[] widgets = new Widget[100];
	/**
	 * Entries from widgetCount on are null; removeAt shifts the list down to keep it so.
	 */
	public static int widgetCount;
	/** One list per animation item slot; FontMetrics places the widgets of item i in row i. */
	public static Widget[][] widgetGrid = new Widget[FontMetrics.MAX_ITEMS][70];
	/**
	 * Only the first slotCounts[i] entries of row i are scanned, painted or matched by inSlot;
	 * entries past that count do not exist for them.
	 */
	public static int[] slotCounts = new int[FontMetrics.MAX_ITEMS];
	public static int[] slotOffsets = new int[FontMetrics.MAX_ITEMS];

	public static Widget[] menuButtons = new Widget[6];
	public static Widget[] carouselButtons = new Widget[6];
	public static Widget[] scrollButtons = new Widget[4];
	public static Widget[] gridCells = new Widget[49];
	public static Widget[] pinnedWidgets = new Widget[1];
	public static Widget[] stepIcons = new Widget[3];
	public static Widget[] sideIcons = new Widget[2];
	public static Widget[] numberIcons = new Widget[11];
	public static Widget[] cellSprites = new Widget[3];
	/** Only its length is used: Fireworks bursts at most twice per menu point. */
	public static Widget[] icon = new Widget[FontMetrics.MENU_LAYOUT.length];

	public static Rect viewport = new Rect(0, 0, 240, 260);

	public static boolean fullRedraw = true;
	public static boolean needsRepaint;
	public static boolean repaintAll;
	public static boolean repaintKeys;
	public static boolean redrawPending;
	public static int redrawCount;
	public static boolean batchUpdate;
	public static boolean busy;
	public static boolean loading;
	public static boolean soundBlocked;
	/**
	 * With -1, paintWidgets paints the set-aside layer right after slot 0.
	 */
	public static int layerSlot = -1;
	public static int pendingLayerSlot = -1;

	public static AppHost current;
	public static AppHost content;
	public static AppHost canvas;
	public static final Scene scene = new Scene();

	/**
	 * The slot widgets that the layout callbacks registered (trackWidget, invalidate, addWidget),
	 * in the order they did: getWidget(itemType, index) counts an item's widgets in this order.
	 */
	private static Widget[] tracked = new Widget[140];
	private static int trackedCount;

	/** The soft-key bar. */
	private static final OptionPanel keyBar = new OptionPanel((short) 0, (short) 260, (short) 240, (short) 60, KEY_FONT);
	private static int leftText = -1;
	private static byte leftBit = -1;
	private static int rightText = -1;
	private static byte rightBit = -1;

	/** Union of the areas invalidated since the last paint, or null. */
	private static Rect dirtyArea;
	/** The main list set aside by pushLayer, painted after slot layerSlot. */
	private static Widget[] layer;
	private static int layerCount;
	private static TextEditor layerFocus;

	/** The last frame shown; kept so the flood fill can uncover the next screen over it. */
	private static Image screen;
	private static boolean paintPaused;

	private static Thread loop;
	private static boolean stopped;
	private static boolean idle;
	private static long idleSince;
	/** True while the loop thread is inside FontMetrics.tick(). */
	private static boolean ticking;
	/**
	 * Set on the event thread by hideNotify and acted on by the loop thread in the next frame.
	 */
	private static boolean interruptPending;

	public AppHost() {
		setFullScreenMode(true);
		current = this;
		content = this;
		canvas = this;
		keyBar.setLabels(-1, KEY_FONT, -1, KEY_FONT, -1, KEY_FONT);
		RandomSource.reset();
		new FontMetrics(this);
	}

	// ---- LIFE CYCLE ----

	/**
	 * startApp: shows the canvas and starts the loop, or lets a paused loop go on.
	 */
	public final void resume() {
		Display.getDisplay(CMIDlet.instance).setCurrent(this);
		synchronized (LOCK) {
			wake();
			// stopped keeps resume from starting a new loop after shutdown; loop is cleared only
			// once run has left its loop.
			if (loop == null && !stopped) {
				loop = new Thread(this);
				loop.start();
			}
		}
	}

	/**
	 * pauseApp: the loop waits until resume or showNotify.
	 */
	public final void pause() {
		synchronized (LOCK) {
			if (!idle) {
				idle = true;
				idleSince = System.currentTimeMillis();
			}
		}
	}

	/**
	 * destroyApp: ends the loop, stops the music and closes the record store.
	 */
	public static final void shutdown() {
		synchronized (LOCK) {
			stopped = true;
			// Wakes a loop waiting in run, so it sees stopped and exits instead of waiting
			// forever.
			LOCK.notifyAll();
			MidiPlayer.stopPlayer();
			if (FontMetrics.recordStore != null)
				FontMetrics.closeRecords();
		}
	}

	/**
	 * The timers must not count the time the loop waited, so it is handed to FontMetrics.lastTick.
	 */
	private static void wake() {
		if (idle) {
			idle = false;
			// lastTick receives the length of the pause, not a time of day: paused at 1000 ms and
			// woken at 4000 ms gives 3000.
			FontMetrics.lastTick = System.currentTimeMillis() - idleSince;
		}
		LOCK.notifyAll();
	}

	public final void run() {
		while (true) {
			long start = System.currentTimeMillis();
			boolean draw;
			synchronized (LOCK) {
				// A loop rather than an if, so a wake-up while still idle, or an interrupt, waits
				// again.
				while (idle && !stopped) {
					try {
						LOCK.wait();
					} catch (InterruptedException e) {
					}
				}
				if (stopped)
					break;
				draw = frame();
			}
			// Outside LOCK on purpose: serviceRepaints waits for paint on the event thread, and
			// paint takes LOCK, so holding it here would deadlock.
			if (draw) {
				repaint();
				serviceRepaints();
			}
			// The archives load one batch per frame, so loading frames do not wait.
			long left = (loading ? 10 : FRAME) - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(left > 2 ? left : 2);
			} catch (InterruptedException e) {
			}
		}
		loop = null;
	}

	/**
	 * One pass of the loop: opens a pending interrupt screen, ticks the state machine and ends a
	 * finished flood fill. Returns whether the frame must be drawn.
	 */
	static final boolean frame() {
		synchronized (LOCK) {
			if (interruptPending) {
				interruptPending = false;
				// A refused interrupt is dropped, not retried on a later frame.
				if (canInterrupt())
					FontMetrics.instance.saveAndSwitch();
			}
			if (busy)
				FontMetrics.addToQueue(FRAME_BIT);
			ticking = true;
			try {
				FontMetrics.instance.tick();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			ticking = false;
			// The flood fill has uncovered every cell: back to normal painting.
			if (FontMetrics.transitionRunning && FontMetrics.transitionStep >= FontMetrics.transitionLength)
				FontMetrics.instance.endTransition();
			return needsDraw();
		}
	}

	/**
	 * The interrupt screen is not opened during start-up and loading, over itself, or over the
	 * pause menu and its pages (13 to 18), which have already set the game aside: suspendPieces
	 * keeps only one saved scene.
	 */
	private static boolean canInterrupt() {
		byte state = FontMetrics.instance.state;
		if (state <= 2 || loading)
			return false;
		if (state >= 12 && state <= 18)
			return false;
		return state != 47 && state != 48;
	}

	protected final void hideNotify() {
		synchronized (LOCK) {
			soundBlocked = true;
			// hideNotify does not set idle: the loop keeps running and opens the interrupt screen
			// itself.
			interruptPending = true;
		}
	}

	protected final void showNotify() {
		synchronized (LOCK) {
			soundBlocked = false;
			fullRedraw = true;
			wake();
		}
	}

	// ---- INPUT ----

	/**
	 * Every key raises 44. Letters, digits and delete go to the focused text editor; arrows raise
	 * 12 to 15, the soft keys the bits setSoftKeys gave them, fire the left soft key's bit.
	 */
	protected final void keyPressed(int keyCode) {
		synchronized (LOCK) {
			FontMetrics.addToQueue(44);
			// Codes 32 and up are characters, 8 and -8 delete. Event 44 has already been queued
			// before the editor takes the key.
			if (TextEditor.focused != null && (keyCode >= 32 || keyCode == 8 || keyCode == -8)) {
				TextEditor.focused.keyPressed(keyCode);
				return;
			}
			FontMetrics.addToQueue(keyBit(keyCode));
		}
	}

	private final int keyBit(int keyCode) {
		switch (keyCode) {
		// Codes -1 to -7 are tested before getGameAction, so the soft keys and arrows work where
		// the game-action mapping differs.
		case -1:
			return 12;
		case -2:
			return 13;
		case -3:
			return 14;
		case -4:
			return 15;
		case -5:
		case -6:
			return leftBit;
		case -7:
			return rightBit;
		}
		int action = 0;
		try {
			// getGameAction throws IllegalArgumentException for a code that is not a valid key;
			// action then stays 0 and the key raises nothing (-1).
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		switch (action) {
		case UP:
			return 12;
		case DOWN:
			return 13;
		case LEFT:
			return 14;
		case RIGHT:
			return 15;
		case FIRE:
			return leftBit;
		}
		return -1;
	}

	/**
	 * Delivers each queued event to the widgets registered for it with FontMetrics.addSlotItem.
	 * The group is copied first, because a handler may move the focus and so change the group.
	 */
	public static final void dispatchKeys() {
		int slot;
		while ((slot = FontMetrics.popQueue()) != -1) {
			// Event bits with no group are skipped, not treated as errors.
			if (slot < 0 || slot >= FontMetrics.groupSizes.length)
				continue;
			int count = FontMetrics.groupSizes[slot];
			if (count == 0)
				continue;
			Widget[] group = new Widget[count];
			for (int i = 0; i < count; i++)
				group[i] = FontMetrics.getSlotItem((byte) slot, i);
			for (int i = 0; i < count; i++)
				if (group[i] != null)
					group[i].onEvent((byte) slot);
		}
	}

	/**
	 * Drops the key events of this frame, so the key that left a screen does nothing on the next.
	 */
	public static final void resetInput() {
		// Only arrows 12 to 15, the bits 44, 46 and 47 and the soft-key bits are cleared; other
		// queued bits survive.
		for (int bit = 12; bit <= 15; bit++)
			FontMetrics.clearBit(bit);
		FontMetrics.clearBit(44);
		FontMetrics.clearBit(46);
		FontMetrics.clearBit(47);
		if (leftBit >= 0)
			FontMetrics.clearBit(leftBit);
		if (rightBit >= 0)
			FontMetrics.clearBit(rightBit);
	}

	/**
	 * Labels are text ids, -1 for none; the bits are what the keys raise, -1 for nothing.
	 */
	public final void setSoftKeys(int leftText, byte leftBit, int rightText, byte rightBit) {
		AppHost.leftText = leftText;
		AppHost.leftBit = leftBit;
		AppHost.rightText = rightText;
		AppHost.rightBit = rightBit;
		// The middle label is always left empty.
		keyBar.setLabels(leftText, KEY_FONT, -1, KEY_FONT, rightText, KEY_FONT);
		repaintKeys = true;
	}

	// ---- FRAME ----

	/**
	 * Runs before the state handlers of a frame. Slot widgets get their anchors set to where they
	 * are (removeItem moves whole rows down without doing it), and the main list gets its frame
	 * tick: Fireworks animates in onEvent.
	 */
	public static final void beginFrame() {
		for (int i = 0; i < widgetGrid.length; i++) {
			Widget[] row = widgetGrid[i];
			for (int k = 0; row != null && k < slotCounts[i]; k++) {
				if (row[k] != null) {
					// A row holds at most 70 widgets, so the position fits in a byte.
					row[k].listPos = (byte) k;
					row[k].listIndex = (byte) i;
				}
			}
		}
		for (int i = 0; i < widgetCount; i++)
			if (widgets[i] != null)
				widgets[i].onEvent((byte) 0x1E);
	}

	/**
	 * While busy (loading a screen, timed items running) the loop runs a frame every time.
	 */
	public static final void setBusy(boolean busy) {
		AppHost.busy = busy;
	}

	/**
	 * While paused, the last frame stays on screen and widgets are not painted.
	 */
	public static final void setPaused(boolean paused) {
		paintPaused = paused;
		// Widgets may have changed while the frozen frame was shown, so the whole play area is
		// painted again.
		if (!paused)
			fullRedraw = true;
	}

	/**
	 * The pause menu stops the running game view: no continuous animation.
	 */
	public static final void setRunning(boolean running) {
		setBusy(running);
		needsRepaint = true;
	}

	public static final void refresh() {
		needsRepaint = true;
	}

	public static final void refreshLayout() {
		fullRedraw = true;
	}

	public final void invalidate(boolean all) {
		if (all)
			fullRedraw = true;
		needsRepaint = true;
	}

	public final void applyAlternateView() {
		fullRedraw = true;
	}

	public final void applyDefaultView() {
		fullRedraw = true;
	}

	// ---- WIDGET LISTS ----

	/**
	 * Widget #index of those that the animation item of type itemType registered, or null.
	 */
	public static final Widget getWidget(int itemType, int index) {
		int slot = FontMetrics.findSlot(itemType);
		if (slot < 0 || slot >= widgetGrid.length)
			return null;
		for (int i = 0; i < trackedCount; i++)
			if (inRow(tracked[i], slot) && index-- == 0)
				return tracked[i];
		return null;
	}

	/**
	 * Item frame: the input of item 16/17 closes by moving its item to frame 2 (or optionCount + 1).
	 */
	public static final void setSlotFrame(int slot, int frame) {
		if (slot < 0 || slot >= FontMetrics.itemCount)
			return;
		FontMetrics.itemFrames[slot] = (short) frame;
		layoutSlot(slot, slotOffsets[slot]);
	}

	/**
	 * Adds a free widget to the main list, anchored there (listIndex -1, listPos its index). A widget
	 * that already lives in a slot list stays there and is only repainted.
	 */
	public static final void addWidget(Widget w) {
		if (w == null)
			return;
		// A widget already in the main list is not added a second time.
		if (inSlot(w) || indexOf(w) >= 0) {
			invalidate(w);
			return;
		}
		// With all 100 entries used the widget is silently not added.
		if (widgetCount >= widgets.length)
			return;
		widgets[widgetCount] = w;
		w.setAnchor(widgetCount, -1);
		widgetCount++;
	}

	/**
	 * Registers a slot widget that a layout callback set up (for getWidget) and repaints it.
	 */
	public static final void trackWidget(Widget w) {
		invalidate(w);
	}

	public static final void invalidate(Widget w) {
		if (w == null || w.bounds == null)
			return;
		// A widget registered again moves to the end, after the ones registered with it before.
		if (inSlot(w)) {
			untrack(w);
			// Widgets that have left their slot (replaced, rebuilt) make room.
			for (int i = trackedCount; trackedCount == tracked.length && --i >= 0;)
				if (!inSlot(tracked[i]))
					untrack(tracked[i]);
			if (trackedCount < tracked.length)
				tracked[trackedCount++] = w;
		}
		w.invalidate((byte) 0x1E);
	}

	private static void untrack(Widget w) {
		// Scanning downward lets the shift after a removal skip nothing and removes every copy.
		// With 5 tracked and a match at 1, entries 2 to 4 move to 1 to 3, the count becomes 4 and
		// entry 4 is cleared.
		for (int i = trackedCount; --i >= 0;) {
			if (tracked[i] == w) {
				System.arraycopy(tracked, i + 1, tracked, i, --trackedCount - i);
				tracked[trackedCount] = null;
			}
		}
	}

	private static boolean inRow(Widget w, int slot) {
		for (int k = 0; k < slotCounts[slot]; k++)
			if (widgetGrid[slot][k] == w)
				return true;
		return false;
	}

	/**
	 * Widget.invalidate: area must be repainted (listIndex is the widget's list, reason 0x1E
	 * changed or 70 going away; both repaint the same way).
	 */
	public static final void invalidate(Rect area, byte listIndex, byte reason) {
		// listIndex and reason do not change what is done: the area is simply repainted.
		addDirty(area);
	}

	public static final void removeAt(int index) {
		if (index < 0 || index >= widgetCount)
			return;
		Widget w = widgets[index];
		if (w != null)
			addDirty(w.bounds);
		// Shifting keeps the paint order within a layer; listPos is renumbered to match the new
		// index.
		for (int i = index + 1; i < widgetCount; i++) {
			widgets[i - 1] = widgets[i];
			if (widgets[i - 1] != null)
				widgets[i - 1].listPos = (byte) (i - 1);
		}
		widgets[--widgetCount] = null;
	}

	public static final void dropLast() {
		// On an empty list the index is -1, which removeAt ignores.
		removeAt(widgetCount - 1);
	}

	/**
	 * FontMetrics.removeWidget takes w out of its slot list: its area is repainted, and it no
	 * longer gets keys.
	 */
	public static final void detachWidget(Widget w) {
		int index = indexOf(w);
		if (index >= 0)
			removeAt(index);
		untrack(w);
		drop(w);
	}

	/**
	 * Stops the effects on the board: the fireworks and the letters drawn over the grid (cursor,
	 * marked cells) leave the main list.
	 */
	public static final void stopEffects() {
		// Backwards, because removeAt shifts the later entries down onto the current index.
		for (int i = widgetCount; --i >= 0;)
			if (widgets[i] instanceof Fireworks || widgets[i] instanceof TextBlock)
				removeAt(i);
	}

	/**
	 * Empties the screen for the next one: every animation item with its slot list, the main list,
	 * the key handlers of the old widgets and the widget references.
	 */
	public static final void clearWidgets() {
		FontMetrics.reset();
		for (int i = 0; i < widgetCount; i++)
			widgets[i] = null;
		widgetCount = 0;
		for (int i = 0; i < trackedCount; i++)
			tracked[i] = null;
		trackedCount = 0;
		FontMetrics.clearSlots();
		TextEditor.focused = null;
		clearRefs(menuButtons);
		clearRefs(carouselButtons);
		clearRefs(scrollButtons);
		clearRefs(gridCells);
		clearRefs(pinnedWidgets);
		clearRefs(stepIcons);
		clearRefs(sideIcons);
		clearRefs(numberIcons);
		clearRefs(cellSprites);
		fullRedraw = true;
	}

	/**
	 * count widgets stay in the slot; the ones after them leave it.
	 */
	public static final void setSlotSize(int count, int slot) {
		Widget[] row = widgetGrid[slot];
		// Only the entries from count on are dropped; a count above the current one removes
		// nothing.
		for (int k = count; k < slotCounts[slot]; k++) {
			if (row[k] != null) {
				untrack(row[k]);
				drop(row[k]);
				row[k] = null;
			}
		}
		slotCounts[slot] = count;
	}

	/**
	 * The slot changed: its widgets are anchored where they are and repainted.
	 */
	public static final void layoutSlot(int slot, int offset) {
		Widget[] row = widgetGrid[slot];
		for (int k = 0; row != null && k < slotCounts[slot]; k++) {
			if (row[k] != null) {
				row[k].listPos = (byte) k;
				row[k].listIndex = (byte) slot;
				addDirty(row[k].bounds);
			}
		}
	}

	/**
	 * The pause menu opens: the main list is set aside (it is painted under the menu, after the
	 * last suspended slot layerSlot) and the text editor loses the keys.
	 */
	public static final void pushLayer() {
		layer = widgets;
		layerCount = widgetCount;
		// The set-aside array is kept as it was; the new main list has the same capacity.
		widgets = new Widget[layer.length];
		widgetCount = 0;
		layerFocus = TextEditor.focused;
		TextEditor.focused = null;
		fullRedraw = true;
	}

	public static final void popLayer() {
		// Only one list can be set aside: a second pushLayer before popLayer replaces the first.
		if (layer == null)
			return;
		widgets = layer;
		widgetCount = layerCount;
		layer = null;
		layerCount = 0;
		TextEditor.focused = layerFocus;
		layerFocus = null;
		fullRedraw = true;
	}

	/**
	 * Moves the widgets that keep to the viewport, so a focused item comes into view.
	 */
	public static final void scrollBy(int dx, int dy) {
		for (int i = 0; i < widgetGrid.length; i++)
			for (int k = 0; k < slotCounts[i]; k++)
				if (widgetGrid[i][k] != null && widgetGrid[i][k].restrictToBounds)
					widgetGrid[i][k].bounds.translate(dx, dy);
		fullRedraw = true;
	}

	private static boolean inSlot(Widget w) {
		int slot = w.listIndex;
		int index = w.listPos;
		// The entry itself must be w, so a stale anchor (a row moved by removeItem) gives false
		// rather than a match on another widget.
		return slot >= 0 && slot < widgetGrid.length && index >= 0 && index < slotCounts[slot]
				&& widgetGrid[slot][index] == w;
	}

	private static int indexOf(Widget w) {
		for (int i = 0; i < widgetCount; i++)
			if (widgets[i] == w)
				return i;
		return -1;
	}

	private static void drop(Widget w) {
		if (w == null)
			return;
		addDirty(w.bounds);
		if (TextEditor.focused == w)
			TextEditor.focused = null;
	}

	private static void clearRefs(Widget[] refs) {
		for (int i = 0; i < refs.length; i++)
			refs[i] = null;
	}

	private static void addDirty(Rect area) {
		if (area == null || !area.intersects(PLAY_AREA))
			return;
		if (dirtyArea == null) {
			// Copied, so widening the dirty area never changes the bounds of the widget it came
			// from.
			dirtyArea = new Rect(area);
		} else {
			if (area.left < dirtyArea.left)
				dirtyArea.left = area.left;
			if (area.top < dirtyArea.top)
				dirtyArea.top = area.top;
			if (area.right > dirtyArea.right)
				dirtyArea.right = area.right;
			if (area.bottom > dirtyArea.bottom)
				dirtyArea.bottom = area.bottom;
		}
	}

	// ---- PAINTING ----

	private static boolean needsDraw() {
		if (fullRedraw || needsRepaint || repaintAll || repaintKeys || dirtyArea != null || FontMetrics.transitionRunning)
			return true;
		for (int i = 0; i < widgetGrid.length; i++)
			for (int k = 0; k < slotCounts[i]; k++)
				if (widgetGrid[i][k] != null && widgetGrid[i][k].dirty)
					return true;
		for (int i = 0; i < widgetCount; i++)
			if (widgets[i] != null && widgets[i].dirty)
				return true;
		return false;
	}

	/**
	 * From the platform: brings the kept frame up to date and shows it. From FontMetrics during a
	 * tick (with backBuffer.getGraphics()): paints the whole play area of the current screen into
	 * g, which is how the flood fill gets the picture it uncovers.
	 */
	public final void paint(Graphics g) {
		synchronized (LOCK) {
			// FontMetrics calls paint on the loop thread, which already holds LOCK; the monitor is
			// re-entrant. This path skips the kept frame and the key bar.
			if (ticking) {
				g.setClip(0, 0, 240, 260);
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, 240, 260);
				paintWidgets(g, PLAY_AREA);
				return;
			}
			if (screen == null) {
				// Created on first paint; the first frame then paints the whole play area.
				screen = Image.createImage(240, 320);
				fullRedraw = true;
			}
			Graphics sg = screen.getGraphics();
			if (FontMetrics.transitionRunning && FontMetrics.background != null)
				paintFloodFill(sg);
			else if (!paintPaused)
				paintChanges(sg);
			paintKeys(sg);
			g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Repaints the invalidated area and the dirty widgets, or everything after a full-redraw
	 * request.
	 */
	private static void paintChanges(Graphics g) {
		Rect area = dirtyArea;
		// Cleared before painting, so areas invalidated from here on go to the next frame.
		dirtyArea = null;
		for (int i = 0; i < widgetGrid.length; i++)
			for (int k = 0; k < slotCounts[i]; k++)
				area = takeDirty(widgetGrid[i][k], area);
		for (int i = 0; i < widgetCount; i++)
			area = takeDirty(widgets[i], area);
		if (fullRedraw || needsRepaint || repaintAll)
			area = new Rect(PLAY_AREA);
		fullRedraw = false;
		needsRepaint = false;
		repaintAll = false;
		if (area == null)
			return;
		// Widget bounds may reach outside the play area; the repaint is clamped to it.
		if (area.left < 0)
			area.left = 0;
		if (area.top < 0)
			area.top = 0;
		if (area.right > 240)
			area.right = 240;
		if (area.bottom > 260)
			area.bottom = 260;
		if (area.getWidth() <= 0 || area.getHeight() <= 0)
			return;
		g.setClip(area.left, area.top, area.getWidth(), area.getHeight());
		g.setColor(0xFFFFFF);
		g.fillRect(area.left, area.top, area.getWidth(), area.getHeight());
		paintWidgets(g, area);
		redrawCount++;
	}

	private static Rect takeDirty(Widget w, Rect area) {
		if (w == null || !w.dirty)
			return area;
		// The flag is cleared even when the widget has no bounds, so it does not keep asking for
		// frames.
		w.dirty = false;
		if (w.bounds == null)
			return area;
		if (area == null)
			return new Rect(w.bounds);
		if (w.bounds.left < area.left)
			area.left = w.bounds.left;
		if (w.bounds.top < area.top)
			area.top = w.bounds.top;
		if (w.bounds.right > area.right)
			area.right = w.bounds.right;
		if (w.bounds.bottom > area.bottom)
			area.bottom = w.bounds.bottom;
		return area;
	}

	/**
	 * Slot lists in slot order, the layer set aside by pushLayer after slot layerSlot (the last
	 * slot of the suspended screen), then the main list.
	 */
	private static void paintWidgets(Graphics g, Rect clip) {
		boolean layerDone = layer == null;
		for (int i = 0; i < widgetGrid.length; i++) {
			paintList(g, widgetGrid[i], slotCounts[i], clip);
			// layerSlot -1 puts the layer after slot 0; a layerSlot past the last slot leaves it
			// to the call after the loop.
			if (!layerDone && i >= layerSlot) {
				paintList(g, layer, layerCount, clip);
				layerDone = true;
			}
		}
		if (!layerDone)
			paintList(g, layer, layerCount, clip);
		paintList(g, widgets, widgetCount, clip);
	}

	/**
	 * Paints the list by layer: lower layers first, in list order within a layer.
	 */
	private static void paintList(Graphics g, Widget[] list, int count, Rect clip) {
		if (list == null || count == 0)
			return;
		// An all-null list leaves low above high, so nothing is painted. Each list takes high -
		// low + 1 passes.
		int low = Integer.MAX_VALUE;
		int high = Integer.MIN_VALUE;
		for (int i = 0; i < count; i++) {
			if (list[i] == null)
				continue;
			if (list[i].layer < low)
				low = list[i].layer;
			if (list[i].layer > high)
				high = list[i].layer;
		}
		for (int rank = low; rank <= high; rank++) {
			for (int i = 0; i < count; i++) {
				Widget w = list[i];
				if (w == null || w.layer != rank || !w.active || w.bounds == null || !w.bounds.intersects(clip))
					continue;
				try {
					w.paint(g, clip);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The next screen, painted into FontMetrics.background, is uncovered over the last frame:
	 * cell [row][column] (16x13 pixels) shows once FontMetrics.transitionStep reaches its distance.
	 */
	private static void paintFloodFill(Graphics g) {
		int[][] cells = FontMetrics.distanceMap;
		int step = FontMetrics.transitionStep;
		for (int row = 0; cells != null && row < cells.length; row++) {
			for (int column = 0; column < cells[row].length; column++) {
				// Distance 0 is never uncovered. At step 3, cells with distances 1 to 3 show; cell
				// row 2, column 5 is clipped to x 80, y 26.
				if (cells[row][column] == 0 || cells[row][column] > step)
					continue;
				g.setClip(column * 16, row * 13, 16, 13);
				// The whole image is drawn at the origin; the clip limits it to the one cell.
				g.drawImage(FontMetrics.background, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * The soft-key bar. The key panel draws its image 18 behind the labels; without that image
	 * the labels go on black, left and right.
	 */
	private static void paintKeys(Graphics g) {
		repaintKeys = false;
		g.setClip(0, 260, 240, 60);
		g.setColor(0);
		g.fillRect(0, 260, 240, 60);
		keyBar.showTitle = scene.active;
		if (Resources.images[18] != null || FontMetrics.instance.state == 47) {
			keyBar.paint(g, null);
			return;
		}
		// The shift applies to (60 - height): a font 20 high gives y = 260 + 20 = 280.
		int y = 260 + (60 - FontMetrics.getFontHeight(KEY_FONT) >> 1);
		byte[] text;
		if (leftText >= 0 && (text = Resources.getAuxChunk(leftText)) != null)
			FontMetrics.drawText(ByteArrays.upperBytes(text), 4, y, g, KEY_FONT);
		if (rightText >= 0 && (text = Resources.getAuxChunk(rightText)) != null) {
			text = ByteArrays.upperBytes(text);
			// Right-aligned, ending 4 pixels from the right edge, as the left label starts 4 from
			// the left.
			FontMetrics.drawText(text, 236 - FontMetrics.measureText(text, KEY_FONT), y, g, KEY_FONT);
		}
	}

	/**
	 * The screen that the pause menu or the interrupt screen covers. That screen's state is
	 * resumed without its enter handler, so resume puts back the soft keys suspend kept. active is
	 * set while state 47 loads a game screen; the key bar then shows its title strip.
	 */
	public static final class Scene {
		public boolean active;
		private boolean saved;
		private int leftText;
		private byte leftBit;
		private int rightText;
		private byte rightBit;

		public final void suspend() {
			leftText = AppHost.leftText;
			leftBit = AppHost.leftBit;
			rightText = AppHost.rightText;
			rightBit = AppHost.rightBit;
			saved = true;
		}

		public final void resume() {
			// Without a prior suspend nothing happens; a second resume is ignored.
			if (!saved)
				return;
			saved = false;
			FontMetrics.host.setSoftKeys(leftText, leftBit, rightText, rightBit);
		}
	}
}

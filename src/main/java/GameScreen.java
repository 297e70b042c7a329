/*
 * Manages the game's single full-screen canvas: widgets sit in five layers of 25 object slots plus
 * up to five overlay widgets, and damaged screen areas are gathered as dirty rectangles in clipX
 * through addRegion. render does nothing unless cmdRepaint is set; otherwise it repaints widgets
 * either fully, when their dirty flag is set, or clipped to each dirty rectangle they touch. It
 * places overlays below, between or above the layers according to activeOverlayId, then draws the
 * soft key bar and empties the region list. keyPressed turns device key codes into game key ids
 * posted to GameEngine, and tick later drains GameEngine's events and hands each one to the
 * widgets bound to it. Soft key labels can be saved on a three-deep stack, and hide/show
 * notifications stop looping music, record the hidden time, pause the game and restore held keys.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas 
{
	/**
	 * Created lazily by getInstance; the constructor allocates all the static tables, so the
	 * static methods that read them need getInstance to have run first.
	 */
	private static GameScreen instance = null;
	static boolean hidden = false;
	static InputWidget[][] layerObjects; // 5 layers
	/**
	 * Per layer, the slot numbers of registered objects in registration order; getObject uses a
	 * position in this list to find the index into layerObjects.
	 */
	private static byte[][] layerSlots;
	static int[] layerSlotCount;
	/**
	 * Used length of each layerObjects row; the clearing, painting and markAllDirty loops stop at
	 * this index, not at 25.
	 */
	static int[] layerMaxSlots;
	static InputWidget[] overlayObjects; // max 5 floating objects
	static int overlayCount;
	/**
	 * Where overlays are painted: -1 after all layers, 9999 before all layers, and any other value
	 * right after the layer with that index.
	 */
	private static int activeOverlayId = -1;
	/**
	 * Gate for render: while false, render draws nothing at all.
	 */
	public static boolean cmdRepaint = false;
	/**
	 * Reference time that waitFrame measures elapsed time against.
	 */
	public static long g_blockTimer;
	static boolean paused = false;
	private static boolean firstShow = true;
	// dirty regions: [0] holds the count, then 6 shorts per region
	private static final short[] clipX = new short[301];
	// enables navigation on the numeric keys 2, 4, 5, 6 and 8
	static boolean numpadNavigation = true;

	private GameScreen(boolean flag)
	{
		// Passing false keeps key events enabled, so keyPressed is called for device keys.
		super(false);
		GameEngine.initImageCache();
		GameEngine.seedRandom();
		layerObjects = new InputWidget[5][];
		layerMaxSlots = new int[5];
		layerSlots = new byte[5][];
		layerSlotCount = new int[5];
		for (int i = 0; i < 5; i++)
		{
			layerObjects[i] = new InputWidget[25];
			layerSlots[i] = new byte[25];
			layerSlotCount[i] = 0;
		}
		for (int i = 0; i < 5; i++)
			layerMaxSlots[i] = 0;
		overlayObjects = new InputWidget[5];
		overlayCount = 0;
		activeOverlayId = -1;

		setLabels(-1, (byte)-1, -1, (byte)-1, -1, (byte)-1);
		// setLabels sets this flag, and it is cleared again here, so no soft key bar is drawn
		// until labels are set or markAllDirty runs.
		g_cmdRepaint = false;
		setFullScreenMode(true);
	}

	/**
	 * Walks the overlays from last to first, calling repaint(25) on each before dropping it;
	 * activeOverlayId is left unchanged.
	 */
	public static void clearOverlays()
	{
		for (int i = overlayCount - 1; i >= 0; i--)
		{
			overlayObjects[i].repaint((byte)25);
			overlayObjects[i] = null;
		}
		overlayCount = 0;
	}	
	// removes all objects of a layer from the given index on
	public static void clearLayerFrom(int layerId, int offset)
	{
		// layerId serves as the first slot index and offset as the layer index; e.g. with
		// layerMaxSlots[2] = 8, clearLayerFrom(5, 2) empties slots 5 to 7 and leaves the used
		// length at 5.
		for (int j = layerId; j < layerMaxSlots[offset]; j++)
		{
			if (layerObjects[offset][j] == null)
				continue;
			layerObjects[offset][j].repaint((byte)25);
			// Only enabled objects are detached; disabled ones are just dropped.
			if (layerObjects[offset][j].enabled)
				layerObjects[offset][j].detach();
			layerObjects[offset][j] = null;
			continue;
		}
		// This assignment also runs when layerId is at or past the old length, so the used length
		// becomes layerId in every case.
		layerMaxSlots[offset] = layerId;
	}

	public static byte registerSlot(InputWidget o)
	{
		// Appends the object's slot to the list of its layer; a 26th entry throws
		// ArrayIndexOutOfBoundsException.
		layerSlots[o.layer][layerSlotCount[o.layer]] = o.slot;
		layerSlotCount[o.layer]++; // increments internal index
		// The result is the list position of the new entry, e.g. the third registration in a layer
		// returns 2.
		return (byte)(layerSlotCount[o.layer]-1);
	}	
	// removes the object's entry from its layer's slot list
	public static void unregisterSlot(InputWidget o)
	{
		boolean flag = false;
		byte layer = o.layer;
		byte objectSlot = o.slot;
		int newCount = layerSlotCount[layer];
		newCount--;
		// Only the first entry equal to the object's slot is removed, by shifting the later
		// entries down one; e.g. [3, 7, 9] without 7 becomes [3, 9] with a count of 2.
		for (int slot = 0; slot <= newCount; slot++)
		{
			if (layerSlots[layer][slot] != objectSlot)
				continue;
			for (int last = slot; last < newCount; last++)
				layerSlots[layer][last] = layerSlots[layer][last+1];
			flag = true;
			break;
		}
		// No matching entry: the count is put back to its old value.
		if (!flag)
			newCount++;
		layerSlotCount[layer] = newCount;
	}

	public static void shrinkLayer(int topObjId, int off)
	{
		if (off < 0)
			return;
		// Positive amounts are subtracted from the layer's slot count as given.
		layerSlotCount[topObjId] -= off;
	}

	public static InputWidget getObject(int stackId, int slotId)
	{
		int slot;
		// A negative layer from findLayer means no object is found.
		if ((slot = GameEngine.findLayer(stackId)) < 0)
			return null;
		// Two-step lookup: slotId is a position in the layer's slot list, and the byte stored
		// there is the index into layerObjects.
		return layerObjects[slot][layerSlots[slot][slotId]];
	}

	public static int topSlot(byte stockId)
	{
		// Returns -1 when the layer has no registered slots.
		return layerSlotCount[stockId]-1;
	}	
	// resets the resource layer
	public static void reset()
	{
		for (int off = 0; off < GameEngine.layerCount; off++)
		{
			for (int j = 0; j < layerMaxSlots[off]; j++)
				layerObjects[off][j] = null;
			layerMaxSlots[off] = 0;
		}
		for (int off = 0; off < overlayCount; off++)
			overlayObjects[off] = null;
		overlayCount = 0;
		// Overlays go back to being painted above all layers.
		activeOverlayId = -1;
		GameEngine.clearAll();
		cmdRepaint = true;
		paused = false;
	}

	public static GameScreen getInstance()
	{
		if (instance == null)
			instance = new GameScreen(false);
		return instance;
	}

	/**
	 * Text ids of the soft key labels; a negative id means that label is not drawn.
	 */
	private static int g_leftLabel;
	private static int g_rightLabel;
	private static int g_centerLabel;
	/**
	 * Label types that tick passes to GameEngine.setSoftKeyEvent for key ids 16, 17 and 18.
	 */
	private static byte g_leftLabelType;
	private static byte g_centerLabelType;
	private static byte g_rightLabelType;
	private static byte labelFont = 1;
	// set all three soft key labels; the center label is always cleared
	private static void setLabels(int leftLabel, byte leftLabelType, int centerLabel, byte centerLabelType, int rightLabel, byte rightLabelType)
	{
		g_leftLabel = leftLabel;
		g_leftLabelType = leftLabelType;
		g_centerLabel = -1;
		g_centerLabelType = centerLabelType;
		g_rightLabel = rightLabel;
		g_rightLabelType = rightLabelType;
		// Both flags are needed: render skips everything unless cmdRepaint is set, and it draws
		// the bar only when g_cmdRepaint is set.
		g_cmdRepaint = true;
		cmdRepaint = true;
	}

	private static int g_stateCount;
	/**
	 * Up to three saved label sets of six ints each: left id, left type, center id, center type,
	 * right id, right type.
	 */
	private static int[][] g_stack;
	// pushes actual soft key labels and command labels onto the g_stack
	public static void pushState()
	{
		if (g_stack == null)
		{
			g_stack = new int[3][];
			g_stateCount = 0;
		}
		// A fourth push without a pop is dropped silently.
		if (g_stateCount >= 3)
			return;
		g_stack[g_stateCount] = new int[6];
		g_stack[g_stateCount][0] = g_leftLabel;
		g_stack[g_stateCount][1] = g_leftLabelType;
		g_stack[g_stateCount][2] = g_centerLabel;
		g_stack[g_stateCount][3] = g_centerLabelType;
		g_stack[g_stateCount][4] = g_rightLabel;
		g_stack[g_stateCount][5] = g_rightLabelType;
		g_stateCount++;
	}	
	// pops last set of actual soft key and command labels from the g_stack
	public static void popState()
	{
		if (g_stack == null)
			return;
		int newCount = g_stateCount;
		newCount--;
		if (newCount < 0)
			return;
		g_stateCount--;
		g_leftLabel = g_stack[g_stateCount][0];
		g_leftLabelType = (byte)g_stack[g_stateCount][1];
		g_centerLabel = g_stack[g_stateCount][2];
		g_centerLabelType = (byte)g_stack[g_stateCount][3];
		g_rightLabel = g_stack[g_stateCount][4];
		g_rightLabelType = (byte)g_stack[g_stateCount][5];
		g_stack[g_stateCount] = null;
		// Only g_cmdRepaint is set here, so the restored labels appear at the next render that
		// cmdRepaint allows.
		g_cmdRepaint = true;
	}

	/**
	 * Requests a redraw of the soft key bar; render clears it only after drawing the labels.
	 */
	private static boolean g_cmdRepaint;

	public static void addRegion(GameEngine o, short layer, short anchor)
	{
		// The list holds at most 50 regions; when it is full the new rectangle is dropped and
		// cmdRepaint is not set.
		if (clipX[0] >= 0x32)
			return;
		boolean absorbed = false;
		int extraTop = 0;
		int newRegionLeft = 0;
		int newRegionBottom = 0;
		int newRegionRight = 0;
		int newRegionTop = 0;
		int extraLeft = 0;
		int extraRight = 0;
		short extraBottom = 0;
		// The count is captured before the loop, so pieces appended during this call are not
		// compared again.
		short regionId = clipX[0];
		for (int i = 0; i < regionId; i++)
		{
			int idx = 1 + i*6;
			short regionLeft = clipX[idx];
			short regionTop = clipX[idx+1];
			short regionRight = clipX[idx+2];
			short regionBottom = clipX[idx+3];
			// duplicate found: update layer and anchor only
			if (regionLeft == o.left && regionTop == o.top && regionRight == o.right && regionBottom == o.bottom)
			{
				if (clipX[idx+4] < layer)
					clipX[idx+4] = layer;
				if (clipX[idx+5] < anchor)
					clipX[idx+5] = anchor;
				return;
			}
			boolean stackPushed = false;
			boolean appendedExtra = false;
			// check if new region intersects existing
			if (o.intersects(regionLeft, regionTop, regionRight, regionBottom))
			{
				if (o.left < regionLeft)
				{
					if (o.top < regionTop)
					{
						if (o.bottom < regionBottom)
						{
							if (o.right < regionRight)
							{
								stackPushed = true;
								appendedExtra = true;
								newRegionLeft = o.right;
								newRegionTop = regionTop;
								newRegionRight = regionRight;
								newRegionBottom = o.bottom;
								extraLeft = regionLeft;
								extraRight = regionRight;
								extraBottom = regionBottom;
								extraTop = o.bottom;
							}
							else
							{
								stackPushed = true;
								newRegionLeft = regionLeft;
								newRegionTop = o.bottom;
								newRegionRight = regionRight;
								newRegionBottom = regionBottom;
							}
						}
						else if (o.right < regionRight)
						{
							stackPushed = true;
							newRegionLeft = o.right;
							newRegionTop = regionTop;
							newRegionRight = regionRight;
							newRegionBottom = regionBottom;
						}
						else
						{
							// o covers the entry on every side, so the entry is replaced by o and
							// o is not appended again; e.g. entry (10,10,20,20) and o (0,0,30,30)
							// leave a single entry (0,0,30,30).
							stackPushed = true;
							absorbed = true;
							newRegionLeft = o.left;
							newRegionTop = o.top;
							newRegionRight = o.right;
							newRegionBottom = o.bottom;
						}
					}
					else if (o.bottom < regionBottom)
					{
						if (o.right < regionRight)
						{
							// o is replaced by its strip to the left of the entry, and later
							// entries are compared against this clipped rectangle.
							o = new GameEngine(o.left, o.top, regionLeft, o.bottom);
						}
						else
						{
							stackPushed = true;
							appendedExtra = true;
							newRegionLeft = regionLeft;
							newRegionTop = regionTop;
							newRegionRight = regionRight;
							newRegionBottom = o.top;
							extraLeft = regionLeft;
							extraRight = regionRight;
							extraBottom = regionBottom;
							extraTop = o.bottom;
						}
					}
					else if (o.right < regionRight)
					{
						stackPushed = true;
						appendedExtra = true;
						newRegionLeft = regionLeft;
						newRegionTop = regionTop;
						newRegionRight = regionRight;
						newRegionBottom = o.top;
						extraLeft = o.right;
						extraRight = regionRight;
						extraBottom = regionBottom;
						extraTop = o.top;
					}
					else
					{
						stackPushed = true;
						newRegionLeft = regionLeft;
						newRegionTop = regionTop;
						newRegionRight = regionRight;
						newRegionBottom = o.top;
					}
				}
				else if (o.top < regionTop)
				{
					if (o.bottom < regionBottom)
					{
						if (o.right < regionRight)
						{
							o = new GameEngine(o.left, o.top, o.right, regionTop);
						}
						else
						{
							stackPushed = true;
							appendedExtra = true;
							newRegionLeft = regionLeft;
							newRegionTop = regionTop;
							newRegionRight = o.left;
							newRegionBottom = o.bottom;
							extraLeft = regionLeft;
							extraRight = regionRight;
							extraBottom = regionBottom;
							extraTop = o.bottom;
						}
					}
					else if (o.right < regionRight)
					{
						stackPushed = true;
						appendedExtra = true;
						newRegionLeft = regionLeft;
						newRegionTop = regionTop;
						newRegionRight = o.left;
						newRegionBottom = regionBottom;
						extraLeft = o.right;
						extraRight = regionRight;
						extraBottom = regionBottom;
						extraTop = regionTop;
					}
					else
					{
						stackPushed = true;
						newRegionLeft = regionLeft;
						newRegionTop = regionTop;
						newRegionRight = o.left;
						newRegionBottom = regionBottom;
					}
				}
				else if (o.bottom < regionBottom)
				{
					// o lies inside the entry, so its area is already covered: nothing is recorded
					// and cmdRepaint is not set.
					if (o.right < regionRight)
						return;
					o = new GameEngine(regionRight, o.top, o.right, o.bottom);
				}
				else if (o.right < regionRight)
				{
					o = new GameEngine(o.left, regionBottom, o.right, o.bottom);
				}
				else
				{
					stackPushed = true;
					appendedExtra = true;
					newRegionLeft = regionLeft;
					newRegionTop = regionTop;
					newRegionRight = regionRight;
					newRegionBottom = o.top;
					extraLeft = regionLeft;
					extraRight = o.left;
					extraBottom = regionBottom;
					extraTop = o.top;
				}
				// update existing region if new area is non-degenerate
				if (stackPushed && (newRegionLeft != newRegionRight && newRegionTop != newRegionBottom))
				{
					clipX[idx] = (short)newRegionLeft;
					clipX[idx+1] = (short)newRegionTop;
					clipX[idx+2] = (short)newRegionRight;
					clipX[idx+3] = (short)newRegionBottom;
					// Layer and anchor keep the larger of the old and new values, as in the
					// duplicate case.
					if (clipX[idx+4] < layer)
						clipX[idx+4] = layer;
					if (clipX[idx+5] < anchor)
						clipX[idx+5] = anchor;
				}
				// append new region if space available
				if (appendedExtra && ((extraLeft != extraRight && extraTop != extraBottom) && (clipX[0]+1 < 0x32)))
				{
					// The check clipX[0]+1 < 0x32 leaves one entry free for appending o
					// afterwards; the split piece inherits the trimmed entry's layer and anchor.
					int newIdx = clipX[0] * 6 + 1;
					clipX[newIdx] = (short)extraLeft;
					clipX[newIdx+1] = (short)extraTop;
					clipX[newIdx+2] = (short)extraRight;
					clipX[newIdx+3] = (short)extraBottom;
					clipX[newIdx+4] = clipX[idx+4];
					clipX[newIdx+5] = clipX[idx+5];
					clipX[0]++;
				}
			}
		}
		// append the region unless an existing region took it over
		if (!absorbed && clipX[0] < 0x32)
		{
			int newIdx = clipX[0] * 6 + 1;
			clipX[newIdx] = (short)o.left;
			clipX[newIdx+1] = (short)o.top;
			clipX[newIdx+2] = (short)o.right;
			clipX[newIdx+3] = (short)o.bottom;
			clipX[newIdx+4] = layer;
			clipX[newIdx+5] = anchor;
			clipX[0]++;
		}
		cmdRepaint = true;
	}

	// checks if region intersects with dirty region
	private static boolean isInRegion(InputWidget o, int idx)
	{
		// Region idx starts at clipX[1 + idx*6]; e.g. region 2 starts at clipX[13].
		int lIdx = 1 + (idx*6);
		return o.bounds.intersects(clipX[lIdx], clipX[lIdx+1], clipX[lIdx+2], clipX[lIdx+3]);
	}

	private static GameEngine regionAt(int idx)
	{
		int lIdx = 1 + (idx*6);
		return new GameEngine(clipX[lIdx], clipX[lIdx+1], clipX[lIdx+2], clipX[lIdx+3]);
	}

	public final synchronized void tick()
	{
		// Key ids 17, 16 and 18 are paired with the right, left and center label types before any
		// events are dispatched.
		GameEngine.setSoftKeyEvent(17, g_rightLabelType);
		GameEngine.setSoftKeyEvent(16, g_leftLabelType);
		GameEngine.setSoftKeyEvent(18, g_centerLabelType);
		byte idx;
		while ((idx = (byte)GameEngine.nextEvent()) != -1)
		{
			// All bound widgets are copied into an array before any handleKey call, so a handler
			// that changes bindings does not change which widgets receive the current event.
			InputWidget[] widgets = new InputWidget[GameEngine.bindingCounts[idx]];
			for (int i = 0; i < GameEngine.bindingCounts[idx]; i++)
				widgets[i] = GameEngine.boundWidget(idx, i);
			for (int i = 0; i < widgets.length; i++)
				if (widgets[i] != null)
					widgets[i].handleKey(idx);
		}
	}

	/**
	 * After a fixed 20 ms sleep, yields until maxMs have passed since g_blockTimer; e.g. with the
	 * timer set 50 ms before the call and maxMs 100, it yields for about 30 ms more. The loop is
	 * skipped when g_blockTimer is not in the past.
	 */
	public static void waitFrame(long maxMs)
	{
		// grant application some running time first
		try { Thread.sleep(20L); }
		catch ( Exception e ) {}
		// busy wait until maxMs have passed since g_blockTimer
		while (System.currentTimeMillis()-g_blockTimer > 0 && System.currentTimeMillis()-g_blockTimer < maxMs)
		{ 
			Thread.yield();
		}
	}

	public static void setSoftKeys(int leftLabel, byte leftLabelType, int rightLabel, byte rightLabelType)
	{
		// The center label type copies the left type, while setLabels clears the center label id.
		setLabels(leftLabel, leftLabelType, -1, leftLabelType, rightLabel, rightLabelType);
	}

	public static void setPaused(boolean state)
	{
		// While paused, keyPressed ignores every key and the soft key labels are hidden.
		paused = state;
		setShowLabels(!state);
	}

	protected final void render(Graphics g)
	{
		// Drawing goes to the canvas's own graphics from getGraphics, not to the g argument.
		final Graphics lowerGraph = getGraphics();
		if (!cmdRepaint)
			return;
		cmdRepaint = false;
		if (activeOverlayId == 9999 && overlayCount > 0)
			// overlays below all layers
			for (int idx = 0; idx < overlayCount; idx++)
				if (!overlayObjects[idx].dirty)
				{
					// clip region repaint
					for (int r = 0; r < clipX[0]; r++)
						if (isInRegion(overlayObjects[idx], r))
							overlayObjects[idx].paint(lowerGraph, regionAt(r));
				}
				else
				{
					// full repaint
					overlayObjects[idx].paint(lowerGraph, overlayObjects[idx].bounds);
					overlayObjects[idx].dirty = false;
				}
		for (int l = 0; l < GameEngine.layerCount; l++)
		{
			// Only visible layers are painted, but the overlays tied to a layer below are still
			// drawn when that layer is hidden.
			if (GameEngine.isLayerVisible(l))
			{
				// iterate through the layer depths
				for (int depth = layerMaxSlots[l]-1; depth >= 0; depth--)
				{	
					// paint all that have a matching depth
					for (int jdx = 0; jdx < layerMaxSlots[l]; jdx++)
					{
						// The outer loop runs depth from layerMaxSlots-1 down to 0 and paints
						// objects whose anchor equals it, so higher anchors are painted first and
						// end up underneath; an object whose anchor lies outside that range is not
						// painted.
						if (layerObjects[l][jdx] == null || layerObjects[l][jdx].anchor != depth)
							continue;
						// A clean object is painted once for each dirty region it touches, clipped
						// to that region; a dirty object paints its full bounds once and is marked
						// clean.
						if (!layerObjects[l][jdx].dirty)
						{
							// clip region repaint
							for (int id = 0; id < clipX[0]; id++)
								if (isInRegion(layerObjects[l][jdx], id))
									layerObjects[l][jdx].paint(lowerGraph, regionAt(id));
						}
						else
						{
							// full repaint
							layerObjects[l][jdx].paint(lowerGraph, layerObjects[l][jdx].bounds);
							layerObjects[l][jdx].dirty = false;
						}
					}
				}
			}
			// overlays placed on top of this layer
			if (activeOverlayId != l)
				continue;
			for (int i = 0; i < overlayCount; i++)
			{
				if (!overlayObjects[i].dirty)
				{
					for (int idx = 0; idx < clipX[0]; idx++)
						if (isInRegion(overlayObjects[i], idx))
							overlayObjects[i].paint(lowerGraph, regionAt(idx));
					continue;
				}
				overlayObjects[i].paint(lowerGraph, overlayObjects[i].bounds);
				overlayObjects[i].dirty = false;
			}

		}
		if (activeOverlayId == -1 && overlayCount > 0)
			// overlays above all layers
			for (int idx = 0; idx < overlayCount; idx++)
				if (!overlayObjects[idx].dirty)
				{
					// clip region repaint
					for (int r = 0; r < clipX[0]; r++)
						if (isInRegion(overlayObjects[idx], r))
							overlayObjects[idx].paint(lowerGraph, regionAt(r));
				}
				else
				{
					// full repaint
					overlayObjects[idx].paint(lowerGraph, overlayObjects[idx].bounds);
					overlayObjects[idx].dirty = false;
				}

		// The bar occupies y 194 to 203 across 176 pixels and is skipped for worlds 1 and 8.
		if (g_cmdRepaint && CMIDlet.worker.g_worldID != 1 && CMIDlet.worker.g_worldID != 8)
		{
			Graphics g2 = lowerGraph;
			if (GameEngine.showStartPrompt)
			{
				g2.setClip(0, 194, 176, 10);
				g2.setColor(GameEngine.colorRed);
				g2.fillRect(0, 194, 176, 10);
				byte[] ap = GameEngine.idToBytes(33);
				int len = GameEngine.textWidth(ap, 1);
				// Centers the prompt text; e.g. a width of 76 gives an x offset of (176 - 76) / 2
				// = 50.
				int offset = (176 - len) / 2;
				GameEngine.drawText(ap, offset, 194, g2, 1);
			}
			// When both the prompt and the labels are drawn, the labels fill the same strip over
			// the prompt; world 24 gets the prompt but no labels.
			if (CMIDlet.worker.g_worldID != 24 && showLabels)
			{
				lowerGraph.setClip(0, 194, 176, 10);
				lowerGraph.setColor(GameEngine.colorRed);
				lowerGraph.fillRect(0, 194, 176, 10);
				if (g_leftLabel >= 0)
				{
					byte[] soft = GameEngine.idToBytes(g_leftLabel);
					GameEngine.drawText(soft, 2, 194, lowerGraph, labelFont);
				}
				if (g_rightLabel >= 0)
				{
					byte[] soft = GameEngine.idToBytes(g_rightLabel);
					// The right label is right-aligned to x 174; e.g. a width of 40 starts it at x
					// 134.
					GameEngine.drawText(soft, 174-GameEngine.textWidth(soft, labelFont), 194, lowerGraph, labelFont);
				}
				// Cleared only here, so while labels are hidden or the world is 24 the bar is
				// redrawn on every render.
				g_cmdRepaint = false;
			}
		}
		// The dirty regions are used up by each render that passes the cmdRepaint check.
		clipX[0] = 0;
		cmdRepaint = false;
	}

	public static void markAllDirty()
	{
		// Each slot below layerMaxSlots is dereferenced, so those slots are expected to hold
		// objects.
		for (int slot = 0; slot < GameEngine.layerCount; slot++)
			for (int idx = 0; idx < layerMaxSlots[slot]; idx++)
				layerObjects[slot][idx].dirty = true;
		for (int idx = 0; idx < overlayCount; idx++)
			overlayObjects[idx].dirty = true;
		cmdRepaint = true;

		g_cmdRepaint = true;
	}

	private static long pauseTime;

	protected final synchronized void hideNotify()
	{
		hidden = true;
		if (GameEngine.pendingMusic != -1)
		{
			int music = -1;
			int loop = 1;
			// Music with loop value -1 is remembered with its id and loop value after stopping;
			// any other music is stopped and currentMusic becomes -1 with loop 1.
			if (GameEngine.currentMusicLoop == -1)
			{
				music = GameEngine.pendingMusic;
				loop = GameEngine.currentMusicLoop;
			}
			GameEngine.stopMusic();
			GameEngine.currentMusic = music;
			GameEngine.currentMusicLoop = loop;
		}
		pauseTime = System.currentTimeMillis();
		// Bitmask of pressed keys, restored in showNotify for bits 0 to 19.
		savedKeys = GameEngine.pressedMask();
		GameEngine.setHiddenState(-1000);
	}

	protected final synchronized void showNotify()
	{
		// avoid repaint on first show
		if (firstShow)
		{
			hidden = false;
			firstShow = false;
			return;
		}
		if (pauseTime != 0)
			pauseTime = System.currentTimeMillis() - pauseTime;
		if (pauseTime > 0)
			// time spent hidden
			GameEngine.hiddenTime = pauseTime;
		pauseTime = 0;
		// mark all as dirty to repaint fully
		markAllDirty();

		// pause once after an interruption and notify the game
		if (CMIDlet.worker.pausesOnInterruption() && !GameEngine.isTransitioning() && !GameEngine.pausedByInterruption)
		{
			setPaused(true);
			// While this flag stays set, later show events do not pause again.
			GameEngine.pausedByInterruption = true;
			GameEngine.postKey(67);
		}
		// restore the key state saved in hideNotify
		for (int _slot = 0; _slot < 20; _slot++)
		{
			if ((savedKeys & (1 << _slot)) == 0)
				continue;
			// Each set bit presses that key again; e.g. savedKeys 0b101 calls setPressed(0) and
			// setPressed(2).
			GameEngine.setPressed(_slot);
		}
		savedKeys = 0;
		hidden = false;
		markAllDirty();
		cmdRepaint = true;
	}

	private static int savedKeys;
	/**
	 * Once a key passes the checks in keyPressed, further keys are ignored until this is set back
	 * to false.
	 */
	static boolean g_keyInteract = false;
	static boolean showLabels = true;
	public static void setShowLabels(boolean state)
	{
		showLabels = state;
		g_cmdRepaint = true;
	}
	protected final void keyPressed(int key)
	{
		if (paused || g_keyInteract)
			return;
		// Key codes listed in GameEngine.ignoredKeyCodes are ignored.
		for (int idx = 0; idx < GameEngine.ignoredKeyCodes.length; idx++)
			if (key == GameEngine.ignoredKeyCodes[idx])
				return;
		// Key codes 48 to 57 are the characters '0' to '9' and map through this table to ids 0 to
		// 9.
		int[] digits = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		int code;
		// map the device key code to a game key id
		mapping:
		switch (key)
		{
			// The codes come in pairs with the same id: -1 and 1 give 12, -2 and 2 give 14, -5 and
			// 5 give 15, -6 and 6 give 13, and so on.
			case -22:
				code = 17;
				break;
			case -21:
				code = 16;
				break;
			case -20:
				code = 18;
				break;
			case -9:
				code = 20;
				break;
			case -8:
				code = 19;
				break;
			case -6:
				code = 13;
				break;
			case -5:
				code = 15;
				break;
			case -2:
				code = 14;
				break;
			case -1:
				code = 12;
				break;
			case 1:
				code = 12;
				break;
			case 2:
				code = 14;
				break;
			case 5:
				code = 15;
				break;
			case 6:
				code = 13;
				break;
			case 8:
				code = 19;
				break;
			case 20:
				code = 18;
				break;
			case 21:
				code = 16;
				break;
			case 22:
				code = 17;
				break;
			case 35:
				code = 11;
				break;
			case 42:
				code = 10;
				break;
			default:
				// With numpadNavigation on, '2', '4', '5', '6' and '8' give the same ids as codes
				// 1, 2, 20, 5 and 6; e.g. '5' gives 18, while with it off '5' gives 5.
				if (numpadNavigation)
				{
					switch (key)
					{
						case 50:
							code = 12;
							break mapping;
						case 52:
							code = 14;
							break mapping;
						case 53:
							code = 18;
							break mapping;
						case 54:
							code = 15;
							break mapping;
						case 56:
							code = 13;
							break mapping;
						default:
							break;
					}
				}
				// Any other code becomes -1.
				code = key >= 48 && key <= 57 ? digits[key - 48] : -1;
				break;
		}
		// -1 is posted as well for unmapped keys, but only mapped keys get the extra event 44, and
		// only key 42 (id 10) can request going back.
		GameEngine.postKey(code);
		if (code != -1)
		{
			GameEngine.postKey(44);
			if (key == 42 && CMIDlet.worker.canGoBack())
			{
				CMIDlet.worker.requestBack();
			}
		}
		// Set after every key that passes the early checks, unmapped ones included.
		g_keyInteract = true;
	}

	protected final void keyRepeated(int key)
	{
	}

	protected final void keyReleased(int key)
	{
	}

}

/*
 * Draws a list of ListItems on a Canvas, with the highlighted position in selected, the first
 * drawn row in top, and the marked items in their own Vector. Key presses move the highlight or
 * toggle a mark. paint then moves top so the highlight is on screen, so scrolling takes effect
 * only on a repaint. The methods that change items, and the key and paint handlers, are
 * synchronized on the canvas, so an item added from a loading thread never appears half-way
 * through a paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrolling list of ListItems with a highlight, optional marks (FIRE toggles them) and a busy
 * notice. Items may be added from another thread.
 */
public class MessageListCanvas extends Canvas {

	private Display display;

	private boolean markEnabled;

	/**
	 * Must be at least 1, because paint divides by the item height it gives.
	 */
	private int linesPerItem;

	private Vector items = new Vector();

	/**
	 * Holds the item objects themselves, so a mark stays with its item when earlier items are
	 * removed.
	 */
	private Vector marked = new Vector();

	/**
	 * Index into items; it stays 0 on an empty list.
	 */
	private int selected = 0;

	/**
	 * Index of the first item drawn; only paint and reset change it.
	 */
	private int top = 0;

	private boolean busy = false;

	/**
	 * @param markEnabled 1 when items can be marked, 0 when not
	 * @param linesPerItem how many text lines each item takes
	 */
	public MessageListCanvas(Display display, int markEnabled, int linesPerItem) {
		this.display = display;
		// Any value other than 1 turns marking off.
		this.markEnabled = markEnabled == 1;
		this.linesPerItem = linesPerItem;
	}

	public synchronized void addItem(ListItem item) {
		items.addElement(item);
		repaint();
	}

	public synchronized void removeItem(int index) {
		// The mark is dropped before the item, so marked keeps no item that is gone. With three
		// items and selected at 2, removing index 2 moves the highlight to 1. Removing the last
		// item leaves it at 0.
		marked.removeElement(items.elementAt(index));
		items.removeElementAt(index);
		if (selected >= items.size()) {
			selected = Math.max(0, items.size() - 1);
		}
		repaint();
	}

	public synchronized void reset() {
		items.removeAllElements();
		marked.removeAllElements();
		selected = 0;
		top = 0;
		repaint();
	}

	public int getCount() {
		return items.size();
	}

	public int getItemId(int index) {
		return ((ListItem) items.elementAt(index)).getId();
	}

	/** The position of the highlighted item. */
	public int getSelected() {
		return selected;
	}

	public boolean isMarked(int index) {
		return marked.contains(items.elementAt(index));
	}

	public void clearMarks() {
		marked.removeAllElements();
		repaint();
	}

	public void setMarkEnabled(boolean markEnabled) {
		this.markEnabled = markEnabled;
		repaint();
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
		repaint();
	}

	protected synchronized void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		if (action == UP && selected > 0) {
			selected--;
		} else if (action == DOWN && selected < items.size() - 1) {
			selected++;
		} else if (action == FIRE && markEnabled && selected < items.size()) {
			Object item = items.elementAt(selected);
			// removeElement reports whether the item was marked, so one call both unmarks it and
			// decides whether to mark it. The size check keeps FIRE from acting on an empty list.
			if (!marked.removeElement(item)) {
				marked.addElement(item);
			}
		}
		repaint();
	}

	protected synchronized void paint(Graphics g) {
		Font font = Font.getDefaultFont();
		int lineHeight = font.getHeight();
		int itemHeight = lineHeight * linesPerItem;
		int width = getWidth();
		int height = getHeight();
		// the title takes the first row
		int titleHeight = getTitle() == null ? 0 : lineHeight + 1;
		// At least one row counts as visible, even on a very short screen. Example: a 15-pixel
		// line, two lines per item, a 200-pixel height and a title give (200 - 16) / 30 = 6 rows.
		// If selected is 8 and top is 0, top becomes 3 and rows 3 to 8 show.
		int visible = Math.max(1, (height - titleHeight) / itemHeight);
		if (selected < top) {
			top = selected;
		} else if (selected >= top + visible) {
			top = selected - visible + 1;
		}
		g.setFont(font);
		g.setColor(display.getColor(Display.COLOR_BACKGROUND));
		g.fillRect(0, 0, width, height);
		g.setColor(display.getColor(Display.COLOR_FOREGROUND));
		if (titleHeight > 0) {
			g.drawString(getTitle(), 2, 0, Graphics.TOP | Graphics.LEFT);
			g.drawLine(0, lineHeight, width, lineHeight);
		}
		// With marks on, the text starts to the right of the check box, which is one line high.
		int x = markEnabled ? lineHeight + 2 : 2;
		for (int i = top, y = titleHeight; i < items.size() && y < height; i++, y += itemHeight) {
			boolean highlighted = i == selected;
			g.setColor(display.getColor(highlighted ? Display.COLOR_HIGHLIGHTED_BACKGROUND
					: Display.COLOR_BACKGROUND));
			g.fillRect(0, y, width, itemHeight);
			g.setColor(display.getColor(highlighted ? Display.COLOR_HIGHLIGHTED_FOREGROUND
					: Display.COLOR_FOREGROUND));
			if (markEnabled) {
				// An empty square, inset 2 pixels, is drawn for every item. A filled square, inset
				// 2 pixels further and 3 pixels smaller, shows a mark.
				g.drawRect(2, y + 2, lineHeight - 5, lineHeight - 5);
				if (isMarked(i)) {
					g.fillRect(4, y + 4, lineHeight - 8, lineHeight - 8);
				}
			}
			g.drawString(((ListItem) items.elementAt(i)).getLabel(), x, y,
					Graphics.TOP | Graphics.LEFT);
		}
		if (busy) {
			String notice = "Loading...";
			int boxWidth = font.stringWidth(notice) + 8;
			int boxX = (width - boxWidth) / 2;
			// The box is lineHeight + 8 tall with the text 4 pixels inside, so starting 4 pixels
			// above the centred text line centres the box.
			int boxY = (height - lineHeight) / 2 - 4;
			g.setColor(display.getColor(Display.COLOR_BACKGROUND));
			g.fillRect(boxX, boxY, boxWidth, lineHeight + 8);
			g.setColor(display.getColor(Display.COLOR_BORDER));
			g.drawRect(boxX, boxY, boxWidth, lineHeight + 8);
			g.setColor(display.getColor(Display.COLOR_FOREGROUND));
			g.drawString(notice, boxX + 4, boxY + 4, Graphics.TOP | Graphics.LEFT);
		}
	}
}

import javax.microedition.lcdui.Graphics;

public final class CounterBar extends Widget {
  public int style;
  public int maxItems;
  public int itemWidth;
  public byte[] text;
  public int visibleItems = 0;
  public int stepCount = 0;
  public int stepLimit;
  public int halfLimit;
  public int lastDatatype = -1;
  
  /**
   * Width and height come from the text size, and the bar is centered across 240 pixels.
   */
  public CounterBar(short y, int style, int textId, byte font, byte layer) {
    super(new Rect(0, y, 0, y));
    
    this.style = style;
    this.layer = layer;
    this.text = Resources.getAuxChunk(textId);
    
    maxItems = text.length;
    // Datatype 4 may reveal at most halfLimit items and 3 at most stepLimit; with 11 items these
    // are 4 and 4.
    halfLimit = (maxItems - 3) / 2;
    stepLimit = maxItems - halfLimit - 3;
    
    bounds.setSize(FontMetrics.measureText(text, font), FontMetrics.getFontHeight(font));
    bounds.translate((240 - bounds.getWidth()) >> 1, 0);
  }
  
  public final void step(int datatype, int loaded) {
    
    int max = 1;
    // Switching datatype restarts that datatype's step count, while visibleItems keeps adding up.
    if (lastDatatype != datatype) {
      lastDatatype = datatype;
      stepCount = 0;
    }
    
    switch (datatype) {
    case 4:
      max = halfLimit;
      break;
    case 3:
      max = stepLimit;
      break;
    }
    
    // One item is revealed only while the datatype's share, loaded * max / total, is still above the
    // steps taken.
    if ((stepCount < max) && (loaded * max / Resources.getLimit(datatype)) > stepCount) {
      visibleItems++;
      stepCount++;
    }
    
    dirty = true;
  }
  
  public final void onEvent(byte event) {
    dirty = true;
  }
  
  public final void paint(Graphics g, Rect clip) {
    if (clip == null) {
      g.setClip(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
    } else {
      g.setClip(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
      g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
    }
    
    if (style == 1) {
      // Style 1 draws bars mirrored to each side of the center, with i >> 1 so that each pair
      // shares a spacing.
      int startX = bounds.left + (bounds.getWidth() >> 1) - 3;
      
      for (int i = 0; i < visibleItems; i++) {
        g.fillRect(startX + (i >> 1) * (itemWidth + 3), bounds.top + 3,
            itemWidth, bounds.getHeight() - 6);
        g.fillRect(startX - (i >> 1) * (itemWidth + 3), bounds.top + 3,
            itemWidth, bounds.getHeight() - 6);
      }
      
      return;
    }
    
    if (style == 0) {
      FontMetrics.drawText(ByteArrays.copyOfRange(text, 0, visibleItems), bounds.left, bounds.top, g, 7);
    }
  }
  
  public final String toString() {
    return "adr: " + hashCode() + "; type: " + getClass() + "; maxItems: " + maxItems + "; bounds: " + bounds;
  }
}

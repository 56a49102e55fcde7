/*
 * Simulates and draws a burst of particles that fly out from the center of the bounds, slow down,
 * shrink and die. onEvent advances the simulation by one frame, spawning particles into dead slots
 * while spawnPending is set, and marks the widget dirty. paint reads the same per-particle arrays
 * and draws each live particle as a pulsing plus or diagonal X over a single pixel, colored from
 * palette. init must run before either, since it allocates every array and places the center;
 * setColors replaces the palette afterwards. Style 1 rearms itself with a new burst when one burns
 * out, until GameState.burstCount reaches twice AppHost.icon.length.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Particle burst widget. Positions, velocities and sizes are fixed point scaled by 1000, so
 * particleX / 1000 is the pixel offset from the center.
 */
public final class Fireworks extends Widget {
  public int[] particleX, particleY;
  public int[] velocityX, velocityY;
  public int[] phase;
  public int[] size;
  public boolean[] alive;
  public int[] sparkle;
  public int[] palette;
  public int colorIndex;
  /**
   * Sine in steps of 5 degrees, scaled by 1000: 72 entries covering 0 to 355 degrees, so entry 18
   * is sin 90 = 1000.
   */
  public static final short[] sineTable = new short[] { 0, 87, 174, 259, 342, 423,
      500, 574, 643, 707, 766, 819, 866, 906, 940, 966, 985, 996, 1000, 996, 985,
      966, 940, 906, 866, 819, 766, 707, 643, 574, 500, 423, 342, 259, 174, 87, 0,
      -87, -174, -259, -342, -423, -500, -574, -643, -707, -766, -819, -866, -906,
      -940, -966, -985, -996, -1000, -996, -985, -966, -940, -906, -866, -819, -766,
      -707, -643, -574, -500, -423, -342, -259, -174, -87 };
  public int frameStep;
  public int centerX, centerY;
  public int capacity;
  public int burstSpeed;
  public int fadeRate;
  public int wind;
  public int maxSize;
  public int radius;
  
  public boolean finished;
  public boolean spawnPending;
  
  public int count;
  public int elapsed;
  public int paletteSize;
  public int style;
  /**
   * Angles are whole degrees. Negatives are wrapped up by 360, and the result is truncated to the
   * 5-degree step below, so sine(7) reads entry 1 (87) and sine(-90) reads entry 54 (-1000).
   */
  private static final int sine(int a) {
    while (a < 0)
      a += 360;
    return sineTable[(a / 5) % sineTable.length];
  }
  
  /**
   * For a = 0 this is sine(90) = 1000.
   */
  private static final int cosine(int a) {
    return sine(90 - a);
  }
  
  public Fireworks(Rect area) {
    super(area);
    this.mode = 8;
    init(20);
  }
    
  public Fireworks(Rect bounds, int count, int style) {
    super(bounds);
    this.mode = 8;
    
    this.style = style;
    
    init(count);
  }
  
  /**
   * Resets the burst and reallocates every per-particle array at the given size with all particles
   * dead, so it also discards a burst in progress. The default palette ramps from pure red toward
   * yellow by raising green; for example, entry 15 of 30 is 0xFF7F00.
   */
  public final void init(int count) {
    
    // DEFAULTS
    finished = false;
    elapsed = 0;
    frameStep = 180;
    burstSpeed = 5;
    fadeRate = 930;
    capacity = count;
    wind = 0;
    maxSize = 1800;
    colorIndex = 0;
    radius = 15;
    paletteSize = 30;
    
    this.count = count;  
    particleX = new int[count];
    particleY = new int[count];
    velocityX = new int[count];
    velocityY = new int[count];
    this.phase = new int[count];
    this.size = new int[count];
    alive = new boolean[count];
    sparkle = new int[count];
    
    for (int i = 0; i < count; i++) {
      alive[i] = false;
    }
    
    palette = new int[paletteSize];
    for (int i = 0; i < paletteSize; i++) {
      palette[i] = 0xFF0000 + ((255 * i / paletteSize) << 8);
    }
    
    // Only init computes the center, so bounds that move afterwards keep the old center until init
    // runs again.
    centerX = bounds.left + (bounds.getWidth() >> 1);
    centerY = bounds.top + (bounds.getHeight() >> 1);
  }
  

  /**
   * Replaces the palette with a linear ramp from color1 toward color2, interpolating each RGB
   * channel separately. Entry i holds c1 + (c2 - c1) * i / paletteSize, so the last entry stops
   * one step short of color2.
   */
  public final void setColors(int color1, int color2) {
    short r1 = (short) ((color1 & 0xFF0000) >> 16);
    short g1 = (short) ((color1 & 0xFF00) >> 8);
    short b1 = (short) (color1 & 0xFF);
    short r2 = (short) ((color2 & 0xFF0000) >> 16);
    short g2 = (short) ((color2 & 0xFF00) >> 8);
    short b2 = (short) (color2 & 0xFF);
    
    for(int i = 0; i < paletteSize; i++)
        palette[i] = ((r1 + ((r2 - r1) * i / paletteSize)) << 16) |
                     ((g1 + ((g2 - g1) * i / paletteSize)) << 8) |
                      (b1 + ((b2 - b1) * i / paletteSize));
    dirty = true;
    invalidate((byte)30);
    
  }

  public final void paint(Graphics g, Rect clip) {
    
    int w = bounds.getWidth();
    int h = bounds.getHeight();
    
    // Style 1 paints only the top half of the bounds.
    if (style == 1)
      h = bounds.getHeight() >> 1;
    
    if (clip == null) {
      g.setClip(bounds.left, bounds.top, w, h);
    } else {
      g.setClip(bounds.left, bounds.top, w, h);
      g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
    }
    
    if (this.finished) {
      return;
    }
    
    for (int i = 0; i < count; i++) {
      
      if (!alive[i])
        continue;
      
      // Drawn size pulses with time, and each particle's phase sets how fast its sine turns,
      // giving between 0.5 and 2.5 times size[i]. For example, size 1000 at sine 0 gives 1500.
      int sz = (size[i] * (1500 + sine((elapsed * phase[i]) / 1000))) / 1000;
      int x = centerX + particleX[i] / 1000;
      int y = centerY + particleY[i] / 1000;
      
      // Only particles whose drawn size exceeds 1500 get a cross, with a half-length of (sz - 500)
      // / 1000 pixels. sparkle picks a plus shape for 0 and a diagonal X for 1. Every live
      // particle then gets its center pixel.
      if (sz > 1500) {
        int sz2 = sz - 500;
        colorIndex = 40 * sz / 1000;
        colorIndex %= paletteSize;
        g.setColor(palette[colorIndex]);
        int szh = sz2 / 1000;
        if (sparkle[i] == 0) {
          g.fillRect(x - szh, y, szh << 1, 1); // horizontal
          g.fillRect(x, y - szh, 1, szh << 1); // vertical
        } else {
          g.drawLine(x - szh, y - szh, x + szh, y + szh);
          g.drawLine(x + szh, y - szh, x - szh, y + szh);
        }
      }
      // The palette index is 100 * sz wrapped into the palette. sz is always positive here, since
      // the pulse factor is at least 500.
      colorIndex = 100 * sz;
      colorIndex %= paletteSize;
      g.setColor(palette[colorIndex]);
      g.fillRect(x, y, 1, 1);
    }
  }

  /**
   * Does nothing unless FontMetrics.isBitSet(85) holds. finished is set before the loop and
   * cleared by any live or newly spawned particle, so it stays true only once every slot is dead.
   */
  public final void onEvent(byte event) {
    if (!FontMetrics.isBitSet(85))
      return;
    
    elapsed += frameStep;
    
    int created = 0;
    boolean changed = false;
    
    if (finished) {
      spawnPending = false;
      return;
    }
    finished = true;
    
    for (int i = 0; i < count; i++) {
      
      if (created < capacity && !alive[i] && spawnPending) { // revive dead particle
        
        // A new particle starts 15 pixels from the center (radius 15 times a unit vector of 1000)
        // at a random angle. It gets a radial speed of burstSpeed times 0 to 999, a size of 25% to
        // 125% of maxSize and a phase of 0 to 14, and sparkle is 1 for roughly a third of them.
        int angle = (RandomSource.next() & 0xFFFFFF) % 360;
        int radialSpeed = burstSpeed * ((RandomSource.next() & 0xFFFFFF) % 1000 - 0);
        particleX[i] = radius * cosine(angle);
        particleY[i] = radius * sine(angle);
        velocityX[i] = radialSpeed * cosine(angle) / 1000;
        velocityY[i] = radialSpeed * sine(angle) / 1000;
        
        size[i] = (maxSize * (250 + (RandomSource.next() & 0xFFFFFF) % 1000)) / 1000;
        this.phase[i] = (RandomSource.next() & 0xFFFFFF) % 15;
        sparkle[i] = (RandomSource.next() & 0xFFFFFF) % 1500 / 1000;
        alive[i] = true;
        created++;
        finished = false;
        changed = true;
        
      } else if (alive[i]) {
        finished = false;
        
        // Each frame, velocity is damped to 96.9% and added in scaled by frameStep / 1000, and
        // size shrinks by fadeRate / 1000. At the defaults, a particle of size 1800 falls below
        // the 400 cutoff after about 21 frames.
        velocityY[i] += wind;
        velocityX[i] = (velocityX[i] * 969) / 1000;
        velocityY[i] = (velocityY[i] * 969) / 1000;
        particleX[i] += (frameStep * velocityX[i]) / 1000;
        particleY[i] += (frameStep * velocityY[i]) / 1000;
        size[i] = (size[i] * fadeRate) / 1000;
        
        if (size[i] < 400)
          alive[i] = false;
        
        changed = true;
      }
    }
    
    // Any spawn or movement asks for a repaint and consumes spawnPending. When nothing is left,
    // style 1 starts a fresh yellow burst: init clears finished, and spawnPending lets the next
    // event fill the slots.
    if (changed) {
      dirty = true;
      invalidate((byte)30);
      spawnPending = false;
      return;
    } else if (style == 1 && GameState.burstCount < 2 * AppHost.icon.length) {
      GameState.burstCount++;
      init(count);
      setColors(0xFDED67, 0xFDED67);
      spawnPending = true;
    } else {
      spawnPending = false;
    }
  }
}

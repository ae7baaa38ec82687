import javax.microedition.lcdui.Graphics;

/**
 * Doubly linked list of Card nodes that also lays out, animates and paints them. head, tail and
 * size must be kept in step by every edit.
 */
final class ItemList
  implements Screen, Layout, StateTable
{
  int size;
  public Card head;
  public Card tail;
  public Player2 context;
  public int cursor;
  public int mode;
  public boolean done;
  public int phase = -1;
  private long phaseStart;
  private int[][][] cells;
  private static int columns = 4;
  private static int rowSpacing = 50;

  /**
   * Type 0 cards use sprite set 3 with frame rank - 13 + 2, so rank 13 shows frame 2. Every other
   * type uses set 8 with the rank as frame.
   */
  public final void addCell(int rank, int type, int x, int y, int count) { Card nc = new Card();
    nc.rank = rank;
    nc.type = type;
    nc.x = x;
    nc.y = y;
    nc.count = count;

    if (nc.type == 0)
    {
      nc.sprite = Game.cardSprites[3];
      if ((nc.sprite != null) && (nc.face == null))
      {
        nc.face = new AudioPlayer(nc.sprite, nc.x, nc.y);
      }
      nc.face.setSprite(nc.sprite);
      nc.face.play(nc.rank - 13 + 2, -1);
    }
    else
    {
      nc.sprite = Game.cardSprites[8];
      if ((nc.sprite != null) && (nc.face == null))
      {
        nc.face = new AudioPlayer(nc.sprite, nc.x, nc.y);
      }
      nc.face.setSprite(nc.sprite);
      nc.face.play(nc.rank, -1);
    }
    append(nc); }


  /**
   * The new card takes on this list's display mode before it is linked.
   */
  public final void addWithMode(int rank, int type) {
    Card nc = new Card();
    nc.rank = rank;
    nc.type = type;
    nc.setMode(mode);
    append(nc); }


  public final void clear() {
    tail = (head = null);
    size = 0; }


  /**
   * Out-of-range indexes are clamped: a negative index gives head and one at or past size gives
   * tail. Null only when the list is empty.
   */
  public final Card get(int index) {
    if (size == 0) {
      return null;
    }
    if (index <= 0) {
      return head;
    }
    if (index >= size) {
      return tail;
    }
    Card cursor = head;
    while (index > 0) {
      cursor = cursor.next;
      index--;
    }
    return cursor;
  }

  /**
   * Unlinks the card at fromIdx and inserts it at toIdx in the target list. Both indexes are
   * clamped the same way get clamps them, and a missing source card makes this a no-op.
   */
  public static void move(ItemList from, int fromIdx, ItemList to, int toIdx)
  {
    Card node;
    if ((node = from.get(fromIdx)) == null) {
      return;
    }

    if (node.prev == null) {
      if (node.next == null) {
        from.head = (from.tail = null);
      }
      else {
        from.head = node.next;
        node.next.prev = null;
        node.next = null;
      }
    }
    else if (node.next == null) {
      node.prev.next = null;
      from.tail = node.prev;
      node.prev = null;
    }
    else {
      node.prev.next = node.next;
      node.next.prev = node.prev;
      node.prev = null;
      node.next = null;
    }

    from.size -= 1;
    // The moved card is switched to the target list's mode before it is linked in.
    node.setMode(to.mode);

    if (to.size == 0) {
      to.head = (to.tail = node);
    }
    else if (toIdx <= 0) {
      node.next = to.head;
      to.head.prev = node;
      to.head = node;
    }
    else if (toIdx >= to.size) {
      node.prev = to.tail;
      to.tail.next = node;
      to.tail = node;
    }
    else {
      // The walk stops on the node at toIdx - 1, so the card lands exactly at toIdx. For example,
      // toIdx 2 inserts it after the second card.
      Card cursor = to.head;
      while (toIdx > 1) {
        toIdx--;
        cursor = cursor.next;
      }

      Card next = cursor.next;
      node.prev = cursor;
      cursor.next = node;
      node.next = next;
      next.prev = node;
    }

    to.size += 1;

    // Both lists are renumbered because every card after the removal or insertion point has
    // shifted by one.
    from.updateIndices();
    to.updateIndices(); } 
  
  private void append(Card c) {
    if (c == null) {
      return;
    }
    if (head != null)
    {
      c.prev = tail;
      tail.next = c;
      tail = c;
    }
    else
    {
      head = (tail = c);
      c.next = (c.prev = null);
    }

    size += 1;

    // Ranks 15 to 19 get an extra badge overlay, frame 20 of sprite set 8, created only once per
    // card.
    if ((c.rank >= 15) && (c.rank <= 19) && (c.badge == null))
    {
      c.badge = new AudioPlayer();
      c.badge.setSprite(Game.cardSprites[8]);
      c.badge.play(20, -1);
    }
  }

  /**
   * True if any card's rank matches under isMatch. When checkCount is set, the card's count must
   * also be positive. minCount is not read.
   */
  public final boolean hasMatch(int rank, int minCount, boolean checkCount)
  {
    if (size < 0) {
      return false;
    }
    Card node = get(0);
    cursor = 0;
    while (node != null) {
      if (checkCount) {
        if ((isMatch(node.rank, rank)) && (node.count > 0)) {
          return true;
        }
      }
      else if (isMatch(node.rank, rank)) {
        return true;
      }
      cursor += 1;
      node = node.next;
    }

    node = head;
    cursor = 0;
    while ((node != null) && (cursor < 0)) {
      if (checkCount) {
        if ((isMatch(node.rank, rank)) && (node.count > 0)) {
          return true;
        }
      }
      else if (isMatch(node.rank, rank)) {
        return true;
      }
      cursor += 1;
      node = node.next;
    }

    return false;
  }

  /**
   * Same search as hasMatch, but compares card type instead of rank.
   */
  public final boolean hasType(int soundBase, int minCount, boolean useMem)
  {
    if (size < 0) {
      return false;
    }
    Card node = get(0);
    cursor = 0;
    while (node != null) {
      if (useMem) {
        if ((node.type == soundBase) && (node.count > 0)) {
          return true;
        }
      }
      else if (node.type == soundBase) {
        return true;
      }
      cursor += 1;
      node = node.next;
    }

    node = head;
    cursor = 0;
    while ((node != null) && (cursor < 0)) {
      if (useMem) {
        if ((node.type == soundBase) && (node.count > 0)) {
          return true;
        }
      }
      else if (node.type == soundBase) {
        return true;
      }
      cursor += 1;
      node = node.next;
    }

    return false;
  }

  /**
   * cursor is left at the index of the matching card. When no match is found it is left at the
   * point where the search stopped.
   */
  public final boolean isBlocked(int rank, int type) {
    Card candidate = head;
    cursor = -1;
    while (candidate != null) {
      cursor += 1;
      if ((isMatch(candidate.rank, rank)) && ((candidate.type == type) || (rank == 13) || (rank == 14)))
        return true;
      // the list is sorted by type, then by rank (ranks from 15 up fold back onto 1..)
      if ((candidate.type > type) || ((candidate.type == type) && ((candidate.rank < 15 ? candidate.rank : candidate.rank + 1 - 15) > rank))) {
        return false;
      }
      candidate = candidate.next;
    }
    cursor += 1;
    return false;
  }

  public final void updateIndices()
  {
    Card c = head;
    int i = 0;
    while (c != null)
    {
      c.index = i;
      c = c.next;
      i++;
    }
  }

  /**
   * Phase state machine. Phase 0 lays out the grid, 1 waits for the last card to stop moving, 2
   * waits for the first card's animation, and the final branch ends after 3 seconds. Returns true
   * when the sequence is over.
   */
  public final boolean update() {
    if (phase == 0)
    {
      // More than 16 cards switch to a denser 9-column grid with 22-pixel spacing.
      if (size > 16) {
        columns = 9;
        rowSpacing = 22;
      }
      else {
        columns = 4;
        rowSpacing = 50;
      }

      Game.sounds[Game.soundIndex].start(3);

      // Row count is rounded up and the last row holds the remainder. For example, 10 cards in 4
      // columns give 3 rows, with 2 cards in the last row.
      cells = new int[size / (columns) + (size % (columns) > 0 ? 1 : 0)][][];

      for (int r = 0; r < cells.length; r++) {
        if (r == cells.length - 1) {
          cells[r] = new int[size % (columns) == 0 ? (columns) : size % (columns)][2];
        }
        else {
          cells[r] = new int[(columns)][2];
        }
      }

      int rowGap = cells.length <= 2 ? 80 : 70;
      // The grid is centred vertically. With 3 rows of 70, startY = (320 - 210) / 2 = 55.
      int startY = (Screen.screenHeight - cells.length * rowGap) / 2;

      for (int row = 0; row < cells.length; row++) {
        int rowWidth = (cells[row].length - 1) * rowSpacing + Card.size;
        int startX = (Screen.screenWidth - rowWidth) / 2;
        for (int col = 0; col < cells[row].length; col++) {
          cells[row][col][0] = startX;
          cells[row][col][1] = startY;
          startX += rowSpacing;
        }
        startY += rowGap;
      }

      Card cursor = head;
      int rx = 0;
      int ry = 0;
      while (cursor != null) {
        cursor.depth = 0;
        cursor.place(cells[rx][ry][0], cells[rx][ry][1], mode);
        ry++;
        if (ry >= (columns)) {
          rx++;
          ry = 0;
        }
        cursor = cursor.next;
      }
      phase = 1;
    }
    else if (phase == 1) {
      Card last = tail;
      // Only the tail is checked, as the last card placed is taken to finish moving last.
      if (!last.moving) {
        if (mode == 0)
        {
          phaseStart = System.currentTimeMillis();
          phase = 3;
        }
        else {
          Card cursor = head;
          while (cursor != null) {
            cursor.reset();
            cursor = cursor.next;
          }
          phase = 2;
        }
      }
    }
    else if (phase == 2) {
      Card first = head;
      AudioPlayer face = first.face;
      if ((face.frame == first.delay) && (head.face.isFinished())) {
        phaseStart = System.currentTimeMillis();
        phase = 3;
      }
    }
    else if (Game.paused) {
      if (Game.hasItem(11)) {
        Game.action(0, 26, false);
        return true;
      }
      if (Game.hasItem(5)) {
        Game.action(0, 26, false);
        return true; }
    }
    else if (System.currentTimeMillis() - phaseStart > 3000L)
    {
      return true;
    }
    return false;
  }

  /**
   * Re-attaches every card to this list and snaps it to its target position, clearing highlight
   * and motion.
   */
  public final void reset()
  {
    done = false;
    phase = -1;

    Card cursor = head;
    while (cursor != null) {
      cursor.attach(this);
      cursor.setMode(mode);
      cursor.moveTo(cursor.targetX, cursor.targetY);
      cursor.highlighted = false;
      cursor.moving = false;
      cursor = cursor.next;
    }
  }

  /**
   * Only the first five cards are stepped.
   */
  public final void animateFirst() {
    Card cursor = head;
    int count = 0;
    while ((cursor != null) && (count < 5))
    {
      cursor.update();
      count++;
      cursor = cursor.next;
    }
  }

  public final void paint()
  {
    Card c = head;
    int startX;
    if ((mode == 0) || (mode == 6)) {
      int rowWidth;
      // The hand overlaps more tightly beyond 3 cards: 4 pixels per extra card. For example, 5
      // cards, not paused, give 36 + Card.size + 8.
      if (size > 3) {
        if ((Game.paused) || (Game.fastMode)) {
          rowWidth = 24 + Card.size + 4 * (size - 3);
        }
        else {
          rowWidth = 36 + Card.size + 4 * (size - 3);
        }
      }
      else if ((Game.paused) || (Game.fastMode)) {
        rowWidth = 12 * (size - 1) + Card.size;
      }
      else {
        rowWidth = size * 12 + Card.size;
      }

      startX = Screen.screenWidth - rowWidth >> 1;
      // Keeps the right edge of the row at or left of x = 200.
      if (startX + rowWidth > 200) {
        startX = 200 - rowWidth;
      }
    }
    else if (size > 3) {
      int rowWidth = Card.size + (Card.baseSpacing << 1) + Card.extraSpacing * (size - 3);

      if (mode == 2) {
        startX = (Screen.screenWidth + rowWidth >> 1) - Card.size;
      }
      else if (mode == 1) {
        startX = Screen.screenHeight - rowWidth - 20 >> 1;
      }
      else {
        startX = (Screen.screenHeight + rowWidth - 20 >> 1) - Card.size;
      }
    }
    else {
      int rowWidth = Card.size + Card.baseSpacing * (size - 1);

      if (mode == 2) {
        startX = (Screen.screenWidth + rowWidth >> 1) - Card.size;
      }
      else if (mode == 1) {
        startX = Screen.screenHeight - rowWidth - 20 >> 1;
      }
      else {
        startX = (Screen.screenHeight + rowWidth - 20 >> 1) - Card.size;
      }
    }

    while (c != null) {
      if ((phase == -1) && (!c.fixed)) {
        if ((mode == 0) && (context.pickedSlot == c.index)) {
          c.slide(mode, startX, context.pickedSlot);
          c.flip(mode);
        }
        else if (mode == 6) {
          c.slide(mode, startX, context.discardSlot);
          if (context.discardSlot == c.index)
            c.flip(mode);
          else
            c.draw(mode);
        }
        else
        {
          c.slide(mode, startX, context.pickedSlot);

          int remaining = 0;
          int cx = 0;
          int cy = 0;
          int layer = 0;
          int height = 0;

          int width = 0;

          Game.updateCardSprite();
          if ((Game.topValue != 0) && (Game.pendingAction == null) && (Game.topValue != 13) && (InputState.mode != 0) && (InputState.mode != 3) && (InputState.mode != 6) && (((c.y == c.targetY) && (mode == 0)) || (mode != 0)))
          {
            // The gap up to the next card sets the size of the arrow hint drawn on this card.
            width = Math.abs(widthFrom(c.next));

            int baseX = c.x;
            int baseY = c.y;
            if (Player2.cursorOnThis) {
              baseX += Game.offsetX;
              baseY += Game.offsetY;
            }
            cx = baseX;
            cy = baseY;

            // the visible strip of an overlapped card gets the arrow area
            if ((width > 0) && (mode != 0) && (!c.moving)) {
              int gap = width;
              layer = Card.arrowSize;
              height = gap;
              if (mode == 3) {
                baseY += Card.size - gap;
              }
              else if (mode == 2) {
                baseX += Card.size - gap;
                layer = gap;
                height = Card.arrowSize;
              }
              else if (mode == 0) {
                layer = gap;
                height = Card.arrowSize;
              }
              cx = baseX;
              cy = baseY;
              remaining = 1;
            }
            else if ((width <= 4) && (width > 0) && (mode == 0) && (!c.moving)) {
              remaining = 1;
              layer = width;
              height = Card.arrowSize;
            }

          }

          if (remaining != 0) {
            Game.drawArrow(Game.graphics, cx, cy, layer, height);
          }
          c.draw(mode);

          Game.refresh();
          if ((remaining != 0) && (width <= 4) && (width > 0) && (mode == 0))
          {
            if (c.face.frame >= 15) {
              Game.cardSprites[8].setPalette(c.type - 1);
              Game.cardSprites[8].paint(Game.graphics, 24, c.x, c.y, 0, 0, 0);
              if ((c.count == 0) && (Game.fastMode) && (c.face.sprite.equals(Game.cardSprites[8])) && (Game.topValue != 12) && (Game.topValue != 13))
              {
                if (Player2.cursorOnThis)
                  Game.iconSprites[6].paint(Game.graphics, 2, c.x + Game.offsetX, c.y + Game.offsetY, 0, 0, 0);
                else {
                  Game.iconSprites[6].paint(Game.graphics, 2, c.x, c.y, 0, 0, 0);
                }
              }
            }
          }
        }
      }
      else
      {
        c.slide(mode, startX, context.pickedSlot);
        if (!done)
          c.draw(mode);
      }

      c = c.next;
      if (c != null)
        startX += widthFrom(c);
    }
  }

  /**
   * Offset from one card to the next. It is negative in modes other than 0, 1 and 6, so those rows
   * run right to left. The card just after the picked or discard slot is pushed out by 28 pixels.
   */
  private int widthFrom(Card card) {
    int width = 0;
    if (card == null)
      width = 0;
    else if ((mode == 0) && (card.index == context.pickedSlot + 1))
      width += 28;
    else if (mode == 6) {
      if (card.index == context.discardSlot + 1)
        width += 28;
      else
        width += card.scoreFor(context.pickedSlot, size, mode == 0);
    }
    else if ((mode == 0) || (mode == 1)) {
      width += card.scoreFor(context.pickedSlot, size, mode == 0);
    }
    else {
      width -= card.scoreFor(context.pickedSlot, size, mode == 0);
    }
    return width;
  }

  public final void updateSelection() {
    Card cursor;
    if ((cursor = head) == null)
      return;
    if (mode == 4) {
      cursor.slide(mode, -1, -1);
      cursor.draw(mode);
      if (!Game.gameOver)
        cursor.face.setSprite(Game.idleSprite);
    }
    else {
      while (cursor != null) {
        if (cursor.selected)
        {
          cursor.slide(mode, -1, -1);

          // Among selected cards, only the tail is flipped, once it stops; the card just before it
          // is drawn normally.
          if ((cursor.equals(tail)) && (!cursor.moving))
            cursor.flip(mode);
          else if ((cursor.equals(tail)) || ((cursor.next != null) && (cursor.next.equals(tail))))
            cursor.draw(mode);
        }

        cursor = cursor.next;
      }
    }
  }

  public final void refreshAll()
  {
    Card cursor = head;
    while (cursor != null) {
      cursor.setMode(mode);
      cursor = cursor.next;
    }
  }

  public final boolean hasReadyType(int soundBase, int minCount, boolean useMem)
  {
    if (size < 0) {
      return false;
    }
    Card node = get(0);
    cursor = 0;
    while (node != null) {
      if ((node.type == soundBase) && (node.isPlayable()) && (node.count > 0)) {
        return true;
      }
      cursor += 1;
      node = node.next;
    }

    node = head;
    cursor = 0;
    while ((node != null) && (cursor < 0)) {
      if ((node.type == soundBase) && (node.isPlayable()) && (node.count > 0)) {
        return true;
      }
      cursor += 1;
      node = node.next;
    }

    return false;
  }

  private int countType(int color)
  {
    int total = 0;
    for (Card cursor = head; cursor != null; cursor = cursor.next) {
      if (cursor.type == color) {
        total++;
      }
    }
    return total;
  }

  /**
   * Picks the highest-scoring playable card not yet used this turn and leaves its index in cursor.
   * Returns false when none qualifies.
   */
  public final boolean selectBest() {
    cursor = -1;
    Card candidate = head;
    int bestScore = -1;
    int index = -1;
    for (; candidate != null; candidate = candidate.next) {
      index++;
      if ((!candidate.isPlayable()) || (candidate.turnDone)) {
        continue;
      }
      if (candidate.score() > bestScore) {
        bestScore = candidate.score();
        cursor = index;
      } else if (candidate.score() == bestScore) {
        // on a tie prefer the card whose type is held most often
        if ((candidate.rank < 15) || (candidate.rank > 19)) {
          Card current = get(cursor);
          int candTypeTotal = countType(candidate.type);
          int curTypeTotal = countType(current.type);
          if (candTypeTotal > curTypeTotal) {
            cursor = index;
          }
        }
      }

    }

    if (cursor != -1) {
      return true;
    }

    return false;
  }

  /**
   * Returns the last index when c is absent, and -1 only for an empty list.
   */
  public final int indexOf(Card c)
  {
    Card cursor = head;
    int count = -1;
    while (cursor != null) {
      count++;
      if (cursor.equals(c)) {
        break;
      }
      cursor = cursor.next;
    }
    return count;
  }

  public static boolean isMatch(int a, int b)
  {
    // For example, isMatch(1, 15) and isMatch(19, 5) are true, while isMatch(6, 20) is false.
    if (a == b) {
      return true;
    }
    // ranks 1..5 also match the rank 14 above them
    int low = a;
    int high = b;
    if (b < a) {
      low = b;
      high = a;
    }
    if ((low >= 1) && (low <= 5) && (high - low == 14)) {
      return true;
    }
    return false;
  }
}

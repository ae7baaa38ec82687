/*
 * Holds cards as a doubly linked list tracked by head, tail and size, used as a hand or pile whose
 * mode picks the layout and sprite set. move unlinks a node from one list, splices it into
 * another, refreshes its sprite for the target mode and renumbers listIndex in both lists. The
 * search methods scan from head and leave the position they reach in cursor for callers to read
 * afterwards. update runs a timed spread-out display through the phase values. paint lays cards
 * out from a computed start, stepping by offsetTo and clipping overlapped cards to their visible
 * strip.
 */
import javax.microedition.lcdui.Graphics;

final class ItemList
  implements Screen, Layout, StateTable
{
  /**
   * Node count, kept in step by append, clear and move. get clamps indices against it.
   */
  int size;
  public Card head;
  public Card tail;
  public Player context;
  /**
   * Position left by the last scan: the matching index, the insertion point in findCard, or -1
   * from selectBest when nothing qualifies.
   */
  public int cursor;
  /**
   * Picks the sprite that refreshSprite uses and the layout. Modes 0 and 6 use the horizontal row
   * in paint, modes 0, 1 and 6 step forward while the others step backward, and mode 4 draws only
   * the head in updateSelection.
   */
  public int mode;
  public boolean done;
  /**
   * -1 means normal painting. 0 builds the grid and starts the cards moving, 1 waits for movement
   * to end, 2 waits for the idle animation, and any later phase waits for a key or a timeout.
   */
  public int phase = -1;
  private long phaseStart;
  /**
   * Per row, one [x, y] target for each card, rebuilt in phase 0.
   */
  private int[][][] cells;
  /**
   * Static, so every list shares these two values, and each phase 0 rewrites them.
   */
  private static int columns = 4;
  private static int rowSpacing = 50;

  /**
   * Type 0 cards use sprite set 3 with track rank - 13 + 2, so rank 13 gives track 2 and rank 14
   * gives track 3. Other types use set 8 with track equal to rank. A sprite player is created only
   * when the frame set exists.
   */
  public final void addCell(int rank, int type, int x, int y, int playable) { Card card = new Card();
    card.rank = rank;
    card.colour = type;
    card.posX = x;
    card.posY = y;
    card.playable = playable;

    if (card.colour == 0)
    {
      card.frameSet = Game.sprites[3];
      if ((card.frameSet != null) && (card.sprite == null))
      {
        card.sprite = new AudioPlayer(card.frameSet, card.posX, card.posY);
      }
      card.sprite.setSprite(card.frameSet);
      card.sprite.setTrack(card.rank - 13 + 2, -1);
    }
    else
    {
      card.frameSet = Game.sprites[8];
      if ((card.frameSet != null) && (card.sprite == null))
      {
        card.sprite = new AudioPlayer(card.frameSet, card.posX, card.posY);
      }
      card.sprite.setSprite(card.frameSet);
      card.sprite.setTrack(card.rank, -1);
    }
    append(card); }


  /**
   * The sprite is chosen for this list's current mode before the card is appended.
   */
  public final void addWithMode(int rank, int type) {
    Card card = new Card();
    card.rank = rank;
    card.colour = type;
    card.refreshSprite(mode);
    append(card); }


  /**
   * Only head, tail and size are reset. The nodes' own links stay as they were.
   */
  public final void clear() {
    tail = (head = null);
    size = 0; }


  /**
   * Out-of-range indices clamp. With 3 cards, index -2 gives head, index 7 gives tail, and index 1
   * walks one step to the second node.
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
    Card node = head;
    while (index > 0) {
      node = node.next;
      index--;
    }
    return node;
  }

  /**
   * fromIdx clamps through get. The four unlink branches cover a sole node, a head, a tail and a
   * middle node, and each leaves node.prev and node.next null, which the empty-target case relies
   * on.
   */
  public static void move(ItemList from, int fromIdx, ItemList to, int toIdx)
  {
    Card node = from.get(fromIdx);
    if (node == null) {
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
    node.refreshSprite(to.mode);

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
      Card prev = to.head;
      while (toIdx > 1) {
        toIdx--;
        prev = prev.next;
      }

      Card next = prev.next;
      node.prev = prev;
      prev.next = node;
      node.next = next;
      next.prev = node;
    }

    to.size += 1;

    // Both lists are renumbered because paint and offsetTo compare listIndex with pickedSlot and
    // discardSlot.
    from.updateIndices();
    to.updateIndices(); } 
  
  /**
   * Null is ignored. The first card clears its own links so that it starts a fresh list.
   */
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

    // Ranks 15 to 19 get an extra overlay sprite, set 8 track 20, created only once per card.
    if ((c.rank >= 15) && (c.rank <= 19) && (c.overlaySprite == null))
    {
      c.overlaySprite = new AudioPlayer();
      c.overlaySprite.setSprite(Game.sprites[8]);
      c.overlaySprite.setTrack(20, -1);
    }
  }

  /**
   * True if any card's rank matches under isMatch. When playableOnly is set, the card's playable flag
   * must also be positive. minCount is not read.
   */
  public final boolean hasMatch(int rank, int minCount, boolean playableOnly)
  {
    if (size < 0) {
      return false;
    }
    // cursor counts the scanned position, so on a true result it holds the matching card's index.
    Card node = get(0);
    cursor = 0;
    while (node != null) {
      if (playableOnly) {
        if ((isMatch(node.rank, rank)) && (node.playable > 0)) {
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
      if (playableOnly) {
        if ((isMatch(node.rank, rank)) && (node.playable > 0)) {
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
   * Same scan as hasMatch, but the card's colour must equal type exactly.
   */
  public final boolean hasType(int type, int minCount, boolean playableOnly)
  {
    if (size < 0) {
      return false;
    }
    Card node = get(0);
    cursor = 0;
    while (node != null) {
      if (playableOnly) {
        if ((node.colour == type) && (node.playable > 0)) {
          return true;
        }
      }
      else if (node.colour == type) {
        return true;
      }
      cursor += 1;
      node = node.next;
    }

    node = head;
    cursor = 0;
    while ((node != null) && (cursor < 0)) {
      if (playableOnly) {
        if ((node.colour == type) && (node.playable > 0)) {
          return true;
        }
      }
      else if (node.colour == type) {
        return true;
      }
      cursor += 1;
      node = node.next;
    }

    return false;
  }

  /**
   * Ranks 13 and 14 match whatever the type. On false, cursor is the insertion point: the index of
   * the first card past the sought one, or size after a full scan. An empty list leaves 0, and
   * three smaller cards leave 3.
   */
  public final boolean findCard(int rank, int type) {
    Card candidate = head;
    cursor = -1;
    while (candidate != null) {
      cursor += 1;
      if ((isMatch(candidate.rank, rank)) && ((candidate.colour == type) || (rank == 13) || (rank == 14)))
        return true;
      // the list is sorted by type, then by rank (ranks from 15 up fold back onto 1..)
      if ((candidate.colour > type) || ((candidate.colour == type) && ((candidate.rank < 15 ? candidate.rank : candidate.rank + 1 - 15) > rank))) {
        return false;
      }
      candidate = candidate.next;
    }
    cursor += 1;
    return false;
  }

  /**
   * Numbers nodes 0, 1, 2 and so on from head.
   */
  public final void updateIndices()
  {
    Card c = head;
    int i = 0;
    while (c != null)
    {
      c.listIndex = i;
      c = c.next;
      i++;
    }
  }

  /**
   * Returns true once the display sequence ends.
   */
  public final boolean update() {
    if (phase == 0)
    {
      // More than 16 cards switch to 9 tighter columns 22 pixels apart.
      if (size > 16) {
        columns = 9;
        rowSpacing = 22;
      }
      else {
        columns = 4;
        rowSpacing = 50;
      }

      Game.players[Game.currentPlayer].startAnimation(3);

      // The row count is size / columns rounded up, and only the last row holds the remainder.
      // With 10 cards and 4 columns, the rows hold 4, 4 and 2.
      cells = new int[size / columns + (size % columns > 0 ? 1 : 0)][][];

      for (int r = 0; r < cells.length; r++) {
        if (r == cells.length - 1) {
          cells[r] = new int[size % columns == 0 ? columns : size % columns][2];
        }
        else {
          cells[r] = new int[columns][2];
        }
      }

      // Rows are centred vertically. With 3 rows the gap is 70, so startY is (320 - 210) / 2 = 55.
      int rowGap = cells.length <= 2 ? 80 : 70;
      int startY = (Screen.screenHeight - cells.length * rowGap) / 2;

      for (int row = 0; row < cells.length; row++) {
        // Each row is centred on its own width: the gaps between cards plus one full card.
        int rowWidth = (cells[row].length - 1) * rowSpacing + Card.width;
        int startX = (Screen.screenWidth - rowWidth) / 2;
        for (int col = 0; col < cells[row].length; col++) {
          cells[row][col][0] = startX;
          cells[row][col][1] = startY;
          startX += rowSpacing;
        }
        startY += rowGap;
      }

      Card card = head;
      int row = 0;
      int col = 0;
      while (card != null) {
        card.waitTicks = 0;
        // Every card starts walking at once with no delay, so phase 1 watches only the tail.
        card.startWalk(cells[row][col][0], cells[row][col][1], mode);
        col++;
        if (col >= columns) {
          row++;
          col = 0;
        }
        card = card.next;
      }
      phase = 1;
    }
    else if (phase == 1) {
      if (!tail.active) {
        // Mode 0 skips the idle animation and starts the 3000 ms hold directly.
        if (mode == 0)
        {
          phaseStart = System.currentTimeMillis();
          phase = 3;
        }
        else {
          Card card = head;
          while (card != null) {
            card.idle();
            card = card.next;
          }
          phase = 2;
        }
      }
    }
    else if (phase == 2) {
      Card first = head;
      // Waits until the head's sprite plays its animIndex track and that track has finished.
      if ((first.sprite.track == first.animIndex) && (head.sprite.isFinished())) {
        phaseStart = System.currentTimeMillis();
        phase = 3;
      }
    }
    else if (Game.paused) {
      if (Game.isPressed(11)) {
        Game.startEffect(0, 26, false);
        return true;
      }
      if (Game.isPressed(5)) {
        Game.startEffect(0, 26, false);
        return true; }
    }
    else if (System.currentTimeMillis() - phaseStart > 3000L)
    {
      return true;
    }
    return false;
  }

  /**
   * Snaps each card to its computed target, hides it, clears active, and returns to phase -1 so
   * paint uses the normal layout.
   */
  public final void reset()
  {
    done = false;
    phase = -1;

    Card card = head;
    while (card != null) {
      card.computeTarget(this);
      card.refreshSprite(mode);
      card.setPosition(card.targetX, card.targetY);
      card.revealed = false;
      card.active = false;
      card = card.next;
    }
  }

  /**
   * Draws at most the first five cards.
   */
  public final void animateFirst() {
    Card card = head;
    int count = 0;
    while ((card != null) && (count < 5))
    {
      card.draw();
      count++;
      card = card.next;
    }
  }

  public final void paint()
  {
    Card c = head;
    int startX;
    // Modes 0 and 6 spread a horizontal row centred on the screen. The row's right edge is kept at
    // or left of x = 200.
    if ((mode == 0) || (mode == 6)) {
      int rowWidth;
      // The hand overlaps more tightly beyond 3 cards: 4 pixels per extra card. For example, 5
      // cards, not paused, give 36 + Card.width + 8.
      if (size > 3) {
        if ((Game.paused) || (Game.fastMode)) {
          rowWidth = 24 + Card.width + 4 * (size - 3);
        }
        else {
          rowWidth = 36 + Card.width + 4 * (size - 3);
        }
      }
      else if ((Game.paused) || (Game.fastMode)) {
        rowWidth = 12 * (size - 1) + Card.width;
      }
      else {
        rowWidth = size * 12 + Card.width;
      }

      startX = Screen.screenWidth - rowWidth >> 1;
      if (startX + rowWidth > 200) {
        startX = 200 - rowWidth;
      }
    }
    else if (size > 3) {
      int rowWidth = Card.width + (Card.spacing << 1) + Card.spacingOffset * (size - 3);

      if (mode == 2) {
        startX = (Screen.screenWidth + rowWidth >> 1) - Card.width;
      }
      else if (mode == 1) {
        startX = Screen.screenHeight - rowWidth - 20 >> 1;
      }
      else {
        startX = (Screen.screenHeight + rowWidth - 20 >> 1) - Card.width;
      }
    }
    else {
      int rowWidth = Card.width + Card.spacing * (size - 1);

      if (mode == 2) {
        startX = (Screen.screenWidth + rowWidth >> 1) - Card.width;
      }
      else if (mode == 1) {
        startX = Screen.screenHeight - rowWidth - 20 >> 1;
      }
      else {
        startX = (Screen.screenHeight + rowWidth - 20 >> 1) - Card.width;
      }
    }

    while (c != null) {
      // Blocked cards and cards during the display sequence take the plain branch below.
      if ((phase == -1) && (!c.blocked)) {
        if ((mode == 0) && (context.pickedSlot == c.listIndex)) {
          c.updateMovement(mode, startX, context.pickedSlot);
          c.renderLabeled(mode);
        }
        else if (mode == 6) {
          c.updateMovement(mode, startX, context.discardSlot);
          if (context.discardSlot == c.listIndex)
            c.renderLabeled(mode);
          else
            c.render(mode);
        }
        else
        {
          c.updateMovement(mode, startX, context.pickedSlot);

          int clipped = 0;
          int clipX = 0;
          int clipY = 0;
          int clipW = 0;
          int clipH = 0;

          int strip = 0;

          Game.updateShowHint();
          // Clipping applies only when topRank is set and is not 13, no action is pending,
          // slotIndex is not 0, 3 or 6, and, in mode 0, the card has reached its target y.
          if ((Game.topRank != 0) && (Game.pendingAction == null) && (Game.topRank != 13) && (InputState.slotIndex != 0) && (InputState.slotIndex != 3) && (InputState.slotIndex != 6) && (((c.posY == c.targetY) && (mode == 0)) || (mode != 0)))
          {
            // The gap up to the next card sets the size of the strip of this card left visible.
            strip = Math.abs(offsetTo(c.next));

            int baseX = c.posX;
            int baseY = c.posY;
            // When the cursor is on this player, the clip follows the game offset applied while
            // drawing.
            if (Player.cursorOnThis) {
              baseX += Game.offsetX;
              baseY += Game.offsetY;
            }
            clipX = baseX;
            clipY = baseY;

            // an overlapped card is clipped to its visible strip
            if ((strip > 0) && (mode != 0) && (!c.active)) {
              int gap = strip;
              clipW = Card.height;
              clipH = gap;
              // In mode 3 the visible strip sits at the card's far end along y, and in mode 2
              // along x.
              if (mode == 3) {
                baseY += Card.width - gap;
              }
              else if (mode == 2) {
                baseX += Card.width - gap;
                clipW = gap;
                clipH = Card.height;
              }
              else if (mode == 0) {
                clipW = gap;
                clipH = Card.height;
              }
              clipX = baseX;
              clipY = baseY;
              clipped = 1;
            }
            else if ((strip <= 4) && (strip > 0) && (mode == 0) && (!c.active)) {
              clipped = 1;
              clipW = strip;
              clipH = Card.height;
            }

          }

          if (clipped != 0) {
            Game.clipArea(Game.backBuffer, clipX, clipY, clipW, clipH);
          }
          c.render(mode);

          Game.refresh();
          // After such a narrow strip, cards on track 15 or higher get frame 24 of set 8 redrawn
          // in palette colour - 1. When the further conditions hold, frame 2 of set 6 is drawn
          // too, shifted by the offset while the cursor is on this player.
          if ((clipped != 0) && (strip <= 4) && (strip > 0) && (mode == 0))
          {
            if (c.sprite.track >= 15) {
              Game.sprites[8].setPalette(c.colour - 1);
              Game.sprites[8].draw(Game.backBuffer, 24, c.posX, c.posY, 0, 0, 0);
              if ((c.playable == 0) && (Game.fastMode) && (c.sprite.sprite.equals(Game.sprites[8])) && (Game.topRank != 12) && (Game.topRank != 13))
              {
                if (Player.cursorOnThis)
                  Game.sprites[6].draw(Game.backBuffer, 2, c.posX + Game.offsetX, c.posY + Game.offsetY, 0, 0, 0);
                else {
                  Game.sprites[6].draw(Game.backBuffer, 2, c.posX, c.posY, 0, 0, 0);
                }
              }
            }
          }
        }
      }
      else
      {
        // Positions still advance, but drawing stops once done is set.
        c.updateMovement(mode, startX, context.pickedSlot);
        if (!done)
          c.render(mode);
      }

      c = c.next;
      // The step to the next card depends on that next card's listIndex.
      if (c != null)
        startX += offsetTo(c);
    }
  }

  /**
   * A null card gives 0. The card right after the picked slot in mode 0, or after the discard slot
   * in mode 6, gets a 28 pixel step so the chosen card stands apart. Modes 0, 1 and 6 step
   * forward, and the rest subtract the gap.
   */
  private int offsetTo(Card card) {
    int offset = 0;
    if (card == null)
      offset = 0;
    else if ((mode == 0) && (card.listIndex == context.pickedSlot + 1))
      offset += 28;
    else if (mode == 6) {
      if (card.listIndex == context.discardSlot + 1)
        offset += 28;
      else
        offset += card.getGap(context.pickedSlot, size, mode == 0);
    }
    else if ((mode == 0) || (mode == 1)) {
      offset += card.getGap(context.pickedSlot, size, mode == 0);
    }
    else {
      offset -= card.getGap(context.pickedSlot, size, mode == 0);
    }
    return offset;
  }

  public final void updateSelection() {
    Card card = head;
    if (card == null)
      return;
    // Mode 4 draws only the head and switches it to the idle sprite unless the game is over.
    if (mode == 4) {
      card.updateMovement(mode, -1, -1);
      card.render(mode);
      if (!GameFlow.gameOver)
        card.sprite.setSprite(Game.idleSprite);
    }
    else {
      // Only selected cards that are the tail or just before it are drawn, and an inactive tail is
      // drawn labelled.
      while (card != null) {
        if (card.selected)
        {
          card.updateMovement(mode, -1, -1);

          if ((card.equals(tail)) && (!card.active))
            card.renderLabeled(mode);
          else if ((card.equals(tail)) || ((card.next != null) && (card.next.equals(tail))))
            card.render(mode);
        }

        card = card.next;
      }
    }
  }

  public final void refreshAll()
  {
    Card card = head;
    while (card != null) {
      card.refreshSprite(mode);
      card = card.next;
    }
  }

  /**
   * Counts only number cards of the given type with a positive playable flag.
   */
  public final boolean hasReadyType(int type, int minCount, boolean playableOnly)
  {
    if (size < 0) {
      return false;
    }
    Card node = get(0);
    cursor = 0;
    while (node != null) {
      if ((node.colour == type) && (node.isNumberCard()) && (node.playable > 0)) {
        return true;
      }
      cursor += 1;
      node = node.next;
    }

    node = head;
    cursor = 0;
    while ((node != null) && (cursor < 0)) {
      if ((node.colour == type) && (node.isNumberCard()) && (node.playable > 0)) {
        return true;
      }
      cursor += 1;
      node = node.next;
    }

    return false;
  }

  /**
   * Used by selectBest to break ties.
   */
  private int countType(int color)
  {
    int total = 0;
    for (Card card = head; card != null; card = card.next) {
      if (card.colour == color) {
        total++;
      }
    }
    return total;
  }

  /**
   * Picks the highest getRank among enabled number cards and returns whether any qualified.
   */
  public final boolean selectBest() {
    cursor = -1;
    Card candidate = head;
    int bestScore = -1;
    int index = -1;
    for (; candidate != null; candidate = candidate.next) {
      index++;
      if ((!candidate.isNumberCard()) || (candidate.disabled)) {
        continue;
      }
      if (candidate.getRank() > bestScore) {
        bestScore = candidate.getRank();
        cursor = index;
      } else if (candidate.getRank() == bestScore) {
        // on a tie prefer the card whose type is held most often
        if ((candidate.rank < 15) || (candidate.rank > 19)) {
          Card current = get(cursor);
          int candTypeTotal = countType(candidate.colour);
          int curTypeTotal = countType(current.colour);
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
   * Returns the first index whose node equals c. If c is absent, the scan ends at size - 1, and an
   * empty list gives -1.
   */
  public final int indexOf(Card c)
  {
    Card node = head;
    int index = -1;
    while (node != null) {
      index++;
      if (node.equals(c)) {
        break;
      }
      node = node.next;
    }
    return index;
  }

  /**
   * Order does not matter, and the lower value must be 1 to 5. So 3 and 17 match, while 0 and 14
   * do not.
   */
  public static boolean isMatch(int a, int b)
  {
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

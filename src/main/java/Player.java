/*
 * Keeps one seat's cards and turn state in a matching card game, and paints that seat's figure. A
 * card counts as an ordinary play when it matches the top rank or top suit, or has rank 13 or 14.
 * beginTurn and finishTurn call updateHighlights, which rewrites each card's playable flag and
 * readyCount. chooseAction then reads those flags, the suit counts of every hand and the per-level
 * odds tables, and returns a hand slot or -1; for a wild play it also leaves a suit in lastPick.
 * The draw methods move cards from Game.deck into the hand through chooseCard. paint and paintSeat
 * layer sprite parts and animated gauges, while the static slot arrays and cursor are shared by
 * every seat.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Names such as basePos, slotPos, seatOffsets, labelPos, hintOffsets, halfWidth, halfHeight,
 * panelX and panelY are not declared here, so they come from the implemented interfaces.
 */
final class Player implements Screen, Layout {

   /**
    * The seat's cards as a linked list walked through head and next; every slot index returned or
    * stored by this class indexes into it.
    */
   public ItemList hand;
   /**
    * Exists only between start and stop. For seat kind 0 it holds staged cards: countFaceUp
    * reports its size, and discardTo moves slot choice from it to the discard pile.
    */
   public ItemList stock;
   /**
    * Cards gathered by addCard, each flagged setAside. It is non-null only between start and stop,
    * and many branches treat non-null as the sign that a multi-card selection is running.
    */
   public Vector selected;
   public int turnCount;
   public int stepIndex;
   /**
    * Compared with 0 before drawCounter is raised; a value of 2 blocks startAnimation and makes
    * paintSeat draw only a marker.
    */
   public int mode;
   /**
    * Row index into basePos, Game.slotInfo and the static slot arrays. Kind 0 is the seat that
    * shows the stock panel and refreshes card sprites.
    */
   public int kind;
   /**
    * Set by beginTurn and cleared by finishTurn. Outside stage 13, updateHighlights marks ordinary
    * matches playable only while this is true.
    */
   private boolean active;
   /**
    * True when fewer than two cards remain after a draw, and also set by onLastCard.
    */
   public boolean lowHand;
   /**
    * When set, a lone remaining card is marked unplayable in the selection modes of
    * updateHighlights; onLastCard sets it.
    */
   public boolean fresh;
   public boolean skipped;
   /**
    * When beginTurn finds this true, it keeps skipped for that turn and clears this flag instead.
    */
   public boolean wasSkipped;
   public boolean done;
   /**
    * This flag and the two draw-due flags each block ordinary plays in updateHighlights. The
    * draw-due flags are also cleared by chooseAction when it answers a stack.
    */
   public boolean mustSkip;
   public boolean drawTwoDue;
   public boolean hit;
   /**
    * Prevents stacking a matching draw card while set.
    */
   public boolean held;
   public boolean drawFourDue;
   public boolean lacksSuit;
   public boolean ended;
   /**
    * Hand slot of the highlighted card, or -1. setSelectedSlot and setDiscard leave at most one of
    * pickedSlot and discardSlot different from -1.
    */
   public int pickedSlot;
   public int discardSlot;
   public int rank;
   /**
    * Slot that discardTo moves. beginTurn resets it to -1, and canFinish for kind 0 requires -1.
    */
   public int choice;
   /**
    * Number of cards marked playable by the last updateHighlights call.
    */
   public int readyCount;
   /**
    * Starts true in updateHighlights and is cleared by any non-wild ordinary match found while
    * lockState is 0. Forced, selection, targeting and stacking plays clear it, as do an empty
    * hand, failed and flash. When it stays true, auto-select records turnResult 1.
    */
   public boolean bonus;
   public boolean failed;
   public boolean flash;
   /**
    * Set by beginTurn so that the next updateHighlights picks a starting card once, then clears
    * it.
    */
   public boolean needsAutoSelect;
   /**
    * Suit from 1 to 4 chosen by chooseAction for a wild play, or 0 when none was chosen.
    */
   public int lastPick;
   /**
    * Index from 0 to 2 into the three-entry odds tables.
    */
   public int level;
   /**
    * Makes every card playable, and lets chooseAction fall back to a random slot instead of -1.
    */
   public boolean forced;
   public int xOffset;
   public int yOffset;
   /**
    * Palette for the name gauge outside the editor screens.
    */
   public int slotIndex;
   /**
    * The sprite fields below come from Game.sprites in setupSprites or Game.altSprites in
    * resetSprites. paint draws each at frame partOffsets[part][variant] plus
    * slotInfo[index][part].
    */
   private Sprite headSprite;
   private Sprite headSpriteAlt;
   private Sprite coinSprite;
   private Sprite coinSpriteAlt;
   private Sprite portraitSprite;
   private Sprite cardSprite;
   private Sprite frameSprite;
   private Sprite borderSprite;
   private Sprite badgeSprite;
   /**
    * Animated layers drawn with the figure. Frames are frameStep plus a per-part offset times 7;
    * the time gauge uses frameStep plus 100.
    */
   private AudioPlayer nameGauge;
   private AudioPlayer sumGauge;
   private AudioPlayer extraGauge;
   private AudioPlayer energyGauge;
   private AudioPlayer timeGauge;
   /**
    * Once its track is above -1, paintSeat plays it through in place of the turn marker.
    */
   public AudioPlayer emote;
   /**
    * One row per seat kind, with Game.maxLevel columns, allocated by resetSlots and shared by
    * every Player.
    */
   private static AudioPlayer[][] slotSprites;
   private AudioPlayer hintSprite;
   /**
    * Current x and y of each slot sprite while it travels from the screen middle to its slotPos
    * target.
    */
   private static int[][][] slotPositions;
   public boolean spawning;
   /**
    * Shared by all seats and rebuilt on each setupSprites call.
    */
   private static AudioPlayer cursor;
   /**
    * Row into Game.slotInfo, labels, doneCounts and hitCounts. setupSprites takes it from its
    * argument, while resetSprites sets it to 0.
    */
   public int index;
   public int baseX;
   public int baseY;
   public int scrollPos;
   public int spare;
   /**
    * Current animation frame; frameBase is the idle frame, 5, that paint returns to when a
    * one-shot track ends.
    */
   private int frameStep;
   private int frameBase;
   public boolean animating;
   /**
    * Accumulates Game.frameDelta; past 3000, tickIdle may start idle animation 2.
    */
   private int idleTimer;
   public boolean highlighted;
   static final int[] oddsA = new int[]{0, 40, 100};
   static final int[] oddsB = new int[]{50, 30, 0};
   static final int[] oddsC = new int[]{50, 80, 100};
   static final int[] oddsG = new int[]{20, 70, 100};
   /**
    * Each odds table holds one percentage per level. A test passes when Game.randomInt(0, 100) is
    * below the entry: attackOdds[1] is 40, so at level 1 rolls 0 to 39 allow an attack.
    */
   private static int[] attackOdds = new int[]{0, 40, 100};
   /**
    * At levels 1 and 2 the entry is 0, which a roll from 0 upward cannot beat. Only level 0
    * cancels attacks on seat 0 and favours seat 0's suits.
    */
   private static int[] spareHumanOdds = new int[]{100, 0, 0};
   private static int[] stopEarlyOdds = new int[]{50, 80, 100};
   /**
    * Compared against rolls from minRoll to 100. When minRoll is 100, no entry here can be beaten.
    */
   static final int[] drawFourOdds = new int[]{60, 50, 30};
   /**
    * Gates leading with the best playable suit, and choosing topHeld rather than a random suit for
    * a wild play.
    */
   private static int[] oddsL = new int[]{0, 70, 100};
   private static int[] humanSuitOdds = new int[]{90, 0, 0};
   /**
    * When no suit is playable, a roll under this entry prefers a rank 13 card over rank 14.
    */
   private static int[] preferWildOdds = new int[]{60, 30, 10};
   /**
    * Gates trying hasReadyType before the plainer hasType search.
    */
   private static int[] oddsO = new int[]{100, 70, 30};
   /**
    * Set by start when the seat kind is 0; paintSeat then fills the panel behind the stock.
    */
   public static boolean showStockPanel;
   /**
    * While true, paint skips the bonus-round slot sprites.
    */
   static boolean hidden;
   /**
    * Per-frame travel set by placeSlot. Because it is static, the most recent placement sets the
    * step for every sprite still moving.
    */
   private static int slotStepX;
   private static int slotStepY;
   /**
    * True only during a paintSeat call for the seat being shaken; it is reset at the end of that
    * call.
    */
   public static boolean cursorOnThis;


   /**
    * discardSlot -1 means no staged card is selected, and 5 is the idle frame.
    */
   public Player() {
      this.turnCount = this.stepIndex = 0;
      this.fresh = false;
      this.done = false;
      this.discardSlot = -1;
      this.frameStep = this.frameBase = 5;
      this.animating = false;
      this.idleTimer = 0;
      this.highlighted = false;
   }

   /**
    * Must run before anything reads stock or selected, such as gatherMatches, canFinish or the
    * kind-0 branches of updateHighlights. Its startAnimation call needs the gauges that
    * setupSprites or resetSprites create.
    */
   public final void start() {
      if(this.kind == 0) {
         showStockPanel = true;
      } else {
         showStockPanel = false;
      }

      this.stock = new ItemList();
      this.stock.mode = 6;
      // The context link lets code holding only the list reach back to this seat's kind.
      this.stock.context = this;
      this.selected = new Vector();
      this.turnCount = 0;
      this.stepIndex = 0;
      this.discardSlot = -1;
      this.startAnimation(0);
   }

   /**
    * Nulls both lists, so later checks on them fall into their non-selection branches. It also
    * clears the shared input result and Game.isReady.
    */
   public final void stop() {
      showStockPanel = false;
      this.done = false;
      this.stock = null;
      this.selected = null;
      InputState.clearResult();
      Game.isReady = false;
      this.turnCount = 0;
      this.stepIndex = 0;
      this.discardSlot = -1;
   }

   /**
    * For seat kind 0 this counts the stock size, or 0 with no stock. For other kinds it counts
    * cards set aside in the hand.
    */
   public final int countFaceUp() {
      int count = 0;
      if(this.kind != 0) {
         for(Card card = this.hand.head; card != null; card = card.next) {
            if(card.setAside) {
               ++count;
            }
         }
      } else if(this.stock != null) {
         count = this.stock.size;
      } else {
         count = 0;
      }

      return count;
   }

   /**
    * For seat kind 0 this counts the whole hand. For other kinds it counts cards not set aside.
    */
   public final int countFaceDown() {
      int count = 0;
      if(this.kind != 0) {
         for(Card card = this.hand.head; card != null; card = card.next) {
            if(!card.setAside) {
               ++count;
            }
         }
      } else {
         count = this.hand.size;
      }

      return count;
   }

   /**
    * Kind 0 is finished when an existing stock is empty, no slot is chosen and nothing is ready.
    * Other kinds need an existing, empty selection and no ready cards. Outside start and stop the
    * lists are null, so the result is false.
    */
   public final boolean canFinish() {
      if(this.kind == 0) {
         if(this.stock != null && this.choice == -1 && this.readyCount == 0 && this.stock.size == 0) {
            return true;
         }
      } else if(this.selected != null && this.readyCount == 0 && this.selected.size() == 0) {
         return true;
      }

      return false;
   }

   /**
    * The setAside flag is what excludes the card from countFaceDown and from later
    * updateHighlights matches.
    */
   public final void addCard(Card card) {
      this.selected.addElement(card);
      card.setAside = true;
   }

   /**
    * Adds the hand cards related to the card at slot, by InputState.slotIndex: mode 0 same colour,
    * mode 3 rank matched through ItemList.isMatch. With includeSelf, the picked card is skipped in
    * the loop and added last, so it ends as selected.lastElement(), which canAccept checks. Does
    * nothing when selected is null.
    */
   private void gatherMatches(int slot, boolean includeSelf) {
      Card picked = this.hand.get(slot);
      int value = picked.rank;
      int suit = picked.colour;
      if(this.selected != null) {
         Card card;
         if(InputState.slotIndex == 0) {
            for(card = this.hand.head; card != null; card = card.next) {
               if(card.colour == suit && (!includeSelf || !card.equals(picked))) {
                  this.addCard(card);
               }
            }

            if(includeSelf) {
               this.addCard(picked);
            }
            return;
         }

         if(InputState.slotIndex == 3) {
            for(card = this.hand.head; card != null; card = card.next) {
               if(ItemList.isMatch(card.rank, value) && (!includeSelf || !card.equals(picked))) {
                  this.addCard(card);
               }
            }

            if(includeSelf) {
               this.addCard(picked);
            }
            return;
         }

         if(InputState.slotIndex == 6) {
            for(card = this.hand.tail; card != null && this.countFaceDown() > 3 && picked.setAside && this.countFaceDown() > 2 && !picked.setAside; card = card.prev) {
               if(!includeSelf || !card.equals(picked)) {
                  this.addCard(card);
               }
            }

            if(includeSelf) {
               this.addCard(picked);
            }
         }
      }

   }

   /**
    * Computer version of a multi-card pick. It adds cards per input mode and leaves hand.cursor on
    * the last slot added, which chooseAction returns.
    */
   private void pickMatching(int suit) {
      boolean stopEarly = false;
      if(this.selected != null) {
         // In a bonus round, with probability stopEarlyOdds[level], the pick stops at the first
         // matching card instead of taking all of them.
         if(GameFlow.isBonusRound() && Game.randomInt(0, 100) < stopEarlyOdds[this.level]) {
            stopEarly = true;
         }

         // Mode 0 takes every card of the given colour. If none matched, as when suit is -1, it
         // falls back to the head card at slot 0.
         if(InputState.slotIndex == 0) {
            Card card = this.hand.head;
            int slot = 0;
            while(card != null) {
               if(card.colour == suit) {
                  this.addCard(card);
                  this.hand.cursor = slot;
                  if(stopEarly) {
                     return;
                  }
               }

               card = card.next;
               ++slot;
            }

            if(this.selected.size() == 0) {
               this.addCard(this.hand.head);
               this.hand.cursor = 0;
            }
            return;
         }

         // Mode 3 ignores suit and picks the number rank held most often. Ranks above 9 are
         // counted at rank minus 14, so rank 15 shares bucket 1 with rank 1.
         if(InputState.slotIndex == 3) {
            int best = 0;
            int[] counts = new int[10];
            for(Card card = this.hand.head; card != null; card = card.next) {
               if(card.isNumberCard()) {
                  if(card.rank <= 9) {
                     ++counts[card.rank];
                  } else {
                     ++counts[card.rank - 14];
                  }
               }
            }

            // Ties keep the lower bucket, unless fast input is on and the current best is 0 or 7.
            // For example, with counts[2] and counts[5] both 3, best stays 2 in normal input.
            for(int n = 1; n < counts.length; ++n) {
               if(counts[n] > counts[best] || counts[n] == counts[best] && GameFlow.isFastInput() && (best == 0 || best == 7)) {
                  best = n;
               }
            }

            // Every card matching the chosen rank through ItemList.isMatch is taken, then the same
            // head-card fallback as mode 0 applies.
            Card card = this.hand.head;
            int slot = 0;
            while(card != null) {
               if(ItemList.isMatch(card.rank, best)) {
                  this.addCard(card);
                  this.hand.cursor = slot;
                  if(stopEarly) {
                     return;
                  }
               }

               card = card.next;
               ++slot;
            }

            if(this.selected.size() == 0) {
               this.addCard(this.hand.head);
               this.hand.cursor = 0;
            }
            return;
         }

         if(InputState.slotIndex == 6) {
            Card card = this.hand.tail;
            int slot = this.hand.size - 1;
            // Cards are taken from the tail backward while more than two cards remain face down.
            // Each added card is set aside, which shrinks the face-down count.
            while(card != null && this.countFaceDown() > 2) {
               this.addCard(card);
               this.hand.cursor = slot;
               if(stopEarly) {
                  return;
               }

               card = card.prev;
               --slot;
            }
         }
      }
   }

   /**
    * Kind 0 accepts when it has no stock or an empty one. Other kinds accept with no selection or
    * when card is the last selected element. The stage 13 test reads grid column boardCol plus 1,
    * which must lie inside the row.
    */
   public final boolean canAccept(Card card) {
      // On stage 13, a card is refused when the board cell to the right of the current one is
      // occupied.
      if(Game.tableStage == 13 && Game.grid[Game.boardRow][Game.boardCol + 1] != null) {
         return false;
      } else {
         if(this.kind == 0) {
            if(this.stock == null || this.stock != null && this.stock.size == 0) {
               return true;
            }
         } else if(this.selected == null || this.selected != null && this.selected.size() > 0 && card.equals((Card)this.selected.lastElement())) {
            return true;
         }

         return false;
      }
   }

   /**
    * active is cleared before updateHighlights, so ordinary matches become unplayable for this
    * seat outside stage 13; only forced and mode-driven marks remain.
    */
   public final void finishTurn() {
      this.active = false;
      this.updateHighlights(Game.topRank, Game.topSuit);
      Card.holdPosition = false;
   }

   /**
    * active and needsAutoSelect must be set before updateHighlights, so that call marks this
    * turn's playable cards and picks a starting card.
    */
   public final void beginTurn() {
      this.fresh = false;
      this.active = true;
      this.needsAutoSelect = true;
      this.failed = false;
      this.ended = false;
      this.bonus = false;
      // A skip carried in wasSkipped keeps skipped set through this turn, then the carry flag is
      // spent.
      if(!this.wasSkipped) {
         this.skipped = false;
      } else {
         this.wasSkipped = false;
      }

      this.choice = -1;
      this.updateHighlights(Game.topRank, Game.topSuit);
      // bonus here is the value updateHighlights just computed, not the false set above.
      if(this.bonus) {
         this.startAnimation(3);
      }

      // recordHit fires only when no forced state, no skip or draw due, ready card, last card, animation,
      // targeting or stage 13 is active.
      if(!this.ended && !this.mustSkip && !this.drawTwoDue && !this.drawFourDue && !this.forced && Game.focusCard == null && this.readyCount == 0 && !GameFlow.isAnimating() && Game.tableStage != 13 && !GameFlow.isTargeting()) {
         GameFlow.recordHit(Game.currentPlayer);
      }

   }

   /**
    * Draws count cards one at a time through chooseCard, passing n so the animations stagger. For
    * count 4 on a non-zero stage, waitTicks are 1, 8, 15 and 22.
    */
   public final void drawCards(int count) {
      for(int n = 0; n < count; ++n) {
         chooseCard(this.hand, n);
         if(GameFlow.phase != 3 && this.mode == 0 && Game.tableStage != 0) {
            ++Game.drawCounter;
         }
      }

      // After two or more cards, Game.onDrawn is told, and a kind 0 seat with nothing picked
      // highlights its first card.
      this.lowHand = this.hand.size < 2;
      if(count >= 2) {
         Game.onDrawn(this.kind, count);
         if(this.kind == 0 && this.pickedSlot == -1) {
            this.setSelected(this.hand.get(0));
         }
      }

   }

   /**
    * The loop has no draw limit; it ends only on a card passing the test below, relying on
    * chooseCard refilling the deck.
    */
   public final void drawUntilStop() {
      int drawn = 0;
      Card card;
      boolean noMatch;
      // keep drawing until a playable card comes up
      do {
         card = chooseCard(this.hand, drawn);
         if(GameFlow.phase != 3 && this.mode == 0) {
            ++Game.drawCounter;
         }

         ++drawn;
         // Same test updateHighlights uses for ordinary plays: top rank match, top suit, or rank
         // 13 or 14.
         noMatch = !ItemList.isMatch(card.rank, Game.topRank) && card.colour != Game.topSuit && card.rank != 13 && card.rank != 14;
      } while(noMatch);

      this.lowHand = this.hand.size < 2;
      if(drawn >= 1 && this.kind == 0 && this.pickedSlot == -1) {
         this.setSelected(this.hand.get(0));
      }

   }

   /**
    * Draws random deck cards until one has colour 3 (full) or colour 1 (not full), or has rank 13
    * or 14. Unlike chooseCard, it never uses the biased picks.
    */
   public final void drawUntilColour(boolean full) {
      int stopSuit = 3;
      if(!full) {
         stopSuit = 1;
      }

      int drawn = 0;
      Card card;
      do {
         // The deck must be non-empty here; it is refilled below as soon as a move empties it.
         int deckSlot = Game.randomInt(0, Game.deck.size - 1);
         card = Game.deck.get(deckSlot);
         ++drawn;
         // The findCard call is made for its effect on hand.cursor. Cursor becomes the insertion
         // slot for the moved card.
         this.hand.findCard(card.rank, card.colour);
         ItemList.move(Game.deck, deckSlot, this.hand, this.hand.cursor);
         if(Game.tableStage != 0) {
            // drawn counts from 1, so the first card waits 8 ticks and the second 15.
            card.waitTicks = drawn * 7 + 1;
         }

         card.selectAnimation(true, 7, Game.deck.mode, this.hand);
         Game.focusCard = card;
         if(Game.deck.head == null) {
            Game.refillDeck();
         }

         if(GameFlow.phase != 3 && this.mode == 0) {
            ++Game.drawCounter;
         }
      } while(card.colour != stopSuit && card.rank != 13 && card.rank != 14);

      // Board refresh and effect 28 run once after the whole draw, not per card.
      Game.needsRefresh = true;
      Game.redrawBoard(0);
      Game.startEffect(0, 28, false);
   }

   /**
    * Moves one deck card into list at the insertion slot found by list.findCard, and returns it.
    * drawIndex staggers the animation.
    */
   private static Card chooseCard(ItemList list, int drawIndex) {
      int deckSlot = -1;
      // Only on stage 1, outside two-player games, for a kind 0 list on GameFlow step 0, the draw
      // may be steered toward a card the list lacks.
      if(!Game.twoPlayer && Game.tableStage == 1 && list.context.kind == 0 && GameFlow.stepIndex == 0) {
         // Short-circuit order matters: the deck search runs last, so deck.cursor is left on the
         // rank 14 card it found and is read on the next line.
         if(Game.randomInt(0, 100) < 30 && !list.hasMatch(14, 0, false) && !list.hasMatch(13, 0, false) && Game.deck.hasMatch(14, 0, false)) {
            deckSlot = Game.deck.cursor;
         }

         if(deckSlot == -1 && Game.randomInt(0, 100) < 30 && !list.hasMatch(14, 0, false) && !list.hasMatch(13, 0, false) && Game.deck.hasMatch(13, 0, false)) {
            deckSlot = Game.deck.cursor;
         }

         // The 50 percent roll offers a card of the top suit when the list holds none.
         if(deckSlot == -1 && Game.randomInt(0, 100) < 50 && !list.hasType(Game.topSuit, 0, false) && Game.deck.hasType(Game.topSuit, 0, false)) {
            deckSlot = Game.deck.cursor;
         }
      }

      // Every other case, including all failed steering rolls, takes a uniformly random deck slot.
      if(deckSlot == -1) {
         deckSlot = Game.randomInt(0, Game.deck.size - 1);
      }

      Card card = Game.deck.get(deckSlot);
      list.findCard(card.rank, card.colour);
      ItemList.move(Game.deck, deckSlot, list, list.cursor);
      if(Game.tableStage != 0) {
         card.waitTicks = drawIndex * 7 + 1;
      }

      card.selectAnimation(true, 7, Game.deck.mode, list);
      Game.focusCard = card;
      // Refilling right after the deck empties keeps the next draw from finding no cards.
      if(Game.deck.head == null) {
         Game.refillDeck();
      }

      return card;
   }

   /**
    * Returns the hand slot a computer seat should play, or -1 to pass. It tries a stacking answer,
    * then targeting, then seat-0-favouring plays, wild plays with no playable suit, bonus-round
    * order, and finally attack-aware ordinary play. lastPick carries the suit for any wild play
    * chosen.
    */
   public final int chooseAction(int rank, int suit) {
      this.lastPick = 0;
      // When the hand lacks the top suit, draw-four plays below skip their drawFourOdds roll.
      this.lacksSuit = !this.hand.hasType(suit, 0, false);
      int minRoll = 0;
      // In the selection input modes, minRoll becomes 100. A roll from 100 to 100 can never be
      // below a drawFourOdds entry, so the drawFourOdds-gated plays fall through.
      if(this.selected != null && (InputState.slotIndex == 3 || InputState.slotIndex == 0 || InputState.slotIndex == 6)) {
         this.lacksSuit = false;
         minRoll = 100;
      }

      // When stacking is on and a draw is due, the seat answers with the same draw rank: 12 for
      // drawTwoDue and 14 for drawFourDue. It clears the due flag and returns the cursor left by
      // the search.
      if(GameFlow.isStackingOn() && (this.drawTwoDue || this.drawFourDue)) {
         if(this.drawTwoDue) {
            this.drawTwoDue = false;
            this.hand.hasMatch(12, 0, true);
         } else if(this.drawFourDue) {
            this.drawFourDue = false;
            this.hand.hasMatch(14, 0, true);
         }

         return this.hand.cursor;
      }

      // Targeting asks for the exact top rank and suit, and clears the target first.
      if(GameFlow.isTargeting()) {
         GameFlow.resetTarget();
         this.hand.findCard(Game.topRank, Game.topSuit);
         return this.hand.cursor;
      }

      // look for the seat holding the fewest cards
      int target = GameFlow.nextSeat();
      int seat = GameFlow.nextSeat();
      int targetSize = Game.players[target].hand.size;
      // Steps through the three seats after the next one in play direction. A strict less-than
      // keeps the earlier seat on ties: sizes 3, 5, 2, 2 make the third seat visited the target.
      for(int step = 0; step < 3; ++step) {
         seat = GameFlow.stepSeat(seat, GameFlow.clockwise);
         if(Game.players[seat].hand.size < targetSize) {
            target = seat;
         }
      }

      // Attacking the next or previous seat needs that seat to be the smallest hand and a pass of
      // the attackOdds roll. A spareHumanOdds roll can then cancel it when that seat is seat 0.
      boolean attackNext = target == GameFlow.nextSeat() && Game.randomInt(0, 100) < attackOdds[this.level];
      if(GameFlow.nextSeat() == 0 && Game.randomInt(0, 100) < spareHumanOdds[this.level]) {
         attackNext = false;
      }

      boolean attackPrev = target == GameFlow.prevSeat() && Game.randomInt(0, 100) < attackOdds[this.level];
      if(GameFlow.prevSeat() == 0 && Game.randomInt(0, 100) < spareHumanOdds[this.level]) {
         attackPrev = false;
      }

      // Counts are indexed by colour 0 to 4. The loops below start at 1, so colour 0 is counted
      // but never chosen.
      int[] playableBySuit = new int[5];
      int[] heldBySuit = new int[5];
      int playSuit = -1;
      int topPlayable = 1;
      int topHeld = 1;

      for(Card card = this.hand.head; card != null; card = card.next) {
         if(card.playable > 0) {
            ++playableBySuit[card.colour];
         }

         ++heldBySuit[card.colour];
      }

      // The >= comparisons send ties to the higher colour. With playable counts 1, 0, 2, 0 and
      // held counts 3, 1, 2, 4 for colours 1 to 4: topPlayable is 3 and topHeld is 4. playSuit
      // stays 1, because colour 3 holds only 2, below the 3 held in colour 1.
      for(int s = 1; s < 5; ++s) {
         if(playableBySuit[s] >= playableBySuit[topPlayable]) {
            topPlayable = s;
         }

         if(heldBySuit[s] >= heldBySuit[topHeld]) {
            topHeld = s;
         }

         if(playableBySuit[s] > 0 && playSuit == -1) {
            playSuit = s;
         } else if(playableBySuit[s] > 0 && heldBySuit[s] >= heldBySuit[playSuit]) {
            playSuit = s;
         }
      }

      // sharedSuit becomes the playable colour in which seat 0 holds the most cards. The first
      // found is replaced only by a strictly larger count.
      int[] humanBySuit = new int[5];
      int humanTop = 1;
      int sharedSuit = -1;

      for(Card card = Game.players[0].hand.head; card != null; card = card.next) {
         ++humanBySuit[card.colour];
      }

      for(int s = 1; s < 5; ++s) {
         if(humanBySuit[s] >= humanBySuit[humanTop]) {
            humanTop = s;
         }

         if(sharedSuit == -1) {
            if(playableBySuit[s] > 0 && humanBySuit[s] > 0) {
               sharedSuit = s;
            }
         } else if(playableBySuit[s] > 0 && humanBySuit[s] > humanBySuit[sharedSuit]) {
            sharedSuit = s;
         }
      }

      // Zero here means no colour from 1 to 4 has a playable card, so both suit choices are
      // cleared.
      if(0 == playableBySuit[topPlayable]) {
         playSuit = -1;
         sharedSuit = -1;
      }

      // In a selection mode, pickMatching makes the whole pick. This return also means that past
      // this point selected is null.
      if(this.selected != null) {
         this.pickMatching(playSuit);
         return this.hand.cursor;
      }

      // Play that favours the human seat, gated by spareHumanOdds[level], tries to steer toward the
      // suit the human seat also holds. This uses the suit counts of players[0].
      boolean favourHuman = Game.randomInt(0, 100) < spareHumanOdds[this.level];
      if(favourHuman && sharedSuit != -1) {
         // If the shared suit is already the top suit, a ready card of it is played.
         if(sharedSuit == suit) {
            if(this.hand.hasReadyType(sharedSuit, 0, true)) {
               this.gatherMatches(this.hand.cursor, false);
               return this.hand.cursor;
            }
         } else if(rank != 12 && rank != 11 && this.hand.findCard(rank, sharedSuit)) {
            this.gatherMatches(this.hand.cursor, true);
            return this.hand.cursor;
         }

         // A rank 13 wild names the shared suit if this seat holds it, else its most-held suit.
         if(this.hand.hasMatch(13, 0, false)) {
            if(heldBySuit[sharedSuit] > 0) {
               this.lastPick = sharedSuit;
            } else if(topHeld != -1) {
               this.lastPick = topHeld;
            } else {
               this.lastPick = Game.randomInt(1, 4);
            }

            return this.hand.cursor;
         }

         // A rank 14 is used here only when the next seat is not seat 0, and it needs lacksSuit or
         // a drawFourOdds roll.
         if(GameFlow.nextSeat() != 0 && (this.lacksSuit || Game.randomInt(minRoll, 100) < drawFourOdds[this.level]) && this.hand.hasMatch(14, 0, false)) {
            if(heldBySuit[sharedSuit] > 0) {
               this.lastPick = sharedSuit;
            } else if(topHeld != -1) {
               this.lastPick = topHeld;
            } else {
               this.lastPick = Game.randomInt(1, 4);
            }

            return this.hand.cursor;
         }
      }

      // With no playable suit, the choice is among wild cards. Rank 13 is taken on a
      // preferWildOdds roll or when no rank 14 is held.
      if(playSuit == -1) {
         if((Game.randomInt(0, 100) < preferWildOdds[this.level] || !this.hand.hasMatch(14, 0, false)) && this.hand.hasMatch(13, 0, false)) {
            // The named suit is seat 0's most-held colour on a humanSuitOdds roll when this seat
            // holds it; otherwise it is this seat's most-held colour.
            if(favourHuman && Game.randomInt(0, 100) < humanSuitOdds[this.level] && heldBySuit[humanTop] > 0) {
               this.lastPick = humanTop;
            } else if(topHeld != -1) {
               this.lastPick = topHeld;
            } else {
               this.lastPick = Game.randomInt(1, 4);
            }

            return this.hand.cursor;
         }

         if(this.hand.hasMatch(14, 0, false)) {
            if(favourHuman && Game.randomInt(0, 100) < humanSuitOdds[this.level] && heldBySuit[humanTop] > 0) {
               this.lastPick = humanTop;
            } else if(topHeld != -1) {
               this.lastPick = topHeld;
            } else {
               this.lastPick = Game.randomInt(1, 4);
            }

            return this.hand.cursor;
         }
      } else if(GameFlow.isBonusRound()) {
         if(this.selected != null && InputState.slotIndex == 3) {
            this.pickMatching(playSuit);
            return this.hand.cursor;
         }

         if(this.selected != null) {
            this.pickMatching(playSuit);
            return this.hand.cursor;
         }

         if(Game.randomInt(0, 100) < oddsL[this.level]) {
            if(Game.randomInt(0, 100) < oddsO[this.level] && this.hand.hasReadyType(playSuit, 0, true)) {
               return this.hand.cursor;
            }

            if(this.hand.hasType(playSuit, 0, true)) {
               return this.hand.cursor;
            }
         }

         if(Game.randomInt(0, 100) < oddsO[this.level] && this.hand.hasReadyType(suit, 0, true)) {
            return this.hand.cursor;
         }

         if(this.hand.hasMatch(rank, 0, true)) {
            return this.hand.cursor;
         }

         if(this.hand.hasType(suit, 0, true)) {
            return this.hand.cursor;
         }

         if(this.hand.hasMatch(13, 0, false)) {
            if(Game.randomInt(0, 100) < oddsL[this.level]) {
               this.lastPick = topHeld;
            } else {
               this.lastPick = Game.randomInt(1, 4);
            }

            return this.hand.cursor;
         }

         if(this.hand.hasMatch(14, 0, false)) {
            if(Game.randomInt(0, 100) < oddsL[this.level]) {
               this.lastPick = topHeld;
            } else {
               this.lastPick = Game.randomInt(1, 4);
            }

            return this.hand.cursor;
         }
      } else {
         // Attacking the next seat tries rank 14 first, then ranks 12, 11 and 10. For each rank,
         // the card in playSuit is tried if it is playable, then any playable card of that rank.
         if(attackNext) {
            if((this.lacksSuit || Game.randomInt(minRoll, 100) < drawFourOdds[this.level]) && this.hand.hasMatch(14, 0, false)) {
               if(Game.randomInt(0, 100) < oddsL[this.level]) {
                  this.lastPick = topHeld;
               } else {
                  this.lastPick = Game.randomInt(1, 4);
               }

               return this.hand.cursor;
            }

            if(this.selected != null && InputState.slotIndex == 3) {
               this.pickMatching(playSuit);
               return this.hand.cursor;
            }

            if(this.hand.findCard(12, playSuit) && this.hand.get(this.hand.cursor).playable > 0) {
               this.gatherMatches(this.hand.cursor, true);
               return this.hand.cursor;
            }

            if(this.hand.hasMatch(12, 0, true)) {
               this.gatherMatches(this.hand.cursor, true);
               return this.hand.cursor;
            }

            if(this.hand.findCard(11, playSuit) && this.hand.get(this.hand.cursor).playable > 0) {
               this.gatherMatches(this.hand.cursor, true);
               return this.hand.cursor;
            }

            if(this.hand.hasMatch(11, 0, true)) {
               this.gatherMatches(this.hand.cursor, true);
               return this.hand.cursor;
            }

            if(this.hand.findCard(10, playSuit) && this.hand.get(this.hand.cursor).playable > 0) {
               this.gatherMatches(this.hand.cursor, true);
               return this.hand.cursor;
            }

            if(this.hand.hasMatch(10, 0, true)) {
               this.gatherMatches(this.hand.cursor, true);
               return this.hand.cursor;
            }
         }

         // Attacking the previous seat while holding a rank 14 plays a rank 10 card, preferring
         // playSuit.
         if(attackPrev && this.hand.hasMatch(14, 0, false)) {
            if(this.hand.findCard(10, playSuit) && this.hand.get(this.hand.cursor).playable > 0) {
               return this.hand.cursor;
            }

            if(this.hand.hasMatch(10, 0, true)) {
               return this.hand.cursor;
            }
         }

         if(this.selected != null) {
            this.pickMatching(playSuit);
            return this.hand.cursor;
         }

         if(Game.randomInt(0, 100) < oddsL[this.level]) {
            if((attackPrev || Game.randomInt(0, 100) < oddsO[this.level]) && this.hand.hasReadyType(playSuit, 0, true)) {
               return this.hand.cursor;
            }

            if(this.hand.hasType(playSuit, 0, true)) {
               return this.hand.cursor;
            }
         }

         // When attackPrev is set, the oddsO roll is skipped and a ready top-suit card is tried
         // directly.
         if((attackPrev || Game.randomInt(0, 100) < oddsO[this.level]) && this.hand.hasReadyType(suit, 0, true)) {
            return this.hand.cursor;
         }

         if(this.hand.hasType(suit, 0, true)) {
            return this.hand.cursor;
         }

         if(this.hand.hasMatch(rank, 0, true)) {
            return this.hand.cursor;
         }

         if(this.hand.hasMatch(13, 0, false)) {
            if(Game.randomInt(0, 100) < oddsL[this.level]) {
               this.lastPick = topHeld;
            } else {
               this.lastPick = Game.randomInt(1, 4);
            }

            return this.hand.cursor;
         }

         if(this.hand.hasMatch(14, 0, false)) {
            if(Game.randomInt(0, 100) < oddsL[this.level]) {
               this.lastPick = topHeld;
            } else {
               this.lastPick = Game.randomInt(1, 4);
            }

            return this.hand.cursor;
         }
      }

      // If nothing was chosen, a forced seat plays a random slot. Otherwise -1 tells the caller
      // there is no play.
      if(this.forced) {
         this.hand.cursor = Game.randomInt(0, this.hand.size - 1);
         return this.hand.cursor;
      } else {
         return -1;
      }
   }

   /**
    * Moves the card at slot choice, not the card found by identity, to the end of the discard
    * pile. Callers must set choice to card's slot first. Kind 0 with a stock takes it from the
    * stock, otherwise from the hand.
    */
   public final void discardTo(Card card) {
      if(this.stock != null && this.kind == 0) {
         card.selectAnimation(true, 3, this.stock.mode, Game.discardPile);
         // Clearing setAside keeps the card from being counted as set aside once it leaves this
         // seat.
         card.setAside = false;
         ItemList.move(this.stock, this.choice, Game.discardPile, Game.discardPile.size);
         Game.focusCard = card;
      } else {
         card.selectAnimation(true, 4, this.hand.mode, Game.discardPile);
         card.setAside = false;
         ItemList.move(this.hand, this.choice, Game.discardPile, Game.discardPile.size);
         Game.focusCard = card;
      }

      Game.startEffect(0, 19, false);
   }

   /**
    * Rewrites every card's playable flag and recounts readyCount. Branches are tried in order:
    * forced, selection modes 0, 3 and 6, targeting, stacking, then ordinary matching. Afterwards
    * it picks a starting card when needsAutoSelect is set.
    */
   public final void updateHighlights(int rank, int suit) {
      this.readyCount = 0;
      this.bonus = true;
      Card card = this.hand.head;
      // An empty hand skips the loop, clears bonus and resets Game.turnResult.
      if(card == null) {
         this.bonus = false;
         Game.turnResult = 0;
      }

      for(; card != null; card = card.next) {
         if(this.forced) {
            ++this.readyCount;
            card.playable = 1;
            this.bonus = false;
         } else if(InputState.slotIndex == 0) {
            this.bonus = false;
            // In selection modes a fresh seat with one card cannot play it.
            if(this.fresh && this.hand.size == 1) {
               card.playable = 0;
            } else if(this.kind == 0 && this.stock.size > 0) {
               if(card.colour == this.stock.head.colour && !card.setAside) {
                  ++this.readyCount;
                  card.playable = 1;
               } else {
                  card.playable = 0;
               }
            } else if(this.kind != 0 && this.selected.size() > 0) {
               if(card.colour == ((Card)this.selected.elementAt(0)).colour && !card.setAside) {
                  ++this.readyCount;
                  card.playable = 1;
               } else {
                  card.playable = 0;
               }
            } else if(card.colour != 0) {
               ++this.readyCount;
               card.playable = 1;
            } else {
               card.playable = 0;
            }
         } else if(InputState.slotIndex == 3) {
            this.bonus = false;
            if(this.fresh && this.hand.size == 1) {
               card.playable = 0;
            } else if(this.kind == 0 && this.stock.size > 0) {
               if(ItemList.isMatch(card.rank, this.stock.head.rank) && !card.setAside) {
                  ++this.readyCount;
                  card.playable = 1;
               } else {
                  card.playable = 0;
               }
            } else if(this.kind != 0 && this.selected.size() > 0) {
               if(ItemList.isMatch(card.rank, ((Card)this.selected.elementAt(0)).rank) && !card.setAside) {
                  ++this.readyCount;
                  card.playable = 1;
               } else {
                  card.playable = 0;
               }
            } else if(card.isNumberCard()) {
               ++this.readyCount;
               card.playable = 1;
            } else {
               card.playable = 0;
            }
         } else if(InputState.slotIndex == 6) {
            this.bonus = false;
            // Mode 6 marks every card playable while the hand has more than two cards and more
            // than two are face down.
            if(this.hand.size > 2 && this.countFaceDown() > 2) {
               ++this.readyCount;
               card.playable = 1;
            } else {
               card.playable = 0;
            }
         } else if(GameFlow.isTargeting()) {
            if(ItemList.isMatch(rank, card.rank) && card.colour == suit) {
               ++this.readyCount;
               card.playable = 1;
               this.bonus = false;
            } else {
               card.playable = 0;
            }
         } else if(GameFlow.isStackingOn() && (rank == 14 && this.drawFourDue || rank == 12 && this.drawTwoDue)) {
            if(ItemList.isMatch(rank, card.rank) && !this.held) {
               ++this.readyCount;
               card.playable = 1;
               this.bonus = false;
            } else {
               card.playable = 0;
            }
         } else if(ItemList.isMatch(card.rank, rank) || card.colour == suit || card.rank == 13 || card.rank == 14) {
            // On the board (stage 13) every seat lays in its turn, not only the acting one.
            if(!this.mustSkip && !this.drawTwoDue && !this.drawFourDue && (this.active || Game.tableStage == 13)) {
               // Under ruleMode 0, a rank 14 is refused while the hand still holds the top suit.
               if(card.rank == 14 && Game.ruleMode == 0 && this.hand.hasType(suit, 0, false)) {
                  card.playable = 0;
               } else {
                  ++this.readyCount;
                  card.playable = 1;
               }

               // When lockState is not 0, even wild matches clear bonus.
               if(Game.lockState == 0) {
                  if(card.rank != 14 && card.rank != 13) {
                     this.bonus = false;
                  }
               } else {
                  this.bonus = false;
               }
            } else {
               card.playable = 0;
            }
         } else {
            card.playable = 0;
         }

         // Only kind 0 cards redraw their sprites to show the new flag.
         if(this.kind == 0) {
            card.refreshSprite(0);
         }
      }

      if(this.failed || this.flash) {
         this.bonus = false;
      }

      if(this.needsAutoSelect) {
         // Two-player games check the current player's skip flag; otherwise seat 0's is used.
         int seat = Game.twoPlayer ? Game.currentPlayer : 0;

         if(this.bonus && !Game.players[seat].mustSkip) {
            this.pickedSlot = -1;
            Game.turnResult = 1;
         } else if(Game.autoPlay) {
            if(this.pickedSlot < 0) {
               this.setSelectedSlot(this.hand.get(0));
            }

            // skip unplayable cards and wild cards at the front of the hand
            int skipped = 0;
            Card first;
            for(first = this.hand.head; first != null && (first.playable == 0 || first.rank >= 13); first = first.next) {
               ++skipped;
            }

            if(skipped > 0 && skipped < this.hand.size) {
               this.setSelectedSlot(this.hand.get(skipped));
            } else if(first != null && this.hand.head.rank >= 13) {
               this.setSelectedSlot(this.hand.get(0));
            }
         } else if(this.pickedSlot == -1) {
            this.setSelectedSlot(this.hand.get(this.hand.size / 2));
         }

         this.needsAutoSelect = false;
      }
   }

   /**
    * Gauges are created only on first use, so later calls swap the static sprites and keep the
    * gauge objects. cursor is rebuilt every call, and emote is created once. Palettes come from
    * Game.slotInfo by kind.
    */
   public final void setupSprites(int index) {
      this.index = index;
      this.frameBase = 5;
      this.frameStep = 5;
      this.animating = false;
      this.idleTimer = Game.randomInt(0, 1000);
      this.baseX = basePos[this.kind][0];
      this.baseY = basePos[this.kind][1];
      this.headSprite = Game.sprites[45];
      this.headSpriteAlt = Game.sprites[45];
      this.coinSprite = Game.sprites[46];
      this.coinSpriteAlt = Game.sprites[46];
      this.portraitSprite = Game.sprites[43];
      this.cardSprite = Game.sprites[49];
      this.frameSprite = Game.sprites[51];
      this.borderSprite = Game.sprites[52];
      this.badgeSprite = Game.sprites[50];
      if(this.nameGauge == null) {
         this.nameGauge = new AudioPlayer();
         this.nameGauge.setSprite(Game.sprites[47]);
         this.nameGauge.palette = this.slotIndex;
         this.nameGauge.setTrack(this.frameStep, -1);
      }

      if(this.sumGauge == null) {
         this.sumGauge = new AudioPlayer();
         this.sumGauge.setSprite(Game.sprites[48]);
         this.sumGauge.palette = Game.slotInfo[this.kind][6];
         this.sumGauge.setTrack(this.offsetSlot(this.frameStep, 6), -1);
      }

      if(this.extraGauge == null) {
         this.extraGauge = new AudioPlayer();
         this.extraGauge.setSprite(Game.sprites[44]);
         this.extraGauge.palette = Game.slotInfo[this.kind][8];
         this.extraGauge.setTrack(this.offsetSlot(this.frameStep, 7), -1);
      }

      if(this.energyGauge == null) {
         this.energyGauge = new AudioPlayer();
         this.energyGauge.setSprite(Game.sprites[45]);
         this.energyGauge.palette = Game.slotInfo[this.kind][3];
         this.energyGauge.setTrack(this.offsetSlot(this.frameStep, 10), -1);
      }

      if(this.timeGauge == null) {
         this.timeGauge = new AudioPlayer();
         this.timeGauge.setSprite(Game.sprites[45]);
         this.timeGauge.palette = Game.slotInfo[this.kind][3];
         this.timeGauge.setTrack(this.frameStep + 100, -1);
      }

      this.refreshGauges();
      cursor = null;
      cursor = new AudioPlayer();
      cursor.setSprite(Game.sprites[53]);
      if(this.emote == null) {
         this.emote = new AudioPlayer();
         this.emote.setSprite(Game.sprites[53]);
         this.emote.setTrack(-1, -1);
      }

   }

   /**
    * Same layout built from Game.altSprites, with index forced to 0. It creates neither cursor nor
    * emote, which paintSeat needs from an earlier setupSprites call.
    */
   public final void resetSprites(int slot) {
      this.index = 0;
      this.frameBase = 5;
      this.frameStep = 5;
      this.animating = false;
      this.idleTimer = Game.randomInt(0, 1000);
      this.baseX = basePos[this.kind][0];
      this.baseY = basePos[this.kind][1];
      this.headSprite = Game.altSprites[24];
      this.headSpriteAlt = Game.altSprites[24];
      this.coinSprite = Game.altSprites[25];
      this.coinSpriteAlt = Game.altSprites[25];
      this.portraitSprite = Game.altSprites[22];
      this.cardSprite = Game.altSprites[29];
      this.frameSprite = Game.altSprites[31];
      this.borderSprite = Game.altSprites[32];
      this.badgeSprite = Game.altSprites[30];
      if(this.nameGauge == null) {
         this.nameGauge = new AudioPlayer();
         this.nameGauge.setSprite(Game.altSprites[26]);
         this.nameGauge.palette = Game.slotInfo[this.kind][2];
         this.nameGauge.setTrack(this.frameStep, -1);
      }

      if(this.sumGauge == null) {
         this.sumGauge = new AudioPlayer();
         this.sumGauge.setSprite(Game.altSprites[27]);
         this.sumGauge.palette = Game.slotInfo[this.kind][6];
         this.sumGauge.setTrack(this.offsetSlot(this.frameStep, 6), -1);
      }

      if(this.extraGauge == null) {
         this.extraGauge = new AudioPlayer();
         this.extraGauge.setSprite(Game.altSprites[23]);
         this.extraGauge.palette = Game.slotInfo[this.kind][8];
         this.extraGauge.setTrack(this.offsetSlot(this.frameStep, 7), -1);
      }

      if(this.energyGauge == null) {
         this.energyGauge = new AudioPlayer();
         this.energyGauge.setSprite(Game.altSprites[24]);
         this.energyGauge.palette = Game.slotInfo[this.kind][3];
         this.energyGauge.setTrack(this.offsetSlot(this.frameStep, 10), -1);
      }

      if(this.timeGauge == null) {
         this.timeGauge = new AudioPlayer();
         this.timeGauge.setSprite(Game.altSprites[24]);
         this.timeGauge.palette = Game.slotInfo[this.kind][3];
         this.timeGauge.setTrack(this.frameStep + 100, -1);
      }

      this.refreshGauges();
   }

   /**
    * Returns every gauge to the idle frame 5 and loops it; 105 follows the frame-plus-100 rule of
    * the time gauge.
    */
   public final void refreshGauges() {
      this.animating = false;
      this.nameGauge.setTrack(5, -1);
      this.sumGauge.setTrack(this.offsetSlot(5, 6), -1);
      this.extraGauge.setTrack(this.offsetSlot(5, 7), -1);
      this.energyGauge.setTrack(this.offsetSlot(5, 10), -1);
      this.timeGauge.setTrack(105, -1);
   }

   /**
    * Frame 5 with a slot offset of 2 gives 5 + 14 = 19.
    */
   private int offsetSlot(int frame, int part) {
      return frame + Game.slotOffsets(this.kind, part) * 7;
   }

   /**
    * Ignored while another animation runs or in mode 2. Each gauge plays the frame once; paint
    * restores the idle frame when the name gauge finishes.
    */
   public final void startAnimation(int frame) {
      if(!this.animating && this.mode != 2) {
         this.frameBase = 5;
         this.frameStep = frame;
         this.animating = true;
         this.idleTimer = 0;
         // On an even frameDelta, frames 0 and 3 become 1 and 4.
         if((this.frameStep == 0 || this.frameStep == 3) && Game.frameDelta % 2 == 0) {
            ++this.frameStep;
         }

         this.nameGauge.setTrack(this.frameStep, 1);
         this.sumGauge.setTrack(this.offsetSlot(this.frameStep, 6), 1);
         // The extra gauge joins only when frameTick modulo 50 is 41 to 49.
         if(Game.frameTick % 50L > 40L) {
            this.extraGauge.setTrack(this.offsetSlot(this.frameStep, 7), 1);
         }

         this.energyGauge.setTrack(this.offsetSlot(this.frameStep, 10), 1);
         this.timeGauge.setTrack(this.frameStep + 100, 1);
      }

   }

   public final void setBase(int x, int y) {
      this.baseX = x;
      this.baseY = y;
   }

   /**
    * The timer is checked before it grows, so a restart takes one more call to be seen. Each
    * expiry starts idle animation 2 on a roll under 4 out of 0 to 10.
    */
   public final void tickIdle() {
      if(this.idleTimer > 3000) {
         this.idleTimer = 0;
         if(Game.randomInt(0, 10) < 4) {
            this.startAnimation(2);
         }
      }

      this.idleTimer += Game.frameDelta;
   }

   public final void redraw(boolean withLabel) {
      this.paint(this.baseX, this.baseY, withLabel);
   }

   /**
    * Draws the figure at x, y in layers, with later draws on top. It then handles bonus-round slot
    * sprites, kind-four marks and the optional label.
    */
   public final void paint(int x, int y, boolean withLabel) {
      // Ends a one-shot animation by restoring idle frames on every gauge once the name gauge
      // finishes.
      if(this.animating && this.nameGauge.isFinished()) {
         this.nameGauge.setTrack(this.frameBase, -1);
         this.sumGauge.setTrack(this.offsetSlot(this.frameBase, 6), -1);
         this.extraGauge.setTrack(this.offsetSlot(this.frameBase, 7), -1);
         this.energyGauge.setTrack(this.offsetSlot(this.frameBase, 10), -1);
         this.timeGauge.setTrack(this.frameBase + 100, -1);
         this.frameStep = this.frameBase;
         this.animating = false;
      }

      if(Game.currentScreen != Game.EDITOR && Game.currentScreen != 11) {
         this.nameGauge.palette = this.slotIndex;
      } else {
         this.nameGauge.palette = Game.slotInfo[this.index][2];
      }

      this.nameGauge.x = x;
      this.nameGauge.y = y;
      this.nameGauge.paint();
      if(!Game.frozen) {
         this.nameGauge.update(Game.frameDelta);
      }

      // part frames use column 3 when the slot has the alternate look, otherwise column 1
      int variant = Game.slotInfo[this.index][0] > 0 ? 3 : 1;

      this.headSprite.setPalette(Game.slotInfo[this.index][3]);
      this.headSprite.draw(Game.backBuffer, Game.partOffsets[1][variant] + Game.slotInfo[this.index][1], x, y, 0, 0, 0);
      // A positive part 14 frame draws only the portrait and border; otherwise the full figure is
      // built from the gauges and part sprites.
      if(Game.partOffsets[14][variant] + Game.slotInfo[this.index][14] > 0) {
         this.portraitSprite.setPalette(Game.slotInfo[this.index][5]);
         this.portraitSprite.draw(Game.backBuffer, Game.partOffsets[4][variant] + Game.slotInfo[this.index][4], x, y, 0, 0, 0);
         this.borderSprite.draw(Game.backBuffer, Game.partOffsets[14][variant] + Game.slotInfo[this.index][14], x, y, 0, 0, 0);
      } else {
         this.extraGauge.palette = Game.slotInfo[this.index][8];
         this.extraGauge.x = x;
         this.extraGauge.y = y;
         this.extraGauge.paint();
         if(!Game.frozen) {
            this.extraGauge.update(Game.frameDelta);
         }

         this.headSpriteAlt.draw(Game.backBuffer, Game.partOffsets[9][variant] + Game.slotInfo[this.index][9], x, y, 0, 0, 0);
         this.energyGauge.palette = Game.slotInfo[this.index][3];
         this.energyGauge.x = x;
         this.energyGauge.y = y;
         this.energyGauge.paint();
         if(!Game.frozen) {
            this.energyGauge.update(Game.frameDelta);
         }

         this.sumGauge.palette = Game.slotInfo[this.index][6];
         this.sumGauge.x = x;
         this.sumGauge.y = y;
         this.sumGauge.paint();
         if(!Game.frozen) {
            this.sumGauge.update(Game.frameDelta);
         }

         this.coinSprite.draw(Game.backBuffer, Game.partOffsets[11][variant] + Game.slotInfo[this.index][11], x, y, 0, 0, 0);
         this.coinSpriteAlt.draw(Game.backBuffer, Game.partOffsets[12][variant] + Game.slotInfo[this.index][12], x, y, 0, 0, 0);
         this.badgeSprite.draw(Game.backBuffer, Game.partOffsets[15][variant] + Game.slotInfo[this.index][15], x, y, 0, 0, 0);
         this.portraitSprite.setPalette(Game.slotInfo[this.index][5]);
         this.portraitSprite.draw(Game.backBuffer, Game.partOffsets[4][variant] + Game.slotInfo[this.index][4], x, y, 0, 0, 0);
         this.cardSprite.draw(Game.backBuffer, Game.partOffsets[13][variant] + Game.slotInfo[this.index][13], x, y, 0, 0, 0);
      }

      this.frameSprite.draw(Game.backBuffer, Game.partOffsets[16][variant] + Game.slotInfo[this.index][16], x, y, 0, 0, 0);
      this.timeGauge.palette = Game.slotInfo[this.index][3];
      this.timeGauge.x = x;
      this.timeGauge.y = y;
      this.timeGauge.paint();
      if(!Game.frozen) {
         this.timeGauge.update(Game.frameDelta);
      }

      if(!hidden) {
         if(Game.tableStage != 14 && GameFlow.isBonusRound() && (Game.currentScreen == Game.TABLE || Game.currentScreen == Game.RESULT) && Game.counts[this.kind] > 0 && Game.counts[this.kind] <= Game.maxLevel) {
            if(Game.currentScreen == Game.RESULT) {
               if(Game.counts[this.kind] >= Game.maxLevel - 1) {
                  this.startAnimation(6);
               } else {
                  this.startAnimation(5);
               }

               // On the result screen, the count sprites are centred under the figure 7 pixels
               // apart: with 4 of them, at x - 14, x - 7, x and x + 7.
               for(int n = 0; n < slotSprites[this.kind].length; ++n) {
                  if(slotSprites[this.kind][n] != null) {
                     slotSprites[this.kind][n].setTrack(0, -1);
                     AudioPlayer slot = slotSprites[this.kind][n];
                     slot.x = x - Game.counts[this.kind] * 7 / 2 + n * 7;
                     slot.y = y + 26;
                     slotSprites[this.kind][n].paint();
                     slotSprites[this.kind][n].update(Game.frameDelta);
                  }
               }
            } else {
               for(int n = 0; n < slotSprites[this.kind].length; ++n) {
                  if(slotSprites[this.kind][n] != null) {
                     // A slot sprite that has reached its target either runs the stage 15 pick
                     // animation or, after its arrival track, ends spawning.
                     if(slotPositions[this.kind][n][0] == slotPos[this.kind][n][0] && slotPositions[this.kind][n][1] == slotPos[this.kind][n][1]) {
                        if(Game.tableStage == 15) {
                           // On stage 15, the pending seat plays frame 1 once. When it finishes,
                           // pickState advances to 1 so the next phase can continue.
                           if(Game.pickState == 0 && this.kind == GameFlow.pendingIndex) {
                              if(slotSprites[this.kind][n].track != 1) {
                                 slotSprites[this.kind][n].setTrack(1, 1);
                              }

                              if(slotSprites[this.kind][n].track == 1 && slotSprites[this.kind][n].isFinished()) {
                                 slotSprites[this.kind][n].setTrack(0, -1);
                                 Game.pickState = 1;
                              }
                           }
                        } else if(slotSprites[this.kind][n].track == 1 && slotSprites[this.kind][n].isFinished()) {
                           slotSprites[this.kind][n].setTrack(0, -1);
                           this.spawning = false;
                           // Enough collected slots hand the round to stage 15 with this seat
                           // pending.
                           if(GameFlow.hasEnoughCount(this.kind)) {
                              GameFlow.pendingIndex = this.kind;
                              Game.setStage(15);
                              Game.endRound();
                           }
                        }
                     } else {
                        // move toward the target and snap once the step passes it
                        slotPositions[this.kind][n][0] += slotStepX;
                        slotPositions[this.kind][n][1] += slotStepY;
                        // The product of the distances before and after the step is zero or
                        // negative once the target is reached or passed. Target 100 from 94 with
                        // step 4: at 98, (98-100)*(94-100) = 12, so it keeps moving; at 102,
                        // 2*(-2) = -4, so it snaps to 100.
                        int crossX = (slotPositions[this.kind][n][0] - slotPos[this.kind][n][0]) * (slotPositions[this.kind][n][0] - slotStepX - slotPos[this.kind][n][0]);
                        int crossY = (slotPositions[this.kind][n][1] - slotPos[this.kind][n][1]) * (slotPositions[this.kind][n][1] - slotStepY - slotPos[this.kind][n][1]);
                        if(crossX <= 0) {
                           slotPositions[this.kind][n][0] = slotPos[this.kind][n][0];
                        }

                        if(crossY <= 0) {
                           slotPositions[this.kind][n][1] = slotPos[this.kind][n][1];
                        }

                        if(slotPositions[this.kind][n][0] == slotPos[this.kind][n][0] && slotPositions[this.kind][n][1] == slotPos[this.kind][n][1]) {
                           slotSprites[this.kind][n].setTrack(1, 1);
                        }
                     }
                  }
               }

               for(int n = 0; n < slotSprites[this.kind].length; ++n) {
                  if(slotSprites[this.kind][n] != null) {
                     AudioPlayer slot = slotSprites[this.kind][n];
                     // Only the pending seat's sprites follow the shared shake offsets.
                     if(this.kind == GameFlow.pendingIndex) {
                        slot.x = slotPositions[this.kind][n][0] + Game.offsetX;
                        slot.y = slotPositions[this.kind][n][1] + Game.offsetY;
                     } else {
                        slot.x = slotPos[this.kind][n][0];
                        slot.y = slotPos[this.kind][n][1];
                     }

                     slotSprites[this.kind][n].paint();
                     slotSprites[this.kind][n].update(Game.frameDelta);
                  }
               }
            }
         }
      }

      if(GameFlow.isKindFour()) {
         // On the result screen, a mark is drawn when this seat reached the goal and its hit count
         // equals its done count.
         if(Game.currentScreen == Game.RESULT && Game.doneCounts[this.index] >= Game.goal && Game.hitCounts[this.index] == Game.doneCounts[this.index]) {
            Game.sprites[20].draw(Game.backBuffer, 6, x, y, 0, 0, 0);
         }

         // The hint shows from 90 percent of the goal, using integer division: a goal of 20 shows
         // it from 18. initHint must have run first.
         if(Game.currentScreen == Game.TABLE && Game.doneCounts[this.index] >= Game.goal * 9 / 10 && Game.bonusItem == null && Game.tableStage != 14) {
            this.hintSprite.x = slotPos[this.index][0][0] + hintOffsets[this.index][0];
            this.hintSprite.y = slotPos[this.index][0][1] + hintOffsets[this.index][1];
            this.hintSprite.paint();
            if(!Game.frozen) {
               this.hintSprite.update(Game.frameDelta);
            }
         }
      }

      if(withLabel) {
         this.drawLabel(x, y + 10);
      }

   }

   public final void initHint() {
      this.hintSprite = new AudioPlayer();
      this.hintSprite.setSprite(Game.sprites[20]);
      this.hintSprite.setTrack(2, -1);
   }

   /**
    * This must run before placeSlot or paint touch the slot arrays, because both index them by
    * kind and slot. It sizes each seat row to Game.maxLevel.
    */
   public static void resetSlots() {
      slotSprites = null;
      slotSprites = new AudioPlayer[4][Game.maxLevel];
      slotPositions = null;
      slotPositions = new int[4][Game.maxLevel][2];
   }

   /**
    * Starts the sprite at the screen middle and sets the step to a sixth of the distance. A target
    * at 30 from a middle of 120 moves by -15 per frame.
    */
   public final void placeSlot(int slot) {
      slotSprites[this.kind][slot] = new AudioPlayer();
      slotSprites[this.kind][slot].setSprite(Game.sprites[20]);
      slotSprites[this.kind][slot].setTrack(0, -1);
      slotPositions[this.kind][slot][0] = halfWidth;
      slotPositions[this.kind][slot][1] = halfHeight;
      this.spawning = true;
      slotStepX = (slotPos[this.kind][slot][0] - slotPositions[this.kind][slot][0]) / 6;
      slotStepY = (slotPos[this.kind][slot][1] - slotPositions[this.kind][slot][1]) / 6;
   }

   public final void drawLabel(int x, int y) {
      this.drawLabel(x, y, Graphics.HCENTER | Graphics.TOP);
   }

   public final void drawLabel(int x, int y, int anchor) {
      Game.fonts[2].setPalette(0);
      Game.drawText(Game.backBuffer, 2, Game.labels[this.index], x, y, anchor, -1);
      Game.fonts[2].setPalette(0);
   }

   /**
    * Frame is 27 for kind 1, or 29 otherwise, plus three per frameStep: kind 1 at frameStep 1
    * gives 30. In two-player games seat 1 uses offset row 4.
    */
   public final void drawTurnMarker() {
      int frame;
      if(this.kind == 1) {
         frame = 27 + this.frameStep * 3;
      } else {
         frame = 29 + this.frameStep * 3;
      }

      if(Game.currentPlayer == 1 && Game.twoPlayer) {
         Game.sprites[53].draw(Game.backBuffer, frame, this.baseX + seatOffsets[4][0], this.baseY + seatOffsets[4][1], 0, 0, 0);
         return;
      }

      Game.sprites[53].draw(Game.backBuffer, frame, this.baseX + seatOffsets[Game.currentPlayer][0], this.baseY + seatOffsets[Game.currentPlayer][1], 0, 0, 0);
   }

   /**
    * Paints one seat per frame: cards first, then the figure, then the emote, turn marker or
    * cursor. Mode 2 seats draw only a marker, in bonus or kind-four rounds.
    */
   public final void paintSeat() {
      if(this.mode == 2) {
         if(GameFlow.isBonusRound() || GameFlow.isKindFour()) {
            Game.sprites[20].draw(Game.backBuffer, 2 + this.kind, labelPos[this.kind][0], labelPos[this.kind][1], 0, 0, 0);
         }
         return;
      }

      cursorOnThis = false;
      if(Game.isShifting() && this.kind == GameFlow.pendingIndex) {
         cursorOnThis = true;
      }

      // Stages 8 and 14 hide all cards. Stage 12 delays the hand until after the figure, so it
      // covers it.
      if(Game.tableStage != 8 && Game.tableStage != 14) {
         if(this.kind == 0 && this.stock != null) {
            if(showStockPanel) {
               Game.fillRect(panelX, panelY, 136, 76, 1342177280, 16777215);
            }

            this.stock.paint();
         }

         if(Game.tableStage != 12) {
            this.hand.paint();
         }
      }

      // Idle animation runs for every seat when seat 0 is not current, and otherwise only for kind
      // 0.
      if(Game.currentPlayer != 0) {
         this.tickIdle();
      } else if(this.kind == 0) {
         this.tickIdle();
      }

      if(cursorOnThis) {
         this.paint(this.baseX + Game.offsetX, this.baseY + Game.offsetY, true);
      } else if(Game.tableStage != 15 || Game.pickState != 2) {
         this.paint(this.baseX, this.baseY, true);
      }

      if(Game.tableStage != 8) {
         if(this.emote.track > -1 && !this.highlighted) {
            this.highlighted = true;
         }

         if(this.highlighted) {
            if(this.emote.isFinished()) {
               this.emote.setTrack(-1, -1);
               this.highlighted = false;
            } else {
               this.emote.paint();
               this.emote.update(Game.frameDelta);
            }
         } else if(this.frameStep != 2 && this.frameStep != 5) {
            this.drawTurnMarker();
         } else if(this.kind == Game.players[Game.currentPlayer].kind) {
            int frame;
            if(this.kind == 1) {
               frame = 0;
            } else {
               frame = 2;
            }

            if(cursor.track != frame) {
               cursor.setTrack(frame, -1);
            }

            if(Game.currentPlayer == 1 && Game.twoPlayer) {
               if(cursorOnThis) {
                  cursor.x = this.baseX + Game.offsetX + seatOffsets[4][0];
                  cursor.y = this.baseY + Game.offsetY + seatOffsets[4][1];
               } else {
                  cursor.x = this.baseX + seatOffsets[4][0];
                  cursor.y = this.baseY + seatOffsets[4][1];
               }
            } else if(cursorOnThis) {
               cursor.x = this.baseX + Game.offsetX + seatOffsets[Game.currentPlayer][0];
               cursor.y = this.baseY + Game.offsetY + seatOffsets[Game.currentPlayer][1];
            } else {
               cursor.x = this.baseX + seatOffsets[Game.currentPlayer][0];
               cursor.y = this.baseY + seatOffsets[Game.currentPlayer][1];
            }

            cursor.paint();
            if(!Game.frozen) {
               cursor.update(Game.frameDelta);
            }
         }
      }

      if(Game.tableStage != 8 && Game.tableStage == 12) {
         this.hand.paint();
      }

      cursorOnThis = false;
   }

   /**
    * Records the last-card call: one more count in this kind's shipCounts, score slot 4 refreshed
    * from it, and effect 31 with a backlight flash.
    */
   public final void onLastCard() {
      this.startAnimation(0);
      Game.shipCounts[this.kind].addWithMode(0, 1);
      Game.scores[4] = Game.scoreOf(Game.shipCounts[this.kind]);
      this.lowHand = true;
      this.fresh = true;
      Game.redrawBoard(0);
      Game.startEffect(0, 31, false);
      Game.flashBacklight(1982);
   }

   /**
    * holdPosition is set only for explicit selections; auto-select goes straight to
    * setSelectedSlot.
    */
   public final void setSelected(Card card) {
      this.setSelectedSlot(card);
      Card.holdPosition = true;
   }

   /**
    * Null clears both slots. Otherwise the previously picked hand card and staged card go back to
    * state -1, and the new card gets state 0. Its slot is looked up with indexOf.
    */
   private void setSelectedSlot(Card card) {
      if(card == null) {
         this.pickedSlot = -1;
         Card.edgeReached = false;
         this.discardSlot = -1;
      } else {
         Card previous;
         if(this.pickedSlot != -1 && (previous = this.hand.get(this.pickedSlot)) != null) {
            previous.state = -1;
            Card.edgeReached = false;
         }

         if(this.discardSlot != -1 && (previous = this.stock.get(this.discardSlot)) != null) {
            previous.state = -1;
            Card.edgeReached = false;
         }

         this.pickedSlot = this.hand.indexOf(card);
         card.state = 0;
         Card.edgeReached = false;
         this.discardSlot = -1;
      }
   }

   /**
    * Mirror of setSelectedSlot for the stock: the new staged card takes state 0 and any hand pick
    * is dropped.
    */
   public final void setDiscard(Card card) {
      Card previous;
      // As in setSelected, a slot index may no longer hold a card.
      if(this.discardSlot != -1 && (previous = this.stock.get(this.discardSlot)) != null) {
         previous.state = -1;
      }

      if(this.pickedSlot != -1 && (previous = this.hand.get(this.pickedSlot)) != null) {
         previous.state = -1;
      }

      this.discardSlot = this.stock.indexOf(card);
      card.state = 0;
      Card.holdPosition = true;
      this.pickedSlot = -1;
   }

}

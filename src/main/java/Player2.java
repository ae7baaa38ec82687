import java.util.Vector;

final class Player2 implements Screen, Layout {

   public ItemList hand;
   public ItemList stock;
   public Vector selected;
   public int turnCount;
   public int stepIndex;
   public int mode;
   public int kind;
   private boolean active;
   public boolean lowHand;
   public boolean fresh;
   public boolean skipped;
   public boolean wasSkipped;
   public boolean done;
   public boolean locked;
   public boolean marked;
   public boolean hit;
   public boolean held;
   public boolean pending;
   public boolean pinned;
   public boolean ended;
   public int pickedSlot;
   public int discardSlot;
   public int rank;
   public int choice;
   public int readyCount;
   public boolean bonus;
   public boolean failed;
   public boolean flash;
   public boolean needsReshuffle;
   public int lastPick;
   public int level;
   public boolean forced;
   public int xOffset;
   public int yOffset;
   public int slotIndex;
   private Sprite headSprite;
   private Sprite headSpriteAlt;
   private Sprite coinSprite;
   private Sprite coinSpriteAlt;
   private Sprite portraitSprite;
   private Sprite cardSprite;
   private Sprite frameSprite;
   private Sprite borderSprite;
   private Sprite badgeSprite;
   private AudioPlayer nameGauge;
   private AudioPlayer sumGauge;
   private AudioPlayer extraGauge;
   private AudioPlayer energyGauge;
   private AudioPlayer timeGauge;
   public AudioPlayer emote;
   private static AudioPlayer[][] slotSprites;
   private AudioPlayer hintSprite;
   private static int[][][] slotPositions;
   public boolean spawning;
   private static AudioPlayer cursor;
   public int index;
   public int baseX;
   public int baseY;
   public int scrollPos;
   public int spare;
   private int frameStep;
   private int frameBase;
   public boolean animating;
   private int idleTimer;
   public boolean highlighted;
   static final int[] oddsA = new int[]{0, 40, 100};
   static final int[] oddsB = new int[]{50, 30, 0};
   static final int[] oddsC = new int[]{50, 80, 100};
   static final int[] oddsG = new int[]{20, 70, 100};
   private static int[] oddsI = new int[]{0, 40, 100};
   private static int[] oddsJ = new int[]{100, 0, 0};
   private static int[] oddsK = new int[]{50, 80, 100};
   static final int[] oddsH = new int[]{60, 50, 30};
   private static int[] oddsL = new int[]{0, 70, 100};
   private static int[] oddsM = new int[]{90, 0, 0};
   private static int[] oddsN = new int[]{60, 30, 10};
   private static int[] oddsO = new int[]{100, 70, 30};
   public static boolean showStats;
   static boolean hidden;
   private static int slotStepX;
   private static int slotStepY;
   public static boolean cursorOnThis;


   public Player2() {
      this.turnCount = this.stepIndex = 0;
      this.fresh = false;
      this.done = false;
      this.discardSlot = -1;
      this.frameStep = this.frameBase = 5;
      this.animating = false;
      this.idleTimer = 0;
      this.highlighted = false;
   }

   public final void start() {
      if(this.kind == 0) {
         showStats = true;
      } else {
         showStats = false;
      }

      // Each start builds a new stock and selection. Mode 6 and the context back-reference are set
      // before use.
      this.stock = new ItemList();
      this.stock.mode = 6;
      this.stock.context = this;
      this.selected = new Vector();
      this.turnCount = 0;
      this.stepIndex = 0;
      this.discardSlot = -1;
      this.startAnimation(0);
   }

   public final void stop() {
      showStats = false;
      this.done = false;
      this.stock = null;
      this.selected = null;
      input.resetInput();
      game.isReady = false;
      this.turnCount = 0;
      this.stepIndex = 0;
      this.discardSlot = -1;
   }

   /**
    * For seat kind 0 this counts the stock size, or 0 with no stock. For other kinds it counts
    * marked cards in the hand.
    */
   public final int countFaceUp() {
      int count = 0;
      if(this.kind != 0) {
         for(Card card = this.hand.head; card != null; card = card.next) {
            if(card.marked) {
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
    * For seat kind 0 this counts the whole hand. For other kinds it counts unmarked cards.
    */
   public final int countFaceDown() {
      int count = 0;
      if(this.kind != 0) {
         for(Card card = this.hand.head; card != null; card = card.next) {
            if(!card.marked) {
               ++count;
            }
         }
      } else {
         count = this.hand.size;
      }

      return count;
   }

   /**
    * A seat can finish only with nothing ready and nothing left to resolve. Kind 0 also needs
    * choice to be -1.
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

   public final void addCard(Card card) {
      this.selected.addElement(card);
      card.marked = true;
   }

   /**
    * This collects cards matching the card at the given slot into the selection, using the rule
    * for the current input mode. When includeSelf is true, the picked card is skipped in the loop
    * and appended last, so it ends up as the final element.
    */
   private void gatherMatches(int slot, boolean includeSelf) {
      Card picked;
      int value = (picked = this.hand.get(slot)).value;
      int suit = picked.suit;
      if(this.selected != null) {
         Card card;
         if(input.inputMode == 0) {
            for(card = this.hand.head; card != null; card = card.next) {
               if(card.suit == suit && (!includeSelf || !card.equals(picked))) {
                  this.addCard(card);
               }
            }

            if(includeSelf) {
               this.addCard(picked);
            }
            return;
         }

         if(input.inputMode == 3) {
            for(card = this.hand.head; card != null; card = card.next) {
               if(ItemList.isMatch(card.value, value) && (!includeSelf || !card.equals(picked))) {
                  this.addCard(card);
               }
            }

            if(includeSelf) {
               this.addCard(picked);
            }
            return;
         }

         if(input.inputMode == 6) {
            for(card = this.hand.tail; card != null && this.countFaceDown() > 3 && picked.marked && this.countFaceDown() > 2 && !picked.marked; card = card.prev) {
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

   private void pickMatching(int suit) {
      int stopEarly = 0;
      if(this.selected != null) {
         // In a bonus round, with probability oddsK[level], the pick stops at the first matching
         // card instead of taking all of them.
         if(gameFlow.isBonusRound() && game.randomInt(0, 100) < oddsK[this.level]) {
            stopEarly = 1;
         }

         if(input.inputMode == 0) {
            Card card = this.hand.head;
            int slot = 0;
            while(card != null) {
               if(card.suit == suit) {
                  this.addCard(card);
                  this.hand.cursor = slot;
                  if(stopEarly != 0) {
                     return;
                  }
               }

               card = card.next;
               ++slot;
            }

            // If nothing matched, the head card is added so the selection is never left empty.
            // With an empty hand this passes null to addCard.
            if(this.selected.size() == 0) {
               this.addCard(this.hand.head);
               this.hand.cursor = 0;
            }
            return;
         }

         if(input.inputMode == 3) {
            // If no face-up card is counted, best stays 0 and the match runs against value 0.
            int best = 0;
            // The counts are indexed 0 to 9. Values up to 9 map directly, and larger values are
            // shifted down by 14, so a face-up value above 9 must land back inside 0 to 9.
            int[] counts = new int[10];
            for(Card card = this.hand.head; card != null; card = card.next) {
               if(card.isFaceUp()) {
                  if(card.value <= 9) {
                     ++counts[card.value];
                  } else {
                     ++counts[card.value - 14];
                  }
               }
            }

            for(int n = 1; n < counts.length; ++n) {
               // A strict majority wins. On a tie, the later value wins only in fast input mode,
               // and only while best is still 0 or 7.
               if(counts[n] > best || counts[n] == best && gameFlow.isFastInput() && (best == 0 || best == 7)) {
                  best = n;
               }
            }

            Card card = this.hand.head;
            int slot = 0;
            while(card != null) {
               if(ItemList.isMatch(card.value, best)) {
                  this.addCard(card);
                  this.hand.cursor = slot;
                  if(stopEarly != 0) {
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

         if(input.inputMode == 6) {
            Card card = this.hand.tail;
            int slot = this.hand.size - 1;
            // Cards are taken from the tail backward while more than two cards remain face down.
            // Each added card is marked, which shrinks the face-down count.
            while(card != null && this.countFaceDown() > 2) {
               this.addCard(card);
               this.hand.cursor = slot;
               if(stopEarly != 0) {
                  return;
               }

               card = card.prev;
               --slot;
            }
         }
      }
   }

   public final boolean canAccept(Card card) {
      // On screen 13, a card is refused when the board cell to the right of the current one is
      // occupied.
      if(game.screen == 13 && game.board[game.boardRow][game.boardCol + 1] != null) {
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

   public final void finishTurn() {
      this.active = false;
      this.updateHighlights(game.topRank, game.topSuit);
      Card.changed = false;
   }

   public final void beginTurn() {
      this.fresh = false;
      this.active = true;
      this.needsReshuffle = true;
      this.failed = false;
      this.ended = false;
      this.bonus = false;
      // A skip set with wasSkipped survives one more turn. The skip is cleared on the turn after
      // that.
      if(!this.wasSkipped) {
         this.skipped = false;
      } else {
         this.wasSkipped = false;
      }

      this.choice = -1;
      this.updateHighlights(game.topRank, game.topSuit);
      if(this.bonus) {
         this.startAnimation(3);
      }

      // recordHit fires only when no forced or pending state, ready card, last card, animation,
      // targeting or screen 13 is active.
      if(!this.ended && !this.locked && !this.marked && !this.pending && !this.forced && game.lastCard == null && this.readyCount == 0 && !gameFlow.isAnimating() && game.screen != 13 && !gameFlow.isTargeting()) {
         gameFlow.recordHit(game.currentPlayer);
      }

   }

   public final void drawCards(int count) {
      for(int n = 0; n < count; ++n) {
         chooseCard(this.hand, n);
         if(gameFlow.phase != 3 && this.mode == 0 && game.screen != 0) {
            ++game.drawCounter;
         }
      }

      // lowHand means the hand holds fewer than two cards after drawing.
      this.lowHand = this.hand.size < 2;
      if(count >= 2) {
         game.onDrawn(this.kind, count);
         // After a multi-card draw, the human seat gets its first card preselected if nothing was
         // picked.
         if(this.kind == 0 && this.pickedSlot == -1) {
            this.setSelected(this.hand.get(0));
         }
      }

   }

   public final void drawUntilStop() {
      int drawn = 0;
      Card card;
      boolean noMatch;
      // keep drawing until a playable card comes up
      do {
         card = chooseCard(this.hand, drawn);
         if(gameFlow.phase != 3 && this.mode == 0) {
            ++game.drawCounter;
         }

         ++drawn;
         // Drawing stops only on a card matching the top rank or suit, or with value 13 or 14.
         // Each draw refills the deck when it empties, so the loop depends on such a card
         // remaining reachable.
         noMatch = !ItemList.isMatch(card.value, game.topRank) && card.suit != game.topSuit && card.value != 13 && card.value != 14;
      } while(noMatch);

      this.lowHand = this.hand.size < 2;
      if(drawn >= 1 && this.kind == 0 && this.pickedSlot == -1) {
         this.setSelected(this.hand.get(0));
      }

   }

   public final void playPile(boolean full) {
      int stopSuit = 3;
      if(!full) {
         stopSuit = 1;
      }

      int drawn = 0;
      Card card;
      do {
         int deckSlot = game.randomInt(0, game.deck.size - 1);
         card = game.deck.get(deckSlot);
         ++drawn;
         // The isBlocked call is made for its effect on hand.cursor. Cursor becomes the insertion
         // slot for the moved card.
         this.hand.isBlocked(card.value, card.suit);
         int handSlot = this.hand.cursor;
         ItemList.move(game.deck, deckSlot, this.hand, handSlot);
         if(game.screen != 0) {
            // The delay staggers the card animations 7 apart. For example, the third card drawn
            // waits 22.
            card.delay = drawn * 7 + 1;
         }

         card.moveTo(true, 7, game.deck.mode, this.hand);
         game.lastCard = card;
         if(game.deck.head == null) {
            game.refillDeck();
         }

         if(gameFlow.phase != 3 && this.mode == 0) {
            ++game.drawCounter;
         }
      } while(card.suit != stopSuit && card.value != 13 && card.value != 14);

      game.needsRefresh = true;
      game.redrawBoard(0);
      game.fireEvent(0, 28, false);
   }

   private static Card chooseCard(ItemList list, int drawIndex) {
      int deckSlot = -1;
      // Only for the first step of a one-player game on screen 1, the human seat's draws are
      // biased. Each roll can pull a card of value 14 or 13, or of the top suit, when the hand
      // lacks one and the deck has one.
      if(!game.twoPlayer && game.screen == 1 && list.context.kind == 0 && gameFlow.stepIndex == 0) {
         if(game.randomInt(0, 100) < 30 && !list.hasMatch(14, 0, false) && !list.hasMatch(13, 0, false) && game.deck.hasMatch(14, 0, false)) {
            deckSlot = game.deck.cursor;
         }

         if(deckSlot == -1 && game.randomInt(0, 100) < 30 && !list.hasMatch(14, 0, false) && !list.hasMatch(13, 0, false) && game.deck.hasMatch(13, 0, false)) {
            deckSlot = game.deck.cursor;
         }

         if(deckSlot == -1 && game.randomInt(0, 100) < 50 && !list.hasType(game.topSuit, 0, false) && game.deck.hasType(game.topSuit, 0, false)) {
            deckSlot = game.deck.cursor;
         }
      }

      // The fallback draws a uniformly random deck slot from 0 to size-1.
      if(deckSlot == -1) {
         deckSlot = game.randomInt(0, game.deck.size - 1);
      }

      Card card = game.deck.get(deckSlot);
      list.isBlocked(card.value, card.suit);
      int listSlot = list.cursor;
      ItemList.move(game.deck, deckSlot, list, listSlot);
      if(game.screen != 0) {
         card.delay = drawIndex * 7 + 1;
      }

      // The draw refills the deck as soon as it becomes empty, so the next draw always finds a
      // card.
      card.moveTo(true, 7, game.deck.mode, list);
      game.lastCard = card;
      if(game.deck.head == null) {
         game.refillDeck();
      }

      return card;
   }

   /**
    * The return value is the chosen hand slot, or -1. Some branches also fill the selection or set
    * lastPick as side effects.
    */
   public final int chooseAction(int rank, int suit) {
      this.lastPick = 0;
      this.pinned = !this.hand.hasType(suit, 0, false);
      int minRoll = 0;
      // In the selection input modes, minRoll becomes 100. A roll from 100 to 100 can never be
      // below an oddsH entry, so the oddsH-gated plays fall through.
      if(this.selected != null && (input.inputMode == 3 || input.inputMode == 0 || input.inputMode == 6)) {
         this.pinned = false;
         minRoll = 100;
      }

      // A pending forced response (rank 12 or rank 14) takes priority over every other choice and
      // is consumed here. The cursor is left on the match that hasMatch found.
      if(gameFlow.isActive() && (this.marked || this.pending)) {
         if(this.marked) {
            this.marked = false;
            this.hand.hasMatch(12, 0, true);
         } else if(this.pending) {
            this.pending = false;
            this.hand.hasMatch(14, 0, true);
         }

         return this.hand.cursor;
      }

      if(gameFlow.isTargeting()) {
         gameFlow.resetTarget();
         this.hand.isBlocked(game.topRank, game.topSuit);
         return this.hand.cursor;
      }

      // look for the seat holding the fewest cards
      int target = gameFlow.nextSeat();
      int seat = gameFlow.nextSeat();
      int targetSize = game.players[target].hand.size;
      // Three steps from the next seat visit the remaining seats of a four-seat table in the
      // current direction.
      for(int step = 0; step < 3; ++step) {
         seat = gameFlow.stepSeat(seat, gameFlow.clockwise);
         if(game.players[seat].hand.size < targetSize) {
            target = seat;
         }
      }

      // Attacking the next or previous seat needs that seat to be the smallest hand and a pass of
      // the oddsI roll. An oddsJ roll can then cancel it when that seat is seat 0.
      boolean attackNext = target == gameFlow.nextSeat() && game.randomInt(0, 100) < oddsI[this.level];
      if(gameFlow.nextSeat() == 0 && game.randomInt(0, 100) < oddsJ[this.level]) {
         attackNext = false;
      }

      boolean attackPrev = target == gameFlow.prevSeat() && game.randomInt(0, 100) < oddsI[this.level];
      if(gameFlow.prevSeat() == 0 && game.randomInt(0, 100) < oddsJ[this.level]) {
         attackPrev = false;
      }

      // The arrays are indexed by suit. Suits run 1 to 4, so index 0 is unused in the comparisons.
      int[] playableBySuit = new int[5];
      int[] heldBySuit = new int[5];
      int playSuit = -1;
      int topPlayable = 1;
      int topHeld = 1;

      for(Card card = this.hand.head; card != null; card = card.next) {
         if(card.selectable > 0) {
            ++playableBySuit[card.suit];
         }

         ++heldBySuit[card.suit];
      }

      for(int s = 1; s < 5; ++s) {
         // Using >= means the highest-numbered suit wins ties. playSuit prefers the playable suit
         // with the most cards held.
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

      int[] humanBySuit = new int[5];
      int humanTop = 1;
      int sharedSuit = -1;

      for(Card card = game.players[0].hand.head; card != null; card = card.next) {
         ++humanBySuit[card.suit];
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

      // With no playable card, all suit preferences are dropped, so the logic falls to the
      // playSuit == -1 branch.
      if(0 == playableBySuit[topPlayable]) {
         playSuit = -1;
         sharedSuit = -1;
      }

      if(this.selected != null) {
         this.pickMatching(playSuit);
         return this.hand.cursor;
      }

      // Smart play, gated by oddsJ[level], tries to steer toward the suit the human seat also
      // holds. This uses the suit counts of players[0].
      boolean smart = game.randomInt(0, 100) < oddsJ[this.level];
      if(smart && sharedSuit != -1) {
         if(sharedSuit == suit) {
            if(this.hand.hasReadyType(sharedSuit, 0, true)) {
               this.gatherMatches(this.hand.cursor, false);
               return this.hand.cursor;
            }
         } else if(rank != 12 && rank != 11 && this.hand.isBlocked(rank, sharedSuit)) {
            this.gatherMatches(this.hand.cursor, true);
            return this.hand.cursor;
         }

         // When a card of value 13 or 14 is played, lastPick records the suit to call. The order
         // is: the shared suit if this seat holds it, then the suit most held, then a random one.
         if(this.hand.hasMatch(13, 0, false)) {
            if(heldBySuit[sharedSuit] > 0) {
               this.lastPick = sharedSuit;
            } else if(topHeld != -1) {
               this.lastPick = topHeld;
            } else {
               this.lastPick = game.randomInt(1, 5);
            }

            return this.hand.cursor;
         }

         if(gameFlow.nextSeat() != 0 && (this.pinned || game.randomInt(minRoll, 100) < oddsH[this.level]) && this.hand.hasMatch(14, 0, false)) {
            if(heldBySuit[sharedSuit] > 0) {
               this.lastPick = sharedSuit;
            } else if(topHeld != -1) {
               this.lastPick = topHeld;
            } else {
               this.lastPick = game.randomInt(1, 5);
            }

            return this.hand.cursor;
         }
      }

      if(playSuit == -1) {
         if((game.randomInt(0, 100) < oddsN[this.level] || !this.hand.hasMatch(14, 0, false)) && this.hand.hasMatch(13, 0, false)) {
            if(smart && game.randomInt(0, 100) < oddsM[this.level] && heldBySuit[humanTop] > 0) {
               this.lastPick = humanTop;
            } else if(topHeld != -1) {
               this.lastPick = topHeld;
            } else {
               this.lastPick = game.randomInt(1, 5);
            }

            return this.hand.cursor;
         }

         if(this.hand.hasMatch(14, 0, false)) {
            if(smart && game.randomInt(0, 100) < oddsM[this.level] && heldBySuit[humanTop] > 0) {
               this.lastPick = humanTop;
            } else if(topHeld != -1) {
               this.lastPick = topHeld;
            } else {
               this.lastPick = game.randomInt(1, 5);
            }

            return this.hand.cursor;
         }
      } else if(gameFlow.isBonusRound()) {
         if(this.selected != null && input.inputMode == 3) {
            this.pickMatching(playSuit);
            return this.hand.cursor;
         }

         if(this.selected != null) {
            this.pickMatching(playSuit);
            return this.hand.cursor;
         }

         if(game.randomInt(0, 100) < oddsL[this.level]) {
            if(game.randomInt(0, 100) < oddsO[this.level] && this.hand.hasReadyType(playSuit, 0, true)) {
               return this.hand.cursor;
            }

            if(this.hand.hasType(playSuit, 0, true)) {
               return this.hand.cursor;
            }
         }

         if(game.randomInt(0, 100) < oddsO[this.level] && this.hand.hasReadyType(suit, 0, true)) {
            return this.hand.cursor;
         }

         if(this.hand.hasMatch(rank, 0, true)) {
            return this.hand.cursor;
         }

         if(this.hand.hasType(suit, 0, true)) {
            return this.hand.cursor;
         }

         if(this.hand.hasMatch(13, 0, false)) {
            if(game.randomInt(0, 100) < oddsL[this.level]) {
               this.lastPick = topHeld;
            } else {
               this.lastPick = game.randomInt(1, 5);
            }

            return this.hand.cursor;
         }

         if(this.hand.hasMatch(14, 0, false)) {
            if(game.randomInt(0, 100) < oddsL[this.level]) {
               this.lastPick = topHeld;
            } else {
               this.lastPick = game.randomInt(1, 5);
            }

            return this.hand.cursor;
         }
      } else {
         if(attackNext) {
            if((this.pinned || game.randomInt(minRoll, 100) < oddsH[this.level]) && this.hand.hasMatch(14, 0, false)) {
               if(game.randomInt(0, 100) < oddsL[this.level]) {
                  this.lastPick = topHeld;
               } else {
                  this.lastPick = game.randomInt(1, 5);
               }

               return this.hand.cursor;
            }

            if(this.selected != null && input.inputMode == 3) {
               this.pickMatching(playSuit);
               return this.hand.cursor;
            }

            // Each value from 12 down to 10 is tried first in the playable suit and then in any
            // suit. The first hit gathers its matches and returns.
            if(this.hand.isBlocked(12, playSuit) && this.hand.get(this.hand.cursor).selectable > 0) {
               this.gatherMatches(this.hand.cursor, true);
               return this.hand.cursor;
            }

            if(this.hand.hasMatch(12, 0, true)) {
               this.gatherMatches(this.hand.cursor, true);
               return this.hand.cursor;
            }

            if(this.hand.isBlocked(11, playSuit) && this.hand.get(this.hand.cursor).selectable > 0) {
               this.gatherMatches(this.hand.cursor, true);
               return this.hand.cursor;
            }

            if(this.hand.hasMatch(11, 0, true)) {
               this.gatherMatches(this.hand.cursor, true);
               return this.hand.cursor;
            }

            if(this.hand.isBlocked(10, playSuit) && this.hand.get(this.hand.cursor).selectable > 0) {
               this.gatherMatches(this.hand.cursor, true);
               return this.hand.cursor;
            }

            if(this.hand.hasMatch(10, 0, true)) {
               this.gatherMatches(this.hand.cursor, true);
               return this.hand.cursor;
            }
         }

         if(attackPrev && this.hand.hasMatch(14, 0, false)) {
            if(this.hand.isBlocked(10, playSuit) && this.hand.get(this.hand.cursor).selectable > 0) {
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

         if(game.randomInt(0, 100) < oddsL[this.level]) {
            if((attackPrev || game.randomInt(0, 100) < oddsO[this.level]) && this.hand.hasReadyType(playSuit, 0, true)) {
               return this.hand.cursor;
            }

            if(this.hand.hasType(playSuit, 0, true)) {
               return this.hand.cursor;
            }
         }

         if((attackPrev || game.randomInt(0, 100) < oddsO[this.level]) && this.hand.hasReadyType(suit, 0, true)) {
            return this.hand.cursor;
         }

         if(this.hand.hasType(suit, 0, true)) {
            return this.hand.cursor;
         }

         if(this.hand.hasMatch(rank, 0, true)) {
            return this.hand.cursor;
         }

         if(this.hand.hasMatch(13, 0, false)) {
            if(game.randomInt(0, 100) < oddsL[this.level]) {
               this.lastPick = topHeld;
            } else {
               this.lastPick = game.randomInt(1, 5);
            }

            return this.hand.cursor;
         }

         if(this.hand.hasMatch(14, 0, false)) {
            if(game.randomInt(0, 100) < oddsL[this.level]) {
               this.lastPick = topHeld;
            } else {
               this.lastPick = game.randomInt(1, 5);
            }

            return this.hand.cursor;
         }
      }

      // Returning -1 means no card was chosen. A forced seat instead always gets a random slot.
      if(this.forced) {
         this.hand.cursor = game.randomInt(0, this.hand.size - 1);
         return this.hand.cursor;
      } else {
         return -1;
      }
   }

   /**
    * choice must hold the slot of the card in the source list, because the move uses the index and
    * not the card.
    */
   public final void discardTo(Card card) {
      if(this.stock != null && this.kind == 0) {
         card.moveTo(true, 3, this.stock.mode, game.discardPile);
         card.marked = false;
         ItemList.move(this.stock, this.choice, game.discardPile, game.discardPile.size);
         game.lastCard = card;
      } else {
         card.moveTo(true, 4, this.hand.mode, game.discardPile);
         card.marked = false;
         ItemList.move(this.hand, this.choice, game.discardPile, game.discardPile.size);
         game.lastCard = card;
      }

      game.fireEvent(0, 19, false);
   }

   /**
    * This recomputes which cards are selectable and counts them in readyCount. bonus ends true
    * only if no card made it false, which is read after the call in beginTurn.
    */
   public final void updateHighlights(int rank, int suit) {
      this.readyCount = 0;
      this.bonus = true;
      Card card = this.hand.head;
      // An empty hand clears bonus and resets turnResult.
      if(card == null) {
         this.bonus = false;
         game.turnResult = 0;
      }

      for(; card != null; card = card.next) {
         if(this.forced) {
            ++this.readyCount;
            card.selectable = 1;
            this.bonus = false;
         } else if(input.inputMode == 0) {
            this.bonus = false;
            if(this.fresh && this.hand.size == 1) {
               card.selectable = 0;
            } else if(this.kind == 0 && this.stock.size > 0) {
               if(card.suit == this.stock.head.suit && !card.marked) {
                  ++this.readyCount;
                  card.selectable = 1;
               } else {
                  card.selectable = 0;
               }
            } else if(this.kind != 0 && this.selected.size() > 0) {
               if(card.suit == ((Card)this.selected.elementAt(0)).suit && !card.marked) {
                  ++this.readyCount;
                  card.selectable = 1;
               } else {
                  card.selectable = 0;
               }
            } else if(card.suit != 0) {
               ++this.readyCount;
               card.selectable = 1;
            } else {
               card.selectable = 0;
            }
         } else if(input.inputMode == 3) {
            this.bonus = false;
            if(this.fresh && this.hand.size == 1) {
               card.selectable = 0;
            } else if(this.kind == 0 && this.stock.size > 0) {
               Card top = this.stock.head;
               if(ItemList.isMatch(card.value, top.value) && !card.marked) {
                  ++this.readyCount;
                  card.selectable = 1;
               } else {
                  card.selectable = 0;
               }
            } else if(this.kind != 0 && this.selected.size() > 0) {
               Card first = (Card)this.selected.elementAt(0);
               if(ItemList.isMatch(card.value, first.value) && !card.marked) {
                  ++this.readyCount;
                  card.selectable = 1;
               } else {
                  card.selectable = 0;
               }
            } else if(card.isFaceUp()) {
               ++this.readyCount;
               card.selectable = 1;
            } else {
               card.selectable = 0;
            }
         } else if(input.inputMode == 6) {
            this.bonus = false;
            if(this.hand.size > 2 && this.countFaceDown() > 2) {
               ++this.readyCount;
               card.selectable = 1;
            } else {
               card.selectable = 0;
            }
         } else if(gameFlow.isTargeting()) {
            if(ItemList.isMatch(rank, card.value) && card.suit == suit) {
               ++this.readyCount;
               card.selectable = 1;
               this.bonus = false;
            } else {
               card.selectable = 0;
            }
         } else if(gameFlow.isActive() && (rank == 14 && this.pending || rank == 12 && this.marked)) {
            if(ItemList.isMatch(rank, card.value) && !this.held) {
               ++this.readyCount;
               card.selectable = 1;
               this.bonus = false;
            } else {
               card.selectable = 0;
            }
         } else if(ItemList.isMatch(card.value, rank) || card.suit == suit || card.value == 13 || card.value == 14) {
            if(!this.locked && !this.marked && !this.pending && this.active) {
               // Under ruleMode 0, a value-14 card is not selectable while the hand still holds
               // the led suit.
               if(card.value == 14 && game.ruleMode == 0 && this.hand.hasType(suit, 0, false)) {
                  card.selectable = 0;
               } else {
                  ++this.readyCount;
                  card.selectable = 1;
               }

               if(game.lockState == 0) {
                  if(card.value != 14 && card.value != 13) {
                     this.bonus = false;
                  }
               } else {
                  this.bonus = false;
               }
            } else {
               card.selectable = 0;
            }
         } else {
            card.selectable = 0;
         }

         if(this.kind == 0) {
            card.refresh(0);
         }
      }

      if(this.failed || this.flash) {
         this.bonus = false;
      }

      // Automatic selection runs once per turn. beginTurn sets the flag, and it is cleared at the
      // end of this block.
      if(this.needsReshuffle) {
         // In a two-player game the acting seat's lock is checked. Otherwise seat 0's lock is
         // checked.
         int seat = game.twoPlayer ? game.currentPlayer : 0;

         if(this.bonus && !game.players[seat].locked) {
            this.pickedSlot = -1;
            game.turnResult = 1;
         } else if(game.autoPlay) {
            if(this.pickedSlot < 0) {
               this.setSelectedSlot(this.hand.get(0));
            }

            // skip unplayable cards and wild cards at the front of the hand
            int skipped = 0;
            Card first;
            // The loop skips leading cards that are unplayable or have value 13 or higher, so
            // auto-play prefers an ordinary playable card.
            for(first = this.hand.head; first != null && (first.selectable == 0 || first.value >= 13); first = first.next) {
               ++skipped;
            }

            // If every card was skipped, the selection falls back to the head card, but only when
            // that card has value 13 or higher.
            if(skipped > 0 && skipped < this.hand.size) {
               this.setSelectedSlot(this.hand.get(skipped));
            } else if(first != null && this.hand.head.value >= 13) {
               this.setSelectedSlot(this.hand.get(0));
            }
         } else if(this.pickedSlot == -1) {
            // Without auto-play and with no prior pick, the middle card of the hand is selected.
            this.setSelectedSlot(this.hand.get(this.hand.size / 2));
         }

         this.needsReshuffle = false;
      }
   }

   public final void setupSprites(int index) {
      this.index = index;
      this.frameBase = 5;
      this.frameStep = 5;
      this.animating = false;
      this.idleTimer = game.randomInt(0, 1000);
      this.baseX = basePos[this.kind][0];
      this.baseY = basePos[this.kind][1];
      this.headSprite = game.sprites[45];
      this.headSpriteAlt = game.sprites[45];
      this.coinSprite = game.sprites[46];
      this.coinSpriteAlt = game.sprites[46];
      this.portraitSprite = game.sprites[43];
      this.cardSprite = game.sprites[49];
      this.frameSprite = game.sprites[51];
      this.borderSprite = game.sprites[52];
      this.badgeSprite = game.sprites[50];
      // Gauges are created once and then kept. Later calls only refresh their frames.
      if(this.nameGauge == null) {
         this.nameGauge = new AudioPlayer();
         this.nameGauge.setSprite(game.sprites[47]);
         this.nameGauge.palette = this.slotIndex;
         this.nameGauge.setFrame(this.frameStep, -1);
      }

      if(this.sumGauge == null) {
         this.sumGauge = new AudioPlayer();
         this.sumGauge.setSprite(game.sprites[48]);
         this.sumGauge.palette = game.slotInfo[this.kind][6];
         this.sumGauge.setFrame(this.offsetSlot(this.frameStep, 6), -1);
      }

      if(this.extraGauge == null) {
         this.extraGauge = new AudioPlayer();
         this.extraGauge.setSprite(game.sprites[44]);
         this.extraGauge.palette = game.slotInfo[this.kind][8];
         this.extraGauge.setFrame(this.offsetSlot(this.frameStep, 7), -1);
      }

      if(this.energyGauge == null) {
         this.energyGauge = new AudioPlayer();
         this.energyGauge.setSprite(game.sprites[45]);
         this.energyGauge.palette = game.slotInfo[this.kind][3];
         this.energyGauge.setFrame(this.offsetSlot(this.frameStep, 10), -1);
      }

      if(this.timeGauge == null) {
         this.timeGauge = new AudioPlayer();
         this.timeGauge.setSprite(game.sprites[45]);
         this.timeGauge.palette = game.slotInfo[this.kind][3];
         // The time gauge uses its own frame range, 100 above the shared frame.
         this.timeGauge.setFrame(this.frameStep + 100, -1);
      }

      this.refreshGauges();
      // The cursor is static, so every call replaces the one shared by all seats.
      cursor = null;
      cursor = new AudioPlayer();
      cursor.setSprite(game.sprites[53]);
      if(this.emote == null) {
         this.emote = new AudioPlayer();
         this.emote.setSprite(game.sprites[53]);
         this.emote.setFrame(-1, -1);
      }

   }

   public final void resetSprites(int slot) {
      this.index = 0;
      this.frameBase = 5;
      this.frameStep = 5;
      this.animating = false;
      this.idleTimer = game.randomInt(0, 1000);
      this.baseX = basePos[this.kind][0];
      this.baseY = basePos[this.kind][1];
      this.headSprite = game.altSprites[24];
      this.headSpriteAlt = game.altSprites[24];
      this.coinSprite = game.altSprites[25];
      this.coinSpriteAlt = game.altSprites[25];
      this.portraitSprite = game.altSprites[22];
      this.cardSprite = game.altSprites[29];
      this.frameSprite = game.altSprites[31];
      this.borderSprite = game.altSprites[32];
      this.badgeSprite = game.altSprites[30];
      if(this.nameGauge == null) {
         this.nameGauge = new AudioPlayer();
         this.nameGauge.setSprite(game.altSprites[26]);
         this.nameGauge.palette = game.slotInfo[this.kind][2];
         this.nameGauge.setFrame(this.frameStep, -1);
      }

      if(this.sumGauge == null) {
         this.sumGauge = new AudioPlayer();
         this.sumGauge.setSprite(game.altSprites[27]);
         this.sumGauge.palette = game.slotInfo[this.kind][6];
         this.sumGauge.setFrame(this.offsetSlot(this.frameStep, 6), -1);
      }

      if(this.extraGauge == null) {
         this.extraGauge = new AudioPlayer();
         this.extraGauge.setSprite(game.altSprites[23]);
         this.extraGauge.palette = game.slotInfo[this.kind][8];
         this.extraGauge.setFrame(this.offsetSlot(this.frameStep, 7), -1);
      }

      if(this.energyGauge == null) {
         this.energyGauge = new AudioPlayer();
         this.energyGauge.setSprite(game.altSprites[24]);
         this.energyGauge.palette = game.slotInfo[this.kind][3];
         this.energyGauge.setFrame(this.offsetSlot(this.frameStep, 10), -1);
      }

      if(this.timeGauge == null) {
         this.timeGauge = new AudioPlayer();
         this.timeGauge.setSprite(game.altSprites[24]);
         this.timeGauge.palette = game.slotInfo[this.kind][3];
         this.timeGauge.setFrame(this.frameStep + 100, -1);
      }

      this.refreshGauges();
   }

   public final void refreshGauges() {
      this.animating = false;
      this.nameGauge.setFrame(5, -1);
      this.sumGauge.setFrame(this.offsetSlot(5, 6), -1);
      this.extraGauge.setFrame(this.offsetSlot(5, 7), -1);
      this.energyGauge.setFrame(this.offsetSlot(5, 10), -1);
      this.timeGauge.setFrame(105, -1);
   }

   /**
    * Each part's frame is shifted by 7 frames per slot offset. For example, frame 5 with offset 2
    * gives 19.
    */
   private int offsetSlot(int frame, int part) {
      return frame + game.slotOffsets(this.kind, part) * 7;
   }

   public final void startAnimation(int frame) {
      // An animation already running is never restarted, and mode 2 seats never animate.
      if(!this.animating && this.mode != 2) {
         this.frameBase = 5;
         this.frameStep = frame;
         this.animating = true;
         this.idleTimer = 0;
         // States 0 and 3 alternate with the next frame on even frame deltas, varying the
         // animation.
         if((this.frameStep == 0 || this.frameStep == 3) && game.frameDelta % 2 == 0) {
            ++this.frameStep;
         }

         this.nameGauge.setFrame(this.frameStep, 1);
         this.sumGauge.setFrame(this.offsetSlot(this.frameStep, 6), 1);
         // The extra gauge only restarts when the tick lands in the last 9 of every 50.
         if(game.frameTick % 50L > 40L) {
            this.extraGauge.setFrame(this.offsetSlot(this.frameStep, 7), 1);
         }

         this.energyGauge.setFrame(this.offsetSlot(this.frameStep, 10), 1);
         this.timeGauge.setFrame(this.frameStep + 100, 1);
      }

   }

   public final void setBase(int x, int y) {
      this.baseX = x;
      this.baseY = y;
   }

   public final void tickIdle() {
      // After more than 3000 accumulated frame time, the timer resets and an idle animation may
      // start with roughly 40% chance.
      if(this.idleTimer > 3000) {
         this.idleTimer = 0;
         if(game.randomInt(0, 10) < 4) {
            this.startAnimation(2);
         }
      }

      this.idleTimer += game.frameDelta;
   }

   public final void redraw(boolean withLabel) {
      this.paint(this.baseX, this.baseY, true);
   }

   public final void paint(int x, int y, boolean withLabel) {
      // When the one-shot gauge animation finishes, every part returns to the resting frame
      // frameBase.
      if(this.animating && this.nameGauge.isFinished()) {
         this.nameGauge.setFrame(this.frameBase, -1);
         this.sumGauge.setFrame(this.offsetSlot(this.frameBase, 6), -1);
         this.extraGauge.setFrame(this.offsetSlot(this.frameBase, 7), -1);
         this.energyGauge.setFrame(this.offsetSlot(this.frameBase, 10), -1);
         this.timeGauge.setFrame(this.frameBase + 100, -1);
         this.frameStep = this.frameBase;
         this.animating = false;
      }

      if(game.subScreen != 8 && game.subScreen != 11) {
         this.nameGauge.palette = this.slotIndex;
      } else {
         this.nameGauge.palette = game.slotInfo[this.index][2];
      }

      this.nameGauge.x = x;
      this.nameGauge.y = y;
      this.nameGauge.update();
      if(!game.isFastAnim) {
         this.nameGauge.update(game.frameDelta);
      }

      // part frames use column 3 when the slot has the alternate look, otherwise column 1
      int variant = game.slotInfo[this.index][0] > 0 ? 3 : 1;

      this.headSprite.setPalette(game.slotInfo[this.index][3]);
      this.headSprite.draw(game.canvas, game.partOffsets[1][variant] + game.slotInfo[this.index][1], x, y, 0, 0, 0);
      // A positive border frame draws only the portrait and border. Otherwise the full set of
      // parts is drawn.
      if(game.partOffsets[14][variant] + game.slotInfo[this.index][14] > 0) {
         this.portraitSprite.setPalette(game.slotInfo[this.index][5]);
         this.portraitSprite.draw(game.canvas, game.partOffsets[4][variant] + game.slotInfo[this.index][4], x, y, 0, 0, 0);
         this.borderSprite.draw(game.canvas, game.partOffsets[14][variant] + game.slotInfo[this.index][14], x, y, 0, 0, 0);
      } else {
         this.extraGauge.palette = game.slotInfo[this.index][8];
         this.extraGauge.x = x;
         this.extraGauge.y = y;
         this.extraGauge.update();
         if(!game.isFastAnim) {
            this.extraGauge.update(game.frameDelta);
         }

         this.headSpriteAlt.draw(game.canvas, game.partOffsets[9][variant] + game.slotInfo[this.index][9], x, y, 0, 0, 0);
         this.energyGauge.palette = game.slotInfo[this.index][3];
         this.energyGauge.x = x;
         this.energyGauge.y = y;
         this.energyGauge.update();
         if(!game.isFastAnim) {
            this.energyGauge.update(game.frameDelta);
         }

         this.sumGauge.palette = game.slotInfo[this.index][6];
         this.sumGauge.x = x;
         this.sumGauge.y = y;
         this.sumGauge.update();
         if(!game.isFastAnim) {
            this.sumGauge.update(game.frameDelta);
         }

         this.coinSprite.draw(game.canvas, game.partOffsets[11][variant] + game.slotInfo[this.index][11], x, y, 0, 0, 0);
         this.coinSpriteAlt.draw(game.canvas, game.partOffsets[12][variant] + game.slotInfo[this.index][12], x, y, 0, 0, 0);
         this.badgeSprite.draw(game.canvas, game.partOffsets[15][variant] + game.slotInfo[this.index][15], x, y, 0, 0, 0);
         this.portraitSprite.setPalette(game.slotInfo[this.index][5]);
         this.portraitSprite.draw(game.canvas, game.partOffsets[4][variant] + game.slotInfo[this.index][4], x, y, 0, 0, 0);
         this.cardSprite.draw(game.canvas, game.partOffsets[13][variant] + game.slotInfo[this.index][13], x, y, 0, 0, 0);
      }

      this.frameSprite.draw(game.canvas, game.partOffsets[16][variant] + game.slotInfo[this.index][16], x, y, 0, 0, 0);
      this.timeGauge.palette = game.slotInfo[this.index][3];
      this.timeGauge.x = x;
      this.timeGauge.y = y;
      this.timeGauge.update();
      if(!game.isFastAnim) {
         this.timeGauge.update(game.frameDelta);
      }

      if(!hidden) {
         if(game.screen != 14 && gameFlow.isBonusRound() && (game.subScreen == 24 || game.subScreen == 27) && game.levels[this.kind] > 0 && game.levels[this.kind] <= game.maxLevel) {
            if(game.subScreen == 27) {
               if(game.levels[this.kind] >= game.maxLevel - 1) {
                  this.startAnimation(6);
               } else {
                  this.startAnimation(5);
               }

               for(int n = 0; n < slotSprites[this.kind].length; ++n) {
                  if(slotSprites[this.kind][n] != null) {
                     slotSprites[this.kind][n].setFrame(0, -1);
                     AudioPlayer slot = slotSprites[this.kind][n];
                     // This centres a row of icons spaced 7 apart under the seat. For example,
                     // with level 4 the icons sit at x-14, x-7, x and x+7.
                     slot.x = x - game.levels[this.kind] * 7 / 2 + n * 7;
                     slot.y = y + 26;
                     slotSprites[this.kind][n].update();
                     slotSprites[this.kind][n].update(game.frameDelta);
                  }
               }
            } else {
               for(int n = 0; n < slotSprites[this.kind].length; ++n) {
                  if(slotSprites[this.kind][n] != null) {
                     // A slot only animates or triggers the round transition once it rests exactly
                     // on its target. Until then it keeps stepping.
                     if(slotPositions[this.kind][n][0] == slotPos[this.kind][n][0] && slotPositions[this.kind][n][1] == slotPos[this.kind][n][1]) {
                        if(game.screen == 15) {
                           // On screen 15, the pending seat plays frame 1 once. When it finishes,
                           // pickState advances to 1 so the next phase can continue.
                           if(game.pickState == 0 && this.kind == gameFlow.pendingIndex) {
                              if(slotSprites[this.kind][n].frame != 1) {
                                 slotSprites[this.kind][n].setFrame(1, 1);
                              }

                              if(slotSprites[this.kind][n].frame == 1 && slotSprites[this.kind][n].isFinished()) {
                                 slotSprites[this.kind][n].setFrame(0, -1);
                                 game.pickState = 1;
                              }
                           }
                        } else if(slotSprites[this.kind][n].frame == 1 && slotSprites[this.kind][n].isFinished()) {
                           slotSprites[this.kind][n].setFrame(0, -1);
                           this.spawning = false;
                           // Reaching the target ends the spawn. Moving to state 15 happens only
                           // when gameFlow reports enough count for this kind.
                           if(gameFlow.hasEnoughCount(this.kind)) {
                              gameFlow.pendingIndex = this.kind;
                              game.enterState(15);
                              game.endRound();
                           }
                        }
                     } else {
                        // move toward the target and snap once the step passes it
                        slotPositions[this.kind][n][0] += slotStepX;
                        slotPositions[this.kind][n][1] += slotStepY;
                        // A step has reached or passed the target on this axis when the distance
                        // before the step and the distance after it have opposite signs or one is
                        // zero, so their product is at most zero. For example, with target 100,
                        // step 6 and new position 104, the product is (104-100)*(98-100) = -8, so
                        // the position snaps to 100.
                        int crossX = (slotPositions[this.kind][n][0] - slotPos[this.kind][n][0]) * (slotPositions[this.kind][n][0] - slotStepX - slotPos[this.kind][n][0]);
                        int crossY = (slotPositions[this.kind][n][1] - slotPos[this.kind][n][1]) * (slotPositions[this.kind][n][1] - slotStepY - slotPos[this.kind][n][1]);
                        if(crossX <= 0) {
                           slotPositions[this.kind][n][0] = slotPos[this.kind][n][0];
                        }

                        if(crossY <= 0) {
                           slotPositions[this.kind][n][1] = slotPos[this.kind][n][1];
                        }

                        if(slotPositions[this.kind][n][0] == slotPos[this.kind][n][0] && slotPositions[this.kind][n][1] == slotPos[this.kind][n][1]) {
                           slotSprites[this.kind][n].setFrame(1, 1);
                        }
                     }
                  }
               }

               for(int n = 0; n < slotSprites[this.kind].length; ++n) {
                  if(slotSprites[this.kind][n] != null) {
                     AudioPlayer slot = slotSprites[this.kind][n];
                     if(this.kind == gameFlow.pendingIndex) {
                        slot.x = slotPositions[this.kind][n][0] + game.shiftX;
                        slot.y = slotPositions[this.kind][n][1] + game.shiftY;
                     } else {
                        slot.x = slotPos[this.kind][n][0];
                        slot.y = slotPos[this.kind][n][1];
                     }

                     slotSprites[this.kind][n].update();
                     slotSprites[this.kind][n].update(game.frameDelta);
                  }
               }
            }
         }
      }

      if(gameFlow.isKindFour()) {
         if(game.subScreen == 27 && game.doneCounts[this.index] >= game.targetCount && game.hitCounts[this.index] == game.doneCounts[this.index]) {
            game.sprites[20].draw(game.canvas, 6, x, y, 0, 0, 0);
         }

         // hintSprite must have been created by initHint before this point.
         if(game.subScreen == 24 && game.doneCounts[this.index] >= game.targetCount * 9 / 10 && game.bonusItem == null && game.screen != 14) {
            this.hintSprite.x = slotPos[this.index][0][0] + offsets[this.index][0];
            this.hintSprite.y = slotPos[this.index][0][1] + offsets[this.index][1];
            this.hintSprite.update();
            if(!game.isFastAnim) {
               this.hintSprite.update(game.frameDelta);
            }
         }
      }

      if(withLabel) {
         this.showMessage(x, y + 10);
      }

   }

   public final void initHint() {
      this.hintSprite = new AudioPlayer();
      this.hintSprite.setSprite(game.sprites[20]);
      this.hintSprite.setFrame(2, -1);
   }

   /**
    * This must run before placeSlot or paint touch the slot arrays, because both index them by
    * kind and slot. It sizes each seat row to game.maxLevel.
    */
   public static void resetSlots() {
      slotSprites = null;
      slotSprites = new AudioPlayer[4][game.maxLevel];
      slotPositions = null;
      slotPositions = new int[4][game.maxLevel][2];
   }

   public final void placeSlot(int slot) {
      // The step values are static and shared by every seat. Placing a slot on one seat therefore
      // changes the step used by slots of every seat that are still moving.
      slotSprites[this.kind][slot] = new AudioPlayer();
      slotSprites[this.kind][slot].setSprite(game.sprites[20]);
      slotSprites[this.kind][slot].setFrame(0, -1);
      slotPositions[this.kind][slot][0] = halfWidth;
      slotPositions[this.kind][slot][1] = halfHeight;
      this.spawning = true;
      // The step is one sixth of the distance from the screen centre to the slot target, truncated
      // toward zero. For example, a distance of 60 gives a step of 10, so the sprite arrives in
      // about six frames. The snap in paint absorbs any remainder left by the truncation.
      slotStepX = (slotPos[this.kind][slot][0] - slotPositions[this.kind][slot][0]) / 6;
      slotStepY = (slotPos[this.kind][slot][1] - slotPositions[this.kind][slot][1]) / 6;
   }

   public final void showMessage(int x, int y) {
      this.drawText(x, y, 17);
   }

   public final void drawText(int x, int y, int anchor) {
      game.uiSprites[2].setPalette(0);
      String label = game.labels[this.index];
      game.drawString(game.canvas, 2, label, x, y, anchor, -1);
      game.uiSprites[2].setPalette(0);
   }

   public final void drawTurnMarker() {
      int frame;
      if(this.kind == 1) {
         // Turn marker frames step by 3 per frameStep, starting at 27 for kind 1 and at 29
         // otherwise.
         frame = 27 + this.frameStep * 3;
      } else {
         frame = 29 + this.frameStep * 3;
      }

      // In a two-player game, player 1 uses offset row 4 instead of its own seat row.
      if(game.currentPlayer == 1 && game.twoPlayer) {
         game.sprites[53].draw(game.canvas, frame, this.baseX + seatOffsets[4][0], this.baseY + seatOffsets[4][1], 0, 0, 0);
         return;
      }

      game.sprites[53].draw(game.canvas, frame, this.baseX + seatOffsets[game.currentPlayer][0], this.baseY + seatOffsets[game.currentPlayer][1], 0, 0, 0);
   }

   public final void update() {
      if(this.mode == 2) {
         if(gameFlow.isBonusRound() || gameFlow.isKindFour()) {
            game.sprites[20].draw(game.canvas, 2 + this.kind, labelPos[this.kind][0], labelPos[this.kind][1], 0, 0, 0);
         }
         return;
      }

      // cursorOnThis is static and shared by all seats. It is set for this seat's paint and
      // cleared before returning.
      cursorOnThis = false;
      if(game.isShifting() && this.kind == gameFlow.pendingIndex) {
         cursorOnThis = true;
      }

      if(game.screen != 8 && game.screen != 14) {
         if(this.kind == 0 && this.stock != null) {
            if(showStats) {
               game.fillPanel(panelX, panelY, 136, 76, 1342177280, 16777215);
            }

            this.stock.render();
         }

         if(game.screen != 12) {
            this.hand.render();
         }
      }

      if(game.currentPlayer != 0) {
         this.tickIdle();
      } else if(this.kind == 0) {
         this.tickIdle();
      }

      if(cursorOnThis) {
         this.paint(this.baseX + game.shiftX, this.baseY + game.shiftY, true);
      } else if(game.screen != 15 || game.pickState != 2) {
         this.paint(this.baseX, this.baseY, true);
      }

      if(game.screen != 8) {
         if(this.emote.frame > -1 && !this.highlighted) {
            this.highlighted = true;
         }

         if(this.highlighted) {
            if(this.emote.isFinished()) {
               this.emote.setFrame(-1, -1);
               this.highlighted = false;
            } else {
               this.emote.update();
               this.emote.update(game.frameDelta);
            }
         } else if(this.frameStep != 2 && this.frameStep != 5) {
            this.drawTurnMarker();
         } else if(this.kind == game.players[game.currentPlayer].kind) {
            int frame;
            if(this.kind == 1) {
               frame = 0;
            } else {
               frame = 2;
            }

            if(cursor.frame != frame) {
               cursor.setFrame(frame, -1);
            }

            if(game.currentPlayer == 1 && game.twoPlayer) {
               if(cursorOnThis) {
                  cursor.x = this.baseX + game.shiftX + seatOffsets[4][0];
                  cursor.y = this.baseY + game.shiftY + seatOffsets[4][1];
               } else {
                  cursor.x = this.baseX + seatOffsets[4][0];
                  cursor.y = this.baseY + seatOffsets[4][1];
               }
            } else if(cursorOnThis) {
               cursor.x = this.baseX + game.shiftX + seatOffsets[game.currentPlayer][0];
               cursor.y = this.baseY + game.shiftY + seatOffsets[game.currentPlayer][1];
            } else {
               cursor.x = this.baseX + seatOffsets[game.currentPlayer][0];
               cursor.y = this.baseY + seatOffsets[game.currentPlayer][1];
            }

            cursor.update();
            if(!game.isFastAnim) {
               cursor.update(game.frameDelta);
            }
         }
      }

      if(game.screen != 8 && game.screen == 12) {
         this.hand.render();
      }

      cursorOnThis = false;
   }

   public final void beginRound() {
      this.startAnimation(0);
      // The shipCounts entry for this kind is increased, and its score is copied into scores[4].
      game.shipCounts[this.kind].addWithMode(0, 1);
      game.scores[4] = game.scoreOf(game.shipCounts[this.kind]);
      this.lowHand = true;
      this.fresh = true;
      game.redrawBoard(0);
      game.fireEvent(0, 31, false);
      game.playTone(1982);
   }

   public final void setSelected(Card card) {
      this.setSelectedSlot(card);
      Card.changed = true;
   }

   /**
    * This clears the tag on the previous hand pick and stock pick before tagging the new card.
    * pickedSlot is the card's index in the hand, and discardSlot is reset.
    */
   private void setSelectedSlot(Card card) {
      if(card == null) {
         this.pickedSlot = -1;
         Card.showHighlight = false;
         this.discardSlot = -1;
      } else {
         Card previous;
         // A slot index may no longer hold a card, so a null result is skipped.
         if(this.pickedSlot != -1 && (previous = this.hand.get(this.pickedSlot)) != null) {
            previous.tag = -1;
            Card.showHighlight = false;
         }

         if(this.discardSlot != -1 && (previous = this.stock.get(this.discardSlot)) != null) {
            previous.tag = -1;
            Card.showHighlight = false;
         }

         this.pickedSlot = this.hand.indexOf(card);
         card.tag = 0;
         Card.showHighlight = false;
         this.discardSlot = -1;
      }
   }

   /**
    * This is the mirror of setSelectedSlot for stock cards. The pick moves from the hand to the
    * stock, so only one of the two slots is set at a time.
    */
   public final void setDiscard(Card card) {
      Card previous;
      if(this.discardSlot != -1) {
         previous = this.stock.get(this.discardSlot);
         previous.tag = -1;
      }

      if(this.pickedSlot != -1) {
         previous = this.hand.get(this.pickedSlot);
         previous.tag = -1;
      }

      this.discardSlot = this.stock.indexOf(card);
      card.tag = 0;
      Card.changed = true;
      this.pickedSlot = -1;
   }

}

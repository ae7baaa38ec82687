/**
 * Holds the static turn and round state for a four-seat card round and the table-driven setup that
 * fills it. loadStage, setPhase and startBonusRound copy one stageTable row or fixed values into
 * the rule fields and into Game's labels and icon slots. computeCost prices a round from the
 * phase, the stage's cost row or costTable, and onItemUsed counts item uses toward shopItems
 * rewards. For jump-in, findTarget records a target and selected seat, applyMove arms a 50-tick
 * timer, and updateTurn then passes the turn by the move's rank code. stepSeat and prevSeatFrom
 * walk the seats in play direction, skipping any seat whose mode is 2.
 */
final class GameFlow implements Screen, Layout {
    /**
     * Takes values 0 to 3: loadStage sets 1, startBonusRound sets 3 through setPhase, and phases 0
     * and 2 get random labels in setPhase.
     */
    public static int phase = 0;
    /**
     * Step row within the current stage; setPhase resets it to 0 for any phase other than 1.
     */
    public static int subIndex = 0;
    /**
     * Column of costTable, copied from entry[2] of a stage row, so 0, 1 or 2.
     */
    public static int stepIndex = 0;
    /**
     * Play direction used by stepSeat and prevSeatFrom; a code-10 move flips it.
     */
    public static boolean clockwise = true;
    /**
     * Set when a code-10 move leaves exactly two seats whose mode is not 2.
     */
    public static boolean gameOver = false;
    /**
     * Rows are indexed by currentKind 0 to 4 and columns by stepIndex; row 3 is a multiplier of
     * Game.maxLevel, and the other rows are percentages.
     */
    private static int[][] costTable = {
            {50, 100, 150}, {50, 100, 150}, {50, 100, 150}, {100, 150, 200}, {20, 50, 80}};
    /**
     * Set at the end of every onItemUsed call outside phase 3.
     */
    public static boolean dirty = false;

    /**
     * Each row is {uses needed, reward}; the switch in onItemUsed pays rows 0 to 22.
     */
    public static final int[][] shopItems = {
            {10, 600}, {4, 400}, {10, 1000},
            {1, 400}, {5, 200}, {1, 400},
            {1, 400}, {10, 800}, {1, 100},
            {5, 200}, {10, 600}, {1, 600},
            {12, 10000}, {10, 600}, {10, 600},
            {5, 2000}, {5, 2000}, {5, 2000},
            {1, 200}, {10, 400}, {1, 200},
            {1, 1000}, {1, 1000}, {20000, 5000}
    };

    /**
     * Markers used in stageTable; loadStage turns any nonzero entry into 1, so only zero versus
     * nonzero matters.
     */
    private static int stackingOff = 0, stackingOn = 1, drawFourOff = 0, drawFourOn = 1;
    private static int drawToMatchOff = 0, drawToMatchOn = 1, jumpInOff = 0, jumpInOn = 1;

    // Per stage: steps of {kind, speed, step index, stacking, wild draw four, draw to match, special rule, jump-in, three text ids[, extra]},
    // followed by a final {first cost, repeat cost} row.
    public static final int[][][] stageTable = {
            {{0, 8, 0, 0, drawFourOn, drawToMatchOn, 0, 0, 132, 132, 132, 1},
                    {0, 16, 0, 0, drawFourOn, drawToMatchOn, 0, 0, 132, 133, 134, 1},
                    {0, 32, 0, 0, drawFourOn, drawToMatchOn, 0, 0, 135, 136, 137, 1},
                    {500, 100}},
            {{0, 16, 0, stackingOn, drawFourOn, drawToMatchOn, 0, 0, 132, 134, 135},
                    {0, 16, 0, 0, drawFourOn, drawToMatchOn, 0, jumpInOn, 132, 136, 137},
                    {0, 32, 0, stackingOn, drawFourOn, drawToMatchOn, 0, 0, 138, 139, 140},
                    {0, 32, 0, 0, drawFourOn, drawToMatchOn, 0, jumpInOn, 141, 142, 143},
                    {750, 100}},
            {{0, 32, 0, stackingOn, 0, drawToMatchOn, 1, 0, 132, 133, 134},
                    {0, 32, 0, 0, drawFourOn, 0, 2, jumpInOn, 135, 136, 137},
                    {0, 32, 0, stackingOn, 0, 0, 1, 0, 138, 139, 140},
                    {0, 32, 0, 0, 0, 0, 2, jumpInOn, 141, 142, 143},
                    {0, 32, 0, stackingOn, 0, 0, 2, jumpInOn, 144, 145, 146},
                    {1000, 100}},
            {{2, 32, 0, stackingOn, 0, 0, 1, jumpInOn, 147, 148, 149, 500}, {1500, 100}},
            {{0, 8, 1, 0, drawFourOn, drawToMatchOn, 0, 0, 132, 141, 132},
                    {0, 16, 1, 0, drawFourOn, drawToMatchOn, 0, 0, 132, 142, 143},
                    {0, 16, 1, stackingOn, drawFourOn, drawToMatchOn, 0, 0, 132, 144, 145},
                    {0, 32, 1, 0, drawFourOn, drawToMatchOn, 0, 0, 146, 147, 148},
                    {0, 32, 1, 0, drawFourOn, drawToMatchOn, 0, jumpInOn, 149, 150, 151},
                    {1500, 200}},
            {{0, 16, 1, stackingOn, 0, drawToMatchOn, 1, 0, 132, 146, 147},
                    {0, 16, 1, 0, drawFourOn, 0, 2, jumpInOn, 132, 148, 149},
                    {0, 16, 1, stackingOn, 0, 0, 1, 0, 132, 150, 151},
                    {0, 16, 1, 0, 0, 0, 2, jumpInOn, 132, 152, 153},
                    {0, 32, 1, stackingOn, 0, 0, 1, jumpInOn, 154, 155, 156},
                    {0, 32, 1, stackingOn, 0, 0, 2, jumpInOn, 157, 158, 159},
                    {1750, 200}},
            {{0, 16, 1, stackingOn, 0, 0, 1, jumpInOn, 132, 143, 144},
                    {0, 16, 1, stackingOn, 0, 0, 2, jumpInOn, 132, 145, 146},
                    {0, 32, 1, stackingOn, 0, 0, 1, 0, 147, 148, 149},
                    {0, 32, 1, 0, 0, 0, 2, jumpInOn, 150, 151, 152},
                    {0, 32, 1, stackingOn, drawFourOn, drawToMatchOn, 2, jumpInOn, 153, 154, 155},
                    {0, 32, 1, stackingOn, 0, 0, 1, jumpInOn, 156, 157, 158},
                    {0, 32, 1, stackingOn, 0, 0, 2, jumpInOn, 159, 160, 161},
                    {2000, 200}},
            {{3, 32, 1, stackingOn, 0, 0, 2, jumpInOn, 162, 163, 164, 5}, {2500, 200}},
            {{0, 8, 2, stackingOn, drawFourOn, drawToMatchOn, 0, 0, 132, 152, 132},
                    {0, 8, 2, 0, drawFourOn, drawToMatchOn, 0, jumpInOn, 132, 153, 132},
                    {0, 16, 2, stackingOn, drawFourOn, drawToMatchOn, 0, 0, 132, 154, 155},
                    {0, 16, 2, 0, drawFourOn, drawToMatchOn, 0, jumpInOn, 132, 156, 157},
                    {0, 32, 2, stackingOn, drawFourOn, drawToMatchOn, 0, 0, 158, 159, 160},
                    {0, 32, 2, 0, drawFourOn, drawToMatchOn, 0, jumpInOn, 161, 162, 163},
                    {0, 32, 2, stackingOn, drawFourOn, drawToMatchOn, 0, jumpInOn, 164, 165, 166},
                    {2500, 300}},
            {{0, 16, 2, stackingOn, 0, 0, 1, 0, 132, 151, 152},
                    {0, 16, 2, 0, 0, 0, 2, jumpInOn, 132, 153, 154},
                    {0, 16, 2, stackingOn, 0, 0, 2, jumpInOn, 132, 155, 156},
                    {0, 32, 2, stackingOn, drawFourOn, 0, 1, 0, 157, 158, 159},
                    {0, 32, 2, 0, 0, drawToMatchOn, 2, jumpInOn, 160, 161, 162},
                    {0, 32, 2, stackingOn, drawFourOn, drawToMatchOn, 0, jumpInOn, 163, 164, 165},
                    {0, 32, 2, stackingOn, drawFourOn, drawToMatchOn, 1, jumpInOn, 166, 167, 168},
                    {0, 32, 2, stackingOn, 0, 0, 2, jumpInOn, 169, 170, 171},
                    {2750, 300}},
            {{0, 32, 2, 0, drawFourOn, drawToMatchOn, 0, 0, 152, 153, 154},
                    {0, 32, 2, stackingOn, drawFourOn, drawToMatchOn, 0, 0, 155, 156, 157},
                    {0, 32, 2, 0, drawFourOn, drawToMatchOn, 0, jumpInOn, 158, 159, 160},
                    {0, 32, 2, stackingOn, 0, drawToMatchOn, 1, 0, 161, 162, 163},
                    {0, 32, 2, 0, drawFourOn, 0, 2, jumpInOn, 164, 165, 166},
                    {0, 32, 2, stackingOn, 0, 0, 1, 0, 167, 168, 169},
                    {0, 32, 2, 0, 0, 0, 2, jumpInOn, 170, 171, 172},
                    {0, 32, 2, stackingOn, 0, 0, 1, jumpInOn, 173, 174, 175},
                    {0, 32, 2, stackingOn, 0, 0, 2, jumpInOn, 176, 177, 178},
                    {3000, 300}},
            {{4, 32, 2, stackingOn, 0, 0, 2, jumpInOn, 179, 180, 181, 500}, {2500, 300}},
    };

    /**
     * Changed only through setKind: kind 3 is the bonus round and kind 4 is checked by isKindFour.
     */
    public static int currentKind = 0;
    /**
     * Bitmask built by addFlag and emptied by clearFlags; isFastInput reads bit value 2.
     */
    private static int flags = 0;
    /**
     * Holds 8, 16 or 32, and isNarrow, isMediumTile and isLargeTile test it; setKind resets it, so
     * callers assign their own speed after setKind.
     */
    public static int speed;
    /**
     * 1 enables stacking, as read by isStackingOn and canPress.
     */
    static int stackingRule = 0;
    /**
     * Row of stageTable last loaded; computeCost reads its cost row in phase 1.
     */
    public static int stageIndex;
    public static int elapsed = 0;
    public static int pendingIndex = -1;
    /**
     * Set to 50 by applyMove, counted down by updateTurn, and set to 0 by resetTurn.
     */
    static int timer = 0;
    /**
     * -1 when no target is held; findTarget sets it to startIndex, and updateTurn hands the turn
     * to this seat or to the seat after it.
     */
    private static int targetIndex = -1;
    /**
     * Records the seat that received the turn on the fast-input code 0 or 7 path.
     */
    static int swapSeat = -1;
    /**
     * Seat whose hand matched in findTarget, or -1.
     */
    private static int selectedIndex = -1;
    /**
     * findTarget does nothing unless this is 1.
     */
    public static int jumpInRule = 0;
    public static boolean pendingRefresh = false;
    /**
     * True from a successful findTarget until resetTarget; it makes applyMove also match colour
     * and sends updateTurn down the target branch.
     */
    private static boolean isTargeting = false;
    /**
     * Set by triggerEvent for codes 15 to 19 and cleared by stopAnimation or any other code.
     */
    private static boolean animating = false;

    /**
     * Price of the next round, by phase: phase 0 is a flat 200; phase 1 reads the stage's last
     * {first cost, repeat cost} row unless useFree is set; otherwise the price scales with
     * costTable[currentKind][stepIndex].
     */
    public static int computeCost(boolean useFree) {
        int result = 0;
        // Phase 0 ignores useFree and charges a flat 200.
        if (phase == 0) {
            result = 200;
        } else if (phase != 2 && !useFree) {
            // Phase 3 without useFree also reaches here, fails this test and keeps a result of 0.
            if (phase == 1 && !useFree) {
                // A zero count for this stage selects the first cost, and any other count selects
                // the repeat cost; stage 0 costs 500 the first time and 100 after that.
                result = (Game.getCount(Game.stageCountBase + stageIndex) == 0)
                        ? stageTable[stageIndex][stageTable[stageIndex].length - 1][0]
                        : stageTable[stageIndex][stageTable[stageIndex].length - 1][1];
            }
        } else if (currentKind == 0 || currentKind == 1 || currentKind == 2) {
            // Reached in phase 2, or in phase 1 or 3 with useFree. Integer division truncates, so
            // totals[0] of 1000 at kind 0 and stepIndex 2 gives 1000 * 150 / 100 = 1500.
            result = Game.totals[0] * costTable[currentKind][stepIndex] / 100;
        } else if (currentKind == 3) {
            // Kind 3 multiplies by Game.maxLevel instead of taking a percentage, e.g. limit 5 at
            // stepIndex 1 gives 150 * 5 = 750.
            result = costTable[currentKind][stepIndex] * Game.maxLevel;
        } else {
            // Any other kind charges a percentage of totals[1..3] summed, using the {20, 50, 80}
            // row of costTable for kind 4.
            result = (Game.totals[3] + Game.totals[2] + Game.totals[1])
                    * costTable[currentKind][stepIndex] / 100;
        }
        return result;
    }

    /**
     * Counts one use of an item in its own counter slot and pays the shopItems reward when the
     * count reaches the row's target; item 1, {4, 400}, pays 400 on its fourth use.
     */
    public static void onItemUsed(int itemIndex) {
        // Phase 3 returns before counting, so dirty is not set either.
        if (phase == 3) return;
        int count;
        // A negative stored count means the reward was already paid, and the item is no longer
        // counted.
        if ((count = Game.getCount(Game.achievementCountBase + itemIndex)) >= 0) {
            Game.setCount(Game.achievementCountBase + itemIndex, count + 1);
            // Keeps the local count equal to the value just stored.
            count++;
            switch (itemIndex) {
                // Only indices 0 to 22 can pay; any other index is counted but never rewarded.
                case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 18: case 19: case 20: case 21: case 22:
                    if (count >= shopItems[itemIndex][0]) {
                        // -1 marks the item as paid, so the check above skips it on later calls.
                        Game.setCount(Game.achievementCountBase + itemIndex, -1);
                        Game.addReward(shopItems[itemIndex][1]);
                    }
            }
        }
        // Set even when the counter was already negative.
        dirty = true;
    }

    /**
     * Enters phase 1 and copies one step row of a stage into the rule fields, text labels and icon
     * slots.
     */
    public static void loadStage(int stageId, int stepId) {
        phase = 1;
        // The last row of every stage holds costs, so any stepId at or beyond it falls back to
        // step 0; stage 3 has two rows, so step 1 becomes 0.
        if (stepId >= stageTable[stageId].length - 1) {
            stepId = 0;
        }
        int[] entry = stageTable[stageId][stepId];
        stepIndex = entry[2];
        // For kind 3 rows, entry[11] is the hit count the bonus round needs; stage 7 sets 5.
        if (entry[0] == 3) {
            Game.maxLevel = entry[11];
        }
        // setKind resets speed, so the row's speed is assigned after this call.
        setKind(entry[0]);
        speed = entry[1];
        // specialRule below is copied as is (0, 1 or 2), while these switches become 0 or 1.
        stackingRule = (entry[3] == 0) ? 0 : 1;
        Game.drawFourRule = (entry[4] == 0) ? 0 : 1;
        Game.drawToMatchRule = (entry[5] == 0) ? 0 : 1;
        Game.specialRule = entry[6];
        jumpInRule = (entry[7] == 0) ? 0 : 1;
        stageIndex = stageId;
        subIndex = stepId;
        elapsed = 0;
        // Kinds 4 and 2 take entry[11] as the goal, as in stage 3 (kind 2) and stage 11 (kind 4),
        // which both set 500; kind 0 rows with a twelfth value leave the goal unchanged.
        if (isKindFour() || currentKind == 2) {
            Game.goal = entry[11];
        }
        Game.labels[0] = Game.loadText(Game.textKey);
        Game.labels[0] = Game.labels[0].trim();
        Game.labels[1] = Game.textOf(entry[8]);
        Game.labels[2] = Game.textOf(entry[9]);
        Game.labels[3] = Game.textOf(entry[10]);
        // Icons are indexed by text id minus 132, so id 132 maps to icon 0, and every text id in
        // stageTable must be at least 132.
        Game.slotInfo[1] = Game.icons[entry[8] - 132];
        Game.slotInfo[2] = Game.icons[entry[9] - 132];
        Game.slotInfo[3] = Game.icons[entry[10] - 132];
        // Only the first step of a stage triggers a full refresh.
        if (subIndex == 0) {
            Game.refreshAll();
        }
    }

    /**
     * Builds on setPhase(3), which sets the rules, the goal of 250 and random labels, then
     * overrides the step and speed for the given stage.
     */
    public static void startBonusRound(int stageId) {
        setPhase(3);
        setKind(0);
        stepIndex = 1;
        // Stage 2 gives speed 8, stage 3 gives 16, and any other stage gives 32.
        speed = (stageId == 2) ? 8 : ((stageId == 3) ? 16 : 32);
        stackingRule = 0;
        Game.drawFourRule = 1;
        Game.drawToMatchRule = 1;
        Game.specialRule = 0;
        jumpInRule = 0;
        Game.refreshAll();
    }

    public static void setPhase(int p) {
        int idx;
        phase = p;
        // Cleared for every phase; only phase 3 sets it back to true below.
        Game.busy = false;
        if (phase != 1) {
            subIndex = 0;
        }
        if (phase == 3) {
            stepIndex = 0;
            setKind(0);
            Game.goal = 250;
            stackingRule = 0;
            Game.drawFourRule = 1;
            Game.drawToMatchRule = 1;
            Game.specialRule = 0;
            jumpInRule = 0;
            Game.busy = true;
            speed = 32;
            // Each of the four slots draws an icon from its own band of the icons array, and the
            // labels use fixed texts 125 to 128.
            int firstIcon = Game.randomInt(0, 15);
            Game.labels[0] = Game.textOf(125);
            Game.slotInfo[0] = Game.icons[firstIcon];
            idx = Game.randomInt(16, 25);
            Game.labels[1] = Game.textOf(126);
            Game.slotInfo[1] = Game.icons[idx];
            idx = Game.randomInt(26, 35);
            Game.labels[2] = Game.textOf(127);
            Game.slotInfo[2] = Game.icons[idx];
            idx = Game.randomInt(36, 49);
            Game.labels[3] = Game.textOf(128);
            Game.slotInfo[3] = Game.icons[idx];
        }
        // Text ids are the icon index plus 132, the same mapping loadStage uses in reverse.
        if (phase == 2 || phase == 0) {
            Game.labels[0] = Game.loadText(Game.textKey);
            Game.labels[0] = Game.labels[0].trim();
            Game.resetLabels();
            speed = 32;
            idx = Game.randomInt(0, 15);
            Game.labels[1] = Game.textOf(idx + 132);
            Game.slotInfo[1] = Game.icons[idx];
            idx = Game.randomInt(16, 30);
            Game.labels[2] = Game.textOf(idx + 132);
            Game.slotInfo[2] = Game.icons[idx];
            idx = Game.randomInt(31, 49);
            Game.labels[3] = Game.textOf(idx + 132);
            Game.slotInfo[3] = Game.icons[idx];
        }
        // Since subIndex was set to 0 for any phase other than 1, only phase 1 with a nonzero step
        // skips the refresh.
        if (phase != 1 || subIndex == 0) {
            Game.refreshAll();
        }
    }

    public static int getPhase() {
        return phase;
    }

    /**
     * Kind 1 runs at speed 8 and every other kind at 32; kind 3 also clears the player slots and
     * every per-seat hit count that recordHit and hasEnoughCount use.
     */
    public static void setKind(int k) {
        currentKind = k;
        speed = 32;
        if (currentKind == 3) {
            Player.resetSlots();
            for (int i = 0; i < Game.counts.length; i++) {
                Game.counts[i] = 0;
            }
        }
        if (currentKind == 1) {
            speed = 8;
        }
    }

    public static void addFlag(int bit, boolean ignoreEvent) {
        // Bits accumulate until clearFlags.
        flags |= bit;
    }

    public static void clearFlags() {
        flags = 0;
    }

    public static boolean isStackingOn() {
        return (stackingRule == 1);
    }

    public static boolean canPress(ItemList hand, int index) {
        // Requires stacking to be on and the hand to report a match for index.
        return isStackingOn() && hand.hasMatch(index, 0, true);
    }

    public static boolean isFastInput() {
        return (flags & 2) != 0;
    }

    public static boolean isNarrow() {
        // Kind 1 counts as narrow even if a stage row set a different speed after setKind.
        if (currentKind == 1) return true;
        return (speed == 8);
    }

    public static int countRemaining() {
        // Counts the seats whose mode is not 2, the same seats that stepSeat skips.
        int count = 4;
        for (int i = 0; i < 4; i++) {
            if (Game.players[i].mode == 2) {
                count--;
            }
        }
        return count;
    }

    public static boolean isMediumTile() {
        return (speed == 16);
    }

    public static boolean isLargeTile() {
        return (speed == 32);
    }

    public static boolean isKindFour() {
        return (currentKind == 4);
    }

    public static boolean isBonusRound() {
        return (currentKind == 3);
    }

    public static void recordHit(int playerIndex) {
        // Only the bonus round with no pending action counts hits; the slot index is zero-based,
        // so the first hit fills slot 0.
        if (isBonusRound() && Game.pendingAction == null) {
            Game.counts[playerIndex]++;
            Game.players[playerIndex].placeSlot(Game.counts[playerIndex] - 1);
        }
    }

    public static boolean hasEnoughCount(int playerIndex) {
        if (isBonusRound()) {
            // Compares against the level set from a kind 3 stage row; outside the bonus round the
            // answer is always false.
            return Game.counts[playerIndex] >= Game.maxLevel;
        }
        return false;
    }

    public static int getSelected() {
        return selectedIndex;
    }

    public static void placeCursor(int idx) {
        // Resets the pointer track, then sets track 0 before moving it to the seat's position.
        Game.pointer.setTrack(-1, -1);
        Game.pointer.setTrack(0, 1);
        if (idx == 0) {
            Game.pointer.x = halfWidth;
            Game.pointer.y = screenHeight * 3 / 4;
        } else if (idx == 1) {
            // Seat 1 sits at two fifths of the width; with width 240 that is 480 / 5 = 96. Seat 3
            // sits at three fifths.
            Game.pointer.x = (screenWidth << 1) / 5;
            Game.pointer.y = halfHeight;
        } else if (idx == 2) {
            Game.pointer.x = halfWidth;
            Game.pointer.y = screenHeight / 4;
        } else if (idx == 3) {
            Game.pointer.x = screenWidth * 3 / 5;
            Game.pointer.y = halfHeight;
        }
        // Any idx other than 0 to 3 leaves the position unchanged but still rebuilds the sprite.
        Game.buttonImages[0] = Game.makeSprite(Game.pointer);
        pendingRefresh = false;
    }

    /**
     * Only when jumpInRule is 1: walks the seats after startIndex in play direction and picks the
     * first whose button accepts the current grid cell, trying startIndex itself last. Seat 0 also
     * plays a sound.
     */
    public static boolean findTarget(int startIndex) {
        int current = startIndex;
        if (jumpInRule == 1) {
            // Set to startIndex whether or not a match is found later.
            targetIndex = startIndex;
            // The loop stops on returning to startIndex, so startIndex is tried only after every
            // other seat.
            for (int next = stepSeat(startIndex, clockwise); next != startIndex; next = stepSeat(next, clockwise)) {
                if (Game.players[next].hand.findCard(Game.topRank, Game.topSuit)) {
                    selectedIndex = next;
                    isTargeting = true;
                    if (next != 0) {
                        placeCursor(next);
                    } else {
                        placeCursor(next);
                        Game.playSound(Game.soundId, 1);
                    }
                    return true;
                }
            }
            if (Game.players[startIndex].hand.findCard(Game.topRank, Game.topSuit)) {
                selectedIndex = startIndex;
                isTargeting = true;
                if (current != 0) {
                    placeCursor(startIndex);
                } else {
                    placeCursor(current);
                    Game.playSound(Game.soundId, 1);
                }
                return true;
            }
        }
        // False when jump-in is off or no seat's hand holds the top card.
        return false;
    }

    public static boolean isTargeting() {
        return isTargeting;
    }

    public static void resetTarget() {
        // Clears all three fields together, so isTargeting and the seat indices never disagree
        // afterward.
        isTargeting = false;
        targetIndex = -1;
        selectedIndex = -1;
    }

    public static int nextSeat() {
        return stepSeat(Game.currentPlayer, clockwise);
    }

    public static int stepSeat(int seat, boolean forward) {
        // Counter-clockwise adds 3 before taking the modulus to avoid a negative seat, so seat 0
        // goes back to 3. The recursion needs at least one seat whose mode is not 2 in order to
        // end.
        int next = forward ? (seat + 1) % 4 : (seat + 4 - 1) % 4;
        if (Game.players[next].mode == 2) {
            next = stepSeat(next, forward);
        }
        return next;
    }

    public static int prevSeat() {
        return prevSeatFrom(Game.currentPlayer, clockwise);
    }

    public static int prevSeatFrom(int seat, boolean forward) {
        // Mirror of stepSeat: forward steps back by one, so clockwise from 0 gives 3, skipping any
        // seat whose mode is 2.
        int prev = forward ? (seat + 4 - 1) % 4 : (seat + 1) % 4;
        if (Game.players[prev].mode == 2) {
            prev = prevSeatFrom(prev, forward);
        }
        return prev;
    }

    /**
     * Starts the current seat's animation and the 50-tick timer read by updateTurn, then marks the
     * hand's cards that match the move's rank; a later match replaces an earlier one, so the last
     * match stays selected.
     */
    public static void applyMove(int actionCode, Player player) {
        Game.players[Game.currentPlayer].startAnimation(3);
        timer = 50;
        player.hit = true;
        player.setSelected(player.hand.get(0));
        ItemList hand = player.hand;
        player.updateHighlights(Game.topRank, Game.topSuit);
        for (int i = 0; i < hand.size; i++) {
            Card card = hand.get(i);
            if (isTargeting) {
                // While targeting, a card must match both the rank and the colour of the move.
                if (ItemList.isMatch(card.rank, Game.action.move.rank) && card.colour == Game.action.move.colour) {
                    player.setSelected(player.hand.get(card.listIndex));
                }
            } else if (ItemList.isMatch(card.rank, Game.action.move.rank)) {
                player.setSelected(player.hand.get(card.listIndex));
            }
        }
    }

    public static void resetTurn(Player player) {
        timer = 0;
        player.hit = false;
    }

    public static void setReady(Player player, boolean ready) {
        player.held = ready;
    }

    public static void updateTurn(Player player) {
        // Acts only when the countdown reaches 0, which is on the 50th call after applyMove.
        if (--timer <= 0) {
            if (isTargeting) {
                // The rank codes 11 to 14 below are checked only when the move is not valid.
                if (Game.action.move.isValid()) {
                    if (Game.action.move.rank == 7 || Game.action.move.rank == 0) {
                        // With fast input, a 7 or a 0 gives the turn to the target seat itself and
                        // records it in swapSeat; otherwise the turn goes to the seat after the
                        // target.
                        if (isFastInput()) {
                            Game.delay = 10;
                            Game.players[Game.currentPlayer].finishTurn();
                            Game.currentPlayer = targetIndex;
                            // targetIndex must be read before this call, because resetTarget sets
                            // it to -1.
                            resetTarget();
                            Game.players[Game.currentPlayer].beginTurn();
                            swapSeat = Game.currentPlayer;
                            Game.setHint(7);
                            Game.players[Game.currentPlayer].ended = true;
                            Game.players[Game.currentPlayer].bonus = false;
                        } else {
                            Game.delay = 10;
                            Game.players[Game.currentPlayer].finishTurn();
                            Game.currentPlayer = stepSeat(targetIndex, clockwise);
                            resetTarget();
                            Game.players[Game.currentPlayer].beginTurn();
                        }
                    } else {
                        Game.delay = 10;
                        Game.players[Game.currentPlayer].finishTurn();
                        Game.currentPlayer = stepSeat(targetIndex, clockwise);
                        resetTarget();
                        Game.players[Game.currentPlayer].beginTurn();
                    }
                } else if (Game.action.move.rank == 11) {
                    Game.delay = 10;
                    Game.players[Game.currentPlayer].finishTurn();
                    Game.currentPlayer = stepSeat(targetIndex, clockwise);
                    resetTarget();
                    Game.players[Game.currentPlayer].beginTurn();
                    Game.players[Game.currentPlayer].mustSkip = true;
                } else if (Game.action.move.rank == 10) {
                    // The direction flips before stepping, so the next seat is picked in the new
                    // direction.
                    clockwise = !clockwise;
                    Game.delay = 10;
                    // With two seats left, the game ends and the turn is not passed.
                    if (countRemaining() == 2) {
                        gameOver = true;
                    } else {
                        Game.players[Game.currentPlayer].finishTurn();
                        Game.currentPlayer = stepSeat(targetIndex, clockwise);
                        resetTarget();
                        Game.players[Game.currentPlayer].beginTurn();
                    }
                    // The HUD plays track 2 for clockwise and 3 for the reverse.
                    if (clockwise) {
                        Game.hud.setTrack(2, 1);
                    } else {
                        Game.hud.setTrack(3, 1);
                    }
                } else if (Game.action.move.rank == 12) {
                    Game.delay = 10;
                    Game.players[Game.currentPlayer].finishTurn();
                    Game.currentPlayer = stepSeat(targetIndex, clockwise);
                    resetTarget();
                    Game.players[Game.currentPlayer].beginTurn();
                    Game.players[Game.currentPlayer].drawTwoDue = true;
                    // Code 12 passes to the seat after the target, gives it a draw two due and queues the action
                    // again.
                    Game.queueAction(Game.action, 2);
                } else if (Game.action.move.rank == 13) {
                    // Code 13 gives the turn to the target seat itself and marks it ended.
                    Game.players[Game.currentPlayer].finishTurn();
                    Game.currentPlayer = targetIndex;
                    Game.players[Game.currentPlayer].beginTurn();
                    resetTarget();
                    Game.setHint(4);
                    Game.players[Game.currentPlayer].ended = true;
                    Game.players[Game.currentPlayer].bonus = false;
                } else if (Game.action.move.rank == 14) {
                    Game.players[Game.currentPlayer].finishTurn();
                    Game.currentPlayer = targetIndex;
                    Game.players[Game.currentPlayer].beginTurn();
                    resetTarget();
                    Game.setHint(4);
                    Game.queueAction(Game.action, 2);
                    // Code 14 also gives the seat after the new current seat a draw four due, using the
                    // same direction.
                    Game.players[stepSeat(Game.currentPlayer, clockwise)].drawFourDue = true;
                    // Highlights the seat's matches against code 14 with no suit, written as -1.
                    Game.players[stepSeat(Game.currentPlayer, clockwise)].updateHighlights(14, -1);
                    Game.players[Game.currentPlayer].ended = true;
                    Game.players[Game.currentPlayer].bonus = false;
                }
                // Also clears the target when no branch above ran, and the return skips setReady.
                resetTarget();
                resetTurn(player);
                return;
            }
            // Without a target, code 14 only takes effect while drawFourRule is 1; it is queued again
            // only when stageLeft is 0.
            if (Game.action.move.rank == 14) {
                Game.delay = 10;
                if (Game.drawFourRule == 1) {
                    Game.players[Game.currentPlayer].drawFourDue = true;
                    Game.players[Game.currentPlayer].bonus = true;
                    Game.setHint(6);
                    if (Game.stageLeft == 0) {
                        Game.queueAction(Game.action, 2);
                    }
                }
            }
            // The non-target path always ends by clearing the timer and marking the player ready.
            resetTurn(player);
            setReady(player, true);
        }
    }

    public static boolean isAnimating() {
        return animating;
    }

    public static void stopAnimation() {
        animating = false;
        // Unlike triggerEvent's else branch, this also clears the input result.
        InputState.clearResult();
    }

    public static void triggerEvent(int code) {
        // Codes 15 to 19 start an animation with effect 9; any other code stops it.
        if (code >= 15 && code <= 19) {
            animating = true;
            Game.playEffect(9);
        } else {
            animating = false;
        }
    }

    public static void finishTurn() {
        // Input slot 7 passes true to drawUntilColour, and any other slot passes false; the seat
        // is then marked ended and hint 1 is shown.
        if (InputState.slotIndex == 7) {
            Game.players[Game.currentPlayer].drawUntilColour(true);
        } else {
            Game.players[Game.currentPlayer].drawUntilColour(false);
        }
        Game.players[Game.currentPlayer].ended = true;
        InputState.clearResult();
        Game.setHint(1);
    }
}

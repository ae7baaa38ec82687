/*
 * Keeps a doubly linked list of nodes, each wrapping a game object or a widget, and shows them
 * through a rectangular viewport that can scroll smoothly along one or both axes. Layout methods
 * fill the list with slot widgets from the game's slot tables, and the focus methods change the
 * selected node and call moveTo to set a scroll target. Each update call advances the scroll one
 * fixed step toward that target and snaps to an edge node when the scroll ends. It then places,
 * updates and culls the nodes and picks up the focused one. paint draws either a collapsed banner
 * or the visible nodes with scroll arrows, relying on the firstVisible and lastVisible found by
 * the last update.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Positions use two frames: node x and y are offsets within the content, and posX and posY place
 * the content's origin on screen, so a node is drawn at posX + node.x, posY + node.y.
 */
final class FocusMenu implements Navigable
{

    /**
     * Screen position of the content origin; scrolling changes these, while setOffset, setViewport
     * and reset put them back at the viewport origin plus the offset.
     */
    private int posX;
    private int posY;

    /**
     * Bounding box of all node rectangles in content coordinates; a right and bottom of -1 mark an
     * empty box, which expandContentBounds replaces with the first rectangle it gets.
     */
    private int contentLeft;
    private int contentTop;
    private int contentRight;
    private int contentBottom;

    /**
     * Size of that box, read by updateScrollStep to detect a scroll that has gone more than 60
     * pixels past the content's end.
     */
    private int contentWidth;
    private int contentHeight;

    /**
     * Holds x, y, width and height in that order; nodes outside this rectangle are culled in
     * update and clipped in paint.
     */
    int[] viewport = new int[4];

    /**
     * The x position offset this menu will be rendered at.
     */
    private int offsetX =  0;

    /**
     * The y position offset this menu will be rendered at.
     */
    private int offsetY =  0;

    /**
     * Indicates if this menu is transitioning to a different node.
     */
    boolean animating;

    /**
     * Indicates if this menu is smoothly scrolling to a different node.
     */
    boolean moving;

    /**
     * Indicates if this menu needs to be redrawn.
     */
    boolean dirty;

    private int stepCount;

    private int holdCount;

    /**
     * The target x position this menu is currently moving towards.
     */
    private int targetX;

    /**
     * The target y position this menu is currently moving towards.
     */
    int targetY;

    /**
     * The amount to increment or decrement the position of this menu by each frame when it is scrolling to a different
     * node.
     */
    private int scrollStep;

    /**
     * The directions this menu is able to scroll in.
     */
    byte scrollDirections =  0;

    /**
     * The current movement bit mask flags.
     */
    private byte movingFlags =  0;

    /**
     * The previous movement bit mask flags.
     */
    private byte lastMoveFlags =  0;

    /**
     * A reference to the first <code>ListNode</code> in this menu.
     */
    private ListNode firstNode;

    /**
     * A reference to the last <code>ListNode</code> in this menu.
     */
    private ListNode lastNode;

    /**
     * A reference to the first <code>ListNode</code> still in the <code>Viewport</code> in the scroll direction for
     * this menu.
     */
    private ListNode firstVisible;

    /**
     * A reference to the last <code>ListNode</code> still in the <code>Viewport</code> in the scroll direction for this
     * menu.
     */
    private ListNode lastVisible;

    private ItemState itemState =  null;

    /**
     * A reference to the widget selected in this menu.
     */
    ListNode focusedNode;

    /**
     * The number of pixels to offset the vertical content of this menu by when it is scrolling.
     */
    int verticalPad =  0;

    /**
     * The number of frames in the current active animation of this menu.
     */
    int animFrames;

    /**
     * The current tick count of the active animation of this menu.
     */
    private int animTicks;

    /**
     * Constructor that initializes default values
     */
    public FocusMenu()
    {
        focusedNode = null;
        lastNode = null;
        firstNode = null;

        scrollDirections = 0;
        // 60 * 0.6 gives a step of 36 pixels per update call.
        scrollStep = (int)(60 * (0.6f));

        animating = false;
        moving = false;

        contentLeft = 0;
        contentTop = 0;
        // -1 marks the content box as empty, see expandContentBounds.
        contentRight = -1;
        contentBottom = -1;
    }

    /**
     * Moves the viewport's corner and puts the content origin exactly on it, without adding the
     * current offset as setOffset and setViewport do.
     */
    public final void setOrigin(int x, int y)
    {
        viewport[0] = x;
        posX = x;

        viewport[1] = y;
        posY = y;
    }

    public final void setOffset(int ox, int oy)
    {
        offsetX = ox;
        offsetY = oy;

        // Recomputing the position drops any scroll, so the content starts again at the inner
        // corner of the viewport.
        posX = viewport[0] + offsetX;
        posY = viewport[1] + offsetY;
    }

    /**
     * Sizes the viewport to fit the first <code>count</code> nodes, or all nodes if <code>count</code> is not positive.
     */
    public final void fitToNode(int count)
    {
        // Width and height reach from the content origin to the right and bottom edge of the
        // chosen node, plus the offset on both sides; e.g. with cells 80 wide at x 0 and 90 and
        // offsetX 4, fitToNode(2) gives a width of 90 + 80 + 8 = 178.
        if(firstNode == null)
        {
            return;
        }

        if(count <= 0)
        {
            viewport[2] = lastNode.x + lastNode.width + (offsetX << 1);
            viewport[3] = lastNode.y + lastNode.height + (offsetY << 1);
            return;
        }

        ListNode node = firstNode;

        int index = 1;
        // index counts nodes from 1, so the walk stops on the count-th node, or on the last node
        // when the list is shorter.
        while (index < count && !node.equals(lastNode))
        {
            node = node.next;
            ++index;
        }

        viewport[2] = node.x + node.width + (offsetX << 1);
        viewport[3] = node.y + node.height + (offsetY << 1);
    }

    /**
     * Sets this viewport position and dimensions (and offsets) of this Menu.
     */
    public final void setViewport(int x, int y, int width, int height, int ox, int oy)
    {
        offsetX = ox;
        offsetY = oy;
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;

        posX = viewport[0] + offsetX;
        posY = viewport[1] + offsetY;
    }

    /**
     * Updates all widgets and objects representing this menu items.
     */
    public final void update()
    {
        // The scroll is stepped first so that the nodes are placed at this frame's position.
        if(firstNode == null)
        {
            return;
        }

        updateScrollStep();

        // moving is set by the focus methods and stays true after the step flags run out, so this
        // block runs once, on the first update after the scroll reaches its target.
        if(moving && !isMoving())
        {
            int newX = posX;
            int newY = posY;

            // After a run that lowered posY, the last visible node's bottom is aligned with the
            // viewport's bottom edge inset by offsetY; after a run that raised it, the first
            // visible node's top is aligned with the inset top edge.
            if((lastMoveFlags & 1) == 1)
            {
                newY = 0 + ( viewport[1] + offsetY + (viewport[3] - (offsetY << 1)) - lastVisible.height - lastVisible.y);
            }
            else if((lastMoveFlags & 8) == 8)
            {
                newY = viewport[1] + offsetY - firstVisible.y;
            }

            // Horizontally the same: after a leftward run the last visible node's right edge meets
            // the inset right edge, after a rightward run the first visible node's left edge meets
            // the inset left edge.
            if((lastMoveFlags & 2) == 2)
            {
                newX = 0 + (viewport[0] + offsetX + (viewport[2] - (offsetX << 1)) - lastVisible.width - lastVisible.x);
            }
            else if((lastMoveFlags & 4) == 4)
            {
                newX = viewport[0] + offsetX - firstVisible.x;
            }

            // moveTo sets new targets from the snap position, and the extra updateScrollStep call
            // takes the first step toward them at once.
            moveTo(newX, newY);
            updateScrollStep();
            
            moving = false;
            animating = false;
        }

        // firstVisible is rebuilt by the walk below and stays null when no node touches the
        // viewport.
        firstVisible = null;

        ListNode node = firstNode;
        dirty = false;

        while (true)
        {
            int nodeX = posX + node.x;
            int nodeY = posY + node.y;
            int nodeWidth = node.width;
            int nodeHeight = node.height;

            // A node counts as visible when any part of it, edges included, lies inside the
            // viewport; a node whose right edge sits exactly on the viewport's left edge is still
            // visible.
            if(nodeX > viewport[0] + viewport[2] || nodeX + nodeWidth < viewport[0] || nodeY > viewport[1] + viewport[3] || nodeY + nodeHeight < viewport[1])
            {
                if(node.next != null)
                {
                    node = node.next;
                    continue;
                }
            }
            else
            {
                // Visible nodes are met in list order, so the first one found becomes firstVisible
                // and each later one replaces lastVisible.
                if(firstVisible == null)
                {
                    lastVisible = node;
                    firstVisible = node;
                }
                else
                {
                    lastVisible = node;
                }

                if(node.kind == 0)
                {
                    GameObject object = (GameObject) node.item;

                    object.setPosition(nodeX, nodeY, 0);

                    // Objects are positioned every frame but only updated while the menu is not
                    // scrolling.
                    if(!isMoving())
                    {
                        object.update();
                    }

                    if(object.dirty)
                    {
                        dirty = true;
                    }

                    // Phase 1 marks the focused object; taking the focus moves the previously
                    // focused object back to phase 0, so of several such objects met in one pass
                    // the last one in list order keeps it.
                    if(object.isPhase((byte) 1))
                    {
                        if(focusedNode != null && !focusedNode.equals(node))
                        {
                            ((GameObject) focusedNode.item).setPhase((byte) 0);
                        }

                        focusedNode = node;
                    }
                }
                else if(node.kind == 1)
                {
                    // The widget's x and y are overwritten with screen coordinates each frame,
                    // while the node keeps the layout position.
                    Widget widget = (Widget) node.item;

                    widget.x = nodeX;
                    widget.y = nodeY;

                    widget.update();

                    if(widget.dirty)
                    {
                        dirty = true;
                    }

                    // A selected widget takes the focus and deselects the previously focused
                    // widget, so of several selected widgets met in one pass only the last one
                    // stays selected.
                    if(widget.selected)
                    {
                        if(focusedNode != null && !focusedNode.equals(node))
                        {
                            ((Widget) focusedNode.item).selected = false;
                        }
                        focusedNode = node;
                    }
                }

                if(node.next != null)
                {
                    node = node.next;

                    continue;
                }
            }

            // Reached once the last node has been handled, whether it was visible or not.
            break;
        }

        // A nonzero animFrames, set by the focus moves, forces one redraw and is then cleared
        // together with animTicks.
        if(animFrames == 0)
        {
            return;
        }

        dirty = true;

        animFrames = 0;
        animTicks = 0;
    }

    /**
     * Advances posX and posY one scrollStep toward targetX and targetY along each axis whose
     * movingFlags bit is set, clamping at the target, and clears a bit on the call after its axis
     * arrives. Before stepping, a scroll that has run more than 60 pixels past the content's end
     * or start on an enabled axis has its flag for that direction cleared and recorded in
     * lastMoveFlags, which ends the run.
     */
    private void updateScrollStep()
    {
        int direction = 0;

        // Both vertical bits must be enabled; the first test catches content whose end sits more
        // than 60 px above the viewport's bottom, the second content whose start sits more than 60
        // px below the inset top.
        if((scrollDirections & 9) == 9)
        {
            if(viewport[1] + viewport[3] - posY - contentHeight > ((int)(60 * (1.f))))
            {
                direction = 1;
            }
            else if(posY - (viewport[1] + offsetY) > ((int)(60 * (1.f))))
            {
                direction = 8;
            }
        }
        else if((scrollDirections & 6) == 6)
        {
            if(viewport[0] + viewport[2] - posX - contentWidth > ((int)(60 * (1.f))))
            {
                direction = 2;
            }
            else if(posX - (viewport[0] + offsetX) > ((int)(60 * (1.f))))
            {
                direction = 4;
            }
        }

        if((direction & 1) == 1)
        {
            movingFlags &= ~1;
            lastMoveFlags =  1;
        }
        else if((direction & 8) == 8)
        {
            movingFlags &= ~8;
            lastMoveFlags =  8;
        }

        if((direction & 2) == 2)
        {
            movingFlags &= ~2;
            lastMoveFlags = 2;
        }
        else if((direction & 4) == 4)
        {
            movingFlags &= ~4;
            lastMoveFlags =  4;
        }

        // Example: posY 100 and targetY 30 step to 64, then to 28, which is clamped to 30, and the
        // next call finds posY equal to targetY and clears the bit.
        if((movingFlags & 1) == 1)
        {
            if(posY == targetY)
            {
                movingFlags &= ~1;
            }
            else
            {
                if(posY > targetY)
                {
                    posY -= scrollStep;
                }

                if(posY < targetY)
                {
                    posY = targetY;
                }
            }
        }
        else if((movingFlags & 8) == 8)
        {
            if(posY == targetY)
            {
                movingFlags &= ~8;
            }
            else
            {
                if(posY < targetY)
                {
                    posY += scrollStep;
                }

                if(posY > targetY)
                {
                    posY = targetY;
                }
            }
        }

        if((movingFlags & 2) == 2)
        {
            if(posX == targetX)
            {
                // The horizontal branches run last, so returning here skips nothing; ^= clears the
                // bit because it is known to be set.
                movingFlags ^= 2;
                return;
            }

            if(posX > targetX)
            {
                posX -= scrollStep;
            }

            if(posX < targetX)
            {
                posX = targetX;
            }
        }
        else if((movingFlags & 4) == 4)
        {
            if(posX == targetX)
            {
                movingFlags ^= 4;
                return;
            }

            if(posX < targetX)
            {
                posX += scrollStep;
            }

            if(posX > targetX)
            {
                posX = targetX;
            }
        }
    }

    /**
     * Records the target and sets one movingFlags bit per axis in the direction of travel, but
     * only where scrollDirections allows that direction; lastMoveFlags keeps the latest nonzero
     * set for the snap in update.
     */
    void moveTo(int targetX, int targetY)
    {
        // The request is ignored only when both coordinates are negative; a negative x with a y of
        // zero or more still scrolls.
        if(targetX < 0 && targetY < 0)
        {
            return;
        }

        this.targetX = targetX;
        this.targetY = targetY;

        int dx = this.targetX - posX;
        int dy = this.targetY - posY;

        // Clearing first means a new target replaces any scroll in progress.
        movingFlags = 0;

        if((scrollDirections & 4) == 4 && dx > 0)
        {
            movingFlags |= 4;
        }
        else if((scrollDirections & 2) == 2 && dx < 0)
        {
            movingFlags |= 2;
        }

        // Bit 1 means posY must fall and bit 8 that it must rise; bits 2 and 4 do the same for
        // posX.
        if((scrollDirections & 1) == 1 && dy < 0)
        {
            movingFlags |= 1;
        }
        else if((scrollDirections & 8) == 8 && dy > 0)
        {
            movingFlags |= 8;
        }

        if(movingFlags != 0)
        {
            lastMoveFlags = movingFlags;
        }
    }

    /**
     * True only while scrolling is enabled at all and at least one direction bit is still set.
     */
    private boolean isMoving()
    {
        if(scrollDirections == 0 || movingFlags == 0)
        {
            return false;
        }

        return true;
    }

    /**
     * Checks whether or not this menu is active.
     *
     * @return true if the menu is scrolling or needs to be redrawn
     */
    public final boolean isActive()
    {
        if(!isMoving() && !dirty)
        {
            return false;
        }

        return true;
    }

    /**
     * Paints all widgets and objects representing this menu items.
     */
    public final void paint(Graphics graphics)
    {
        // update must have run since the list was filled, because drawing starts from firstVisible
        // and stops at lastVisible.
        if(firstNode == null)
        {
            return;
        }

        // With more than one menu and outside table stage 11, a menu that is fully redrawn, active
        // or not hidden first gets a band around its first visible row; a menu that is not hidden
        // draws only that band with its blinking label and skips its nodes.
        if((Game.repaintAll || isActive() || !Game.isMenuHidden(this)) && Game.getMenuCount() > 1 && Game.tableStage != 11)
        {
            Widget widget = ((Widget) firstVisible.item);
            // The band starts 5 px above the widget and is its height, plus a font row when it has
            // text, plus 10, so it also reaches 5 px below; e.g. a 40 px widget with text and a 12
            // px row gives a 62 px band.
            int top = widget.y - 5;
            int width = Screen.screenWidth;
            int height = widget.height;

            if(widget.textId > -1 || widget.text != null)
            {
                height += Game.fonts[2].getRowHeight();
            }

            height += 10;

            if(!Game.repaintAll && !isActive() && !Game.isMenuHidden(this))
            {
                graphics.setClip(0, top, Screen.screenWidth, height);
                Game.setDrawColor(577);
            }

            graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);

            // A shown menu gets a filled background, any other only a frame.
            if(Game.isMenuShown(this))
            {
                Game.drawMenuBackground(graphics, 0, top, width, height);
            }
            else
            {
                Game.drawMenuFrame(graphics, 0, top, width, height);
            }

            if(!Game.isMenuHidden(this))
            {
                // blink the label roughly every half second
                if((System.currentTimeMillis() & 512L) != 0L)
                {
                    String label = Game.textOf(707);
                    Game.drawText(Game.backBuffer, 3, label, Screen.halfWidth, top + height / 2, Graphics.HCENTER | Graphics.VCENTER, 0);
                }

                return;
            }
        }


        // The clip matches the viewport vertically and is widened by 5 px on the left and right.
        graphics.setClip(viewport[0] - 5, viewport[1], viewport[2] + 10, viewport[3]);

        // Only the range found by the last update is drawn, and the walk ends on lastVisible, so
        // that node must follow firstVisible in the list.
        ListNode node = firstVisible;

        while(true)
        {
            if(node.kind == 0)
            {
                GameObject object = (GameObject)node.item;

                // With the focus animation on, dirty is raised just for the isActive check so that
                // every object is marked for redraw, and is then set to false.
                if(Game.hasFocusAnim)
                {
                    dirty  = true;
                }
                if(isActive() && !object.dirty)
                {
                    object.dirty = true;
                }
                if(Game.hasFocusAnim)
                {
                    dirty  = false;
                }

                object.paint(graphics);
            }
            else if(node.kind == 1)
            {
                Widget widget = (Widget)node.item;
                // While the menu is active, every visible widget is marked dirty before it paints.
                if(isActive() && !widget.dirty)
                {
                    widget.dirty = true;
                }
                widget.paint(graphics);
            }

            if(node.equals(lastVisible))
            {
                break;
            }

            node = node.next;
        }

        graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);

        // Arrows are drawn only while scrolling, while dirty, or on a full redraw.
        if(!isActive() && !Game.repaintAll)
        {
            return;
        }

        // For vertical scrolling the arrows follow visibility: the up arrow shows while the first
        // node is out of view, the down arrow while the last node is; each is clipped to its own
        // rectangle, and the upper one is shifted by animFrames pixels.
        if((scrollDirections & 9) == 9)
        {
            int arrowWidth = Game.sprites[9].frameWidth(2);
            int arrowHeight = Game.sprites[9].frameHeight(2);

            graphics.setClip(viewport[0] + (viewport[2] >> 1) + animFrames - (arrowWidth / 2), viewport[1] - 5 + animFrames - arrowHeight, arrowWidth, arrowHeight);
            Game.setDrawColor(-1);

            if(!firstVisible.equals(firstNode))
            {
                Sprite sprite = Game.sprites[9];
                int arrowX = viewport[0] + (viewport[2] >> 1) + animFrames;
                int arrowY = viewport[1] - 5 + animFrames;
                sprite.draw(graphics, 2, arrowX, arrowY, 0, 0, 0);
            }

            graphics.setClip(viewport[0] + (viewport[2] >> 1) - (arrowWidth / 2), viewport[1] + viewport[3] + 5, arrowWidth, arrowHeight);
            Game.setDrawColor(-1);

            if(!lastVisible.equals(lastNode))
            {
                Sprite sprite = Game.sprites[9];
                int arrowX = viewport[0] + (viewport[2] >> 1);
                int arrowY = viewport[1] + viewport[3] + 5;
                sprite.draw(graphics, 3, arrowX, arrowY, 0, 0, 0);
            }

            graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
        else if((scrollDirections & 6) == 6)
        {
            // For horizontal scrolling the arrows follow the focus instead: the left one hides
            // only when the first node is focused, the right one only when the last is, so with no
            // focus both show.
            if(!(focusedNode == null ? false : focusedNode.equals(firstNode)))
            {
                Sprite sprite = Game.sprites[9];
                int arrowX = viewport[0] - 5 + animFrames;
                int arrowY = viewport[1] + (viewport[3] >> 1) + animFrames;
                sprite.draw(graphics, 0, arrowX, arrowY, 0, 0, 0);
            }

            if(!(focusedNode == null ? false : focusedNode.equals(lastNode)))
            {
                Sprite sprite = Game.sprites[9];
                int arrowX = viewport[0] + viewport[2] + 5;
                int arrowY = viewport[1] + (viewport[3] >> 1);
                sprite.draw(graphics, 1, arrowX, arrowY, 0, 0, 0);
            }
        }
    }

    /**
     * Moves the currently focused node in this menu forward or backward.
     * true to move in forward direction, false to move in backward
     */
    public final void moveFocus(boolean forward)
    {
        // Input is dropped while a scroll is still running, so one move finishes before the next
        // starts.
        if(isMoving())
        {
            return;
        }

        if(forward)
        {
            if(focusedNode == null ? false : focusedNode.equals(lastNode))
            {
                return;
            }

            // With no focus, a forward move starts from the last visible node, and setFocus below
            // then steps on to its successor, or stays on it when it is the last node.
            if(focusedNode == null)
            {
                focusedNode = lastVisible;
            }

            // With vertical scrolling the content moves only while the last node is still out of
            // view, by verticalPad less 6 px, e.g. a pad of 50 moves the target 44 px up; dx is
            // added only when horizontal scrolling is enabled as well.
            if((scrollDirections & 9) == 9)
            {
                if(!lastVisible.equals(lastNode))
                {
                    int dx = 0;
                    int dy = 0;

                    if((scrollDirections & 6) == 6)
                    {
                        dx = focusedNode.x - focusedNode.prev.x - 6;
                    }

                    if((scrollDirections & 9) == 9)
                    {
                        dy = verticalPad - 6;
                    }

                    moveTo(posX - dx, posY - dy);
                }
            }
            else if(focusedNode.equals(lastVisible) || (scrollDirections & 9) == 9)
            {
                // Scrolling is not vertical here, so the content moves only when the focus sits on
                // the last visible node, by the spacing to the previous node less 6 px; e.g. nodes
                // at x 0 and 90 give 84, and since focusedNode.prev is read, that node must not be
                // the first one.
                int dx = 0;
                int dy = 0;

                if((scrollDirections & 6) == 6)
                {
                    dx = focusedNode.x - focusedNode.prev.x - 6;
                }

                if((scrollDirections & 9) == 9)
                {
                    dy = verticalPad - 6;
                }
                moveTo(posX - dx, posY - dy);
            }

            // setFocus stays on the current node when next is null.
            setFocus(focusedNode.next);
            Game.startEffect(0, 25, false);
        }
        else
        {
            if(focusedNode == null ? false : focusedNode.equals(firstNode))
            {
                return;
            }

            // With no focus, a backward move starts from the first visible node.
            if(focusedNode == null)
            {
                focusedNode = firstVisible;
            }

            // Mirrors the forward case: the content moves only while the first node is out of
            // view, and the target shifts down and right instead of up and left.
            if((scrollDirections & 9) == 9)
            {
                if(!firstVisible.equals(firstNode))
                {
                    int dx = 0;
                    int dy = 0;

                    if((scrollDirections & 6) == 6)
                    {
                        dx = focusedNode.next.x - focusedNode.x - 6;
                    }

                    if((scrollDirections & 9) == 9)
                    {
                        dy = verticalPad - 6;
                    }

                    moveTo(posX + dx, posY + dy);
                }
            }
            else if(focusedNode.equals(firstVisible) || (scrollDirections & 9) == 9)
            {
                int dx = 0;
                int dy = 0;

                if((scrollDirections & 6) == 6)
                {
                    // Spacing here is measured to the next node, so focusedNode.next must exist.
                    dx = focusedNode.next.x - focusedNode.x - 6;
                }

                if((scrollDirections & 9) == 9)
                {
                    dy = verticalPad - 6;
                }

                moveTo(posX + dx, posY + dy);
            }

            setFocus(focusedNode.prev);
            Game.startEffect(0, 25, false);
        }

        // These flags make the next update that finds the scroll finished snap to an edge node,
        // and animFrames forces one redraw.
        moving = true;
        animating = true;
        animFrames = 1;
    }

    /**
     * Moves the currently focused node by the specified number of nodes.
     */
    public final void moveFocusBy(boolean backward, int count)
    {
        // Each setFocus call reads focusedNode, so a node must already be focused; steps past
        // either end stay on the end node.
        if(isMoving())
        {
            return;
        }

        if(backward)
        {
            for(int step = 0; step < count; step++)
            {
                setFocus(focusedNode.prev);
            }

            // As in focusByIndex, the content shifts left of the viewport's origin by the node's x.
            moveTo(viewport[0] + offsetX - focusedNode.x, targetY);
            Game.startEffect(0, 25, false);
        }
        else
        {
            for(int step = 0; step < count; step++)
            {
                setFocus(focusedNode.next);
            }

            // The focused node's left edge is brought to the viewport's inner left edge while the
            // vertical target is kept; e.g. viewport x 10, offset 4 and node x 180 give a target x
            // of -166, which moveTo accepts unless targetY is negative too.
            moveTo(viewport[0] + offsetX - focusedNode.x, targetY);
            Game.startEffect(0, 25, false);
        }

        moving = true;
        animating = true;
        animFrames = 1;
    }

    /**
     * Disposes of all resources being used by this menu.
     */
    public final void dispose()
    {
        // reset reads viewport, so it has to run before the array is dropped.
        reset();

        viewport = null;
    }

    /**
     * Resets this menu nodes and counters.
     */
    public final void reset()
    {
        // Each node holding a game object has its slot hidden before the list is dropped.
        if(firstNode == null)
        {
            return;
        }

        ListNode node = firstNode;

        while(true)
        {
            // firstNode is advanced together with node, so these checks on firstNode test the
            // current node.
            if(firstNode.kind == 0)
            {
                SlotLayout.hideSlotOf((GameObject)node.item);
            }

            if(firstNode.next == null)
            {
                break;
            }

            firstNode = null;
            firstNode = node.next;
            node = node.next;
        }

        firstNode = null;
        lastNode = null;

        contentLeft = 0;
        contentTop = 0;
        contentRight = -1;
        contentBottom = -1;

        // The scroll position returns to the viewport's inner corner.
        posX = viewport[0] + offsetX;
        posY = viewport[1] + offsetY;

        animating = false;
        moving = false;
        movingFlags = 0;
        lastMoveFlags = 0;

        holdCount = 0;
        stepCount = 0;

        focusedNode = null;
    }

    /**
     * Grows the content box to include the rectangle; e.g. boxes (0, 0, 80, 60) and (90, 0, 80,
     * 60) give left 0, right 170 and a contentWidth of 170.
     */
    private void expandContentBounds(int x, int y, int width, int height)
    {
        if(contentRight < 0 && contentBottom < 0)
        {
            contentLeft = x;
            contentTop = y;
            contentRight = x + width;
            contentBottom = y + height;
        }
        else
        {
            if(contentLeft > x)
            {
                contentLeft = x;
            }

            if(contentTop > y)
            {
                contentTop = y;
            }

            if(contentRight < x + width)
            {
                contentRight = x + width;
            }

            if(contentBottom < y + height)
            {
                contentBottom = y + height;
            }
        }

        contentWidth = contentRight - contentLeft;
        contentHeight = contentBottom - contentTop;
    }

    /**
     * Sets focus on the specified slot index.
     */
    public final void focusByIndex(int index)
    {
        // Walks every node, casting each item to Widget, and selects the one whose slot index
        // matches while deselecting the rest; if none matches, focusedNode keeps its old value and
        // nothing scrolls.
        if(firstNode == null)
        {
            return;
        }

        ListNode node = firstNode;
        int count = 0;
        int position = 0;

        while(true)
        {
            Widget widget =  (Widget)node.item;

            count++;

            if(widget.index == index)
            {
                widget.selected = true;
                focusedNode = node;

                position = count - 1;
            }
            else
            {
                widget.selected = false;
            }

            if(node == lastNode)
            {
                break;
            }

            node = node.next;
        }

        // Scrolling starts only from the third node on, and the content moves left by the focused
        // node's x, or by its predecessor's x on the last node; e.g. with cells at 0, 90, 180 and
        // 270, focusing the third or the fourth both move the target 180 px left of posX.
        if(count > 2 && position > 1)
        {
            int offset = focusedNode.x;

            if(focusedNode == lastNode)
            {
                offset = focusedNode.prev.x;
            }

            moveTo(posX - offset, targetY);
        }

        // A redraw is requested even when no widget matched.
        dirty = true;
    }

    /**
     * Sets the focus of this menu to the specified node.
     */
    private void setFocus(ListNode node)
    {
        // focusedNode is read right after, so a focus must already exist whenever the list is not
        // empty.
        if(firstNode == null)
        {
            return;
        }

        if(focusedNode.equals(node))
        {
            return;
        }

        // A move with no focus from a node at the list's end stays on that node.
        if(node == null)
        {
            node = focusedNode;
        }

        ((Widget) focusedNode.item).selected = false;
        // Both items are cast to Widget, so only widget nodes can be focused this way.
        focusedNode = node;
        ((Widget) focusedNode.item).selected = true;

        dirty = true;
    }

    /**
     * Adds the specified <code>ListNode</code> to the end of this list.
     */
    private void appendNode(ListNode node)
    {
        // For the first node both ends point at it; its next is set to itself only until the
        // closing line, which leaves the last node's next null in every case.
        if(firstNode == null)
        {
            lastNode = node;
            firstNode = node;
            firstNode.next = lastNode;
            firstNode.prev = null;
        }
        else
        {
            node.prev = lastNode;
            lastNode.next = node;
            lastNode = lastNode.next;
        }

        lastNode.next = null;
    }

    /**
     * Adds the specified <code>Widget</code> to this menu.
     */
    public final void addItem(Widget widget)
    {
        // update later overwrites the widget's x and y with screen positions, so the node's copy
        // taken here is the one kept as layout position.
        ListNode node = new ListNode();
        node.kind = 1;
        node.x = widget.x;
        node.y = widget.y;
        node.width = widget.width;
        node.height = widget.height;
        node.item = widget;

        appendNode(node);
        expandContentBounds(widget.x, widget.y, widget.width, widget.height);
    }

    /**
     * Lays out one widget per non-empty slot of the given slot range and focuses the slot after the empty ones.
     */
    public final void layoutRows(int group, int side)
    {
        // Earlier nodes are dropped first, so a negative sprite or an empty range leaves the menu
        // empty.
        reset();

        int sprite = Game.slotRanges[group][0];

        if(sprite < 0)
        {
            return;
        }

        int x = 0;
        int cellWidth = Game.sprites[9].frameWidth(11);
        int cellHeight = Game.sprites[9].frameHeight(11);
        int frame;
        int last;

        // Side 0 takes the slot range from columns 1 and 2 of the group's row, other sides from
        // columns 3 and 4; last is the highest zero-based slot index, and a range whose ends are
        // equal adds no nodes.
        if(side == 0)
        {
            frame = Game.slotRanges[group][1];
            last = Game.slotRanges[group][2] - Game.slotRanges[group][1];
        }
        else
        {
            frame = Game.slotRanges[group][3];
            last = Game.slotRanges[group][4] - Game.slotRanges[group][3];
        }

        if(last == 0)
        {
            return;
        }

        int emptyCount = 0;
        int index = 0;

        // The bound is inclusive, so last + 1 slots are read; empty slots, with id 0, are counted
        // but get no node, and x advances only for added nodes, so the cells stay packed.
        while(index <= last)
        {
            int itemId;

            if((itemId = Game.slotIds[group][index]) == 0)
            {
                emptyCount++;
            }
            else
            {
                int textId;
                String label = null;
                int textColor;

                // Fixed slots get a formatted label with color 0; others use text 580 with color
                // 1.
                if(Game.slotFixed[group][index])
                {
                    textId = -1;
                    textColor = 0;
                    label = Game.formatText(itemId, Game.textOf(586));
                }
                else
                {
                    textId = 580;
                    textColor = 1;
                }

                createNode(group, index, sprite, frame, x, 0, cellWidth, cellHeight, itemId, textId, label, textColor, false);

                x += cellWidth + 10;
            }

            index++;
        }

        // Focuses the widget whose slot index equals the number of empty slots; e.g. ids 0, 0, 5,
        // 7 give two empties and focus slot 2, the first filled one, while if that slot has no
        // node nothing is selected.
        focusByIndex(emptyCount);
    }

    /**
     * Lays out one slot widget per slot of the given slot range.
     */
    public final void layoutGrid(int group, int side, int unused)
    {
        // Earlier nodes are dropped first, so a negative sprite or an empty range leaves the menu
        // empty.
        reset();

        int sprite = Game.slotRanges[group][0];

        if(sprite < 0)
        {
            return;
        }

        int x = 0;
        int cellWidth = Game.sprites[9].frameWidth(11);
        int cellHeight = Game.sprites[9].frameHeight(11);
        int frame;
        int last;

        if(side == 0)
        {
            frame = Game.slotRanges[group][1];
            last = Game.slotRanges[group][2] - Game.slotRanges[group][1];
        }
        else
        {
            frame = Game.slotRanges[group][3];
            last = Game.slotRanges[group][4] - Game.slotRanges[group][3];
        }

        // Group 0 is limited to slot indexes 0 and 1 whatever its range says.
        if(group == 0)
        {
            last = 1;
        }

        if(last == 0)
        {
            return;
        }

        int index = 0;

        while(index <= last)
        {
            // Every slot in the range gets a node with no item or text, and the slot's fixed flag
            // is passed as the widget's focused flag.
            createNode(group, index, sprite, frame, x, 0, cellWidth, cellHeight, -1, -1, null, -1, Game.slotFixed[group][index]);
            x += cellWidth + 10;
            index++;
        }

        // The viewport is sized to end at the second cell's right edge plus the offsets.
        fitToNode(2);
    }

    /**
     * Lays out one entry widget per item of the sprite set of the given slot range.
     */
    public final void layoutEntries(int group, int unused)
    {
        // Earlier nodes are dropped first, so a negative sprite leaves the menu empty.
        reset();

        int sprite = Game.slotRanges[group][0];

        if(sprite < 0)
        {
            return;
        }

        int x = 0;
        int cellWidth = Game.sprites[9].frameWidth(14);
        int cellHeight = Game.sprites[9].frameHeight(14);

        int frame = Game.slotRanges[group][1];
        int itemCount;

        // One entry is made per paletteCount of the group's sprite, and a count of zero leaves the
        // menu empty.
        if((itemCount = Game.sprites[sprite].paletteCount) == 0)
        {
            return;
        }

        int index = 0;

        while(index < itemCount)
        {
            ListNode node = createNode(group, index, sprite, frame, x, 0, cellWidth, cellHeight, -1, -1, null, -1, false);
            SlotWidget slot = (SlotWidget) node.item;

            // Each entry stores its own position as its value, and entries are spaced 20 px apart
            // instead of 10.
            slot.value = index;
            x += cellWidth + 20;
            index++;
        }

        fitToNode(2);
    }

    /**
     * Builds a widget node in content coordinates, links it at the end of the list and grows the
     * content box; the kind parameter is stored on the widget while the node's kind is always 1,
     * so update and paint treat it as a widget. The node is returned so callers can set more
     * fields on its SlotWidget.
     */
    private ListNode createNode(int kind, int index, int sprite, int frame, int x, int y, int width, int height, int itemId, int textId, String label,
                                int textColor, boolean focused)
    {
        ListNode node = new ListNode();
        node.kind = 1;
        node.x = x;
        node.y = y;
        node.width = width;
        node.height = height;

        SlotWidget widget = new SlotWidget();
        widget.kind = kind;
        widget.index = index;
        widget.sprite = sprite;
        widget.frame = frame;
        widget.value = -1;
        widget.x = x;
        widget.y = y;
        widget.width = width;
        widget.height = height;

        widget.dirty = true;
        widget.selected = false;

        widget.itemId = itemId;
        widget.textId = textId;
        widget.text = label;
        widget.focused = focused;
        widget.textColor = textColor;

        node.item = widget;

        appendNode(node);
        expandContentBounds(x, y, width, height);
        return node;
    }
}

/*
 * Builds and manages a static grid of GameObject slots, indexed by row and slot, that the rest of
 * the game places, hides, focuses, draws and releases. initRows must run first, and buildSlots
 * must run before buildRowsTwoOne or buildRowFive, since both write row 0 entries that buildSlots
 * only allocates. Build methods take sprites, frames and text ids from the static tables, and
 * FrameSprite slots also get a value list with a matching list of value texts. Flag 1 and the
 * phase byte are the shared state: placeSlotOffset sets flag 1 and phase 0, hideSlot clears them,
 * and the query methods read them back. Release methods call release on each slot and null it, so
 * a later build can create it afresh.
 */
import javax.microedition.lcdui.Graphics;

final class SlotLayout {

    /**
     * Row zero label text ids. buildRowsTwoOne reads all seven in order (0 to 2 for FrameSprites
     * [0,13] to [0,15], 3 to 6 for [0,16] to [0,19]); buildRowFive reads only the first three.
     */
    private static int[] rowZeroLabels = {584, 23, 361, 679, 581, 56, 43};
    /**
     * Value lists for the FrameSprites [0,13] to [0,15]. Row s goes to the same slot as row s of
     * onOffTexts, and each pair of rows has two entries.
     */
    private static int[][] onOffValues = 
    {
        {0,1},
        {0,1},
        {0,1}
    };
    private static int[][] onOffTexts =
   {
      {25, 24},
      {25, 24}, 
      {25, 24}
    };

    /**
     * One label text id for each of [0,20] to [0,23], read by both buildRowsTwoOne and
     * buildRowFive.
     */
    private static int[] lastRowZeroLabels =
    {
        590,
        591,
        592,
        593
    };
    
    /**
     * Row two labels. Entry 0 labels the plain slot [2,0], centred; entries 1 to 8 label the
     * FrameSprites [2,1] to [2,8] at 4,12, left-aligned.
     */
    public static final int[] ruleLabels = 
    {
      716, 12, 268, 305, 273, 283, 280, 276, 286, 456       
    };

    /**
     * Row i gives the values for slot [2,i]. Every row has the same length as the row of
     * ruleValueTexts at the same index, from one entry up to five.
     */
    public static final int[][] ruleValues = 
    {
        {0}, {0,1,2}, {0,1,2,3,4}, {250,500,1000,2000,3000},{0,1},
            {1,0},  {1,0},  {0,1,2},  {1,0},  {3,4,5},           
    };

    public static final int[][] ruleValueTexts =
   {
        {0},{65,66,67},{300,301,302,303,304},{353,354,355,356,357},
            {298,299},{24,25},{24,25}, {295,296,297}, {24,25}, {457,458,459} 
    };

    /*
     * Text ids for row one slots
     */
    
    private static int[] rowOneLabels = {
      0, 267
    };
    
    /**
     * Entry 0 labels the plain slot [1,22]; entries 1 to 4 label the FrameSprites [1,8] to [1,11].
     */
    private static int[] seatLabels = {
      716, 125, 126, 127, 128
    };
    
    /**
     * Rows 1 to 4 each hold three text ids, matching the three entries of the seatValues row at
     * the same index.
     */
    private static int[][] seatValueTexts = {
      {0},
      {129,130,131},
      {129,130,131},
      {129,130,131},
      {129,130,131}
    };
    
    private static int[][] seatValues = {
      {0},
      {0,1,2},
      {0,1,2},
      {0,1,2},
      {0,1,2}
    };
    
    /**
     * Labels for [1,12] to [1,15], in that order, centred on each slot.
     */
    private static int[] colourLabels = {
      365, 367,
      364, 366
    };
    
    /**
     * Labels for [1,16] to [1,19], drawn at height + 20, below the slot rather than centred on it.
     */
    private static int[] iconLabels = {
      368,
      581, 582, 583
    };
    
    
    /**
     * Text ids for the six row five slots, [5,0] to [5,5], each centred.
     */
    private static int[] buttonIds = {
      78, 80,
      389,
      40, 41, 45
    };
    
    /**
     * Jagged grid of six rows. A null row or entry means not built yet or already released; some
     * methods below check for null and others expect the row to exist.
     */
    public static GameObject[][] slots;
    
    public static void initRows(){
      // Every row starts null until its own build method runs.
      slots = new GameObject[6][];
    }
    
    /*
     * Slots [0,0] through [0,12]
     */
    public static void buildSlots(){
           
        // Row zero gets all 24 entries here but only 0 to 12 are filled; 13 to 23 stay null until
        // buildRowsTwoOne or buildRowFive.
        slots[0] = new GameObject[24];
        
        slots[0][0] = new GameObject( 0, 0 );
        slots[0][0].setSprite( Game.sprites[2] );
        slots[0][0].setFrame( 16 );
        slots[0][0].setHighlightFrame( 19 );
        
        slots[0][1] = new GameObject( 0, 1 );
        slots[0][1].setSprite( Game.sprites[2] );
        slots[0][1].setFrame( 14 );
        slots[0][1].setHighlightFrame( 15 );
        
        slots[0][2] = new GameObject( 0, 2 );
        slots[0][2].setSprite( Game.sprites[2] );
        slots[0][2].setFrame( 3 );
        slots[0][2].setHighlightFrame( 10 );
        
        slots[0][3] = new GameObject( 0, 3 );
        slots[0][3].setSprite( Game.sprites[2] );
        slots[0][3].setFrame( 3 );
        slots[0][3].setHighlightFrame( 10 );
        
        
        slots[0][4] = new GameObject( 0, 4 );
        slots[0][4].setSprite( Game.sprites[2] );
        slots[0][4].setFrame( 17 );
        slots[0][4].setHighlightFrame( 18 );
                
        slots[0][11] = new GameObject( 0, 11 );
        slots[0][11].setSprite( Game.sprites[2] );
        slots[0][11].setFrame( 3 );
        slots[0][11].setHighlightFrame( 10 );
        
        slots[0][12] = new GameObject( 0, 12 );
        slots[0][12].setSprite( Game.sprites[10] );
        slots[0][12].setFrame( 0 );
        slots[0][12].setHighlightFrame( 1 );
        
        slots[0][5] = new GameObject( 0, 5 );
        slots[0][5].setSprite( Game.sprites[7] );
        slots[0][5].setFrame( 0 );
        slots[0][5].setHighlightFrame( 1 );
        // animIndex is set only on [0,5], [0,6] and [1,0] in this class.
        slots[0][5].animIndex = 1;
        slots[0][5].setTextStyle( 3, 1 );
        slots[0][5].setText( 19, 0, 0, Graphics.HCENTER | Graphics.VCENTER );
        
        slots[0][6] = new GameObject( 0, 6 );
        slots[0][6].setSprite( Game.sprites[7] );
        slots[0][6].setFrame( 0 );
        slots[0][6].setHighlightFrame( 1 );
        slots[0][6].animIndex = 1;
        slots[0][6].setTextStyle( 3, 1 );
        slots[0][6].setText( 20, 0, 0, Graphics.HCENTER | Graphics.VCENTER );
        int i = 7;
        int q = 0;
        // Uses sprite 9. Slot 7 gets frames 22/18 and slot 10 gets 25/21, with q counting 0 to 3.
        for(i=7;i<=10;i++){
            slots[0][i] = new GameObject( 0, i );
            slots[0][i].setSprite( Game.sprites[9] );
            slots[0][i].setFrame(22+q);
            slots[0][i].setHighlightFrame(18+q);
            q++;
        }
        
    }
    
    /**
     * Returns every built slot in phase 4 to phase 0. Null rows and entries are skipped, and
     * before initRows it does nothing.
     */
    public static void resetPressedSlots(){

        if(slots!=null)
        {
            for(int i=0;i<slots.length;i++){
                if(slots[i]!=null){
                    for(int j=0;j<slots[i].length;j++){
                        if(slots[i][j]!=null && slots[i][j].isPhase((byte) 4))
                        {
                            slots[i][j].setPhase((byte) 0);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Row four has two slots on sprite 2: [4,0] with frames 3/10 and [4,1] with frames 2/9.
     * drawRow leaves out the overlay for this row outside menus.
     */
    public static void buildRowFour(){       
        slots[4] = new GameObject[2];
        
        slots[4][0] = new GameObject( 4, 0 );
        slots[4][0].setSprite( Game.sprites[2] );
        slots[4][0].setFrame( 3 );
        slots[4][0].setHighlightFrame( 10 );
        
        slots[4][1] = new GameObject( 4, 1 );
        slots[4][1].setSprite( Game.sprites[2] );
        slots[4][1].setFrame( 2 );
        slots[4][1].setHighlightFrame( 9 );

    }
    
    /*
     * Row two, row one and slots [0,13] through [0,23]
     */

    public static void buildRowsTwoOne() {       
        // Nine slots: [2,0] is a plain centred button and [2,1] to [2,8] are FrameSprites with
        // value lists.
        slots[2] = new GameObject[9];
        int q = 0;
        int i = 0;
        int z = 0;
        
        slots[2][0] = new GameObject( 2, 0 );
        slots[2][0].setSprite( Game.sprites[5] );
        slots[2][0].setFrame( 21 );
        slots[2][0].setHighlightFrame( 26 );
        slots[2][0].setTextStyle( 3, 1);
        slots[2][0].setText( ruleLabels[0], 
                                 slots[2][0].width >> 1, 
                                 slots[2][0].height >> 1, 
                                 Graphics.HCENTER | Graphics.VCENTER );
        // Moves i, q and z to 1, so the loop below begins at the first FrameSprite and its table
        // rows.
        i++;
        q++;z++;
       
        // q wraps after 4. Slot 1 gets frames 1/6, slot 4 gets 4/9, and slot 5 wraps back to 0/5.
        // z starts at 1 and moves with i, so ruleValueTexts[z] always pairs with ruleValues[i]. Of
        // the ten table entries, only 1 to 8 are used here.
        for (  ; i < 9 ; i++ ) {
            // The slot is created as a FrameSprite, which the casts on the next lines depend on.
            slots[2][i] = new FrameSprite( 2, i );
            slots[2][i].setSprite( Game.sprites[5] );
            slots[2][i].setFrame( q + 0 );
            slots[2][i].setHighlightFrame( q + 5 );
            slots[2][i].setTextStyle( 3, 1 );
            slots[2][i].setText( ruleLabels[i], 4, 12, 
                                  Graphics.VCENTER | Graphics.LEFT );
            
            ((FrameSprite)slots[2][i]).setValues( ruleValues[i] );
            ((FrameSprite)slots[2][i]).setValueStyle( 2, 2 );
            ((FrameSprite)slots[2][i]).setValueTexts( ruleValueTexts[ z ] , 160, 12, Graphics.HCENTER | Graphics.VCENTER );
            z++;
            if ( ++q >= 5 ) {
                q = 0;
            }
        }
        
        // Row one gets 23 entries. Slots 1 to 5 are not built here; hideRowOne and drawRowOne
        // still address them, and hideSlot and drawSlot skip null entries.
        slots[1] =  new GameObject[23];
        
        slots[1][0] = new GameObject( 1, 0 );
        slots[1][0].setSprite( Game.sprites[2] );
        slots[1][0].setFrame( 20 );
        slots[1][0].setHighlightFrame( 21 );
        slots[1][0].animIndex = 6;

        int k = 0;
        q = 0;
        // k and q step together. Slot 6 gets rowOneLabels[0] with frames 21/26, and slot 7 gets
        // rowOneLabels[1] with frames 22/27.
        for ( int j = 6 ; j < 8; j++, k++,q++ ) {
            slots[1][j] = new GameObject( 1, j );
            slots[1][j].setSprite( Game.sprites[5] );
            slots[1][j].setFrame( q + 21);
            slots[1][j].setHighlightFrame( q + 26);
            slots[1][j].setTextStyle( 3, 1);
            slots[1][j].setText( rowOneLabels[k], 
                                     slots[1][j].width >> 1, 
                                     slots[1][j].height >> 1, 
                                     Graphics.HCENTER | Graphics.VCENTER );
        }
        k = 0;
        q = 0;
        // Starting at q=1 and k=1 gives [1,22] frames 21/26. The loop below then begins at
        // seatLabels[1] and seatValues[1].
        q++;k++;
        // Built before the seat loop with q already 1, so it gets frames 21/26 and the centred
        // label seatLabels[0].
        slots[1][22] = new GameObject( 1, 22 );
        slots[1][22].setSprite( Game.sprites[5] );
        slots[1][22].setFrame( q + 20 );
        slots[1][22].setHighlightFrame( q + 25 );
        slots[1][22].setTextStyle( 3, 1);
        // upFrame 32 here, while the colour and icon slots below use 31.
        slots[1][22].upFrame = 32;

        slots[1][22].setText( seatLabels[0],
                                  slots[1][22].width >> 1,
                                  slots[1][22].height >> 1,
                                  Graphics.HCENTER | Graphics.VCENTER );

        // Slot 8 gets frames 1/6 and slot 11 gets 4/9. k runs 1 to 4, which stays inside the
        // five-entry seatLabels, seatValues and seatValueTexts.
        for (int j = 8; j < 12; q++,j++,k++) {

            // The four seat FrameSprites take labels, values and value texts from index k of the
            // three seat tables.
            slots[1][j] = new FrameSprite( 1, j );
            slots[1][j].setSprite( Game.sprites[5] );
            slots[1][j].setFrame( q + 0 );
            slots[1][j].setHighlightFrame( q + 5 );
            slots[1][j].setTextStyle( 3, 1 );
            slots[1][j].setText( seatLabels[k], 4, 12,
                                  Graphics.VCENTER | Graphics.LEFT );

            ((FrameSprite)slots[1][j]).setValues( seatValues[k] );
            ((FrameSprite)slots[1][j]).setValueStyle( 2, 2 );
            ((FrameSprite)slots[1][j]).setValueTexts( seatValueTexts[k] , 160, 12, Graphics.HCENTER | Graphics.VCENTER );
            
        }
        
        k = 0;
        q = 0;
        // Slots 12 to 15 get frames 10 to 13, highlight frames 15 to 18 and colourLabels[0..3].
        for ( int j = 12; j < 16 ; k++,q++,j++ ) {
            slots[1][j] = new GameObject( 1, j );
            slots[1][j].setSprite( Game.sprites[5] );
            // k and q hold the same value in this loop, so frame and label index move together.
            slots[1][j].setFrame( k + 10);
            slots[1][j].setHighlightFrame( k + 15);
            slots[1][j].upFrame = 31;
            slots[1][j].setTextStyle( 3, 1);
            slots[1][j].setText( colourLabels[ q ],
                                      slots[1][j].width >> 1,
                                      slots[1][j].height >> 1,
                                      Graphics.HCENTER | Graphics.VCENTER);
        }
        
        k = 0;
        q = 0;
        // Slots 16 to 19 reuse the frames 10 to 13 and highlights 15 to 18 of slots 12 to 15; they
        // differ only in labels and label height.
        for ( int j = 16; j < 20; j++,k++,q++ ) {
            slots[1][j] = new GameObject( 1, j );
            slots[1][j].setSprite( Game.sprites[5] );
            slots[1][j].setFrame( k + 10);
            slots[1][j].setHighlightFrame( k + 15);
            slots[1][j].upFrame = 31;
            slots[1][j].setTextStyle( 3, 1);
            slots[1][j].setText( iconLabels[ q ],
                                      slots[1][j].width >> 1,
                                      slots[1][j].height + 20,
                                      Graphics.HCENTER | Graphics.VCENTER );
        }

        // [1,20]
        slots[1][20] = new GameObject( 1, 20 );
        // [1,20] and [1,21] share frames 10/15 and take literal text ids instead of a table entry.
        slots[1][20].setSprite( Game.sprites[5] );
        slots[1][20].setFrame( 10);
        slots[1][20].setHighlightFrame( 15);
        slots[1][20].setTextStyle( 3, 1);
        slots[1][20].setText( 579,
                                  slots[1][20].width >> 1,
                                  slots[1][20].height >> 1,
                                  Graphics.HCENTER | Graphics.VCENTER);
        // [1,21]
        slots[1][21] = new GameObject( 1, 21 );
        slots[1][21].setSprite( Game.sprites[5] );
        slots[1][21].setFrame( 10);
        slots[1][21].setHighlightFrame( 15);
        slots[1][21].setTextStyle( 3, 1);
        slots[1][21].setText( 509,
                                  slots[1][21].width >> 1,
                                  slots[1][21].height >> 1,
                                  Graphics.HCENTER | Graphics.VCENTER);
        
        /* 
         * ROW ZERO 
         */
        i = 0;      
        int r=0;
        int s=0;
        // i, s and r advance together. The three FrameSprites use rowZeroLabels[0..2] and all
        // three entries of onOffValues and onOffTexts. The plain slots below continue with
        // rowZeroLabels[3..6].
        slots[0][13] = new FrameSprite( 0, 13 );
        // The three row zero FrameSprites get frames 0/5, 1/6 and 2/7, each label at 4,12 and
        // values at 160,12.
        slots[0][13].setSprite( Game.sprites[5] );
        slots[0][13].setFrame( 0 );
        slots[0][13].setHighlightFrame( 5 );
        slots[0][13].setTextStyle( 3, 1);
        slots[0][13].setText( rowZeroLabels[ i++ ], 4, 12, 
                               Graphics.VCENTER | Graphics.LEFT );
            
        ((FrameSprite)slots[0][13]).setValues( onOffValues[ s++ ] );
        ((FrameSprite)slots[0][13]).setValueStyle( 2, 2 );
        ((FrameSprite)slots[0][13]).setValueTexts( onOffTexts[ r++ ] , 160, 12, Graphics.HCENTER | Graphics.VCENTER );
        
        slots[0][14] = new FrameSprite( 0, 14 );
        slots[0][14].setSprite( Game.sprites[5] );
        slots[0][14].setFrame( 1 );
        slots[0][14].setHighlightFrame( 6 );
        slots[0][14].setTextStyle( 3, 1);
        slots[0][14].setText( rowZeroLabels[ i++ ], 4, 12, 
                               Graphics.VCENTER | Graphics.LEFT );
            
        ((FrameSprite)slots[0][14]).setValues( onOffValues[ s++ ] );
        ((FrameSprite)slots[0][14]).setValueStyle( 2, 2 );
        ((FrameSprite)slots[0][14]).setValueTexts( onOffTexts[ r++ ] , 160, 12, Graphics.HCENTER | Graphics.VCENTER );
        
        slots[0][15] = new FrameSprite( 0, 15 );
        slots[0][15].setSprite( Game.sprites[5] );
        slots[0][15].setFrame( 2 );
        slots[0][15].setHighlightFrame( 7 );
        slots[0][15].setTextStyle( 3, 1);
        slots[0][15].setText( rowZeroLabels[ i++ ], 4, 12, 
                               Graphics.VCENTER | Graphics.LEFT );
            
        ((FrameSprite)slots[0][15]).setValues( onOffValues[ s++ ] );
        ((FrameSprite)slots[0][15]).setValueStyle( 2, 2 );
        ((FrameSprite)slots[0][15]).setValueTexts( onOffTexts[ r++ ] , 160, 12, Graphics.HCENTER | Graphics.VCENTER );
        

        // the remaining row zero slots are centred on the size of [0,15]
        int w = slots[0][15].width;
        int h = slots[0][15].height;

        // Slots 16 to 19 get frames 24/29, 21/26, 22/27 and 23/28, with rowZeroLabels[3] to [6]
        // centred using w and h.
        slots[0][16] = new GameObject( 0, 16 );
        slots[0][16].setSprite( Game.sprites[5] );
        slots[0][16].setFrame( 24 );
        slots[0][16].setHighlightFrame( 29 );
        slots[0][16].setTextStyle( 3, 1);
        slots[0][16].setText( rowZeroLabels[ i++ ], 
                               w >> 1, 
                               h >> 1, 
                               Graphics.HCENTER | Graphics.VCENTER );

        slots[0][17] = new GameObject( 0, 17 );
        slots[0][17].setSprite( Game.sprites[5] );
        slots[0][17].setFrame( 21 );
        slots[0][17].setHighlightFrame( 26 );
        slots[0][17].setTextStyle( 3, 1);
        slots[0][17].setText( rowZeroLabels[ i++ ], 
                               w >> 1, 
                               h >> 1, 
                               Graphics.HCENTER | Graphics.VCENTER );

        slots[0][18] = new GameObject( 0, 18 );
        slots[0][18].setSprite( Game.sprites[5] );
        slots[0][18].setFrame( 22 );
        slots[0][18].setHighlightFrame( 27 );
        slots[0][18].setTextStyle( 3, 1);
        slots[0][18].setText( rowZeroLabels[ i++ ], 
                               w >> 1, 
                               h >> 1, 
                               Graphics.HCENTER | Graphics.VCENTER );

        slots[0][19] = new GameObject( 0, 19 );
        slots[0][19].setSprite( Game.sprites[5] );
        slots[0][19].setFrame( 23 );
        slots[0][19].setHighlightFrame( 28 );
        slots[0][19].setTextStyle( 3, 1);
        slots[0][19].setText( rowZeroLabels[ i++ ], 
                               w >> 1, 
                               h >> 1, 
                               Graphics.HCENTER | Graphics.VCENTER );
        q = 0;
        
        // b runs 20 to 23, matching the four entries of lastRowZeroLabels, with frames 21 to 24 and
        // highlight frames 26 to 29.
        for(int b = 20,s1=0;b < 24;s1++,b++,q++){
          slots[0][b] = new GameObject( 0, b );
          slots[0][b].setSprite( Game.sprites[5]);
          slots[0][b].setFrame(21+q);
          slots[0][b].setHighlightFrame(26+q);
          slots[0][b].setTextStyle( 3, 1);
          slots[0][b].setText(lastRowZeroLabels[s1],
                              w >> 1, h >> 1, 
                              Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Releases and nulls the whole of row one, then releases [0,13] to [0,23]. Row zero itself
     * must exist, because releaseSlot does not check for a null row; [0,0] to [0,12] and the other
     * rows are left alone.
     */
    public static void clearSlots(){
      SlotLayout.releaseRow(1);
      SlotLayout.releaseSlot(0, 13);
      SlotLayout.releaseSlot(0, 14);
      SlotLayout.releaseSlot(0, 15);
      SlotLayout.releaseSlot(0, 16);
      SlotLayout.releaseSlot(0, 17);
      SlotLayout.releaseSlot(0, 18);
      SlotLayout.releaseSlot(0, 19);
      for ( int i = 20; i < 24; i++ ){
        SlotLayout.releaseSlot(0, i );
      }
    }
    
    /**
     * Slot i gets frame 35+i, highlight frame 42+i and upFrame equal to its frame. For example,
     * slot 6 gets 41/48/41.
     */
    public static void buildRowThree() {
        int frame = 35;
        int highlightFrame = 42;    
        
        slots[3] = new GameObject[7];
        for (int i = 0; i < 7; i++, frame ++, highlightFrame++ ) {
            slots[3][i] = new GameObject( 3, i );
            // Unlike the other rows, row three draws from Game.altSprites[26].
            slots[3][i].setSprite( Game.altSprites[26] );
            slots[3][i].setFrame( frame );
            slots[3][i].setHighlightFrame( highlightFrame );
            slots[3][i].upFrame = frame;
        }
    }
    
    public static void clearRowThree(){
      SlotLayout.releaseRow(3);
    }
    
    /*
     * Slots [5,0] - [5,5]
     */
    
    public static void buildRowFive(){
        // All six row five buttons share frames 24/29 and differ only in their buttonIds label.
        slots[5] = new GameObject[6];
        for ( int i = 0; i < 6; i++) {
            slots[5][i] = new GameObject( 5, i );
            slots[5][i].setSprite( Game.sprites[5] );
            slots[5][i].setFrame( 24 );
            slots[5][i].setHighlightFrame( 29 );
            slots[5][i].setTextStyle( 3, 1);
            slots[5][i].setText( buttonIds[ i ], 
                                     slots[5][i].width >> 1, 
                                     slots[5][i].height >> 1, 
                                     Graphics.HCENTER | Graphics.VCENTER );
        }
        /*
         * ROW ZERO 
         */
        int i = 0;      
        int r=0;
        int s=0;
        // Replaces whatever is in [0,13] to [0,15] with FrameSprites on frames 3/8 each, using the
        // same labels, values and texts as buildRowsTwoOne.
        slots[0][13] = new FrameSprite( 0, 13 );
        slots[0][13].setSprite( Game.sprites[5] );
        slots[0][13].setFrame( 3 );
        slots[0][13].setHighlightFrame( 8 );
        slots[0][13].setTextStyle( 3, 1);
        slots[0][13].setText( rowZeroLabels[ i++ ], 4, 12, 
                               Graphics.VCENTER | Graphics.LEFT );
            
        ((FrameSprite)slots[0][13]).setValues( onOffValues[ s++ ] );
        ((FrameSprite)slots[0][13]).setValueStyle( 2, 2 );
        ((FrameSprite)slots[0][13]).setValueTexts( onOffTexts[ r++ ] , 160, 12, Graphics.HCENTER | Graphics.VCENTER );
        
        slots[0][14] = new FrameSprite( 0, 14 );
        slots[0][14].setSprite( Game.sprites[5] );
        slots[0][14].setFrame( 3 );
        slots[0][14].setHighlightFrame( 8 );
        slots[0][14].setTextStyle( 3, 1);
        slots[0][14].setText( rowZeroLabels[ i++ ], 4, 12, 
                               Graphics.VCENTER | Graphics.LEFT );
            
        ((FrameSprite)slots[0][14]).setValues( onOffValues[ s++ ] );
        ((FrameSprite)slots[0][14]).setValueStyle( 2, 2 );
        ((FrameSprite)slots[0][14]).setValueTexts( onOffTexts[ r++ ] , 160, 12, Graphics.HCENTER | Graphics.VCENTER );
        
        slots[0][15] = new FrameSprite( 0, 15 );
        slots[0][15].setSprite( Game.sprites[5] );
        slots[0][15].setFrame( 3 );
        slots[0][15].setHighlightFrame( 8 );
        slots[0][15].setTextStyle( 3, 1);
        slots[0][15].setText( rowZeroLabels[ i++ ], 4, 12, 
                               Graphics.VCENTER | Graphics.LEFT );
            
        ((FrameSprite)slots[0][15]).setValues( onOffValues[ s++ ] );
        ((FrameSprite)slots[0][15]).setValueStyle( 2, 2 );
        ((FrameSprite)slots[0][15]).setValueTexts( onOffTexts[ r++ ] , 160, 12, Graphics.HCENTER | Graphics.VCENTER );
        
        
        // i is reused to index lastRowZeroLabels from 0 for slots 20 to 23.
        i = 0;     
        // Slots 20 to 23 all get frames 24/29 here, where buildRowsTwoOne gives them 21 to 24 and
        // 26 to 29.
        for(int b = 20;b < 24;b++){
          slots[0][b] = new GameObject( 0, b );
          slots[0][b].setSprite( Game.sprites[5]);
          slots[0][b].setFrame(24);
          slots[0][b].setHighlightFrame(29);
          slots[0][b].setTextStyle( 3, 1);
          slots[0][b].setText(lastRowZeroLabels[i],
                              slots[0][b].width >> 1, slots[0][b].height >> 1, 
                              Graphics.HCENTER | Graphics.VCENTER);
          i++;
        }
     }
    
    /**
     * Releases and nulls all of row three, then [0,13] to [0,15] and [0,20] to [0,23]; [0,16] to
     * [0,19] are not touched.
     */
    public static void clearRowZero(){
      SlotLayout.releaseRow(3);
      SlotLayout.releaseSlot(0, 13);
      SlotLayout.releaseSlot(0, 14);
      SlotLayout.releaseSlot(0, 15);
      for ( int i = 20; i < 24; i++ ){
        SlotLayout.releaseSlot(0, i );
      }
    }
    
    /**
     * Hides [1,0] and [1,2] to [1,5], and [1,1] only when hints are on, the same condition
     * drawRowOne uses to draw it.
     */
    public static final void hideRowOne(){
        SlotLayout.hideSlot( 1, 0);
        if(Game.hintsOn)
          SlotLayout.hideSlot( 1, 1);
        SlotLayout.hideSlot( 1, 2);
        SlotLayout.hideSlot( 1, 3);
        SlotLayout.hideSlot( 1, 4);
        SlotLayout.hideSlot( 1, 5);
    }
    
    /**
     * Draws row one slots 0 to 5 in order, then the title area when showTitle is set.
     */
    public static final void drawRowOne( Graphics g ) {
        // Read before drawing, because drawSlot sets dirty while Game.active is true. showTitle
        // therefore reflects the state before this frame.
        boolean showTitle = Game.repaintAll || SlotLayout.isSlotDirty( 1, 0 );
        SlotLayout.drawSlot( 1, g, 0 );
        
        if ( Game.hintsOn ) {
          SlotLayout.drawSlot( 1, g, 1);
        }

        SlotLayout.drawSlot( 1, g, 2 );
        SlotLayout.drawSlot( 1, g, 3 );
        SlotLayout.drawSlot( 1, g, 4 );
        SlotLayout.drawSlot( 1, g, 5 );
        
        if ( showTitle ){
            
          // With a selection at index 0, draws a bar at the top right and the formatted coin
          // balance; otherwise draws a sprite 8 frame.
          if (Game.selectedIndex(0) > -1) {
                Game.drawBar(237, 4, Graphics.TOP | Graphics.RIGHT);
                Game.fonts[2].measureText(Game.labels[ 0 ], null);
                // gap is read from Sprite.textWidth right after measuring labels[0] with fonts[2];
                // the balance text ends that many pixels plus 5 left of x 237.
                int gap = 5 + Sprite.textWidth ;
                Game.drawText(Game.backBuffer, 2, Game.formatText(Game.coinBalance, Game.textOf(586)), 237 - gap, 4, Graphics.TOP | Graphics.RIGHT, -1);
            }else{
              Game.sprites[8].draw(g, 22, 734, 
                                    72, 0, 0, 0);
            }
        }
    }
    
    /**
     * Returns null for a slotId past the end of the row; the row itself must already be built.
     */
    public static GameObject getSlot( int row, int slotId ) {
        if ( slotId >= slots[ row ].length ) {
            return null;
        }
        return slots[ row ][ slotId ];
    }
       
    public static GameObject placeSlot( int row, int slotId, int x, int y ) {
        // Same as placeSlotOffset with anchor 0.
        return placeSlotOffset( row, slotId, x, y, 0 );
    }
    
    /**
     * Positions a built slot, sets flags 1 and 2 and resets its phase to 0, undoing hideSlot.
     * Returns null without change when the slot is null.
     */
    public static GameObject placeSlotOffset( int row, int slotId, int x, int y, int anchor ) {
        if ( slots[ row ][ slotId ] == null ) {
            return null;
        }
        slots[ row ][ slotId ].setPosition( x, y, anchor );
        slots[ row ][ slotId ].setFlag( 1, true );
        slots[ row ][ slotId ].setFlag( 2, true );
        slots[ row ][ slotId ].setPhase( (byte) 0 );
        return slots[ row ][ slotId ];
    }
    
    public static void resetRowZero( int index ) {
        // Sets phase 0 on every non-null slot of row zero; index is not read.
        for ( int i = 0; i < slots[ 0 ].length; i++ ) {
            if(slots[ 0 ][ i ]  != null){

               slots[ 0 ][ i ].setPhase( (byte) 0 );
            
            }
        }        
    }
   
    public static void hideSlotOf( GameObject go ) {
        // Hides the slot at row go.kind, slot go.code.
        hideSlot( go.kind, go.code );
    }
    
    /**
     * Clears flag 1 and resets phase to 0. Does nothing when the grid, the row or the slot is
     * null.
     */
    public static void hideSlot( int row, int slotId ) {
        if ( slots != null && slots[ row ] != null 
                && slots[ row ][ slotId ] != null ) {
            slots[ row ][ slotId ].setFlag( 1, false );
            slots[ row ][ slotId ].setPhase( (byte) 0 );
        }
    }
    
    public static void hideRow( int row ) {
        // Only slots with flag 1 set are hidden; the row must be built.
        for ( int i = 0; i < slots[ row ].length; i++ ) {
            if ( slots[ row ][ i ] != null && slots[ row][ i ].hasFlag( 1 ) ) {
                hideSlot( row, i );
            }
        }
    }
    
    /**
     * Always works on row one: sets flag 2 on the slot at code and resets its phase. A code past
     * the end of row one returns without change.
     */
    public static void setRowOneFlag( int row, int code, boolean flag ) {
        if ( code >= slots[ 1 ].length ) {
            return;
        }
        slots[ 1 ][ code ].setFlag( 2, flag );
        slots[ 1 ][ code ].setPhase( (byte) 0 );
    }
    
    /**
     * Sets flag 1 on the slot at code in row and resets its phase; a code past the end of the row
     * returns without change.
     */
    public static void setRowFlag( int row, int code, boolean flag ) {
        if ( code >= slots[ row ].length ) {
            return;
        }
        slots[ row ][ code ].setFlag( 1, flag );
        slots[ row ][ code ].setPhase( (byte) 0 );
    }
    
    /**
     * True only when the slot exists, has flag 1 and is in phase 4. A hidden slot returns false,
     * since hideSlot clears flag 1 and resets the phase.
     */
    public static boolean isActiveSlot( int row, int slotId ) {
        if ( slots == null || slots[ row ] == null ) {
            return false;
        }
        if ( slotId >= slots[ row ].length || slots[ row ][ slotId ] == null ) {
            return false;
        }
        if ( slots[ row ][ slotId ].hasFlag( 1 ) ) {
            return slots[ row ][ slotId ].isPhase( (byte) 4 );
        }
        return false;
    }


    /**
     * Only a null grid is checked; the row and slot must exist.
     */
    public static boolean isSlotDirty( int row, int code ){
        if( slots == null){
          return false;
        }
        
        return slots[ row ][ code ].dirty;
    }
    
    /**
     * True when the slot has flag 1 and is in phase 1. The row and slot must be built.
     */
    public static boolean isSlotFocused( int row, int slotId ) {
        if ( slotId >= slots[ row ].length ) {
            return false;
        }
        if ( slots[ row ][ slotId ].hasFlag( 1 ) ) {
            return slots[ row ][ slotId ].isPhase( (byte) 1 );
        }
        return false;
    }

    /**
     * Skips null slots, but the row must already be built.
     */
    public static void focusSlot( int i, int j ) {
        if(slots[ i ][ j ] != null) {
          slots[ i ][ j ].focus();
        }
    }
    
    /**
     * Marks the slot dirty when it is drawn while Game.active is true, so that isSlotDirty reports
     * it.
     */
    public static void drawSlot( int i, Graphics g, int j ) {
        if(slots[i][j] != null) {
            // Dirty is forced to true only while Game.repaintAll is set; otherwise paint runs with
            // dirty as it was.
            if ( Game.repaintAll && !slots[ i ][ j ].dirty ) {
                slots[ i ][ j ].dirty = true;
            }
            slots[ i ][ j ].paint( g );
        }
    }
    
    /**
     * Nulls the entry after release so null checks and later builds treat the slot as gone.
     */
    private static void releaseSlot( int i, int j ) {
      if(slots[i][j] != null) {
        slots[ i ][ j ].release();
        slots[ i ][ j ] = null;
      }
    }
    
    public static void drawRow( int i, Graphics g ) {
        if ( slots == null ) {
            return;
        }
        if ( slots[ i ] == null ) {
            return;
        }
        for ( int idx = 0; idx < slots[ i ].length; idx++ ) {
            // Only slots that SlotChecker reports visible are drawn; the row keeps its order, so
            // later slots draw over earlier ones.
            if ( SlotChecker.isVisible( i, idx ) ) {
                SlotLayout.drawSlot( i, g, idx );
            }
        }
        
        // Draws the overlay after the slots. Outside menus this happens for every row but four;
        // inside a menu only while overlayOn is set and overlayDone is not.
        if ( (!Game.inMenu && i != 4) || (Game.overlayOn && Game.inMenu && !Game.overlayDone) ) {
            Game.drawOverlay( g );
        }
    }

    /**
     * Releases every slot in the row, then nulls the row itself. Does nothing when the grid or the
     * row is null.
     */
    private static void releaseRow( int row ) {
        if ( slots == null ) {
            return;
        }
        if ( slots[ row ] == null ) {
            return;
        }
        for ( int j = 0; j < slots[ row ].length; j++ ) {
            SlotLayout.releaseSlot( row, j );
        }
        slots[ row ] = null;
        
    }
}

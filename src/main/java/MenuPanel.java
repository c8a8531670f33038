/*
 * Keeps a scrollable list of MenuItem rows, or in input mode a three-letter editor over a byte
 * array, and draws it on the game canvas. The constructor derives fonts, margins and a first guess
 * at how many rows fit from the canvas size. addItem recomputes that count from real row heights
 * and calls refresh, which picks the first selectable row and resets the window. moveUp, moveDown,
 * selectIndex and selectLast move selectedIndex and shift the inclusive window
 * firstVisible..lastVisible that paint draws. handleKey either moves the edit cursor or passes the
 * key to the selected item.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuPanel
{
    protected MenuPanel parent;
    protected String title;
    /**
     * -1 means nothing is selected, as after construction or clearItems, and handleKey then
     * ignores list keys.
     */
    protected int selectedIndex;
    private Vector items;
    protected Micro game;
    protected Font titleFont;
    protected Font itemFont;
    private Font smallFont;
    protected int topMargin;
    public int leftX;
    protected int lineSpacing;
    private int textX;
    /**
     * Inclusive bounds of the rows paint draws, so both must be valid item indexes whenever the
     * list is not empty.
     */
    private int firstVisible;
    private int lastVisible;
    /**
     * Most rows that fit on screen, capped at 13 by both the constructor and addItem.
     */
    private int visibleCount;
    private int panelWidth;
    private int panelHeight;
    /**
     * Cursor sprite frame, cycling 0..30 and advancing once for each paint that draws the selected
     * row.
     */
    private int blinkFrame;
    private boolean inputMode;
    /**
     * Index of the character being edited, kept within 0..2 by handleKey.
     */
    private int cursorPos;
    /**
     * Held by reference, so moveUp and moveDown edit the caller's array in place.
     */
    private byte[] inputChars = null;
    
    public MenuPanel(String title, Micro game, MenuPanel parent, byte[] inputChars)
    {
        this.title = title;
        selectedIndex = -1;
        items = new Vector();
        this.game = game;
        this.parent = parent;
        panelWidth = game.gameCanvas.getWidth();         
        panelHeight = game.gameCanvas.getHeight();
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Narrow screens use the small font for rows as well, so that more rows fit.
        if( panelWidth >= 128 ) 
            itemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        else
            itemFont = this.smallFont;

        TextMetrics.setFont(smallFont);
        TextMetrics.setScreenSize(panelWidth, panelHeight);
        topMargin = 1;
        if( panelWidth <= 100 ) 
            leftX = 6;
        else
            leftX = 9;
        
        // Screens 100 pixels high or less drop the title, and its height goes to rows instead.
        if( panelHeight <= 100 )  this.title = "";
        textX = leftX + 7;
        lineSpacing = 2;
        blinkFrame = 0;
        // The estimate is free height divided by row pitch; for example a 160-pixel screen with no
        // title and a baseline of 14 gives (160 - 2 - 10) / 16 = 9 rows.
        if( !this.title.equals("") )
            visibleCount = ( panelHeight - ( this.topMargin << 1 ) - 10 - titleFont.getBaselinePosition() )/( itemFont.getBaselinePosition() + lineSpacing );
        else        
            visibleCount = ( panelHeight - ( this.topMargin << 1 ) - 10 ) / ( itemFont.getBaselinePosition() + lineSpacing );
    
        if( inputChars != null ) {
            inputMode = true;
            cursorPos = 0;            
            // Input mode replaces the left edge set above, and paint centers the first character
            // on it.
            leftX = 8;              
            this.inputChars = inputChars;
        } else {
            inputMode = false;            
        }
        
        if( visibleCount > 13 ) 
            visibleCount = 13;
    }

    public void setLineSpacing(int newSpacing) {
        lineSpacing = newSpacing;
    }

    public void setTitle(String newTitle) {
        title = newTitle;
    }

    public void refresh()
    {        
        // In input mode there is no list, so refresh only puts the cursor back on the first
        // character.
        if( inputMode ) {
            cursorPos = 0;
            return;
        }
        
        if( items != null ) 
        {            
            selectedIndex = 0;
            int i = 0;           
            // Only the first visibleCount rows are searched; if none is selectable, selectedIndex
            // stays 0.
            for( i = 0; i < items.size() && i < visibleCount; ++i ) {
                if( ((MenuItem)items.elementAt(i)).isSelectable() ) {
                    selectedIndex = i;
                    break;
                }
            }

            firstVisible = 0;            
            lastVisible = items.size() - 1;
            if(lastVisible > visibleCount - 1) lastVisible = visibleCount - 1;            
        }
    }
    
    public void selectLast() {
        selectedIndex = items.size() - 1; 
        
        int i = 0; 
        // Scans from the end down to index 1 for a selectable row; if none is found, the last
        // index is kept.
        for (i = items.size() - 1 ; i > 0; --i)  {
            if ( ((MenuItem)items.elementAt(i)).isSelectable() ) {
              selectedIndex = i;
              break;
            }               
        }
                        
        // The window ends at the list end; for example 20 items with visibleCount 8 give
        // firstVisible 12 and lastVisible 19.
        firstVisible = items.size() - visibleCount;
        if (firstVisible < 0) firstVisible = 0;
                        
        lastVisible = items.size() - 1;
        if(lastVisible > selectedIndex + visibleCount)
          lastVisible = selectedIndex + visibleCount;            
    }
    
    public void addItem(MenuItem newItem) {
        // Recomputes visibleCount by adding up the heights of the rows before the new one,
        // starting below the title.
        int i = topMargin;
        visibleCount = 1;
        items.addElement(newItem); 
        if( !title.equals("") )  i = titleFont.getBaselinePosition() + 2;
        if( panelHeight < 100 )  i+=1; else i += 4;
        
        for(int j = 0; j < items.size()-1; ++j) {
            if( ((MenuItem)items.elementAt(j)).isSelectable() ) 
                i += itemFont.getBaselinePosition() + lineSpacing;
            else {              
                // Non-selectable rows are as tall as the larger of a text line and icon 5, the
                // same height paint uses.
                i += ( TextMetrics.getLineHeight() < GameCanvas.iconHeights[5] ? GameCanvas.iconHeights[5] : TextMetrics.getLineHeight() )  + lineSpacing;
            }
                        
            // The first row whose bottom passes the usable height stops the count, so visibleCount
            // is 1 plus the number of earlier rows that fit.
            if( i > panelHeight - ( ( topMargin << 1 ) ) - 10 ) 
                break;
            ++visibleCount;
        }
        
        if( visibleCount > 13 ) 
            visibleCount = 13;

        refresh();
    }
    
    public void moveDown() {
        if( inputMode ) {
            // Letters step down through a cycle that runs Z..A, then space, then Z again.
            if( inputChars[cursorPos]==32 ) {
                inputChars[cursorPos] = 'Z'; return;
            }
            --inputChars[cursorPos];
            if( inputChars[cursorPos] < 'A' ) {
                inputChars[cursorPos] = 32; return;
            }
        } else {
            if( items.size() == 0 ) return;            
            // From a selectable row, moving past the end wraps to the top through refresh.
            if( ( ((MenuItem)items.elementAt(selectedIndex))).isSelectable() ) {
                ++selectedIndex;
                if( selectedIndex > items.size() - 1 ) {
                    refresh(); return;
                }
                int i = 0; boolean found = false;
                // The search may reach one row below the window; a match there is scrolled into
                // view by the check after it.
                for( i = selectedIndex; i <= lastVisible + 1 && i < items.size(); ++i ) {
                    if( ((MenuItem)items.elementAt(i)).isSelectable() ) {
                        found = true; break;
                    }
                }

                if( found ) 
                    selectedIndex = i;
                else
                    if( lastVisible < items.size() - 1 ) {
                        ++lastVisible; ++firstVisible;
                    } else
                        --selectedIndex;
                // For example, with window 0..4 and row 5 selectable, moving down from 4 selects 5
                // and shifts the window to 1..5.
                if( selectedIndex > lastVisible ) {
                    ++firstVisible;
                    ++lastVisible;
                    if( lastVisible > items.size() - 1 )
                        lastVisible = items.size() - 1;
                    selectedIndex = lastVisible;
                }

            } else {
                // If the current row is not selectable, the window scrolls one row and selects its
                // new last row. At the end of the list nothing moves.
                if( lastVisible < items.size() - 1 ) {
                    ++lastVisible; selectedIndex = lastVisible; ++firstVisible;
                }
            }
            
        }
    }
    
    public void moveUp()
    {
        if (inputMode) {
            // Letters step up through A..Z, then space, then A again.
            if( inputChars[cursorPos]==32 ) {
                inputChars[cursorPos] = 'A';
                return;
            }
            
            ++inputChars[cursorPos];
            
            if( inputChars[cursorPos] > 'Z' ) {
                inputChars[cursorPos] = 32;
                return;
            }         
        } else {
            if( items.size() == 0 ) return;
            // Moving up from the first row wraps to the last selectable row.
            --selectedIndex;                   
            if( selectedIndex < 0 ) {
                selectLast(); return;
            }
            
            boolean found = false;
            
            int i = 0;
            // The search stops at the top of the window and does not look at rows above it.
            for( i = selectedIndex; i >= firstVisible; --i ) {
                if( ((MenuItem)items.elementAt(i)).isSelectable() ) {
                    found = true;
                    break;
                }
            }

            if( found ) {
                selectedIndex = i;
                if( selectedIndex < firstVisible ) {
                    --firstVisible;
                    if( firstVisible < 0 ) {
                        selectedIndex = 0;
                        firstVisible = 0;
                    }
                    
                    if( items.size() > visibleCount - 1 )
                        --lastVisible;

                }
            } else {
                // With no selectable row left in view, the window scrolls up one row while the
                // selection stays on the decremented index; at the top of the list the selection
                // wraps to the end.
                if( firstVisible > 0 ) {
                    --firstVisible;
                    if( items.size() > visibleCount - 1 )
                      --lastVisible;
                } else {
                    selectLast();
                }
            }            
        }
    }
    
    public void handleKey(int key)
    {
        if( inputMode ) {
            switch( key ) {
                // Key 1 moves to the next character, and on the third character it returns to the
                // parent panel through setPanel; keys 2 and 3 move the cursor right and left
                // within 0..2; other keys are ignored.
                case 1:
                     if(cursorPos == 2)
                         game.mc.setPanel(parent, false);
                     else                   
                         ++cursorPos;
                     return;
                case 2:
                     ++cursorPos;
                     if( cursorPos > 2 )
                         cursorPos = 2;
                     return;
                case 3:
                     --cursorPos;
                     if( cursorPos < 0 )
                         cursorPos = 0;
                     return;
            }
            
            return;
        }
        
        // The key goes to the first selectable item at or after selectedIndex.
        if( selectedIndex != -1 ) {
            MenuItem c = null;
            for(int i = selectedIndex; i < items.size(); ++i) { 
                if( (c = (MenuItem)items.elementAt(i)) != null && c.isSelectable() ) {
                    c.handleKey(key);
                    break;
                }
            }
        }
    }
    
    protected void paint(Graphics g)
    {
        if( inputMode ) {
            g.setColor(0, 0, 20);
            g.setFont(titleFont);
            int i = 1;
            g.drawString("Введите Имя", leftX, i, Graphics.TOP | Graphics.LEFT);
            i += titleFont.getHeight() + ( lineSpacing << 2 );
            
            g.setFont(itemFont);
            for(int j = 0; j < 3; ++j) {
                // Exactly three characters are drawn, one 'W' width apart, with a caret under the
                // one being edited, so inputChars must hold at least three bytes.
                g.drawChar((char)inputChars[j], leftX + j*( itemFont.charWidth( 'W' ) ) + 1, i, Graphics.TOP | Graphics.HCENTER );
                if( j == cursorPos ) 
                  g.drawChar('^', leftX + j*( itemFont.charWidth( 'W' ) ) + 1, i + itemFont.getHeight() , Graphics.TOP | Graphics.HCENTER);                
            }
        } else {
            g.setColor(0, 0, 0);
            int i = topMargin;
            if(!title.equals("")) {
                g.setFont(titleFont);
                g.drawString(title, leftX, i, Graphics.TOP | Graphics.LEFT);
                i += titleFont.getBaselinePosition() + 2;
            }
            
            // Icon 2 marks rows hidden above the window.
            if( firstVisible > 0 ) 
                game.gameCanvas.drawIcon(g, 2, leftX - 3, i);            

            if( panelHeight < 100 )  ++i; else i += 4;
            g.setFont(itemFont);
            MenuItem mi = null;

            for(int j = firstVisible; j < lastVisible+1; ++j) {
                mi = (MenuItem)items.elementAt(j);
                g.setColor(0, 0, 0);
                mi.paint(g, i, textX);
                                
                // The cursor image is a sheet of frames, six per row, and the clip shows one cell;
                // for example blinkFrame 8 shifts the image left by two widths and up by one
                // height to show column 2, row 1.
                if( j == selectedIndex  && mi.isSelectable() ) {
                    int x = leftX - game.gameCanvas.cursorWidth/2;
                    int y = i + itemFont.getBaselinePosition()/2 - game.gameCanvas.cursorHeight/2;
                    g.setClip(x, y, game.gameCanvas.cursorWidth, game.gameCanvas.cursorHeight);
                    g.drawImage(game.gameCanvas.cursorImage, x - game.gameCanvas.cursorWidth*(blinkFrame % 6), y - game.gameCanvas.cursorHeight*(blinkFrame / 6), Graphics.TOP | Graphics.LEFT);
                    // The clip is reset to the whole panel so that later rows and icons are not
                    // cut off.
                    g.setClip(0, 0, panelWidth, panelHeight);
                    ++blinkFrame;
                    if( blinkFrame > 30 )
                        blinkFrame = 0;
                }
                
                // Row heights must match those summed in addItem, or visibleCount will not match
                // what really fits.
                if( mi.isSelectable() ) 
                    i += itemFont.getBaselinePosition() + lineSpacing;
                else {
                    i += ( TextMetrics.getLineHeight() < GameCanvas.iconHeights[5] ? GameCanvas.iconHeights[5] : TextMetrics.getLineHeight() )  + lineSpacing;
                }
            }
            
            // Icon 3 marks rows hidden below the window; it sits just under the last row, or is
            // pinned to the bottom edge when it would not fit.
            if( items.size() > lastVisible )
                if( lastVisible != items.size() - 1 )
                if( GameCanvas.iconHeights[3] + i > panelHeight ) {
                    game.gameCanvas.drawIcon(g, 3, leftX - 3, panelHeight - GameCanvas.iconHeights[3]);
                    return;
                } else 
                    game.gameCanvas.drawIcon(g, 3, leftX - 3, i - 2);
        }
    }
    
    public void setParent(MenuPanel newParent) {
        parent = newParent;
    }

    public MenuPanel getParent() {
        return parent;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void clearItems() {
        // Setting selectedIndex to -1 makes handleKey ignore list keys until refresh runs again.
        items.setSize(0);
        firstVisible = lastVisible = 0;
        selectedIndex = -1;
    }
    
    public String getText() { 
        // Bytes are decoded with the platform's default encoding.
        return new String(inputChars); 
    }
    
    public byte[] getChars() { 
        return inputChars; 
    }

    public void selectIndex(int index) {
        refresh();
        
        // After refresh, the selection steps down one row at a time to the target, scrolling the
        // window whenever it passes lastVisible, and it does not check whether rows are
        // selectable.
        while( selectedIndex < index ) {
            ++selectedIndex;
            if( selectedIndex > lastVisible ) {
                ++firstVisible;
                ++lastVisible;
            }            
        }
    }
}

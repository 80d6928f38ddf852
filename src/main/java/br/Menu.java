/*
 * Draws and navigates a cyclic menu whose items are labels in a char array separated by ';', with
 * an optional trailing ';'. The selection is kept both as the offset of its first character and as
 * its ordinal. displayMenu draws from the selected item downward, wrapping round, and records the
 * row height and drawn height that getClickedItem needs to map a tap to an item.
 */
package br;

import javax.microedition.lcdui.Graphics;

public class Menu {
    char[] myMenuItems=null;
    int myMenuSelectedPos,myScrWidth,myScrHeight,myFontHeight,myMenuAreaHeight,SELECTED_INDEX,myItemsCount;

    public void setMenu(int w, int h, char[] items, int selectedIndex) {
        myScrWidth=w;
        myScrHeight=h;
        myMenuItems=items;
        myMenuSelectedPos=0;
        // Counts the separators plus one, ignoring a trailing ';': "Open;Save;Exit" and
        // "Open;Save;Exit;" both give 3.
        myItemsCount=1;
        for(int i=0;i<myMenuItems.length;i++){
            if(myMenuItems[i]==';' && i<(myMenuItems.length-1)) myItemsCount++;
        }
        while((selectedIndex--)>0)moveMenuSelection(true);
    }

    public int getClickedItem(int y) {
        if(y<0 || y>=myMenuAreaHeight) return -1;
        // Rows start at the selected item, so with 3 items, selection 2 and a tap on row 1 the
        // result is (1+2)%3 = 0.
        return ((y/myFontHeight)+SELECTED_INDEX)%myItemsCount;
    }
    
    public void moveMenuSelection(boolean forward){
        int step=(forward?1:-1);
        char[] c=myMenuItems;
        int i=myMenuSelectedPos;
        int l=myMenuItems.length;
        
        boolean overFlow=false;
        
        // Stepping back first skips the ';' that ends the previous item; from the first item the
        // scan wraps to the last item's start.
        if(step<0 && i>0)i-=2;
        while(c[i]!=';') {
            i+=step;
            if(i<0) {
                if(overFlow || myMenuSelectedPos>0) {
                    i=0;
                    break;
                }
                // a trailing ';' is stepped over so the last item is found
                i=l+step;
                if(c[i]==';')i+=step;
                overFlow=true;
                continue;
            }
            if(i>=l) {
                i=0;
                break;
            }
        }
        if(c[i]==';') i++;
        if(i>=l)i=0;
        myMenuSelectedPos=i;
        int selectedIndex=0;
        for(i=0,l=myMenuSelectedPos;i<l;i++){
            if(c[i]==';') selectedIndex++;
        }
        SELECTED_INDEX=selectedIndex;
    }
    
    public void displayMenu(Graphics g) {
        int W=myScrWidth;
        int H=myScrHeight;
        int fh=g.getFont().getHeight(); myFontHeight=fh;
        g.setClip(0,0,W,H);
        g.setColor(0xff);
        g.fillRect(0,0,W,fh);
        g.setColor(BookReader.BACKGROUND_COLOR);
        g.fillRect(0,fh,W,H-fh);
        g.setColor(0xffffff);
        int endPosition=myMenuItems.length;
        int selectedPosition=myMenuSelectedPos;
        int cycleStartFrom=selectedPosition;
        int x=0, y=0;
        char[] ITEMS=myMenuItems;
        // The selected item fills the first row, in white on the colored band; the others follow
        // in black until the screen fills or the cycle returns.
        while(y<H){
            int eol=selectedPosition;
            for(int J=endPosition;eol<J && ITEMS[eol]!=';';eol++);
            // separator before the first item when the list wraps around
            if(selectedPosition==0 && y>0) g.drawLine(0,y,W,y);
            g.drawChars(ITEMS,selectedPosition,eol-selectedPosition,x,y,Graphics.LEFT|Graphics.TOP);
            selectedPosition=eol+1;
            if(selectedPosition>=endPosition) selectedPosition=0;
            y+=fh;
            if(selectedPosition==cycleStartFrom) break;
            g.setColor(0);
        }
        myMenuAreaHeight=y;
    }
}

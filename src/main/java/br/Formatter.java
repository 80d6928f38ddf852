/*
 * Breaks text into display lines that fit a pixel width, reading bytes chunk by chunk from a Text
 * and copying each line's characters into a reusable buffer. Callers run init at a position and
 * then call getLineBuffer repeatedly. Each call leaves one line in buffer between _bufFrom and
 * _bufTo and the next line's absolute start in nextLineStart. A word that overflows the width is
 * carried in the buffer to the next call through myWordEnd and myPrevStringWidth. getPrevLineStart
 * reuses the same pass to step back one displayed line.
 */
package br;

import javax.microedition.lcdui.Font;

public class Formatter {
    int myGlyphWidth;
    Text myText;
    /**
     * Widths for characters 0x20..0xFF, indexed by character minus 32.
     */
    int[] myCharWidths=new int[0xe0];
    public int _bufFrom, _bufTo;
    public int myWordEnd, myPrevStringWidth;
    char[] buffer;
    int myCurScrWidth, nextLineStart;
    char[] UnicodeConversionTable=null;
    boolean myUseDeviceFont=false;
    Font myDeviceFont;
    
    Formatter(Text myText, int maxLen){
        buffer = new char[maxLen];
        this.myText=myText;
    }
    // ATTENTION change device font only between init()s
    public void setFont(Font deviceFont) {
        myDeviceFont=deviceFont;
        if(deviceFont!=null){
            final int[] M=myCharWidths;
            // Characters from 0x80 up are measured as their UnicodeConversionTable entries, so the
            // table must be set before a non-null font is given.
            for(char c=' ';c<0x100;c++){
                M[c-32]=deviceFont.charWidth(c<0x80?c:UnicodeConversionTable[c-0x80]);
            }
        }
    }
    
    /**
     * Clears any carried word and frames the Text at pos; the returned offset within the chunk is
     * the index for the first getLineBuffer call.
     */
    public int init(int pos, boolean useDeviceFont, int glyphWidth, int w) {
        myCurScrWidth=w;
        myGlyphWidth=glyphWidth;
        myUseDeviceFont=useDeviceFont;
        _bufFrom=_bufTo=myWordEnd=myPrevStringWidth=0;
        myText.setFrame(pos);
        return myText.POS_IN_CHUNK;
    }
    
    // positioned at the [current/next] word start 
    public int getLineBuffer(int pos){
        final int SCR_W=this.myCurScrWidth;
        final char[] CONV=myUseDeviceFont ? UnicodeConversionTable : null;
        final boolean unicode=myText.isUnicode;
        final int STEP=unicode ? 2 : 1;
        final char[] b=this.buffer;
        // continue with the word left over from the previous line
        int bufFrom=this.myWordEnd==0?0:_bufTo;
        // A carried word already sits in the buffer from the previous _bufTo up to myWordEnd, and
        // its width starts the line.
        int bufTo=this.myWordEnd;
        int lineWidth=this.myPrevStringWidth;
        this.myWordEnd=0;
        boolean spc=false;
        int lastWordEnd=bufFrom;
        int prevBufWidth=this.myPrevStringWidth;
        int i=pos;
        this.myPrevStringWidth=0;

        byte[] c=myText.CUR_CHUNK;
        int len=myText.CUR_CHUNK_SIZE;

        final int[] M=myCharWidths;
        // With single-byte text and no device font, every character, space included, takes the
        // fixed glyph width; otherwise a space takes the measured width of ' '.
        final int SPACE_WIDTH=!unicode && CONV==null ? myGlyphWidth : M[0];
        nextLineStart=-1;
        while(true) {
            // Past the chunk end the next chunk is framed; a null chunk means end of text,
            // reported by returning -1 with nextLineStart -1.
            if(i>=len) {
                myText.setFrame(myText.CUR_CHUNK_START+i);
                c=myText.CUR_CHUNK;
                i=myText.POS_IN_CHUNK;
                if(c==null){
                    i=-1;
                    nextLineStart=-1;
                    break;
                }
                len=myText.CUR_CHUNK_SIZE;
                continue;
            }
            // When the buffer is full, the current line moves to the front; if it already starts
            // at 0, the line is cut and continues at the current character.
            if(bufTo>=b.length) {
                if(bufFrom<=0){
                    nextLineStart=i+myText.CUR_CHUNK_START;
                    break;
                }
                int kept=b.length-bufFrom;
                System.arraycopy(b,bufFrom,b,0,kept);
                lastWordEnd-=bufFrom;
                bufTo=kept;
                bufFrom=0;
            }
            int ch=c[i]&0xff;
            int width=SPACE_WIDTH;
            // Unicode text uses two bytes per char, low byte first; chars above 0xFF are measured
            // by the device font, and control chars have zero width.
            if(unicode){
                ch=ch|((c[i+1]&0xff)<<8);
                width=(ch>0xff?myDeviceFont.charWidth((char) ch):(ch<=' '?0:M[ch-32]));
            }else if(CONV!=null && ch>' '){
                width=M[ch-32];
                if(ch>0x7f) ch=CONV[ch-0x80];
            }
            if(ch=='\n'){
                i+=STEP;
                nextLineStart=i+myText.CUR_CHUNK_START;
                break;
            }
            // Runs of spaces and tabs collapse into at most one space, which is written only when
            // the next visible character arrives.
            if(ch=='\t' || ch==' '){
                spc=true;
                i+=STEP;
                continue;
            }
            // Other control characters, such as '\r', are skipped without width.
            if(ch<' '){
                i+=STEP;
                continue;
            }
            // i is not advanced, so the visible character is handled on the next pass; a space
            // that does not fit ends the line and is dropped.
            if(spc) {
                lineWidth+=SPACE_WIDTH;
                if(lineWidth<=SCR_W) {
                    spc=false;
                    b[bufTo++]=' ';
                    lastWordEnd=bufTo;
                    prevBufWidth=lineWidth;
                    nextLineStart=i+myText.CUR_CHUNK_START;
                    continue;
                }
                nextLineStart=i+myText.CUR_CHUNK_START;
                break;
            }else{
                b[bufTo++]=(char) ch;
                i+=STEP;
                lineWidth+=width;
                if(lineWidth<=SCR_W) continue;
                // With width 20 and glyph 6, "ab cd" gives "ab " at 18, then 'c' reaches 24, so
                // 'c' is carried with width 6 and the line shows "ab ".
                if(lastWordEnd>bufFrom){
                    // carry the unfinished word over to the next line
                    myWordEnd=bufTo;
                    bufTo=lastWordEnd;
                    myPrevStringWidth=lineWidth-prevBufWidth;
                }else{
                    // word is wider than the line, split it; its last char starts the next line
                    myPrevStringWidth=width;
                    // A lone "abcd" at width 20 reaches 24 on 'd', so "abc" is shown and 'd',
                    // width 6, starts the next line.
                    myWordEnd=bufTo;
                    bufTo--;
                    nextLineStart=i-STEP+myText.CUR_CHUNK_START;
                }
                if(nextLineStart==-1) nextLineStart=i+myText.CUR_CHUNK_START;
                break;
            }
        }
        _bufFrom=bufFrom;
        _bufTo=bufTo;
        return i;
    }    
    
    /**
     * Walks back to the character after the nearest preceding '\n', or to 0, reframing the Text
     * whenever it leaves a chunk; in Unicode text a newline also needs a zero high byte.
     */
    private int getStartOfLine(int pos) {
        final int STEP=myText.isUnicode ? 2 : 1;
        myText.setFrame(pos);
        int i=myText.POS_IN_CHUNK;
        byte[] c=myText.CUR_CHUNK;
        while(true){
            if((i-=STEP)<=0){
                if(pos==0) break;
                myText.setFrame(pos-STEP);
                i=myText.POS_IN_CHUNK;
                c=myText.CUR_CHUNK;
            }
            if(c[i]=='\n'){
                if(STEP==1 || c[i+1]==0) break;
            }
            pos-=STEP;
        }
        return pos;
    }

    /**
     * Finds the paragraph start at or before fromPosition, going one paragraph further back when
     * fromPosition is itself a paragraph start. It then re-wraps forward and returns the start of
     * the last line that begins before fromPosition, leaving the wrap state changed.
     */
    public int getPrevLineStart(int fromPosition, boolean useDeviceFont, int glyphWidth, int w) {
        int pos=getStartOfLine(fromPosition);
        if(pos==fromPosition && pos!=0) pos=getStartOfLine(pos-(myText.isUnicode?2:1));
        if(pos!=fromPosition){
            int i=init(pos,useDeviceFont,glyphWidth,w);
            while(true){
                i=getLineBuffer(i);
                if(nextLineStart==-1 || nextLineStart>=fromPosition)break;
                pos=nextLineStart;
            }
        }
        
        return pos;
    }
}

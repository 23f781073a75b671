/*
 * Draws a string one character at a time in a fixed-width box, wrapping lines and stopping when
 * the box height is full, so the text is shown one page at a time. drawText sets the origin and
 * draws from charIndex. drawChars records in lineBreaks[lineIndex] the index of the first
 * character not drawn, or the text length if everything fit. moveCursor then turns pages with the
 * keys by moving charIndex to a recorded break and changing lineIndex. That means drawText must
 * run before moveCursor.
 */
package game;

import javax.microedition.lcdui.Graphics;

public class TextRenderer {
    int textLength;
    int maxWidth;
    int maxHeight;
    char[] punctuation;
    int length;
    MainCanvas owner;
    int lineSpacing;
    int lineIndex;
    int charIndex;
    int originX;
    int originY;
    /**
     * Indexed by page number (lineIndex), not by line; lineIndex must stay below maxLines.
     */
    int[] lineBreaks;
    int charSpacing;
    public TextRenderer(MainCanvas owner,int maxLines,int maxWidth,int maxHeight){
        this.punctuation=new char[]{'\u2026','\uFF0C','\u3002','\uFF01','\uFF1F','\uFF5E', ',', '.', '!', '?', '~'};
        this.owner=owner;
        this.lineSpacing=15;
        this.charSpacing=12;
        this.maxWidth=maxWidth;
        this.maxHeight=maxHeight;
        this.originX=6;
        this.originY=5;
        this.lineBreaks=new int[maxLines];
    }
    // pages forward or back through the text depending on the pressed keys
    public void moveCursor(){
        if(((GameCanvasBase.pressedKeys&GameCanvasBase.KEY_DOWN)==GameCanvasBase.KEY_DOWN)||((GameCanvasBase.pressedKeys&GameCanvasBase.KEY_NUM8)==GameCanvasBase.KEY_NUM8)){
            // If the last draw reached the end of the text, there is no next page.
            if(this.lineBreaks[this.lineIndex]==this.length)return;
            this.charIndex=this.lineBreaks[this.lineIndex];
            this.lineIndex++;
        }
        if(((GameCanvasBase.pressedKeys&GameCanvasBase.KEY_UP)==GameCanvasBase.KEY_UP)||((GameCanvasBase.pressedKeys&GameCanvasBase.KEY_NUM2)==GameCanvasBase.KEY_NUM2)){
            if(this.charIndex==0)return;
            this.lineIndex--;
            // Page 0 starts at character 0; any other page starts where the page before it
            // stopped.
            if(this.lineIndex==0) this.charIndex=0;
            else this.charIndex=this.lineBreaks[this.lineIndex-1];
        }
    }
    public void drawChars(Graphics g,char[] chars,int startIndex,int endIndex,int x,int y){
        // Starts at the field charIndex, not at the startIndex parameter, which only offsets the
        // array reads.
        for(int i=this.charIndex;i<endIndex;i++){
            if(x>this.maxWidth+this.originX){
                y+=this.lineSpacing;
                x=this.originX;
            }
            char currentChar=chars[startIndex+i];
            if(i<endIndex-1){
                char nextChar=chars[startIndex+i+1];
                for(int j=0;j<this.punctuation.length;j++){
                    // If the next character is punctuation and the current one is within one
                    // charSpacing of the right edge, both move to a new line, so the punctuation
                    // never starts a line. With originX 6, maxWidth 120 and charSpacing 12, that
                    // happens when x is greater than 114.
                    if(nextChar==this.punctuation[j]&&x>this.originX+this.maxWidth-this.charSpacing){
                        y+=this.lineSpacing;
                        x=this.originX;
                    }
                }
            }
            // The character that no longer fits becomes the start of the next page.
            if(y>this.maxHeight+this.originY){
                this.lineBreaks[this.lineIndex]=i;
                return;
            }
            g.drawChar(currentChar,x,y,Graphics.TOP|Graphics.LEFT);
            x+=this.charSpacing;
            // Written after each drawn character, so a loop that runs to the end leaves endIndex
            // as the break.
            this.lineBreaks[this.lineIndex]=endIndex;
        }
    }
    public void drawText(Graphics g,String text,int originX,int originY){
        this.originX=originX;
        this.originY=originY;
        drawChars(g,text.toCharArray(),0,text.length(),originX,originY);
        // length is set after drawing, so moveCursor always compares against the most recently
        // drawn text.
        this.length=text.length();
        this.textLength=this.length;
    }
}

/*
 * Draws shapes, text and images in world coordinates onto an offscreen BufferedImage, and paint
 * copies that image to the canvas. Each drawing method maps a world point with px =
 * round(inX*(x-minX)/(maxX-minX)) and py = inY - round(inY*(y-minY)/(maxY-minY)), so world y grows
 * upward while pixel rows grow downward. Drawing methods read the cached inX/inY and the ranges,
 * so setMinMaxX and setMinMaxY must be called before drawing. inX/inY are refreshed from the
 * component only by clear, moveClip and resize. A resize makes a new blank image and then calls
 * redraw.
 */
package utils.visibility;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import utils.image.JpegEncoder;

public class DrawField2D extends Canvas {
    /**
     * Anchor codes for drawString. Each one names the side of the text that sits on the point. For
     * example, POS_LEFT puts the text's left edge at the point.
     */
    public static final int POS_CENTER     =0; 
    public static final int POS_LEFT_UP    =1;
    public static final int POS_LEFT       =2;
    public static final int POS_LEFT_DOWN  =3;
    public static final int POS_DOWN       =4;
    public static final int POS_RIGHT_DOWN =5;
    public static final int POS_RIGHT      =6;
    public static final int POS_RIGHT_UP   =7;
    public static final int POS_UP         =8;


    /**
     * Mark codes for markPoint. POINT, and any value not listed, draws a filled circle.
     */
    public static final int POINT=0, CROSS=1, CIRCLE=2, RECTANGLE=3;

    /**
     * World range mapped onto the pixel range. minX maps to pixel column 0 and maxX to column inX.
     */
    protected double minX,maxX,minY,maxY;
    /**
     * inX and inY are the last pixel index, size minus one. For example, a width of 200 gives inX
     * 199, so maxX lands on the last column and not one past it.
     */
    protected int sizeX,sizeY,inX,inY;
    /**
     * Offscreen buffer. Every drawing method writes through ig, and resize swaps in a new image
     * and graphics together.
     */
    protected Image image;
    protected Graphics ig;
    /**
     * Fill colour used by both clear methods.
     */
    protected Color back=Color.white;

    // === public parameter.
    public int pointWidth=10;

    /**
     * Ranges stay at zero here, so setMinMaxX and setMinMaxY are needed before any
     * world-coordinate drawing.
     */
    public DrawField2D(int _sizeX,int _sizeY) {
        sizeX=_sizeX;
        sizeY=_sizeY;
        inX=sizeX-1;
        inY=sizeY-1;
        // setSize comes first so that clear, which reads getWidth and getHeight, fills the full
        // new image.
        setSize(_sizeX,_sizeY);
        image=new BufferedImage(_sizeX,_sizeY,BufferedImage.TYPE_3BYTE_BGR);
        ig=image.getGraphics();
        clear();
        // On a resize the buffer is replaced and the old drawing is lost. redraw is then called to
        // repaint it.
        addComponentListener(
                new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                resize();
                redraw();
            }
        }
        );
    }

    public DrawField2D(int _sizeX,int _sizeY,double _minX,double _maxX,double _minY,double _maxY) { 
        sizeX=_sizeX;
        sizeY=_sizeY;
        inX=sizeX-1;
        inY=sizeY-1;
        setSize(_sizeX,_sizeY);
        image=new BufferedImage(_sizeX,_sizeY,BufferedImage.TYPE_3BYTE_BGR);
        ig=image.getGraphics();
        clear();
        setMinMaxX(_minX,_maxX);
        setMinMaxY(_minY,_maxY);
        addComponentListener(
                new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                resize();
                redraw();
            }
        }
        );
    }

    /**
     * Refreshes the size fields from the component before filling, so later mappings use the
     * current size.
     */
    public void clear() { //=== clear with backColor.
        sizeX=getWidth();
        sizeY=getHeight();
        inX=sizeX-1;
        inY=sizeY-1;
        ig.setColor(back);
        ig.fillRect(0,0,sizeX,sizeY);
    }

    public void clear(double _x1,double _y1,double _x2,double _y2) { //===... clear with backColor.
        sizeX=getWidth();
        sizeY=getHeight();
        inX=sizeX-1;
        inY=sizeY-1;
        
        // Expects x1<=x2 and y1<=y2, so that (x2,y2) maps to the top-right pixel.
        int x1=(int)(inX*(_x1-minX)/(maxX-minX)+0.5);
        int y1=inY-(int)(inY*(_y1-minY)/(maxY-minY)+0.5);
        int x2=(int)(inX*(_x2-minX)/(maxX-minX)+0.5);
        int y2=inY-(int)(inY*(_y2-minY)/(maxY-minY)+0.5);
        ig.setColor(back);
        // The +1 includes both edge pixels. For example, x1 at pixel 10 and x2 at pixel 20 clear
        // 11 columns.
        ig.fillRect(x1,y2,x2-x1+1,y1-y2+1);
    }
    
    /**
     * Copies the world rectangle (x1,y1)-(x2,y2) of the buffer onto the rectangle with lower-left
     * corner (x3,y3) and upper-right corner (x4,y4), scaling if the sizes differ.
     */
    public void moveClip(double x1,double y1,double x2,double y2,double x3,double y3,double x4,double y4) { // (x3,y3)へ(x1,y1,x2,y2)をクリップからコピー。ここで(x4,y4)に移動
        sizeX=getWidth();
        sizeY=getHeight();
        inX=sizeX-1;
        inY=sizeY-1;
        int px1=(int)(inX*(x1-minX)/(maxX-minX)+0.5);
        int py1=inY-(int)(inY*(y1-minY)/(maxY-minY)+0.5);
        int px2=(int)(inX*(x2-minX)/(maxX-minX)+0.5);
        int py2=inY-(int)(inY*(y2-minY)/(maxY-minY)+0.5);
        int px3=(int)(inX*(x3-minX)/(maxX-minX)+0.5);
        int py3=inY-(int)(inY*(y3-minY)/(maxY-minY)+0.5);
        int px4,py4;
        // When the target width equals the source width, px4 reuses the source pixel span instead
        // of rounding again. Independent rounding can make the spans differ by one pixel and
        // stretch the copy. For example, a source of 40 pixels stays 40.
        if (Math.abs(x4-x3-(x2-x1))<0.00001) {
            px4=px3+(px2-px1);
        }else {
            px4=(int)(inX*(x4-minX)/(maxX-minX)+0.5);
        }
        if (Math.abs(y4-y3-(y2-y1))<0.00001) {
            py4=py3+(py2-py1);
        }else {
            py4=inY-(int)(inY*(y4-minY)/(maxY-minY)+0.5);
        }
        
        // Destination and source rows are given top first (py4 and py2), because pixel rows grow
        // downward.
        ig.drawImage(image,px3,py4,px4,py3,px1,py2,px2,py1,this);
    }
    
    
    public void setMinMaxX(double _min,double _max) {
        minX=_min;
        maxX=_max;
    }

    public void setMinMaxY(double _min,double _max) {
        minY=_min;
        maxY=_max;
    }

    public double getMinX() {
        return minX;
    }
    public double getMaxX() {
        return maxX;
    }
    public double getMinY() {
        return minY;
    }
    public double getMaxY() {
        return maxY;
    }


    /**
     * Centres the text horizontally on the point. The point's y is the baseline.
     */
    public void drawString(String s,double _x,double _y,Color _color,Font _font) { // === centry position.
        int x=(int)(inX*(_x-minX)/(maxX-minX)+0.5);
        int y=inY-(int)(inY*(_y-minY)/(maxY-minY)+0.5);
        ig.setColor(_color);
        ig.setFont(_font);
        int hWidth=ig.getFontMetrics().stringWidth(s)/2;
        ig.drawString(s,x-hWidth,y);
    }

    public void drawString(String s,double _x,double _y,int pos,Color _color,Font _font) {
        int x=(int)(inX*(_x-minX)/(maxX-minX)+0.5);
        int y=inY-(int)(inY*(_y-minY)/(maxY-minY)+0.5);
        ig.setColor(_color);
        ig.setFont(_font);
        FontMetrics fm=ig.getFontMetrics();
        int width=fm.stringWidth(s);
        int descent=fm.getDescent();
        int ascent=fm.getAscent();
        if (pos==POS_CENTER) {
            // Baseline y-descent+(ascent+descent)/2 centres the text vertically. For example,
            // ascent 12 and descent 4 give a baseline of y+4.
            ig.drawString(s,x-width/2,y-descent+(descent+ascent)/2);
        }
        else if (pos==POS_LEFT) {
            ig.drawString(s,x,y-descent+(descent+ascent)/2);
        }
        else if (pos==POS_RIGHT) {
            ig.drawString(s,x-width,y-descent+(descent+ascent)/2);
        }
        else if (pos==POS_UP) {
            // The baseline is raised by the descent, so the text's lowest pixels end at the point
            // and the text sits above it.
            ig.drawString(s,x-width/2,y-descent);
        }
        else if (pos==POS_DOWN) {
            // The baseline is lowered by the ascent, so the top of the text starts at the point
            // and the text hangs below it.
            ig.drawString(s,x-width/2,y+ascent);
        }
        else if (pos==POS_LEFT_UP) {
            // Corner anchors combine the horizontal rule of LEFT or RIGHT with the vertical rule
            // of UP or DOWN.
            ig.drawString(s,x,y-descent);
        }
        else if (pos==POS_LEFT_DOWN) {
            ig.drawString(s,x,y+ascent);
        }
        else if (pos==POS_RIGHT_UP) {
            ig.drawString(s,x-width,y-descent);
        }
        else if (pos==POS_RIGHT_DOWN) {
            ig.drawString(s,x-width,y+ascent);
        }
    }
    
    public void drawPoint(double x,double y,Color color) {
        drawPoint(x,y,color,pointWidth);
    }    

    /**
     * Subtracting width/2 centres the oval on the point. For example, width 10 gives hWidth 5, so
     * the oval covers px-5 to px+5.
     */
    public void drawPoint(double x,double y,Color color,int width) {
        int hWidth=width/2;
        int px=(int)(inX*(x-minX)/(maxX-minX)+0.5)-hWidth;
        int py=inY-(int)(inY*(y-minY)/(maxY-minY)+0.5)-hWidth;
        ig.setColor(color);
        ig.fillOval(px,py,width,width);
    } 
    
    public void markPoint(double x,double y,Color color,int width,int mark) {// mark=0:POINT, 1:CROSS, 2:CIRCLE, 3:RECTANGLE
        int hWidth=width/2;
        int px=(int)(inX*(x-minX)/(maxX-minX)+0.5)-hWidth;
        int py=inY-(int)(inY*(y-minY)/(maxY-minY)+0.5)-hWidth;
        ig.setColor(color);
        switch (mark) {
            case CROSS:
                // Three parallel lines per diagonal make each arm of the cross about three pixels
                // thick.
                ig.drawLine(px+1,py,px+width,py+width-1);
                ig.drawLine(px,py,px+width,py+width);
                ig.drawLine(px,py+1,px+width-1,py+width);
                ig.drawLine(px+width-1,py,px,py+width-1);
                ig.drawLine(px+width,py+1,px+1,py+width);
                ig.drawLine(px+width,py,px,py+width);
                break;
            case CIRCLE:
                ig.drawOval(px,py,width,width);
                break;
            case RECTANGLE:
                ig.drawRect(px,py,width,width);
                break;
            default:
                ig.fillOval(px,py,width,width);
        }
    }
    
    
    /**
     * Draws the same thick cross as markPoint with CROSS.
     */
    public void drawCross(double x,double y,Color color,int width) {
        int hWidth=width/2;
        int px=(int)(inX*(x-minX)/(maxX-minX)+0.5)-hWidth;
        int py=inY-(int)(inY*(y-minY)/(maxY-minY)+0.5)-hWidth;
        ig.setColor(color);
        ig.drawLine(px+1,py,px+width,py+width-1);
        ig.drawLine(px,py,px+width,py+width);
        ig.drawLine(px,py+1,px+width-1,py+width);
        ig.drawLine(px+width-1,py,px,py+width-1);
        ig.drawLine(px+width,py+1,px+1,py+width);
        ig.drawLine(px+width,py,px,py+width);
    }

    public void drawLine(double x1,double y1,double x2,double y2,Color color) {
        int px1=(int)(inX*(x1-minX)/(maxX-minX)+0.5);
        int py1=inY-(int)(inY*(y1-minY)/(maxY-minY)+0.5);
        int px2=(int)(inX*(x2-minX)/(maxX-minX)+0.5);
        int py2=inY-(int)(inY*(y2-minY)/(maxY-minY)+0.5);
        ig.setColor(color);
        ig.drawLine(px1,py1,px2,py2);
    }

    /**
     * Draws strokeWidth*strokeHeight one-pixel lines. A zero or negative count draws nothing.
     */
    public void drawLine(double x1,double y1,double x2,double y2,Color color,int strokeWidth,int strokeHeight) {
        int px1=(int)(inX*(x1-minX)/(maxX-minX)+0.5);
        int py1=inY-(int)(inY*(y1-minY)/(maxY-minY)+0.5);
        int px2=(int)(inX*(x2-minX)/(maxX-minX)+0.5);
        int py2=inY-(int)(inY*(y2-minY)/(maxY-minY)+0.5);
        // These offsets centre the stroke around the line. For example, strokeWidth 3 gives
        // offsetX -1, so the copies fall at -1..1.
        int offsetY=-(strokeHeight/2);
        int offsetX=-(strokeWidth/2);
        ig.setColor(color);
        for (int dx=0; dx<strokeWidth; dx++) {
            for (int dy=0; dy<strokeHeight; dy++)
                ig.drawLine(px1+offsetX+dx,py1+offsetY+dy,px2+offsetX+dx,py2+offsetY+dy);
        }
    }

    public void drawRect(double x1,double y1,double x2,double y2,Color color) {
        int px1=(int)(inX*(x1-minX)/(maxX-minX)+0.5);
        int py1=inY-(int)(inY*(y1-minY)/(maxY-minY)+0.5);
        int px2=(int)(inX*(x2-minX)/(maxX-minX)+0.5);
        int py2=inY-(int)(inY*(y2-minY)/(maxY-minY)+0.5);
        ig.setColor(color);
        // The top row comes from y2, so x1<x2 and y1<y2 give a positive size.
        ig.drawRect(px1,py2,px2-px1,py1-py2);
    }

    public void drawRect(double x1,double y1,double x2,double y2,int strokeWidth,Color color) {
        int px1=(int)(inX*(x1-minX)/(maxX-minX)+0.5);
        int py1=inY-(int)(inY*(y1-minY)/(maxY-minY)+0.5);
        int px2=(int)(inX*(x2-minX)/(maxX-minX)+0.5);
        int py2=inY-(int)(inY*(y2-minY)/(maxY-minY)+0.5);
        ig.setColor(color);
        // Each pass insets the outline by one pixel on every side. For example, strokeWidth 3
        // draws three nested rectangles, shrinking by 2 pixels in width and height each time.
        for (int i=0; i<strokeWidth; i++)
            ig.drawRect(px1+i,py2+i,px2-px1-i-i,py1-py2-i-i);
    }
    
    public void fillRect(double x1,double y1,double x2,double y2,Color color) {
        int px1=(int)(inX*(x1-minX)/(maxX-minX)+0.5);
        int py1=inY-(int)(inY*(y1-minY)/(maxY-minY)+0.5);
        int px2=(int)(inX*(x2-minX)/(maxX-minX)+0.5);
        int py2=inY-(int)(inY*(y2-minY)/(maxY-minY)+0.5);
        ig.setColor(color);
        // Unlike clear with a rectangle, there is no +1, so the right column and bottom row of the
        // box are not filled.
        ig.fillRect(px1,py2,px2-px1,py1-py2);
    }

    // === position is ellipse center position.
    public void drawEllipse(double x,double y,double width,double height,Color color) {
        int px=(int)(inX*(x-minX)/(maxX-minX)+0.5);
        int py=inY-(int)(inY*(y-minY)/(maxY-minY)+0.5);
        // width and height are semi-axes scaled by the range alone, with no offset. For example,
        // inX 199 over a range of 10 with width 1 gives a = 20, so the oval is 40 pixels wide.
        int a=(int)(inX*width/(maxX-minX)+0.5);
        int b=(int)(inY*height/(maxY-minY)+0.5);
        ig.setColor(color);
        ig.drawOval(px-a,py-b,a+a,b+b);
    }
    public void fillEllipse(double x,double y,double width,double height,Color color) {
        int px=(int)(inX*(x-minX)/(maxX-minX)+0.5);
        int py=inY-(int)(inY*(y-minY)/(maxY-minY)+0.5);
        // Same scaling as drawEllipse, but filled.
        int a=(int)(inX*width/(maxX-minX)+0.5);
        int b=(int)(inY*height/(maxY-minY)+0.5);
        ig.setColor(color);
        ig.fillOval(px-a,py-b,a+a,b+b);
    }

    public void drawImage(Image img,double x,double y) {
        int px=(int)(inX*(x-minX)/(maxX-minX)+0.5);
        int py=inY-(int)(inY*(y-minY)/(maxY-minY)+0.5);
        // The image's top-left corner goes on the point, drawn at its own size.
        ig.drawImage(img,px,py,this);
    }
    public void drawImage(Image img,double x1,double y1,double x2,double y2) {
        int px1=(int)(inX*(x1-minX)/(maxX-minX)+0.5);
        int py1=inY-(int)(inY*(y1-minY)/(maxY-minY)+0.5);
        int px2=(int)(inX*(x2-minX)/(maxX-minX)+0.5);
        int py2=inY-(int)(inY*(y2-minY)/(maxY-minY)+0.5);
        // The box starts at the pixel of (x1,y1) with size px2-px1 by py2-py1. Because rows grow
        // downward, y1 must be the upper world value for the height to be positive.
        ig.drawImage(img,px1,py1,px2-px1,py2-py1,this);
    }

    /**
     * The stream is closed here once written, so callers cannot write to it afterwards. 100 is the
     * encoder quality setting. A failed write, flush or close throws UncheckedIOException.
     */
    public void saveImage(OutputStream o) {
        new JpegEncoder(image,100,o).compress();
        try {
            o.flush();
            o.close();
        }catch(IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Canvas.update first fills the canvas with the background colour. Calling paint directly
     * skips that fill, so the buffer is copied without a blank frame between.
     */
    public void update(Graphics g) {
        paint(g);
    }
    public void paint(Graphics g) {
        // Scales the whole buffer to sizeX by sizeY. After a resize both sizes match, so the copy
        // is one to one.
        g.drawImage(image,0,0,image.getWidth(null),image.getHeight(null),0,0,sizeX,sizeY,this);
    }
    
    public void resize() {
        sizeX=getWidth();
        sizeY=getHeight();
        inX=sizeX-1;
        inY=sizeY-1;
        // A new buffer is made only when both sides are at least two pixels. Otherwise the old
        // buffer and its content are kept.
        if (inX>0 && inY >0) {
            image=new BufferedImage(sizeX,sizeY,BufferedImage.TYPE_3BYTE_BGR);
            ig=image.getGraphics();
            clear();
        }
    }

    /**
     * Both sizes report the current size fields, which clear, moveClip and resize update.
     */
    public Dimension getMinimumSize() {
        return new Dimension(sizeX,sizeY);
    }

    public Dimension getPreferredSize() {
        return new Dimension(sizeX,sizeY);
    }

    /**
     * Does nothing here. It is called after each resize, once the new buffer has been cleared.
     */
    public void redraw() {
    }
}

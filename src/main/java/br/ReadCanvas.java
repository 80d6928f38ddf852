/*
 * Shows a book's text page by page on a full-screen canvas, drawn either with a system font or
 * with glyphs cut from a font image, upright or turned a quarter clockwise. It also handles keys,
 * pointer taps and drags, an options menu, search, go-to-percent and timed auto scroll. setText
 * loads a text and restores its saved offset, and paint then shows the menu, the auto-scroll delay
 * editor or the page via renderText. renderText lays out lines through the Formatter and records
 * where the next line and next page begin, so forward scrolling depends on the last render. Every
 * move goes through setViewPosition, which saves the offset per book and repaints. The per-book
 * "pagedisplay" property and myDisplayMode decide what drawing, keys and pointer events do.
 */
package br;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Serves as its own auto-scroll Runnable and as the command listener of the shared input box, so
 * both the polling thread and the OK/Cancel commands come back to this object.
 */
public class ReadCanvas extends FullCanvas
        implements Runnable,
        CommandListener {

    // Data
    Text myText = new Text();
    /**
     * Pointer-down coordinates stored by pointerPressed so pointerReleased can measure how far the
     * pointer was dragged.
     */
    int myLastClickX = 0, myLastClickY = 0; // for touch screen
    Display display;
    // auto scroll
    Thread myAutoScrollThread = null;
    /**
     * Time of the latest paint; the auto-scroll loop waits until the delay has passed since this
     * moment, so any repaint restarts the countdown.
     */
    private long myLastPaintTime = 0L;
    /**
     * Auto scroll moves only while this is true. Any key in text mode clears it. Editing the delay
     * sets it again, as does leaving the delay editor with another key or stepping one line
     * forward.
     */
    private boolean myAutoScrollAllowed = false;
    // view state
    String myTextLabel = null;
    /**
     * Backlight state toggled by the star key or menu item 8 and passed to
     * BookReader.setBackLight.
     */
    boolean myBkLightState = true;
    /**
     * Upright glyph sheet of 16 columns by 14 rows of cells; stays null if the resource fails to
     * load, and setDisplay then skips the "normal" mode.
     */
    Image myNormalFontImage = null;
    /**
     * The same sheet turned clockwise, so its width holds the 14 rows and its height the 16
     * columns.
     */
    Image myCwRotatedFontImage = null;
    /**
     * Non-null only in the font-based modes; set in setDisplay, and scrollUp uses it to tell font
     * mode from glyph mode.
     */
    Font myDisplayFont = null;
    Formatter myFormatter;
    /**
     * Offset of the first line after the page, written by renderText; the right key, the pointer's
     * bottom quarter and auto scroll jump here.
     */
    int myNextPageStart = 0;
    /**
     * Offset of the second line on screen, written by renderText; a one-line forward step jumps
     * here.
     */
    int myNextLineStart = 0;
    /**
     * When true, page steps overlap by one line: forward, the last visible line is shown again,
     * and backward, one line fewer is stepped back.
     */
    boolean mySpareLineOnScroll = false;
    /**
     * Menu labels read from /menu.txt and handed to the shared menu in the constructor.
     */
    private char[] myTextMenuItems; // text menu items
    // modes
    public static final int TEXT = 0;          // draw text
    public static final int AUTOSCROLL = 1;    // edit auto scroll delay
    public static final int OPTIONSMENU = 2; // options menu
    public static final int SHOWNEXTBOOK = 3;
    /**
     * Chooses what paint draws and how key and pointer events are read; menu actions and closed
     * input dialogs set it back to TEXT.
     */
    int myDisplayMode = TEXT;
    // auto scroll delay
    int myAutoScrollDelayMs = 0;
    /**
     * Upper bound of the delay in ms; stepping above it turns auto scroll off, and stepping below
     * zero wraps to it.
     */
    int AUTOSCROLL_MAX_MS = 20000;

    // ===================================

    public final String HELP_MESSAGE = "Book Reader by Sam Sample aka bookWorm\n" +
            "DIAL-read /options\n" +
            "*-backlight\n" +
            "#-rotate\n" +
            "2/4/6/8/ Arrows- scroll\n" +
            "1-Home,7-End\n" +
            "3,9-Autoscroll" +
            (hasPointerEvents() ?
                "\nClick upper/lower screen half: scroll up/down\n" +
                        "Drag up/left - toggle orientation" : "");
    // Display
    public static int INC_HEIGHT = 0;
    /**
     * Background and text colors as RGB values, used for the page, the delay editor and the
     * progress marker.
     */
    public static int BGCOLOR = 0xffffff;
    public static int FGCOLOR = 0x000000;
    /**
     * Decides whether up/down in the options menu are tested before or after FIRE and the number
     * keys, which matters only when one key code matches both.
     */
    public static boolean HAS_DIR_BUTTONS = false;
    // dialogs
    public Alert myMessageBox = new Alert("Book Reader", "", null, AlertType.INFO);
    /**
     * Shared box for search text and percent entry, up to 50 characters; input() resets its title,
     * text, constraints and listener each time.
     */
    TextBox myInputBox = new TextBox("", "", 50, 0);
    /**
     * Off-screen image used only when the platform does not double buffer; renderText draws into
     * it and paint copies it to the screen.
     */
    Image myDblBufImage = null;
    int myScrWidth, myScrHeight;  // size of screen
    /**
     * Byte offset of the first character shown; in Unicode texts it is kept even, because each
     * character takes two bytes.
     */
    int myPosition;

    // input
    String mySearchPattern = "";
    /**
     * Tells commandAction whether the shared box is serving a search or a percent entry.
     */
    int myInputMode = 0;
    private static final int SEARCH = 1;
    private static final int GOTOPERCENT = 2;

    // ===================================


    public ReadCanvas(Display display) {
        this.display = display;

        // The same char array serves as the menu labels passed to BookReader.MENU below.
        myTextMenuItems = BookReader.instance.readChars("/menu.txt");

        // Input Textbox
        myInputBox.addCommand(BookReader.CMD_OK);
        // Both commands reach commandAction once input() sets this canvas as the box's listener.
        myInputBox.addCommand(BookReader.CMD_CANCEL);

        // Size
        myScrWidth = getWidth();
        // INC_HEIGHT lets the drawing area reach past the height the canvas reports.
        myScrHeight = getHeight() + INC_HEIGHT;

        // Fonts
        try {
            // A missing image is ignored here; setDisplay falls back to another mode when either
            // glyph image is null.
            myNormalFontImage = Image.createImage("/font.png");
        } catch (Exception ioe) {
        }
        try {
            myCwRotatedFontImage = Image.createImage("/font-lscp.png");
        } catch (IOException ioe) {
        }

        // DoubleBuffering
        if (!isDoubleBuffered()) {
            // own DoubleBuffer
            myDblBufImage = Image.createImage(myScrWidth, myScrHeight);
        }

        // Buffer for text line
        myFormatter = new Formatter(myText, (myScrWidth > myScrHeight) ? myScrWidth : myScrHeight);
        // search reads this same table to map bytes above 127 in single-byte texts.
        myFormatter.UnicodeConversionTable = BookReader.TEXT_ENCODING;


        // The spare-line setting is stored under "main", so it applies to every book, unlike
        // position and pagedisplay.
        mySpareLineOnScroll = "true".equals(BookReader.getProperty("main", "spareline"));

        BookReader.MENU.setMenu(myScrWidth, myScrHeight, myTextMenuItems, 0);
    }

    // -----------------------------------

    public void setText(String id, String label) {
        // A null id also stops the auto-scroll loop, because run polls myAutoScrollThread and
        // exits once it is null.
        myText.init(id);
        myTextLabel = label;

        myAutoScrollAllowed = false;
        myDisplayMode = TEXT;
        if (id == null) {
            myAutoScrollThread = null;
        } else {
            // Restores the saved reading offset; a book never opened starts at 0.
            myPosition = BookReader.getIntProperty(id, "position", 0);
        }
        // Cleared so forward scrolling cannot use offsets left from the previous book before the
        // first render.
        myNextPageStart = 0;
        myNextLineStart = 0;

        // force read
        if (id != null) {
            // setDisplay(false) keeps the book's stored mode but checks it against the loaded
            // images and Unicode, and sets the matching font before the first paint.
            setDisplay(false);
        }
    }


    // -----------------------------------

    public void paint(Graphics g) {
        // Recorded on every paint, whatever the mode, so auto scroll counts its delay from the
        // last redraw.
        myLastPaintTime = System.currentTimeMillis();

        int clip_x = g.getClipX();
        int clip_y = g.getClipY();
        int clip_width = g.getClipWidth();
        int clip_height = g.getClipHeight();

        // menu
        if (myDisplayMode == OPTIONSMENU) {
            BookReader.MENU.displayMenu(g);
        } else if (myDisplayMode == AUTOSCROLL) {
            // auto scroll edit
            g.setColor(BGCOLOR);
            g.fillRect(clip_x, clip_y, clip_width, clip_height);
            g.setColor(FGCOLOR);
            int fontHeight = g.getFont().getHeight();
            String s = "AutoScroll:";
            // The four lines start two font heights above the middle of the clip, and each
            // following line steps down one font height.
            int message_y = clip_height / 2 - fontHeight - fontHeight;
            int w = clip_width / 2;
            g.drawString(s, w, message_y, Graphics.TOP | Graphics.HCENTER);

            s = "OFF";
            // Delays change in 500 or 1000 ms steps, so the remainder is only 0 or 500: 2500 shows
            // "2,5 sec" and 10000 shows "10 sec".
            if (myAutoScrollDelayMs != 0) {
                StringBuffer buf = new StringBuffer();
                buf.append(myAutoScrollDelayMs / 1000);
                if (myAutoScrollDelayMs % 1000 > 0) {
                    buf.append(",5");
                }
                buf.append(" sec");
                s = buf.toString();
            }
            g.drawString(s, w, message_y += fontHeight, Graphics.TOP | Graphics.HCENTER);

            s = "change-";
            g.drawString(s, w, message_y += fontHeight, Graphics.TOP | Graphics.HCENTER);
            s = "keys 3,9";
            g.drawString(s, w, message_y += fontHeight, Graphics.TOP | Graphics.HCENTER);
        } else {
            String err = null;
            try {
                if (myText.getSize() == 0) {
                    err = "No text";
                } else {
                    // With its own buffer the page is drawn off screen and copied in one step, so
                    // the screen never shows a half-drawn page.
                    Graphics g_loc = (myDblBufImage != null) ? myDblBufImage.getGraphics() : g;
                    if (myDisplayFont != null) {
                        g_loc.setFont(myDisplayFont);
                    }
                    renderText(g_loc);
                    if (myDblBufImage != null)
                        g.drawImage(myDblBufImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
            } catch (Exception e) {
                err = e.toString();
                e.printStackTrace();
            }
            // Empty text or any exception while rendering returns to the book list and shows the
            // error over it.
            if (err != null) {
                BookReader.instance.showBooksList();
                showMessage("Display Error", err, AlertType.ERROR, BookReader.instance.myBookList);
            }
        }
    }

    /**
     * Fills the shared alert and shows it; with next_scr it moves to that screen once dismissed,
     * otherwise the display returns to the current screen.
     */
    public void showMessage(String title, String err, AlertType atype, Displayable next_scr) {
        Alert a = myMessageBox;
        a.setTitle(title);
        a.setType(AlertType.ERROR);
        a.setString(err);
        if (next_scr != null) {
            display.setCurrent(a, next_scr);
        } else {
            display.setCurrent(a);
        }
    }

    public void renderText(Graphics g) {

        // line params
        myNextPageStart = myNextLineStart = myPosition;
        g.setColor(BGCOLOR);
        g.setClip(0, 0, myScrWidth, myScrHeight);
        g.fillRect(0, 0, myScrWidth, myScrHeight);
        g.setColor(FGCOLOR);

        int glyph_w = 0, glyph_h = 0;
        int scr_w = myScrWidth, scr_h = myScrHeight;
        boolean isFontDraw = false;
        Image imgfont = null;

        // Any value starting with "font" uses the system font and "normal" uses upright glyphs;
        // any other value uses the rotated sheet, with screen width and height swapped for layout.
        String dispMode = BookReader.getProperty(myText.id, "pagedisplay");
        boolean rotate = false;
        if (dispMode.startsWith("font")) {
            // standard font
            glyph_h = myDisplayFont.getHeight();
            isFontDraw = true;
        } else if (dispMode.equals("normal")) {
            // normal glyphs
            imgfont = myNormalFontImage;
            // Cell size is the sheet split into 16 columns and 14 rows; for example, a 128x112
            // image gives 8x8 cells.
            glyph_w = imgfont.getWidth() / 16;
            glyph_h = imgfont.getHeight() / 14;
        } else {
            // rotated glyphs
            rotate = true;
            imgfont = myCwRotatedFontImage;
            glyph_w = imgfont.getHeight() / 16;
            glyph_h = imgfont.getWidth() / 14;
            scr_w = myScrHeight;
            scr_h = myScrWidth;
        }

        // init
        Formatter lb = myFormatter;
        // Returns the offset for the first getLineBuffer call, or -1 when nothing is left; the
        // width passed is the line length in the layout's orientation.
        int nextPos = lb.init(myPosition, isFontDraw, glyph_w, scr_w);
        int line_y = 0;
        // With a spare line, a line only counts toward the next page start if two line heights
        // remain below its top.
        int renderHeight = mySpareLineOnScroll ? (glyph_h + glyph_h) : glyph_h; // leave space?
        while (nextPos != -1) {
            // Stops once a line would begin at or below the bottom, so a partly visible last line
            // is still drawn.
            if (line_y >= scr_h) {
                break;
            }
            // Fills lb.buffer for one line between _bufFrom and _bufTo and returns the offset for
            // the next call, with -1 ending the loop.
            nextPos = lb.getLineBuffer(nextPos);

            // Where next page must start?
            if ((scr_h - line_y) >= renderHeight) {
                myNextPageStart = lb.nextLineStart;
                // This holds only for the first qualifying line, so myNextLineStart becomes the
                // start of the second screen line.
                if (myNextLineStart == myPosition) {
                    myNextLineStart = myNextPageStart;
                }
            }

            // render the line
            {
                int buf_begin = lb._bufFrom;
                int buf_end = lb._bufTo;

                if (buf_begin < buf_end) {
                    if (isFontDraw) {
                        g.drawChars(lb.buffer, buf_begin, buf_end - buf_begin, 0, line_y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawGlyphLine(g, lb.buffer, buf_begin, buf_end, line_y, glyph_w, glyph_h, rotate, imgfont);
                    }
                }
            }

            line_y += glyph_h;
        }
        if (myNextLineStart == -1) {
            myNextLineStart = myPosition;
        }
        if (myNextPageStart == -1) {
            myNextPageStart = myPosition;
        }

        // progress
        g.setClip(0, 0, myScrWidth, myScrHeight);
        // The progress bar is a dotted pair of pixel lines along the right edge, or the bottom
        // edge when rotated, drawn from the bottom-right corner until x or y drops below zero.
        int x = myScrWidth - 1, y = myScrHeight - 1;
        {
            int textSize = myText.getSize();

            g.setColor(FGCOLOR);
            while (x >= 0 && y >= 0) {
                g.drawLine(x, y, x - 1, y - 1);
                if (rotate) {
                    x = x - 2;
                } else {
                    y = y - 2;
                }
            }

            g.setColor(BGCOLOR);
            if (rotate) {
                // When rotated, the marker is measured from the right edge, because rotated lines
                // run from right to left across the screen.
                int lx = myScrWidth - ((myScrWidth - 4) * myPosition) / textSize;
                g.drawLine(lx, y, lx, y - 1);
                lx--;
                g.setColor(FGCOLOR);
                g.drawLine(lx, y, lx, y - 1);
                lx--;
                g.drawLine(lx, y, lx, y - 1);
                lx--;
                g.drawLine(lx, y, lx, y - 1);
                lx--;
                g.setColor(BGCOLOR);
                g.drawLine(lx, y, lx, y - 1);
                lx--;
            } else {
                // The marker is a background row, three text-colored rows and another background
                // row; for example, height 204 at position 5000 of 10000 puts it at ly = 100.
                int ly = ((myScrHeight - 4) * myPosition) / textSize;
                g.drawLine(x, ly, x - 1, ly);
                ly++;
                g.setColor(FGCOLOR);
                g.drawLine(x, ly, x - 1, ly);
                ly++;
                g.drawLine(x, ly, x - 1, ly);
                ly++;
                g.drawLine(x, ly, x - 1, ly);
                ly++;
                g.setColor(BGCOLOR);
                g.drawLine(x, ly, x - 1, ly);
                ly++;
            }
        }
    }


    // draw char line
    private void drawGlyphLine(Graphics g, char[] buffer, int line_begin, int line_end, int line_y, int glyph_w, int glyph_h, boolean rotated, Image imgfont) {
        // Each character takes one cell; after subtracting 32, only codes above 0 are drawn, so
        // spaces and control characters just advance by one cell.
        int line_x = 0;
        for (int n = line_begin, scnt = line_end - line_begin; scnt != 0; n++, scnt--) {
            int code = buffer[n] & 0xffff;
            code -= 32;
            if (code > 0) {
                // draw char

                int row = (code >> 4);
                int col = (code & 15);

                // clipping will update at next call of 'drawLine'
                if (rotated) {
                    // When rotated, a line's y becomes its distance from the right edge and x runs
                    // downward. Rows are flipped because the rotated sheet holds row r at (13 - r)
                    // cells from its left.
                    int tx = myScrWidth - line_y - glyph_h, ty = line_x;
                    g.setClip(tx, ty, glyph_h, glyph_w);
                    g.drawImage(imgfont, tx - (14 - 1 - row) * glyph_h, ty - col * glyph_w, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setClip(line_x, line_y, glyph_w, glyph_h);
                    // Clips to one cell and offsets the whole sheet so that only the wanted glyph
                    // falls inside the clip.
                    g.drawImage(imgfont, line_x - col * glyph_w, line_y - row * glyph_h, Graphics.TOP | Graphics.LEFT);
                }
            }

            line_x += glyph_w;
        }
    }

    /**
     * Steps back one line start at a time through the Formatter, stopping early once it can't
     * move. An exception keeps the last position reached.
     */
    private int getPositionNLinesUp(int lines, int glyphWidth, int lineWidth) {
        int pos = myPosition;

        try {
            // Font mode is read from myDisplayFont, matching the way scrollUp picks glyph sizes.
            boolean isFontDraw = (myDisplayFont != null);

            do {
                int prev = myFormatter.getPrevLineStart(pos, isFontDraw, glyphWidth, lineWidth);
                if (prev == pos) {
                    break;
                }
                pos = prev;

            } while (--lines > 0);

        } catch (Exception e) {
        }
        return pos;
    }

    /**
     * Recomputes glyph size and layout width the same way renderText does, since backward steps
     * must follow the same line breaks.
     */
    private void scrollUp(boolean page) {
        int scr_w = myScrWidth, scr_h = myScrHeight;
        int glyph_w = 0, glyph_h = 0;
        if (myDisplayFont != null) {
            glyph_h = myDisplayFont.getHeight();
        } else if (BookReader.getProperty(myText.id, "pagedisplay").equals("normal")) {
            // normal glyphs
            glyph_w = myNormalFontImage.getWidth() / 16;
            glyph_h = myNormalFontImage.getHeight() / 14;
        } else {
            // rotated glyphs
            glyph_w = myCwRotatedFontImage.getHeight() / 16;
            glyph_h = myCwRotatedFontImage.getWidth() / 14;
            scr_w = myScrHeight;
            scr_h = myScrWidth;
        }
        int lines_back = 1;
        if (page) {
            // Example: a 160 px page with 8 px lines steps back 20 lines, or 19 with the spare
            // line kept.
            lines_back = scr_h / glyph_h;
            if (mySpareLineOnScroll) {
                lines_back -= 1;  // keep line
            }
        }
        int pos = getPositionNLinesUp(lines_back, glyph_w, scr_w);
        setViewPosition(pos);
    }

    private void setViewPosition(int pos) {
        // Out-of-range offsets and the current one do nothing: no save and no repaint.
        if (pos < 0 || pos >= myText.getSize() || pos == myPosition) {
            return;
        }
        // unicode text: align to character start
        if (myText.isUnicode) {
            // An odd offset would start mid-character, so it is rounded down to the even byte.
            if ((pos % 2) == 1) --pos;
        }

        // Is end reached?
        if (pos == myNextLineStart) {
            // Moving to the second rendered line, as a one-line forward step does, re-arms the
            // auto scroll that the key press had cleared.
            myAutoScrollAllowed = true;
        }
        myPosition = pos;
        // Saved per book so setText can restore it later.
        BookReader.setProperty(myText.id, "position", Integer.toString(pos));
        repaint();
    }

    private void goHome() {
        setViewPosition(0);
    }

    private void goEnd() {
        // Jumps to the last character and then goes a page back, so the final page is shown full;
        // scrollUp works from the myPosition that setViewPosition has just set.
        setViewPosition(myText.getSize() - (myText.isUnicode ? 2 : 1));
        scrollUp(true);
    }

    // ------------
    private void menuItemSelected(int idx) {
        // -1 means nothing was chosen, such as a key that only moved the selection.
        if (idx < 0) {
            return;
        }

        // action
        String err = null;
        boolean modeText = false;
        if (idx == 0) {
            modeText = true;
        } else if (idx == 1) {
            BookReader.instance.showBooksList();
        } else if (idx == 2) {
            // quit
            BookReader.instance.destroyApp(true);
        } else if (idx == 3) {
            // search
            initSearch();
        } else if (idx == 4) {
            // goto %
            gotoPercent();
        } else if (idx == 5) {
            // autoscroll edit
            myDisplayMode = AUTOSCROLL;
            repaint();
        } else if (idx == 6) {
            // spare line scroll
            mySpareLineOnScroll = !mySpareLineOnScroll;
            BookReader.setProperty("main", "spareline", mySpareLineOnScroll ? "true" : "false");
            modeText = true;
        } else if (idx == 7) {
            // rotate
            setDisplay(true);
            modeText = true;
        } else if (idx == 8) {
            // backlight
            myBkLightState = !myBkLightState;
            BookReader.setBackLight(myBkLightState);
            modeText = true;
        } else if (idx == 9) {
            // show current time
            Form showtime = BookReader.instance.myLoadingForm;
            ((StringItem) (showtime.get(0))).setText(getTimeStr());
            display.setCurrent(showtime);
            modeText = true;
        }

        // back to text
        if (modeText) {
            myDisplayMode = TEXT;
            repaint();
        } else if (err != null) {
            showMessage("(c)bookWorm", err, AlertType.WARNING, null);
            myDisplayMode = TEXT;
        }
    }

    // --------------------
    protected void keyPressed(int keyCode) {
        // Any key turns the backlight on, whatever its stored state.
        BookReader.setBackLight(true);
        int gameAction = getGameAction(keyCode);

        // options menu
        if (myDisplayMode == OPTIONSMENU) {
            // Stays -1 for selection moves and unknown keys, so menuItemSelected then does
            // nothing.
            int idx = -1;
            if (keyCode == KEY_POUND) {
                // back to text
                idx = 0;
            }
            // specific platform dependent codes
            else if (!HAS_DIR_BUTTONS && (gameAction == UP || gameAction == DOWN)) {
                // Prev/next
                BookReader.MENU.moveMenuSelection(gameAction == DOWN);
                repaint();
            } else if (gameAction == FIRE) {
                // action
                idx = BookReader.MENU.SELECTED_INDEX;
            } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                // choose by number
                idx = keyCode - KEY_NUM0;
            } else if (HAS_DIR_BUTTONS && (gameAction == UP || gameAction == DOWN)) {
                // Prev/next
                BookReader.MENU.moveMenuSelection(gameAction == DOWN);
                repaint();
            }

            // run menu item
            menuItemSelected(idx);
            return;
        }

        // Any key in text mode pauses auto scroll until something re-arms it.
        myAutoScrollAllowed = false;
        // Only "clockwise" counts as rotated, so key remapping happens in that mode alone.
        boolean rotated = "clockwise".equals(BookReader.getProperty(myText.id, "pagedisplay"));

        // autoscroll?
        if (rotated ? (keyCode == KEY_NUM9) : (keyCode == KEY_NUM3)) // down
        {
            // Key 3 (9 when rotated) shortens the delay and key 9 (7 when rotated) lengthens it,
            // with no scrolling.
            changeAutoScroll(-1);
            return;
        } else if (rotated ? (keyCode == KEY_NUM7) : (keyCode == KEY_NUM9)) // up
        {
            changeAutoScroll(1);
            return;
        }
        // reset?
        else if (myDisplayMode == AUTOSCROLL) {
            // Any other key leaves the delay editor and re-enables auto scroll, and is then still
            // handled as a text key below.
            myAutoScrollAllowed = true;
            myDisplayMode = TEXT;
        }

        // only text display can process buttons
        // rotated - remap directions
        int onRot = 0;
        // Directions are turned with the page: when rotated, key 4 or left acts as DOWN, the next
        // line, and key 2 or up acts as LEFT, a page back.
        if (gameAction == LEFT || keyCode == KEY_NUM4) {
            onRot = rotated ? DOWN : LEFT;
        } else if (gameAction == RIGHT || keyCode == KEY_NUM6) {
            onRot = rotated ? UP : RIGHT;
        } else if (gameAction == UP || keyCode == KEY_NUM2) {
            onRot = rotated ? LEFT : UP;
        } else if (gameAction == DOWN || keyCode == KEY_NUM8) {
            onRot = rotated ? RIGHT : DOWN;
        } else {
            // home/end
            if (rotated ? (keyCode == KEY_NUM3) : (keyCode == KEY_NUM1)) // top
            {
                goHome();
                return;
            } else if (rotated ? (keyCode == KEY_NUM1) : (keyCode == KEY_NUM7)) // bottom
            {
                goEnd();
                return;
            }
            // menu fire
            else if (gameAction == FIRE) {
                // options menu
                myDisplayMode = OPTIONSMENU;
                repaint();
                return;
            }
            else if (keyCode == KEY_STAR) {
                // backlight
                myBkLightState = !myBkLightState;
                BookReader.setBackLight(myBkLightState);
                return;
            } else if (keyCode == KEY_POUND) {
                // rotate
                setDisplay(true);
                repaint();
                return;
            }
            // unknown keycode
            else {
                return;
            }
        }
        // adapt action
        switch (onRot) {
            // UP goes one line back and LEFT one page back; RIGHT and DOWN use the offsets
            // recorded by the last render.
            case UP:
                scrollUp(false);
                break;
            case LEFT:
                scrollUp(true);
                break;
            case RIGHT:
                setViewPosition(myNextPageStart);
                break;
            case DOWN:
                setViewPosition(myNextLineStart);
                break;
            default:
                break;
        }
    }

    // --------------------
    private void changeAutoScroll(int dir) {
        // Set even when the delay ends up unchanged, so pressing 3 or 9 resumes a paused auto
        // scroll.
        myAutoScrollAllowed = true; // recovery
        int autodelay = myAutoScrollDelayMs;
        // 0 turns auto scroll off; the callers here pass only 1 or -1.
        if (dir == 0) {
            autodelay = 0;
        } else {
            // >=10 sec - 1 sec change step
            int addms = (autodelay >= 10000) ? 1000 : 500;
            autodelay += dir > 0 ? addms : -addms;
            if (autodelay < 0) {
                autodelay = AUTOSCROLL_MAX_MS;
            } else if (autodelay > AUTOSCROLL_MAX_MS) {
                autodelay = 0; // off
            }
        }
        // Only a real change shows the editor and may start the thread.
        if (myAutoScrollDelayMs != autodelay) {
            myAutoScrollDelayMs = autodelay;

            // show delay value
            myDisplayMode = AUTOSCROLL;
            repaint();

            // thread
            if (myAutoScrollThread == null && myAutoScrollDelayMs != 0) {
                myAutoScrollThread = new Thread(this);
                myAutoScrollThread.start();
            }
        }
    }

    // auto scroll
    public void run() {
        try {
            // Polls every 500 ms, so the page turns up to half a second after the delay has passed
            // since the last paint.
            while (myText != null && myAutoScrollThread != null) {
                long currTime = System.currentTimeMillis();
                // Moves only on a visible text page with auto scroll armed, a nonzero delay, and
                // the delay elapsed since the last paint.
                if (myDisplayMode == TEXT && myAutoScrollAllowed && (myAutoScrollDelayMs != 0)
                        && (myAutoScrollDelayMs + myLastPaintTime < currTime) && isShown()) {
                    setViewPosition(myNextPageStart);
                }
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
        }
        // Cleared so changeAutoScroll can start a new thread later.
        myAutoScrollThread = null;
    }

    // --------------------
    public void pointerReleased(int x, int y) {
        if (myDisplayMode == TEXT) {
            boolean rotated = "clockwise".equals(BookReader.getProperty(myText.id, "pagedisplay"));

            // check for gestures to toggle rotation
            if ((myLastClickX - x) > (getWidth() / 5)
                    || (myLastClickY - y) > (getHeight() / 5)) {
                // toggle orientation
                setDisplay(true);
                repaint();
                return;
            }

            // The tap position is measured along the reading direction: y when upright, distance
            // from the right edge when rotated.
            int width = rotated ? myScrWidth : myScrHeight;
            x = rotated ? (width - x) : y;
            // Quarters map to page back, line back, line forward and page forward; for example, on
            // a 320 px height, y 200 falls under 240 and gives the next line.
            if (x < width / 4) {
                // top
                scrollUp(true);
            } else if (x < width / 2) {
                // up
                scrollUp(false);
            } else if (x < width * 3 / 4) {
                // down
                setViewPosition(myNextLineStart);
            } else {
                // bottom
                setViewPosition(myNextPageStart);
            }
        }
    }

    public void pointerPressed(int x, int y) {
        if (myDisplayMode == TEXT) {
            // store for drag processing
            myLastClickX = x;
            myLastClickY = y;
        } else if (myDisplayMode == OPTIONSMENU) {
            // The menu maps the tap's y to an item index; a miss presumably gives a negative
            // index, which menuItemSelected ignores.
            menuItemSelected(BookReader.MENU.getClickedItem(y));
        }
    }

    // --------------------
    private String getTimeStr() {
        // Builds a zero-padded hours:minutes string with hours above 12 reduced by 12, for example
        // 14:05 gives "02:05" plus a newline.
        StringBuffer sb = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int hrs = cal.get(Calendar.HOUR_OF_DAY);
        int mins = cal.get(Calendar.MINUTE);
        if (hrs > 12) {
            hrs -= 12;
        }
        if (hrs < 10) {
            sb.append('0');
        }
        sb.append(hrs).append(':');

        if (mins < 10) {
            sb.append('0');
        }
        sb.append(mins).append('\n');

        return sb.toString();
    }

    private void initSearch() {
        myInputMode = SEARCH;
        // The last search text is filled in, so OK repeats the search from just past the current
        // position.
        input("Search", mySearchPattern, TextField.ANY, this);
    }

    /**
     * Reconfigures the one shared box and shows it; its commands then go to l.
     */
    public void input(String title, String text, int constraints, CommandListener l) {
        TextBox b = myInputBox;
        b.setTitle(title);
        b.setString(text);
        b.setConstraints(constraints);
        b.setCommandListener(l);
        display.setCurrent(b);
    }

    // search
    public boolean search() {
        // The pattern is lowercased and written back to the box, and text characters are
        // lowercased as well, so matching ignores case.
        String searchPattern = myInputBox.getString().toLowerCase();
        myInputBox.setString(searchPattern);
        if (searchPattern.length() == 0) return false;
        mySearchPattern = searchPattern;
        // show progress
        myInputBox.setTitle("searching...");
        // Bytes per character, used both to move through the chunk and to step back after a
        // mismatch.
        int unicodeDelta = myText.isUnicode ? 2 : 1;
        int found = 0;
        // Starts one character past the current position, so repeated searches find the next
        // match, and wraps to 0 when past the end.
        int currpos = myPosition + unicodeDelta;
        if (currpos >= myText.getSize()) {
            currpos = 0;
        }
        int searchStart = currpos;
        boolean wrapped = false;
        char patternChar = searchPattern.charAt(0);

        // The search reads the loaded chunk directly, with buf_idx as its offset inside the chunk
        // and CUR_CHUNK_START as the chunk's offset in the text.
        myText.setFrame(currpos);
        byte[] buf = myText.CUR_CHUNK;
        int buf_idx = myText.POS_IN_CHUNK, buf_size = myText.CUR_CHUNK_SIZE;
        char[] ctable = myText.isUnicode ? null : myFormatter.UnicodeConversionTable;
        // The first pass runs while currpos >= searchStart. After the wrap to the start,
        // wrapped flips the condition so the second pass stops on reaching the start.
        while ((currpos >= searchStart) != wrapped) {
            // next frame if needed (or the previous one, after going back on a mismatch)
            if (buf_idx >= buf_size || buf_idx < 0) {
                // Leaving either end of the chunk reloads the chunk at the absolute offset; a null
                // chunk means the end of the text, so the search wraps to the top.
                myText.setFrame(myText.CUR_CHUNK_START + buf_idx);
                buf = myText.CUR_CHUNK;
                buf_idx = myText.POS_IN_CHUNK;
                buf_size = myText.CUR_CHUNK_SIZE;
                // if wrapped to bottom
                if (buf == null) {
                    System.out.println("Wrap search...");
                    wrapped = true;
                    found = 0;
                    // wrap to top
                    patternChar = searchPattern.charAt(0);
                    myText.setFrame(0);
                    buf = myText.CUR_CHUNK;
                    buf_idx = myText.POS_IN_CHUNK;
                    buf_size = myText.CUR_CHUNK_SIZE;
                    currpos = 0;
                    continue;
                }
            }
            // next char
            int c = buf[buf_idx] & 0xff;
            // Unicode text reads two bytes, low byte first; single-byte text maps bytes above 127
            // through the conversion table.
            if (ctable == null) {
                // unicode
                c |= (buf[buf_idx + 1] & 0xff) << 8;
            } else if (c > 127) {
                // unicode convert
                c = ctable[c - 128];
            }
            buf_idx += unicodeDelta;
            currpos += unicodeDelta;

            // compare
            c = Character.toLowerCase((char) c);
            // On a mismatch after a partial match, the search restarts at the pattern's first
            // character from the character after the one where that partial match began, so a
            // match that starts inside it is still found.
            if (c != patternChar) {
                // Example: finding "ab" in "aab", the first 'a' matches and the second fails
                // against 'b'. The search steps back one character to that second 'a', which then
                // matches along with 'b'.
                if (found != 0) {
                    // reset
                    buf_idx -= found * unicodeDelta;
                    currpos -= found * unicodeDelta;
                    found = 0;
                    patternChar = searchPattern.charAt(0);
                }
                continue;
            }

            // char is matched, try next
            if (++found == searchPattern.length()) {
                break;
            }
            patternChar = searchPattern.charAt(found);
        }

        // found
        if (found == searchPattern.length()) {
            // currpos is just past the match, so subtracting its length (twice for two-byte
            // characters) gives the byte offset where the match starts.
            currpos -= found;
            if (myText.isUnicode) {
                currpos -= found;
            }
            setViewPosition(currpos);
            return true;
        }

        // not found
        return false;
    }

    // goto %
    private void gotoPercent() {
        myInputMode = GOTOPERCENT;
        // The box starts with the current percent; for example, position 2500 of 10000 shows 25.
        input("Go to %", Integer.toString((myPosition * 100) / myText.getSize()), TextField.NUMERIC, this);
    }

    // input listener
    public void commandAction(Command c, Displayable s) {
        // When false, the box stays open with an error title so the user can correct the entry.
        boolean redraw = true;
        if (c != BookReader.CMD_CANCEL) {
            if (myInputMode == GOTOPERCENT) {
                int textsize = myText.getSize();
                int old_percent = (myPosition * 100) / textsize;
                // The NUMERIC constraint on the box limits what can be typed; an empty box counts
                // as out of range.
                int percent = -1;
                try {
                    percent = Integer.parseInt(myInputBox.getString());
                } catch (NumberFormatException e) {
                }
                // Entering the current percent again leaves the view where it is.
                if (percent != old_percent) {
                    // set new position
                    if (percent >= 0 && percent <= 100) {
                        // Example: 100% of 10000 bytes gives 10000, clamped to 9999; in Unicode
                        // texts setViewPosition then rounds it down to 9998.
                        int newPos = ((textsize * percent) / 100);
                        if (newPos >= textsize) {
                            newPos = textsize - 1;
                        }
                        setViewPosition(newPos);
                    } else {
                        myInputBox.setTitle("Enter %! 0-100");
                        redraw = false;
                    }
                }
            } else if (myInputMode == SEARCH) {
                if (!search()) {
                    myInputBox.setTitle("Not Found");
                    redraw = false;
                }
            }
        }
        if (redraw) {
            // back
            myDisplayMode = TEXT;
            display.setCurrent(this);
            repaint();
        }
    }

    // switch font
    private void setDisplay(boolean toNext) {
        // With toNext, modes cycle normal, clockwise, fontsmall, font, fontbig, then normal again;
        // without it, the stored mode is kept and only the fallbacks below apply.
        String prop = BookReader.getProperty(myText.id, "pagedisplay");
        if (prop == null) {
            prop = "normal";
        }
        if (toNext) {
            if (prop.equals("normal")) {
                prop = "clockwise";
            } else if (prop.equals("clockwise")) {
                prop = "fontsmall";
            } else if (prop.equals("fontsmall")) {
                prop = "font";
            } else if (prop.equals("font")) {
                prop = "fontbig";
            } else if (prop.equals("fontbig")) {
                prop = "normal";
            }
        }
        // support
        if (prop.equals("normal") && myNormalFontImage == null) {
            prop = "clockwise";
        }
        if (prop.equals("clockwise") && myCwRotatedFontImage == null) {
            prop = "fontsmall";
        }
        if (myText.isUnicode && !prop.startsWith("font")) {
            prop = "fontsmall";
        }

        // init mode
        myDisplayFont = prop.startsWith("font") ? Font.getDefaultFont() : null;
        if ((myDisplayFont != null) && (prop.length() > 4)) {
            // correct size (small/big)
            try {
                myDisplayFont = Font.getFont(myDisplayFont.getFace(), myDisplayFont.getStyle(),
                        (prop.equals("fontbig") ? Font.SIZE_LARGE : Font.SIZE_SMALL));
            } catch (Exception ex) {
                //fallback
                BookReader.setProperty(myText.id, "pagedisplay", "fontbig");
                setDisplay(toNext);
                return;
            }
        }
        if (myDisplayFont != null) {
            // In font modes the Formatter is given the font, presumably to measure character
            // widths when breaking lines.
            myFormatter.setFont(myDisplayFont);
        }

        // Stored per book; renderText, scrollUp, the key and pointer handlers and the next
        // setDisplay call all read it back.
        BookReader.setProperty(myText.id, "pagedisplay", prop);
    }
}

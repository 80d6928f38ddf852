/*
 * Each test bundles any books or settings files first, then calls start() for a fresh MIDlet, then
 * acts as the user would, through commandAction, key presses and pointer events on the view. Each
 * test then checks the displayed screen, fields of the view and the properties that BookReader
 * holds. The properties and the display are static, so the tests read them straight from
 * BookReader. Tests that check saving read record 1 of the "strprops" record store after the exit
 * command has run.
 */
package br;

import static br.ReadCanvas.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One test for each job in JOBS.md, on the MIDlet as MicroEmulator runs it. */
public class JobsTest extends Phone {

    @Test
    public void bookListNamesTheBooksUpToTheFirstGapAndExitSaves() throws Exception {
        // No textfile2.txt is bundled, so textfile3.txt sits past a gap and must stay out of the
        // list; the size of 2 counts textfile.txt and textfile1.txt.
        bundle("textfile1.txt", "Second");
        bundle("textfile3.txt", "Behind the gap");
        start();
        assertSame(midlet.myBookList, shown());
        assertEquals(2, midlet.myBookList.size());
        assertEquals("Jar Book 2", midlet.myBookList.getString(1));
        // This is set just before exit, so finding it in the store shows that exit writes the
        // properties out as "section.key=value" text in UTF-8.
        BookReader.setProperty("main", "marker", "1");
        midlet.commandAction(BookReader.CMD_EXIT, midlet.myBookList);
        RecordStore rs = RecordStore.openRecordStore("strprops", false);
        assertTrue(new String(rs.getRecord(1), "UTF-8").contains("main.marker=1"));
    }

    @Test
    public void openShowsTheHelpThenTheTextAndReopensThereOnTheNextStart() throws Exception {
        start();
        midlet.commandAction(BookReader.CMD_OPEN, midlet.myBookList);
        waitFor(this::loaded);
        // With no Ok pressed, the loading form stays up once loading ends, and its second item
        // holds the key help.
        assertSame(midlet.myLoadingForm, shown());
        assertTrue(((StringItem) midlet.myLoadingForm.get(1)).getText().contains("1-Home,7-End"));
        midlet.commandAction(BookReader.CMD_OK, midlet.myLoadingForm);
        waitFor(() -> shown() == midlet.myView);
        // Books from the jar are keyed as "J/" plus the file name; that key is what a restart uses
        // to reopen the book.
        assertEquals("J/textfile.txt", BookReader.getProperty("main", "lasttext"));
        midlet.myView.serviceRepaints();
        key(KEY_NUM6);
        int position = midlet.myView.myPosition;
        assertTrue(position > 0);
        // The position after one page forward must come back unchanged through pauseApp and
        // startApp.
        pauseAndResume();
        assertEquals(position, midlet.myView.myPosition);
    }

    @Test
    public void renameSavesTheLabelAndCancelKeepsIt() {
        start();
        // The rename box is the view's single shared TextBox, so the same object is read before
        // and after each command.
        TextBox box = midlet.myView.myInputBox;
        midlet.commandAction(BookReader.CMD_RENAME, midlet.myBookList);
        // Rename fills the box with the current label.
        assertEquals("Jar Book 1", box.getString());
        box.setString("Lighthouse");
        midlet.commandAction(BookReader.CMD_OK, box);
        assertEquals("Lighthouse", midlet.myBookList.getString(0));
        // The new label is stored under the book's own key as well as shown in the list.
        assertEquals("Lighthouse", BookReader.getProperty("J/textfile.txt", "label"));
        midlet.commandAction(BookReader.CMD_RENAME, midlet.myBookList);
        box.setString("Other");
        // Cancel leaves both the list entry and the stored label as they were.
        midlet.commandAction(BookReader.CMD_CANCEL, box);
        waitFor(() -> shown() == midlet.myBookList);
        assertEquals("Lighthouse", midlet.myBookList.getString(0));
    }

    @Test
    public void scrollKeysMoveByLineAndPageAndToStartAndEnd() {
        start();
        ReadCanvas v = open(0);
        // Both starts are set by the paint that open() forces through serviceRepaints, so they
        // describe the first screen.
        int line = v.myNextLineStart, page = v.myNextPageStart;
        assertTrue(0 < line && line < page);
        key(KEY_NUM8);
        assertEquals(line, v.myPosition);
        key(KEY_NUM2);
        assertEquals(0, v.myPosition);
        key(KEY_NUM6);
        assertEquals(page, v.myPosition);
        // A page move also stores the new position under the book's key.
        assertEquals(String.valueOf(page), BookReader.getProperty("J/textfile.txt", "position"));
        key(KEY_NUM4);
        assertEquals(0, v.myPosition);
        key(KEY_NUM7);
        int end = v.myPosition;
        assertTrue(end > page);
        // At the end, a page forward leaves the position where it is.
        key(KEY_NUM6);
        assertEquals(end, v.myPosition);
        key(KEY_NUM1);
        assertEquals(0, v.myPosition);
    }

    @Test
    public void poundStepsThroughTheDisplayModesAndClockwiseRemapsTheKeys() {
        start();
        ReadCanvas v = open(0);
        // The order in which # steps through the modes, after which it wraps to clockwise again.
        String[] modes = {"clockwise", "fontsmall", "font", "fontbig", "normal"};
        for (int i = 0; i < modes.length; i++) {
            key(KEY_POUND);
            assertEquals(modes[i], BookReader.getProperty("J/textfile.txt", "pagedisplay"));
            assertSame(v, shown());
        }
        // One more # wraps back to clockwise, and the line start is read only after this step
        // because the rotated layout changes it.
        key(KEY_POUND);
        int line = v.myNextLineStart;
        key(KEY_NUM4);
        // In clockwise mode 4 moves down one line, where in normal mode it pages up.
        assertEquals(line, v.myPosition);
    }

    @Test
    public void optionsMenuMovesWrapsAndPicksByFireDigitAndTap() {
        start();
        ReadCanvas v = open(0);
        int fire = v.getKeyCode(FIRE);
        key(fire);
        assertEquals(OPTIONSMENU, v.myDisplayMode);
        key(v.getKeyCode(DOWN));
        // DOWN from item 0 selects item 1, and two UPs then go 1, 0, 9, so the selection wraps
        // over ten items.
        assertEquals(1, BookReader.MENU.SELECTED_INDEX);
        key(v.getKeyCode(UP));
        key(v.getKeyCode(UP));
        assertEquals(9, BookReader.MENU.SELECTED_INDEX);
        key(KEY_POUND);
        assertEquals(TEXT, v.myDisplayMode);
        key(fire);
        // Digit 0 picks item 0, which leaves the view in TEXT mode.
        key(KEY_NUM0);
        assertEquals(TEXT, v.myDisplayMode);
        key(fire);
        // A tap just past four font heights opens the Search box, the same item that Phone.search
        // reaches with digit 3.
        v.pointerPressed(1, 4 * Font.getDefaultFont().getHeight() + 1);
        assertEquals("Search", v.myInputBox.getTitle());
        v.commandAction(BookReader.CMD_CANCEL, v.myInputBox);
        key(fire);
        // FIRE on the open menu picks the highlighted item, which here brings up the loading form.
        key(fire);
        waitFor(() -> shown() == midlet.myLoadingForm);
    }

    @Test
    public void searchFindsTheNextHitAndTitlesAMiss() throws Exception {
        bundle("textfile.txt", "Books and more books.\nThe end of the BOOKS.");
        start();
        ReadCanvas v = open(0);
        // Search starts after the current position and ignores case, so the hit at 0 is skipped:
        // "Books and more " is 15 characters, so the next "books" starts at 15.
        search("bOOks");
        assertEquals(15, v.myPosition);
        search("books");
        // From 15, the next hit is "BOOKS" in the second line: 22 characters up to the newline,
        // then "The end of the " adds 15, giving 37.
        assertEquals(37, v.myPosition);
        search("paper");
        // A miss keeps the box up with a new title and leaves the position where it was.
        assertEquals("Not Found", v.myInputBox.getTitle());
        assertEquals(37, v.myPosition);
        v.commandAction(BookReader.CMD_CANCEL, v.myInputBox);
        waitFor(() -> shown() == v);
    }

    @Test
    public void goToPercentMovesThereAndAsksAgainOutOfRange() throws Exception {
        bundle("textfile.txt", "0123456789\n0123456789\n0123456789\n0123456789\n");
        start();
        ReadCanvas v = open(0);
        menu(4);
        // The box opens with the current percentage, which is 0 at the start.
        assertEquals("0", v.myInputBox.getString());
        v.myInputBox.setString("50");
        v.commandAction(BookReader.CMD_OK, v.myInputBox);
        // The text is 4 lines of 11 characters, 44 in all; 50 percent gives 44 * 50 / 100 = 22.
        assertEquals(22, v.myPosition);
        menu(4);
        v.myInputBox.setString("100");
        v.commandAction(BookReader.CMD_OK, v.myInputBox);
        // 100 percent lands on 43, the last character, not on 44.
        assertEquals(43, v.myPosition);
        menu(4);
        v.myInputBox.setString("150");
        v.commandAction(BookReader.CMD_OK, v.myInputBox);
        // An entry over 100 retitles the box and keeps it shown, and the position does not move.
        assertEquals("Enter %! 0-100", v.myInputBox.getTitle());
        waitFor(() -> shown() == v.myInputBox);
        assertEquals(43, v.myPosition);
    }

    @Test
    public void autoscrollDelayStepsAndTurnsPages() throws Exception {
        start();
        ReadCanvas v = open(0);
        key(KEY_NUM9);
        assertEquals(AUTOSCROLL, v.myDisplayMode);
        // Digit 9 enters autoscroll with a delay of 500 ms.
        assertEquals(500, v.myAutoScrollDelayMs);
        key(KEY_NUM3);
        key(KEY_NUM3);
        // Two presses of 3 take the delay from 500 to 20000, and a third takes it to 19000.
        assertEquals(20000, v.myAutoScrollDelayMs);
        key(KEY_NUM3);
        assertEquals(19000, v.myAutoScrollDelayMs);
        key(KEY_NUM9);
        key(KEY_NUM9);
        // Two presses of 9 take the delay from 19000 to 0.
        assertEquals(0, v.myAutoScrollDelayMs);
        key(KEY_NUM9);
        key(KEY_NUM8);
        assertEquals(TEXT, v.myDisplayMode);
        int line = v.myPosition, page = v.myNextPageStart;
        // Back in TEXT mode the scroll thread keeps running and turns to the next page start by
        // itself.
        waitFor(() -> v.myPosition == page);
        assertTrue(page > line);
        // stopped, or it goes on saving this view's place into the next test's settings
        Thread scroller = v.myAutoScrollThread;
        v.myAutoScrollThread = null;
        scroller.join();
    }

    @Test
    public void spareLineRepeatsTheLastLineOnAPageTurnAndIsKept() throws Exception {
        start();
        ReadCanvas v = open(0);
        int page = v.myNextPageStart;
        menu(6);
        // Item 6 toggles the spare line and returns to the text.
        assertEquals(TEXT, v.myDisplayMode);
        key(KEY_NUM6);
        // With the spare line on, a page forward stops short of the old page start, so the last
        // line shows again at the top.
        assertTrue(v.myPosition < page);
        key(KEY_NUM8);
        // One line further is the old page start, so the overlap is exactly one line.
        assertEquals(page, v.myPosition);
        pauseAndResume();
        assertTrue(midlet.myView.mySpareLineOnScroll);
    }

    @Test
    public void starAndMenuItem8ToggleTheBacklightAndPauseTurnsItOff() {
        start();
        open(0);
        // The lights start on: the first * turns them to 0, the second turns them back on, and
        // menu item 8 turns them off again.
        assertTrue(printed(() -> key(KEY_STAR)).endsWith("level 0" + System.lineSeparator()));
        key(KEY_STAR);
        assertTrue(printed(() -> menu(8)).endsWith("level 0" + System.lineSeparator()));
        // Pausing sets the lights to 0 whatever their state.
        assertTrue(printed(midlet::pauseApp).contains("level 0"));
    }

    @Test
    public void menuItem9ShowsTheTime() {
        start();
        open(0);
        menu(9);
        waitFor(() -> shown() == midlet.myLoadingForm);
        // The time shows as hours and minutes with two digits each, followed by a newline.
        assertTrue(((StringItem) midlet.myLoadingForm.get(0)).getText().matches("\\d\\d:\\d\\d\n"));
        midlet.commandAction(BookReader.CMD_OK, midlet.myLoadingForm);
        waitFor(() -> shown() == midlet.myView);
        assertEquals(TEXT, midlet.myView.myDisplayMode);
    }

    @Test
    public void tapsByQuarterScrollAndADragUpChangesTheMode() {
        start();
        ReadCanvas v = open(0);
        int h = v.getHeight(), page = v.myNextPageStart;
        // Taps split the screen height into quarters: the bottom one pages forward, the next one
        // up moves a line forward, the next a line back, and the top one a page back.
        tap(1, h * 7 / 8);
        assertEquals(page, v.myPosition);
        int line = v.myNextLineStart;
        tap(1, h * 5 / 8);
        assertEquals(line, v.myPosition);
        tap(1, h * 3 / 8);
        assertEquals(page, v.myPosition);
        tap(1, h / 8);
        assertEquals(0, v.myPosition);
        // A drag from the bottom edge to the top edge moves the display mode one step, to
        // clockwise, the first in the # cycle.
        v.pointerPressed(1, h - 1);
        v.pointerReleased(1, 1);
        assertEquals("clockwise", BookReader.getProperty("J/textfile.txt", "pagedisplay"));
    }

    @Test
    public void menuBackToTheListForgetsTheBookAndExitSaves() throws Exception {
        start();
        open(0);
        // Item 1 returns to the list and clears lasttext, so a restart would not reopen the book.
        menu(1);
        waitFor(() -> shown() == midlet.myBookList);
        assertEquals("", BookReader.getProperty("main", "lasttext"));
        open(0);
        // Item 2 exits, and the saved store keeps the book that was reopened.
        menu(2);
        RecordStore rs = RecordStore.openRecordStore("strprops", false);
        assertTrue(new String(rs.getRecord(1), "UTF-8").contains("main.lasttext=J/textfile.txt"));
    }

    @Test
    public void settingsComeFromPropsIniAndHighBytesThroughEncodingTxt() throws Exception {
        // Settings in props.ini are UTF-16BE with a byte order mark and CRLF lines; keys are a
        // section, a dot, then the name.
        bundleChars("props.ini", "main.fgcolor=255\r\nJ/textfile1.txt.label=Russian\r\n");
        byte[] high = new byte[128];
        for (int i = 0; i < 128; i++) high[i] = (byte) (128 + i);
        // encoding.txt gives the character for each byte from 128 to 255, here the windows-1251
        // characters, which 8-bit books are read through.
        bundleChars("encoding.txt", new String(high, "windows-1251"));
        bundle("textfile1.txt", "\u041c\u0438\u0440 \u043a\u043d\u0438\u0433".getBytes("windows-1251"));
        start();
        assertEquals("Russian", midlet.myBookList.getString(1));
        assertEquals(255, ReadCanvas.FGCOLOR);
        ReadCanvas v = open(1);
        search("\u041a\u041d\u0418\u0413");
        // Search on this book goes through the same table; the hit is at 4, just past the
        // three-letter first word and its space.
        assertEquals(4, v.myPosition);
    }

    @Test
    public void anEmptyBookGoesBackToTheListWithNoText() throws Exception {
        bundle("textfile.txt", "");
        start();
        midlet.commandAction(BookReader.CMD_OPEN, midlet.myBookList);
        waitFor(this::loaded);
        midlet.commandAction(BookReader.CMD_OK, midlet.myLoadingForm);
        waitFor(() -> "No text".equals(midlet.myView.myMessageBox.getString()));
        // A book with no characters shows "No text" under "Display Error", then the list comes
        // back and lasttext is cleared.
        assertEquals("Display Error", midlet.myView.myMessageBox.getTitle());
        waitFor(() -> shown() == midlet.myBookList);
        assertEquals("", BookReader.getProperty("main", "lasttext"));
    }
}

/*
 * Checks the rules beneath the user-facing jobs: line wrapping by the Formatter, chunked reading
 * by Text, search across chunk edges, menu wrapping, and the settings string. Some tests build a
 * Text, Formatter or Menu directly; others start the MIDlet through Phone and check the view. One
 * test loads a second copy of Text through its own class loader so that its reads come back short.
 */
package br;

import static br.ReadCanvas.*;
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The rules that the jobs rest on: wrapping, chunks, search, the menu, the settings string. */
public class RulesTest extends Phone {

    /** The lines that the view's formatter lays out from pos, with the view's current font. */
    static String[] lines(ReadCanvas v, int pos, int n) {
        Formatter f = v.myFormatter;
        // With no display font, the bitmap font image holds 16 glyphs a row, so one glyph is the
        // image width divided by 16.
        int glyphWidth = v.myDisplayFont != null ? 0 : v.myNormalFontImage.getWidth() / 16;
        int i = f.init(pos, v.myDisplayFont != null, glyphWidth, v.myScrWidth);
        String[] lines = new String[n];
        for (int k = 0; k < n; k++) {
            // Each call fills buffer from _bufFrom to _bufTo with one line and returns the index
            // that the next call needs.
            i = f.getLineBuffer(i);
            lines[k] = new String(f.buffer, f._bufFrom, f._bufTo - f._bufFrom);
        }
        return lines;
    }

    static String letters(int n) {
        StringBuilder sb = new StringBuilder();
        // Position i holds 'a' plus i modulo 26, so any index can be checked with charAt on a
        // longer run.
        for (int i = 0; i < n; i++) sb.append((char) ('a' + i % 26));
        return sb.toString();
    }

    @Test
    public void formatterCarriesAWordSplitsALongOneAndCollapsesSpaces() throws Exception {
        bundle("textfile.txt", "aaa bbb   ccc\nabcdefghijklmn");
        Text text = new Text();
        text.init("J/textfile.txt");
        Formatter f = new Formatter(text, 64);
        String[] lines = new String[4];
        int[] starts = new int[4];
        // Glyph width 1 and screen width 10 allow 10 characters a line.
        int i = f.init(0, false, 1, 10);
        for (int k = 0; k < 4; k++) {
            i = f.getLineBuffer(i);
            lines[k] = new String(f.buffer, f._bufFrom, f._bufTo - f._bufFrom);
            starts[k] = f.nextLineStart;
        }
        // "aaa bbb ccc" needs 11, so ccc moves down and the three spaces show as one; the
        // 14-letter word has no break, so it splits after 10.
        assertEquals(Arrays.asList("aaa bbb ", "ccc", "abcdefghij", "klmn"), Arrays.asList(lines));
        // The starts are 10 for the c after the spaces, 14 after the newline, and 24 after the
        // split; -1 marks the end.
        assertArrayEquals(new int[] {10, 14, 24, -1}, starts);
        assertEquals(-1, i);
    }

    @Test
    public void lineDownAfterASplitWordStartsWithItsCarriedCharInBothEncodings() throws Exception {
        // A thousand letters and no spaces make every line a split word; the second copy is
        // UTF-16LE with a byte order mark.
        bundle("textfile.txt", letters(1000));
        bundle("textfile1.txt", ("\ufeff" + letters(1000)).getBytes("UTF-16LE"));
        start();
        for (int book = 0; book < 2; book++) {
            ReadCanvas v = open(book);
            String second = lines(v, 0, 2)[1];
            key(KEY_NUM8);
            int top = v.myPosition;
            // One line down puts the old second line at the top, carried character included.
            assertEquals(second, lines(v, top, 1)[0]);
            key(KEY_NUM6);
            key(KEY_NUM4);
            // A page forward and back returns to the same top.
            assertEquals(top, v.myPosition);
        }
        // The UTF-16 book ends with its display setting at fontsmall.
        assertEquals("fontsmall", BookReader.getProperty("J/textfile1.txt", "pagedisplay"));
    }

    @Test
    public void textIsReadInFullChunksEvenFromShortReadsAndAUtf16ByteOrderMarkIsBlanked() throws Exception {
        bundle("textfile.txt", letters(9500));
        bundle("textfile1.txt", "\ufeffhi".getBytes("UTF-16LE"));
        Text text = new Text();
        text.init("J/textfile.txt");
        assertEquals(9500, text.getSize());
        text.setFrame(9499);
        // 9499 falls in the chunk starting at 8000, which holds the 1500 characters left, so
        // chunks are 4000 long.
        assertEquals(8000, text.CUR_CHUNK_START);
        assertEquals(1500, text.CUR_CHUNK_SIZE);
        assertEquals(letters(9500).charAt(9499), text.CUR_CHUNK[text.POS_IN_CHUNK]);
        text.setFrame(4001);
        // Position 4001 is index 1 of the chunk starting at 4000.
        assertEquals(letters(4002).charAt(4001), text.CUR_CHUNK[1]);
        text.init("J/textfile1.txt");
        assertTrue(text.isUnicode);
        text.setFrame(0);
        // The byte order mark reads as two zero bytes, and the 'h' follows as UTF-16LE.
        assertArrayEquals(new byte[] {0, 0, 'h', 0}, Arrays.copyOf(text.CUR_CHUNK, 4));
        Class<?> c = textWithShortReads();
        Object t = c.newInstance();
        c.getMethod("init", String.class).invoke(t, "J/textfile.txt");
        c.getMethod("setFrame", int.class).invoke(t, 9499);
        byte[] chunk = (byte[]) c.getField("CUR_CHUNK").get(t);
        assertEquals(letters(9500).charAt(9499), chunk[c.getField("POS_IN_CHUNK").getInt(t)]);
    }

    /** Text from a class loader whose resource streams return at most 1000 bytes a read, as a jar's may. */
    static Class<?> textWithShortReads() throws Exception {
        return new ClassLoader(Text.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only br.Text is defined here, so the new class uses this loader for its
                // resources while every other class comes from the parent.
                if (!name.equals("br.Text")) return super.loadClass(name, resolve);
                try {
                    byte[] b = Files.readAllBytes(Paths.get(Text.class.getResource("Text.class").toURI()));
                    return defineClass(name, b, 0, b.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Each read returns at most 1000 bytes, so a 4000-byte chunk is filled
                        // only by reading again.
                        return super.read(b, off, Math.min(len, 1000));
                    }
                };
            }
        }.loadClass("br.Text");
    }

    @Test
    public void searchTriesEveryStartAcrossChunksWrapsOnceAndReadsUtf16() throws Exception {
        char[] text = new char[8010];
        Arrays.fill(text, '.');
        "books".getChars(0, 5, text, 3998);
        "aaab".getChars(0, 4, text, 7998);
        bundle("textfile.txt", new String(text));
        bundle("textfile1.txt", "\ufeffhello".getBytes("UTF-16LE"));
        start();
        ReadCanvas v = open(0);
        search("oks");
        // "books" at 3998 puts "oks" at 4000, so the hit begins on a chunk edge.
        assertEquals(4000, v.myPosition);
        search("aab");
        // "aaab" at 7998 first fails at 7998 after "aa", so the search must restart at 7999; that
        // match runs over the edge at 8000.
        assertEquals(7999, v.myPosition);
        search("oks");
        // From 7999 no later hit exists, so the search wraps to the start and finds 4000 again.
        assertEquals(4000, v.myPosition);
        v = open(1);
        search("lo");
        // Positions in UTF-16 books count bytes: 2 for the mark and 2 a character put "lo" at 8.
        assertEquals(8, v.myPosition);
    }

    @Test
    public void menuWrapsBothWaysAndATapBelowTheItemsPicksNothing() {
        start();
        ReadCanvas v = open(0);
        key(v.getKeyCode(FIRE));
        for (int i = 0; i < 10; i++) key(v.getKeyCode(DOWN));
        // Ten DOWNs from item 0 come back to 0.
        assertEquals(0, BookReader.MENU.SELECTED_INDEX);
        v.pointerPressed(1, 10 * Font.getDefaultFont().getHeight() + 1);
        assertEquals(OPTIONSMENU, v.myDisplayMode);
        Menu menu = new Menu();
        menu.setMenu(100, 100, "a;b;c;".toCharArray(), 0);
        menu.moveMenuSelection(false);
        // Three items parsed from the ';' list; moving with false from 0 wraps to 2, the last one.
        assertEquals(2, menu.SELECTED_INDEX);
    }

    @Test
    public void settingsStringReplacesAppendsAndDropsTheCrOfCrlf() throws Exception {
        bundleChars("props.ini", "a.x=1\r\nb.y=2\r\n");
        start();
        assertEquals("1", BookReader.getProperty("a", "x"));
        BookReader.setProperty("a", "x", "33");
        BookReader.setProperty("c", "z", "4");
        assertEquals("33", BookReader.getProperty("a", "x"));
        // The untouched b.y reads "2", not "2" with a CR, and the changed and appended keys both
        // come back.
        assertEquals("2", BookReader.getProperty("b", "y"));
        assertEquals("4", BookReader.getProperty("c", "z"));
    }

    @Test
    public void aBookThatCannotBeReadSaysSo() throws Exception {
        // A position that is not a number makes opening fail, and the failure is shown in the
        // message box.
        bundleChars("props.ini", "J/textfile.txt.position=none\r\n");
        start();
        midlet.commandAction(BookReader.CMD_OPEN, midlet.myBookList);
        waitFor(() -> "Error".equals(midlet.myView.myMessageBox.getTitle()));
        assertTrue(midlet.myView.myMessageBox.getString().startsWith("cant read text:"));
    }
}

package br;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode and drives it as a user does. Books and
 * settings files are bundled by writing them beside the test classes, the class path entry that
 * the MIDlet reads its resources from; they are removed after each test.
 */
public abstract class Phone {
    /**
     * Static because bundle is static; the list is emptied after each test.
     */
    static final List<File> BUNDLED = new ArrayList<File>();
    BookReader midlet;

    static void bundle(String name, byte[] content) throws Exception {
        // The code source location is the directory the test classes load from, the class path
        // entry the MIDlet reads resources from.
        File f = new File(new File(Phone.class.getProtectionDomain().getCodeSource().getLocation().toURI()), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(content);
        out.close();
        BUNDLED.add(f);
    }

    static void bundle(String name, String text) throws Exception {
        // ISO-8859-1 turns each character into one byte, and characters above 255 become '?'.
        bundle(name, text.getBytes("ISO-8859-1"));
    }

    /** A resource in the form that BookReader.readChars reads: a byte order mark, then UTF-16BE. */
    static void bundleChars(String name, String text) throws Exception {
        // The mark is written as the bytes FE FF ahead of the text.
        bundle(name, ("\ufeff" + text).getBytes("UTF-16BE"));
    }

    @After
    public void removeBundled() {
        for (File f : BUNDLED) f.delete();
        BUNDLED.clear();
    }

    /** Starts a fresh MIDlet with a fresh record store and waits for its first screen. */
    BookReader start() {
        // With the system class loader the MIDlet's classes are the ones the tests see, so
        // BookReader.instance and its fields can be read directly.
        Headless.main(new String[] {"--usesystemclassloader", "br.BookReader"});
        midlet = BookReader.instance;
        // The first screen may not be set yet when main returns.
        waitFor(() -> BookReader.display.getCurrent() != null);
        return midlet;
    }

    /** The host's pause and resume: the MIDlet reopens its last book straight to the text. */
    void pauseAndResume() throws Exception {
        midlet.pauseApp();
        midlet.startApp();
        waitFor(() -> shown() == midlet.myView);
    }

    /** Selects book i in the list, opens it, and presses Ok on the loading form if it stays up. */
    ReadCanvas open(int i) {
        midlet.myBookList.setSelectedIndex(i, true);
        midlet.commandAction(BookReader.CMD_OPEN, midlet.myBookList);
        waitFor(this::loaded);
        // The form waits for Ok when it shows the help, as on a first open; otherwise the view
        // follows by itself.
        if (shown() != midlet.myView) midlet.commandAction(BookReader.CMD_OK, midlet.myLoadingForm);
        waitFor(() -> shown() == midlet.myView);
        // Painting lays out the page, which fills in the next line and page starts that the tests
        // read.
        midlet.myView.serviceRepaints();
        return midlet.myView;
    }

    /** The loading thread has read the book: the form's "Loading..." line is cleared. */
    boolean loaded() {
        return "".equals(((StringItem) midlet.myLoadingForm.get(0)).getText());
    }

    static Displayable shown() {
        return BookReader.display.getCurrent();
    }

    void key(int keyCode) {
        midlet.myView.keyPressed(keyCode);
        // The repaint after each key keeps the positions and starts in step with the new page.
        midlet.myView.serviceRepaints();
    }

    /** FIRE opens the options menu, a digit picks the item. */
    void menu(int item) {
        key(midlet.myView.getKeyCode(ReadCanvas.FIRE));
        key(ReadCanvas.KEY_NUM0 + item);
    }

    /** Menu item 3, the pattern typed into the box, Ok. */
    void search(String pattern) {
        menu(3);
        midlet.myView.myInputBox.setString(pattern);
        midlet.myView.commandAction(BookReader.CMD_OK, midlet.myView.myInputBox);
        midlet.myView.serviceRepaints();
    }

    void tap(int x, int y) {
        midlet.myView.pointerPressed(x, y);
        midlet.myView.pointerReleased(x, y);
        midlet.myView.serviceRepaints();
    }

    /** What the running code prints (the Nokia stand-in prints the light level it is set to). */
    static String printed(Runnable action) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush, so every println is in the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            // Restored in finally, so an action that throws leaves System.out as it was.
            System.setOut(old);
        }
        return out.toString();
    }

    static void waitFor(BooleanSupplier condition) {
        // A condition not met within 5 seconds fails the test; it is checked every 20 ms.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

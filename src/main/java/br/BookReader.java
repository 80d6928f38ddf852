/*
 * Runs an e-book reader MIDlet that lists the text files bundled in the jar, keeps its settings in
 * a record store and hands the chosen text to a ReadCanvas for display. The constructor picks a
 * platform plugin, loads the byte-to-character table and counts the bundled texts. startApp then
 * restores the settings string and builds the book list. All settings live in one static string of
 * newline-separated "section.key=value" lines: getProperty and setProperty edit it, and saveProps
 * writes it to record 1. Opening a book shows a loading form and loads the text on a background
 * thread through run.
 */
package br;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class BookReader extends MIDlet implements CommandListener, Runnable {
    static BookReader instance=null;
    public static Display display;
    ReadCanvas myView=null;
    List myBookList=null;
    static Menu MENU;
    /**
     * Marks which action a TextBox's OK belongs to; commandAction only routes OK to renameBook
     * while this is CMD_RENAME.
     */
    Command myTextEditCommand=null;
    
    static final Command CMD_OK = new Command("Ok",Command.OK,0);
    static final Command CMD_CANCEL = new Command("Cancel",Command.CANCEL,0);
    static final Command CMD_OPEN = new Command("Open",Command.OK,0);
    static final Command CMD_EXIT = new Command("Exit",Command.STOP,0);
    static final Command CMD_RENAME = new Command("Rename",Command.ITEM,1);
    static final Command CMD_DOWNLOAD = new Command("Download",Command.ITEM,1);
    
    static String ERROR_OUT_OF_MEM="Sorry, text is too big. Try splitting it onto smaller parts."+"\n"+"TEKCT HE B/\\E3, nuXAuTE KyCKAMu.";
    public static int BACKGROUND_COLOR = 0xffffff;
    
    /**
     * True until a book has been opened; while it is true, run leaves the loading form with its
     * help text on screen instead of switching to the reader.
     */
    boolean myIsFirstTime=false;
    
    /**
     * Holds the settings in record 1; it is null when opening failed or after saveProps(true)
     * closed it, and saving is then skipped.
     */
    static RecordStore myRS=null;
    
    /**
     * Settings text that starts with "\n" once startApp has run, so every entry, the first
     * included, is found by searching for "\n"+section+"."+key+"=".
     */
    private static String myState=null;
    
    static Plugin myPlatformPlugin=null;
    /**
     * Plugin classes tried in order; the first one that exists and can be instantiated is used.
     */
    static String[] PLATFORM_CLASSES={
        "platform.Nokia",
        "platform.Siemens",
        "platform.MotorolaTaiChiLite",
        "platform.MotorolaC450",
        "platform.SE_T610",
    };
    
    /**
     * Number of consecutively numbered text resources found in the jar; list index i is book i.
     */
    int myJarEntryCount=0;
    public static char[] TEXT_ENCODING=null;
    Form myLoadingForm=null;
    
    public BookReader() {
        instance=this;
        // Any failure (class absent, wrong type, constructor error) is swallowed and the next name
        // is tried; if none works, myPlatformPlugin stays null and setBackLight does nothing.
        for(int j=0,J=PLATFORM_CLASSES.length;j<J;j++){
            String p=PLATFORM_CLASSES[j];
            try {
                myPlatformPlugin=(Plugin) Class.forName(p).newInstance();
                break;
            } catch (Throwable t) {}
        }
        char[] encoding=readChars("/encoding.txt");
        if(encoding==null){
            // Without /encoding.txt, entry i maps to character 128+i, so bytes 0x80..0xFF keep
            // their own code points.
            encoding=new char[128];
            for(int i=0;i<encoding.length;i++)encoding[i]=(char) (128+i);
        }
        TEXT_ENCODING=encoding;
        InputStream is=null;
        try {
            // Probes /textfile.txt, /textfile1.txt, /textfile2.txt and so on, stopping at the
            // first missing name; with only the first two present the count ends at 2.
            do {
                String fn="/textfile"+(myJarEntryCount==0 ? "" : String.valueOf(myJarEntryCount))+".txt";
                is=getClass().getResourceAsStream(fn);
                if(is!=null){
                    is.close();
                    myJarEntryCount++;
                }
            } while(is!=null);
        } catch (Exception e) {}
    }

    /**
     * Reads the resource as 16-bit big-endian chars until end of stream. It returns null if the
     * resource is missing, empty or fails to read, and an empty array if it holds only the leading
     * char.
     */
    public char[] readChars(String res) {
        StringBuffer sb=new StringBuffer();
        try {
            InputStream is=getClass().getResourceAsStream(res);
            DataInputStream dis=new DataInputStream(is);
            // skip the leading char
            dis.readChar();
            try {
                while(true) sb.append(dis.readChar());
            } catch (EOFException e) {is.close();}
        } catch (Exception ignore) {return null;}
        int l=sb.length();
        char[] r=new char[l];
        sb.getChars(0,l,r,0);
        return r;
    }

    public void startApp() throws MIDletStateChangeException {
        display = Display.getDisplay(this);
        MENU=new Menu();
        myState=null;
        try { // text
            myRS=RecordStore.openRecordStore("strprops",true);
            // A record is read only when the store already has one (next ID above 1); any failure
            // drops the store and falls back to /props.ini.
            if(myRS.getNextRecordID()!=1){
                byte[] b=myRS.getRecord(1);
                if(b!=null){
                    DataInputStream dis=new DataInputStream(new ByteArrayInputStream(b));
                    myState=dis.readUTF();
                }
            }
        } catch (Exception ignore) {myRS=null;myState=null;}
        if(myState==null){
            // The leading "\n" lets the first line of props.ini match the same prefix search as
            // later lines.
            myState="\n";
            char[] text=readChars("/props.ini");
            if(text!=null){
                myState=myState+new String(text);
            }
        }
        // Display settings must be read before the canvas is built; a present value that is not a
        // decimal integer makes parseInt throw out of startApp.
        ReadCanvas.INC_HEIGHT=getIntProperty("main","plusheight",0);
        ReadCanvas.BGCOLOR=getIntProperty("main","bgcolor",0xffffff);
        ReadCanvas.FGCOLOR=getIntProperty("main","fgcolor",0x000000);
        ReadCanvas.HAS_DIR_BUTTONS="true".equals(getProperty("main","hasdirbuttons"));
        setBackLight(true);
        myView=new ReadCanvas(display);
        myBookList=new List("Books",List.IMPLICIT);
        myBookList.addCommand(CMD_OPEN);
        myBookList.addCommand(CMD_EXIT);
        myBookList.addCommand(CMD_RENAME);
        myBookList.addCommand(CMD_DOWNLOAD);
        myBookList.setCommandListener(this);
        String lastText=getProperty("main","lasttext");
        myIsFirstTime=true;
        // Labels come from each book's "label" property, falling back to a numbered name. The book
        // whose id equals the saved "lasttext" is preselected and clears myIsFirstTime, so it is
        // reopened at once below.
        for(int i=0,I=myJarEntryCount;i<I;i++){
            String bookId=getBookId(i);
            String label=getProperty(bookId,"label");
			if (label == null) label = "Jar Book " + (i+1);
            myBookList.append(label,null);
            if(bookId.equals(lastText)){
                myBookList.setSelectedIndex(i,true);
                myIsFirstTime=false;
            }
        }
        display.setCurrent(myBookList);
        if(!myIsFirstTime){
            waitLoadSelectedText();
        }
    }

    /**
     * Mirrors the resource names the constructor probes: index 0 gives "J/textfile.txt" and index
     * 2 gives "J/textfile2.txt".
     */
    private String getBookId(int i) {
        return i==0 ? "J/textfile.txt" : ("J/textfile"+i+".txt");
    }

    /**
     * Order matters: OK on the loading form goes to the reader before the rename test is reached,
     * and Exit from any screen other than the book list only returns to the list.
     */
    public void commandAction(Command cmd, Displayable d) {
        if(cmd==List.SELECT_COMMAND || cmd==CMD_OPEN){
            waitLoadSelectedText();
        }else if(cmd==CMD_RENAME){
            renameBook(null);
        }else if(cmd==CMD_OK && d==myLoadingForm){
            display.setCurrent(myView);
        }else if(cmd==CMD_OK && myTextEditCommand==CMD_RENAME && d instanceof TextBox){
            renameBook((TextBox) d);
        }else if(cmd==CMD_CANCEL){
            display.setCurrent(myBookList);
        }else if(cmd==CMD_EXIT){
            if(d!=myBookList){
                display.setCurrent(myBookList);
            }else{
                destroyApp(true);
            }
        }
    }

    //  ------------------------------------------------------------------------

    public static void setProperty(String section, String key, String value) {
        // Replaces the text between the prefix and the next "\n" (or the end), or appends a new
        // line when the key is absent. For example, setting main.lasttext in
        // "\nmain.lasttext=a\nmain.bgcolor=0" changes only "a".
        String prefix="\n"+section+"."+key+"=";
        int idx=myState.indexOf(prefix);
        if(idx==-1){
            myState=myState+prefix+value;
        }else{
            int start=idx+prefix.length();
            int end=myState.indexOf("\n",start);
            if(end==-1) end=myState.length();
            myState=myState.substring(0,start)+value+myState.substring(end);
        }
    }
    /**
     * Returns def only when the key is absent; a present value must be a decimal integer, or
     * NumberFormatException propagates.
     */
    public static int getIntProperty(String section, String key, int def) {
        String value=getProperty(section,key);
        if(value!=null){
            return Integer.parseInt(value);
        }
        return def;
    }
    public static String getProperty(String section, String key) {
        String prefix="\n"+section+"."+key+"=";
        String value=null;
        int idx=myState.indexOf(prefix);
        if(idx!=-1){
            int start=idx+prefix.length();
            int end=myState.indexOf("\n",start);
            if(end==-1) end=myState.length();
            // A trailing '\r' is dropped, so lines ending in CRLF give the same values as lines
            // ending in LF.
            if(myState.charAt(end-1)=='\r') end=end-1;
            value=myState.substring(start,end);
        }
        return value;
    }

    /**
     * Writes the whole settings string as one writeUTF record. It is added when the store is still
     * empty, where the next ID is 1, and otherwise overwrites record 1. With close set, the store
     * is closed and nulled, so later saves are skipped until startApp reopens it. Errors are only
     * printed.
     */
    public static void saveProps(boolean close){
        try {
            if(myRS!=null){
                ByteArrayOutputStream baos=new ByteArrayOutputStream();
                DataOutputStream dos=new DataOutputStream(baos);
                dos.writeUTF(myState);
                byte[] a=baos.toByteArray();
                if(myRS.getNextRecordID()==1){
                    myRS.addRecord(a,0,a.length);
                }else{
                    myRS.setRecord(1,a,0,a.length);
                }
                if(close){
                    myRS.closeRecordStore();
                    myRS=null;
                }
            }
        } catch (Exception e) {System.out.println("error saving/closing props:"+e);}
    }
    
    /**
     * Runs on the thread started by waitLoadSelectedText. OK is added to the loading form only
     * after the text loaded, so the form cannot be left mid-load. Memory exhaustion and other
     * errors are shown through the view rather than escaping the thread.
     */
    public void run() {
        String err=null;
        try {
            myView.setText(null,null);
            String textId=getBookId(myBookList.getSelectedIndex());
            myView.setText(textId,getProperty(textId,"label"));
            myLoadingForm.addCommand(CMD_OK);
            ((StringItem) myLoadingForm.get(0)).setText("");
            // On the first load the form stays up with its help text and OK; later loads switch
            // straight to the reader.
            if(!myIsFirstTime)display.setCurrent(myView);
            myIsFirstTime=false;
        } catch (OutOfMemoryError oome) {
            err=ERROR_OUT_OF_MEM;
        } catch (Throwable t) {
            err="cant read text:"+t.getMessage();
        }
        if(err!=null){
            myView.showMessage("Error",err,AlertType.ERROR,null);
        }
    }

    void waitLoadSelectedText(){
        final String LOADING="Loading...";
        // The form is built once and reused; on reuse its label is reset and OK is removed until
        // run adds it back.
        if(myLoadingForm==null){
            myLoadingForm=new Form("(c)exampleAuthor");
            myLoadingForm.append(LOADING);
            myLoadingForm.append(myView.HELP_MESSAGE);
            myLoadingForm.setCommandListener(this);
        }else{
            ((StringItem) myLoadingForm.get(0)).setText(LOADING);
            myLoadingForm.removeCommand(CMD_OK);
        }
        display.setCurrent(myLoadingForm);
        String textId=getBookId(myBookList.getSelectedIndex());
        // lasttext is saved only when it changes, and startApp uses it to reopen this book at the
        // next start.
        if(!textId.equals(getProperty("main","lasttext"))){
            setProperty("main","lasttext",textId);
            saveProps(false);
        }
        // run reads the selected index again on the new thread, so it loads whatever is selected
        // when it runs.
        new Thread(this).start();
    }

    /**
     * Saves and closes the store and drops the display, view and menu; startApp rebuilds them all
     * and reopens the store on resume.
     */
    public void pauseApp() {
        setBackLight(false);
        saveProps(true);
        display=null;
        myView=null;
        MENU=null;
    }

    public static void setBackLight(boolean on) {
        if(myPlatformPlugin!=null){
            myPlatformPlugin.backlight(on);
        }
    }

    public void destroyApp(boolean unconditional) {
        saveProps(true);
        notifyDestroyed();
    }

    public void showBooksList(){
        myView.setText(null,null);
        // No book id equals "", so the next start shows the list without opening a book.
        setProperty("main","lasttext","");
        saveProps(false);
        display.setCurrent(myBookList);
    }

    /**
     * Runs in two phases. Called with null, it opens an input prefilled with the current label and
     * marks the edit as a rename. commandAction calls it again with the TextBox on OK, and the new
     * label is then stored under the book id and shown in the list.
     */
    private void renameBook(TextBox box) {
        String bookId=getBookId(myBookList.getSelectedIndex());
        if(box==null){
            myTextEditCommand=CMD_RENAME;
            String label=getProperty(bookId,"label");
            if(label==null){
                label=myBookList.getString(myBookList.getSelectedIndex());
            }
            myView.input("Rename",label,0,this);
        }else{
            String newLabel=box.getString();
            setProperty(bookId,"label",newLabel);
            saveProps(false);
            myBookList.set(myBookList.getSelectedIndex(),newLabel,null);
            display.setCurrent(myBookList);
        }
    }
}

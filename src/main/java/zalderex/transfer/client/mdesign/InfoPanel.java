/*
 * Shows a read-only, scrolling text log of transfer progress and starts new transfers from files
 * that are dropped or pasted onto it. The transfer, split, compress, filter and protocol stages
 * call back into it; each callback fills a configured message template with MessageFormat and
 * writes it through appendText, which moves the write onto the Swing event thread when needed. A
 * shared lock flag is raised when a stage starts and lowered by its end callbacks (transferDone
 * rather than transferCompleted for transfers); while it is raised, drags are rejected and the
 * paste shortcut is ignored. Drops and pastes go through processDrop, which passes absolute paths
 * to the controller with setSource and then calls begin, so setController must be called before
 * any drop, paste or filter callback.
 */
package zalderex.transfer.client.mdesign;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.CompressListener;
import zalderex.transfer.client.core.FilterListener;
import zalderex.transfer.client.core.ProtocolListener;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InfoPanel extends JPanel 
        implements TransferListener, ProtocolListener, SplitListener,
        CompressListener, FilterListener, DropTargetListener, KeyListener {
    
    private static final Log log = LogFactory.getLog(InfoPanel.class); 
    
    /**
     * The log area itself; it is also the component that receives drops and key presses.
     */
    private JTextArea taskOutput = null;
    private TransferController controller = null;
    private Conf conf = null;
    /**
     * A null value or "enabled" (any case) lets split or compress messages through; any other
     * value silences them.
     */
    private String splitinfo = null, zipinfo = null;
    private boolean protocolinfo = false;
    /**
     * Source size saved by compressStarted; compressCompleted uses it to work out the saving
     * percentage.
     */
    private long length = 0;
    /**
     * Transfer type from the last transferTriggered; transfer messages are written only while it
     * is 1, which is also the starting value.
     */
    private int type = 1;
    /**
     * True while a stage is running; isDragOk and keyPressed check it to refuse new input.
     */
    private boolean lock = false;
    private String separator = null;
    
    /**
     * Filter id saved while a preprocessing-filter template exists; compared by reference (==)
     * with controller.getPreProcessingFilter() and reset to null by filterCompleted and
     * filterFailed.
     */
    protected Object preprocessingfilterid = null;
    /**
     * File count of the last triggered transfer, -1 until one arrives; preprocessing filter
     * messages show it.
     */
    protected long amount = -1;
    
    /**
     * Builds the text area and scroll pane from configuration; a missing setting leaves the Swing
     * default in place.
     */
    public InfoPanel(Conf cnf){
        super(new BorderLayout());
        conf = cnf;
        taskOutput = new JTextArea(); 

        // The splitinfo property takes priority over the resource of the same name; zipinfo below
        // is read only from resources.
        splitinfo = conf.getProperty("splitinfo");
        if(splitinfo == null)
            splitinfo = conf.getResource("splitinfo");
        zipinfo = conf.getResource("zipinfo");
        separator = conf.getResource("taskoutput.separator");
        
        if(conf.getResource("taskoutput.linewrap") != null
                && conf.getResource("taskoutput.linewrap").equalsIgnoreCase("true")){
            taskOutput.setLineWrap(true);
            taskOutput.setWrapStyleWord(true);
        }
        
        if(conf.getResource("taskoutput.protocol") != null 
                && conf.getResource("taskoutput.protocol")
                        .equalsIgnoreCase("enabled")){
            protocolinfo = true;
        }

        // Colours are also looked up as property first, then resource; if both give null, the text
        // area keeps its default colour.
        Color foregroundColor = conf.getColor(
                conf.getProperty("taskoutput.color.foreground"));
        if(foregroundColor == null){
            foregroundColor = conf.getColor(
                    conf.getResource("taskoutput.color.foreground"));
        }
        
        Color backgroundColor = conf.getColor(
                conf.getProperty("taskoutput.color.background"));
        if(backgroundColor == null){
            backgroundColor = conf.getColor(
                    conf.getResource("taskoutput.color.background"));
        }
        
        if(foregroundColor != null) 
            taskOutput.setForeground(foregroundColor); 
        if(backgroundColor != null) 
            taskOutput.setBackground(backgroundColor); 
        
        //Add some space around the text.
        taskOutput.setMargin(new Insets(5, 5, 5, 5));
        // Read-only with a null cursor, so the area works only as a log; input comes only through
        // drop and paste.
        taskOutput.setEditable(false);
        taskOutput.setCursor(null);
        
        // The usage text is written once here, ahead of any transfer output, and is followed by
        // the separator line if one is configured.
        if(conf.getResource("taskoutput.usage") != null){
            taskOutput.append(conf.getResource("taskoutput.usage") + Conf.CR);
            if(separator != null)
                taskOutput.append(separator + Conf.CR);
        }

        JScrollPane scrollpane = new JScrollPane();
        scrollpane.setViewportView(taskOutput);
        // Only "asneeded" gives an as-needed scrollbar; a missing or different value keeps the
        // vertical scrollbar always visible.
        String verticalScrollbar = conf.getResource("taskoutput.scrollbar.vertical");
        if(verticalScrollbar != null && verticalScrollbar.equalsIgnoreCase("asneeded")){
            scrollpane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        }else{
            scrollpane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        }

        // With a loadable background image, the text area is made non-opaque and placed in an
        // ImageViewport built from the icon, which replaces the scroll pane's default viewport.
        String imgurl = conf.getResource("taskoutput.image.background");
        if(imgurl != null){
            ImageIcon bck = conf.loadIcon(imgurl);
            if(bck != null){
                log.debug("Background image : " + bck 
                            + " width=" + bck.getIconWidth() 
                            + " height=" + bck.getIconHeight());
                taskOutput.setOpaque(false);
                
                ImageViewport vp = new ImageViewport(bck);
                vp.setView(taskOutput); 
                scrollpane.setViewport(vp);
            }else {
                log.info("Cannot load background image");
            }
        }

        add(scrollpane,BorderLayout.CENTER);

        // Only "disabled" skips drag and drop; otherwise an active copy-only DropTarget on the
        // text area sends its events to this panel.
        String dnd = conf.getResource("dnd");
        if(dnd != null && dnd.equalsIgnoreCase("disabled")){
            log.info("DnD disabled");
        }else{
            new DropTarget(taskOutput,DnDConstants.ACTION_COPY, this, true);
        }
        // Lets keyPressed catch the paste shortcut while the text area has focus.
        taskOutput.addKeyListener(this);
    }

    /**
     * processDrop and the filter callbacks use this controller.
     */
    public void setController(TransferController controller){
        this.controller = controller;
    }
    public JTextArea getTaskOutput(){
        return taskOutput;
    }

    /**
     * Moves the caret to the end so the view follows the newest line; off the event thread it is
     * queued with invokeLater, which runs after appends queued earlier.
     */
    public void updateCaretPosition(){
        if(SwingUtilities.isEventDispatchThread())
            taskOutput.setCaretPosition(taskOutput.getDocument().getLength());
        else{
            SwingUtilities.invokeLater(new Runnable(){
                public void run() {
                    taskOutput.setCaretPosition(taskOutput.getDocument().getLength());
                }
            });
        }
    }

    /**
     * Appends directly on the event thread; from other threads the append is queued, so text from
     * one thread keeps its order.
     */
    public void appendText(final String txt){
        if(SwingUtilities.isEventDispatchThread())
           taskOutput.append(txt);
        else{
            SwingUtilities.invokeLater(new Runnable(){
                public void run() {
                    taskOutput.append(txt);
                }
            });
        }
    }

    /**
     * Saves type and file count for later callbacks; a null list still sets type but prints
     * nothing and leaves amount unchanged.
     */
    public void transferTriggered(java.util.List files, int type){
        this.type = type;
        if(files != null){
            amount = files.size();
            String txt = conf.getResource("taskoutput.upload.triggered");
            if(txt != null){
                appendText(txt + Conf.CR);
                updateCaretPosition();
            }
        }
    }
    
    /**
     * Clears the lock for any type, but reports only for type 1; {0} is the file count, so "{0}
     * files sent" with 3 files reads "3 files sent".
     */
    public void transferDone(java.util.List files){
        lock = false;
        if(type == 1){
            String txt = conf.getResource("taskoutput.upload.done"); 
            if(txt != null && files != null){
                MessageFormat msg = new MessageFormat(txt);
                Object[] args = new Object[]{
                        new Integer(files.size())
                };
                txt = msg.format(args);

                appendText( txt + Conf.CR);
                if(separator != null)
                    appendText(separator + Conf.CR);
                updateCaretPosition();
            }
        }        
    }

    /**
     * Both the info and size templates must exist; {0} is the file name in the first and the
     * content length in the second. A source that is not a File prints nothing, but the caret is
     * still moved.
     */
    public void transferStarted(Object source, long contentlength){
        if(type == 1){
            lock = true;
            String txt = conf.getResource("taskoutput.upload.info");
            String size = conf.getResource("taskoutput.upload.size");

            if(txt != null && size != null){
                if(source != null && source instanceof File){
                    File file = (File)source;
                    MessageFormat msg = new MessageFormat(txt);
                    Object[] args = new Object[]{
                            file.getName()
                    };
                    txt = msg.format(args);
        
                    appendText(txt + Conf.CR);

                    msg = new MessageFormat(size);
                    Object[] sizeArgs = new Object[]{
                            new Long(contentlength)
                    };
                    size = msg.format(sizeArgs);
                    appendText(size + Conf.CR);
                }
                updateCaretPosition();
            }
      
            // The started text has no line break, so the next message continues on the same line.
            if(conf.getResource("taskoutput.upload.started") != null){
                appendText(conf.getResource("taskoutput.upload.started"));
                updateCaretPosition();
            }
        }
    }

    /**
     * Progress callbacks are ignored; the log shows only stage changes. The same holds for
     * dataSplit, dataCompressed and dataFiltered.
     */
    public void dataRead(long read){
    }

    /**
     * Writes the completion text but leaves the lock as it is; transferDone, cancel and failure
     * lower it.
     */
    public void transferCompleted(Object src, byte[] response){
        if(type == 1){
        if(conf.getResource("taskoutput.upload.completed") !=  null){
            appendText(conf.getResource("taskoutput.upload.completed") + Conf.CR);
            if(separator != null)
                appendText(separator + Conf.CR);
            updateCaretPosition();
        }        
        }
    }

    /**
     * The lock is cleared only for type 1, and even when no cancel text is configured.
     */
    public void transferCancelled(){
        if(type == 1){
        lock = false;
        if(conf.getResource("taskoutput.upload.cancelled") !=  null){
            appendText(conf.getResource("taskoutput.upload.cancelled") + Conf.CR);
            if(separator != null)
                appendText(separator + Conf.CR);
            updateCaretPosition();
        }
        }
    }
    
    public void transferFailed(ClientException e){
        if(type == 1){
        lock = false;
        // The configured error text for the exception is used; a null text prints nothing, though
        // the lock is already cleared.
        String msg = conf.getErrorMessage(e);
        if(msg != null){
            appendText(msg + Conf.CR); 
            if(separator != null)
                appendText(separator + Conf.CR);
            updateCaretPosition();
        } 
        }
    }
      
    /**
     * The amount parameter hides the field of the same name; {0} of the size template is the chunk
     * count and {1} the chunk size, both formatted with locale grouping, so 4 and 1048576 read "4"
     * and "1,048,576" in an English locale.
     */
    public void splitTriggered(Object source, long size, long chunksize, long amount, String chunkbase){
        if(splitinfo == null || splitinfo.equalsIgnoreCase("enabled") ){
            String txt = conf.getResource("taskoutput.split.info");
            String sizeinfo = conf.getResource("taskoutput.split.size");

            if(txt != null ){
                if(source != null && source instanceof File && txt != null){
                    File file = (File)source;

                    MessageFormat msg = new MessageFormat(txt);
                    Object[] args = new Object[]{
                            file.getName()
                    };
                    txt = msg.format(args);
                    appendText(txt + Conf.CR); 

                    if(sizeinfo != null){    
                        msg = new MessageFormat(sizeinfo);
                        Object[] sizeArgs = new Object[]{
                                new Long(amount),
                                new Long(chunksize)
                         };
                        sizeinfo = msg.format(sizeArgs);
                        appendText(sizeinfo + Conf.CR); 
                    }
                } 
                // The separator and caret update run whenever the info template exists, even if
                // the source is not a File.
                if(separator != null)
                    appendText(separator + Conf.CR);
                updateCaretPosition();
            }
        }
    }
    
    /**
     * The lock is raised even when split messages are off; the started text has no line break, so
     * the chunk's completion or failure text ends the same line.
     */
    public void splitStarted(int chunkid, long chunksize){
        lock = true;
        if(splitinfo == null || splitinfo.equalsIgnoreCase("enabled") ){
            String txt = conf.getResource("taskoutput.split.chunk.started");
            if(txt != null){
                MessageFormat msg = new MessageFormat(txt);
                Object[] args = new Object[]{
                        new Integer(chunkid)
                 };
                txt = msg.format(args);
                appendText(txt);
            }
        }
    }
    
    public void dataSplit(long read){
    }

    public void splitCompleted(int chunkid){
        lock = false;
        if(splitinfo == null || splitinfo.equalsIgnoreCase("enabled") ){
            String txt = conf.getResource("taskoutput.split.chunk.completed");
            if(txt != null){
                MessageFormat msg = new MessageFormat(txt);
                Object[] args = new Object[]{
                        new Integer(chunkid)
                 };
                txt = msg.format(args);
                appendText(txt + Conf.CR);
            }
        }
    }
    
    /**
     * {0} is the exception message; the lock is cleared even if no template is set.
     */
    public void splitFailed(int chunkid, ClientException e){
        lock = false;
        if(splitinfo == null || splitinfo.equalsIgnoreCase("enabled") ){
            String txt = conf.getResource("taskoutput.split.chunk.failed");
            if(txt != null){
                MessageFormat msg = new MessageFormat(txt);
                Object[] args = new Object[]{
                        e.getMessage() 
                 };
                txt = msg.format(args);
                appendText(txt + Conf.CR);
            }
        }
    }
    
    /**
     * length is saved only for a File source with compress messages on; compressCompleted relies
     * on it.
     */
    public void compressStarted(Object source, long size){
        lock = true;
        if(zipinfo == null || zipinfo.equalsIgnoreCase("enabled") ){
            if(source != null && source instanceof File){
                File file = (File)source;
                length = size;
                String txt = conf.getResource("taskoutput.compress.started");
                if(txt != null){
                    MessageFormat msg = new MessageFormat(txt);
                    Object[] args = new Object[]{
                            file.getName()
                    };
                    txt = msg.format(args);
                    appendText(txt);
                }
            }
        }
    }
    
    public void dataCompressed(long read){
    }

    /**
     * The saving percentage is 100 × (1 − size/length), rounded; a 2000-byte file compressed to
     * 500 bytes gives 1 − 0.25 = 0.75, shown as 75.
     */
    public void compressCompleted(final Object target, final long size){
        lock = false;
        if(zipinfo == null || zipinfo.equalsIgnoreCase("enabled") ){
            String txt = conf.getResource("taskoutput.compress.completed");
            if(txt != null){
                MessageFormat msg = new MessageFormat(txt);
                Object[] args = new Object[]{
                        new Integer((int)Math.round(100*(1-size*1.0/length*1.0)))
                        };
                txt = msg.format(args);
                appendText(txt + Conf.CR);
            }
        }
    }
    
    public void compressFailed(ClientException e){
        lock = false;
        if(zipinfo == null || zipinfo.equalsIgnoreCase("enabled") ){
            String txt = conf.getResource("taskoutput.compress.failed");
            if(txt != null){
                MessageFormat msg = new MessageFormat(txt);
                Object[] args = new Object[]{
                        e.getMessage() 
                 };
                txt = msg.format(args);
                appendText(txt + Conf.CR);
            }
        }  
    }  

    /**
     * Only the lock is cleared; no cancel text is written.
     */
    public void compressCancelled(){
            lock = false;
    }    
    
    /**
     * Has two independent branches. The preprocessing message needs its template, a List source
     * and an id identical to the controller's preprocessing filter; the per-file message needs a
     * File source whose id is a different filter.
     */
    public void filterStarting(Object source, String custom, Object id){
        lock = true;
        String ptxt = conf.getResource("taskoutput.preprocessingfilter.starting");
        if(ptxt != null 
                && source != null && source instanceof java.util.List){
            // The id is saved whenever the template exists and the source is a List, even if it is
            // not the preprocessing filter; later callbacks compare against this saved value.
            preprocessingfilterid = id;
            if(controller != null 
                    && preprocessingfilterid == controller.getPreProcessingFilter()){
                 // With no custom text the file count is shown, so a 5-file transfer fills {0}
                 // with "5".
                 if(custom == null)
                    custom = String.valueOf(amount);

                 Object[] args = new Object[]{
                                       custom
                                       };

                MessageFormat msg = new MessageFormat(ptxt);
                ptxt = msg.format(args);
                appendText(ptxt);
            }
        }

        String txt = conf.getResource("taskoutput.filter.starting");
        if(txt != null && source != null && source instanceof File
                && id != controller.getPreProcessingFilter() ){

            MessageFormat msg = new MessageFormat(txt);
            Object[] args = new Object[]{
                    ((File)source).getName()
            };
            txt = msg.format(args);
            appendText(txt + Conf.CR);
        }
    }
    
    /**
     * For the preprocessing filter, {0} is the custom text, {1} the file count and {2} the file
     * name, or "" when the source is not a File.
     */
    public void filterStarted(Object source, String custom, Object id){
        lock = true;
        String ptxt = conf.getResource("taskoutput.preprocessingfilter.started");
        if(ptxt != null){
            preprocessingfilterid = id;

            if(controller != null 
                    && preprocessingfilterid == controller.getPreProcessingFilter()){
                String filename = "";
                if(source != null && source instanceof File){
                    filename = ((File)source).getName();
                }
                Object[] args = new Object[]{
                           custom,
                           String.valueOf(amount),
                           filename 
                };

                MessageFormat msg = new MessageFormat(ptxt);
                ptxt = msg.format(args);

                appendText(ptxt);
            }
        }
        String txt = conf.getResource("taskoutput.filter.started");

        // Any other filter gets the generic started text with custom as {0}, with no line break,
        // so filterCompleted ends the line.
        if(txt != null && id != controller.getPreProcessingFilter()){
            MessageFormat msg = new MessageFormat(txt);
            Object[] args = new Object[]{
                    custom
            };
            txt = msg.format(args);
            appendText(txt);
        }
    }

    public void dataFiltered(long read){
    }
    
    /**
     * The preprocessing completion line is written only if the saved id is still the controller's
     * preprocessing filter; the saved id is cleared whenever that template exists.
     */
    public void filterCompleted(Object target, String custom){
        lock = false;
        String ptxt = conf.getResource("taskoutput.preprocessingfilter.completed");
        
        if(ptxt != null){
            if(controller != null 
                    && preprocessingfilterid == controller.getPreProcessingFilter()){
                appendText(ptxt + Conf.CR);
            }
            preprocessingfilterid = null;
        }
        String txt = conf.getResource("taskoutput.filter.completed");

        // A custom value of "preprocessing" suppresses the generic completion text, so a
        // preprocessing run is not reported twice.
        if(txt != null && !"preprocessing".equals(custom)){
            MessageFormat msg = new MessageFormat(txt);
            Object[] args = new Object[]{
                    custom
            };
            txt = msg.format(args);
            appendText(txt + Conf.CR);
        }
    }
    
    /**
     * The exception's extended message plays the role of custom in filterCompleted:
     * "preprocessing" suppresses the generic failure text. Both texts show e.getMessage() as {0}.
     */
    public void filterFailed(ClientException e){
        lock = false;
        String ext  = e.getExtMessage();
        String ptxt = conf.getResource("taskoutput.preprocessingfilter.failed");

        if(ptxt != null){
            if(preprocessingfilterid == controller.getPreProcessingFilter()){
                Object[] args = { e.getMessage() };

                MessageFormat msg = new MessageFormat(ptxt);
                ptxt = msg.format(args);
                appendText(ptxt + Conf.CR);
            }
            preprocessingfilterid = null;
        }

        String txt = conf.getResource("taskoutput.filter.failed");
        if(txt != null && !"preprocessing".equals(ext)){
            MessageFormat msg = new MessageFormat(txt);
            Object[] args = new Object[]{
                    e.getMessage() 
             };
            txt = msg.format(args);
            appendText(txt + Conf.CR);
        }
    }

    /**
     * ProtocolListener methods
     */
    public void requestSent(Object info){
        // Shown only when protocol output is enabled, the info is a String and a request template
        // exists; the string becomes {0}.
        if(protocolinfo && info != null && info instanceof String
            && conf.getResource("taskoutput.protocol.request") != null){
            Object[] args = new Object[]{ 
                                    info 
                            };
            displayProtocolInfo(MessageFormat.format(conf.getResource("taskoutput.protocol.request"),args));
        }
    }

    public void responseReceived(Object info){
        // Same gating as requestSent, using the response template.
        if(protocolinfo && info != null && info instanceof String
            && conf.getResource("taskoutput.protocol.response") != null){
            Object[] args = new Object[]{ 
                                    info 
                            };
            displayProtocolInfo(MessageFormat.format(conf.getResource("taskoutput.protocol.response"),args));
        }
    }

    /**
     * Adds a line break only if the formatted text lacks one, so templates that end in CR do not
     * leave blank lines.
     */
    private void displayProtocolInfo(String str){
        if(str.endsWith(Conf.CR))
            appendText(str);
        else
            appendText(str + Conf.CR);
        updateCaretPosition();
    }    

    /**
     * The check runs again on enter, over and action change, so a lock raised during a drag
     * rejects it from that point on.
     */
    public void dragEnter(DropTargetDragEvent e){
        if(! isDragOk(e)) {
            e.rejectDrag();
            return;
        }
    }

    public void dragOver(DropTargetDragEvent e){
        if(! isDragOk(e)) {
            e.rejectDrag();
            return;
        }
    }
    public void dragExit(DropTargetEvent e){
    }
    public void dropActionChanged(DropTargetDragEvent e){
        if(! isDragOk(e)) {
            e.rejectDrag();
            return;
        }
    }
    /**
     * Takes the first offered flavor that is a file list or a string; the sender's flavor order
     * decides which one wins.
     */
    public void drop(DropTargetDropEvent e){
        DataFlavor[] dfs = e.getCurrentDataFlavors();
        DataFlavor tdf = null;

        for(int i=0; i<dfs.length; i++){
            if(DataFlavor.javaFileListFlavor.equals(dfs[i])) {
                tdf = dfs[i];
                break;
            }else if(DataFlavor.stringFlavor.equals(dfs[i])) {
                tdf = dfs[i];
                break;
            }
        }
        if(tdf != null ){
            // When the source offers no copy action, the method returns without accepting the
            // drop.
            if((e.getSourceActions() & DnDConstants.ACTION_COPY) == 0)  return;
            e.acceptDrop(DnDConstants.ACTION_COPY);

            Object data = null;
            // Any failure while reading the data or starting the transfer in processDrop completes
            // the drop as unsuccessful.
            try{
                Transferable t = e.getTransferable();
                data  = t.getTransferData(tdf);
                processDrop(data);
            }catch(IOException ioe){
                log.info("Drop error",ioe);
                e.dropComplete(false);
                return;
            }catch(UnsupportedFlavorException ufe){
                log.info("Drop error",ufe);
                e.dropComplete(false);
                return;
            }catch(Exception ex){
                log.info("Drop error",ex);
                e.dropComplete(false);
                return;
            }
            e.dropComplete(true);
           
        }
    }
    /**
     * Uses the same lock, flavor and copy-action rules as drop, so a drag that is allowed here can
     * be accepted there.
     */
    protected boolean isDragOk(DropTargetDragEvent e){
        if(lock) return false;

        DataFlavor[] dfs = e.getCurrentDataFlavors();
        DataFlavor tdf = null;

        // check data flavor
        for(int i=0; i<dfs.length; i++){
            if(DataFlavor.javaFileListFlavor.equals(dfs[i])) {
                tdf = dfs[i];
                break;
            }else if(DataFlavor.stringFlavor.equals(dfs[i])) {
                tdf = dfs[i];
                break;
            }
        }
        
        if(tdf != null ){
            if((e.getSourceActions() & DnDConstants.ACTION_COPY) == 0)
                return false;
            return true;
        }

        return false;        
    }

    public void keyPressed(KeyEvent e) {
        int c = e.getKeyCode();

        // Meta is accepted next to Control so that Command+V also pastes.
        if (c == KeyEvent.VK_V && (e.isControlDown() || e.isMetaDown())
                && ! lock){
            //CNTRL + v, ie paste
            paste();
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    /**
     * A List is read as Files and passed on unchecked; a String is read as one path or file URI
     * per line, and only existing, readable files are kept. The controller is not called when no
     * paths are left.
     */
    public void processDrop(Object data){
        if(data instanceof java.util.List){
            java.util.List al = (java.util.List)data;
            if(al != null && al.size() > 0){
                ArrayList filenames = new ArrayList();
                ListIterator li = al.listIterator(); 
                while(li.hasNext()){
                    File file = (File)li.next();
                    filenames.add(file.getAbsolutePath());
                }
                controller.setSource(filenames);
                controller.begin();
            }
        }else if(data instanceof String){
            String files = (String)data;
            if(files.length() > 0){
            ArrayList filenames = new ArrayList();

            // StringTokenizer splits on each character of the separator, so with "\r\n" either
            // character ends a line and blank lines are skipped; with "\n" a trailing "\r" stays,
            // which is then removed for file URIs.
            StringTokenizer st = new StringTokenizer(files, System.getProperty("line.separator"));
            while(st.hasMoreTokens()){
                String path = st.nextToken();
                if(path.startsWith("file://")){
                    path = path.substring(7, path.length());
                    if(path.endsWith("\r"))
                        path = path.substring(0, path.length()-1);

                    // strip a trailing NUL character
                    byte[] dump = path.getBytes();
                    if(dump[dump.length-1] == 0)
                        path = path.substring(0, path.length()-1);

                    // decode percent-escapes ("a%20b.txt" is "a b.txt"); a line that is no valid
                    // file URI keeps the path as given
                    try{
                        path = new File(new URI("file://" + path)).getPath();
                    }catch(Exception e){
                    }
                }
                // Lines without the prefix are used as plain paths.
                if(path.length() > 0){
                    File f = new File(path);
                    if(f.exists() && f.canRead())
                        filenames.add(f.getAbsolutePath());
                }
            }
            if(filenames.size() > 0){
                controller.setSource(filenames);
                controller.begin();
            }
            }
        }else{
           log.info("Unknown dropped objects");
        }
    }

    /**
     * The file-list flavor is preferred over a string when the clipboard offers both, unlike drop,
     * which follows the offered order.
     */
    public void paste(){
        log.info("Paste from clipboard");

        Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable t = c.getContents(this);
        if(t != null){
            try{
                Object data = null;
                if(t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
                    data = t.getTransferData(DataFlavor.javaFileListFlavor);
                }else if(t.isDataFlavorSupported(DataFlavor.stringFlavor)){
                    data = t.getTransferData(DataFlavor.stringFlavor);
                }
                if(data != null)
                    processDrop(data);
                else
                     log.info("Unsupported Flavor");
            }catch(UnsupportedFlavorException e){
                log.info("Paste error",e);
            }catch(IOException e){
                log.info("Paste error",e);
            }
        }
    }

    /**
     * Lets other code read or force the flag that gates drag and paste.
     */
    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

}

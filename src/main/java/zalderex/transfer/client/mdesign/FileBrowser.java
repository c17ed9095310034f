/*
 * Shows a Swing file chooser configured from Conf properties and resources, and returns the
 * absolute paths of the approved selection. It can also hand those paths to the TransferController
 * to start a transfer. The chooser, the file filter, the accessory and the parent window are
 * created lazily on the first browse call and kept in fields, so later calls reuse them. Most
 * other settings, such as title, size, file hiding, selection mode and dialog type, are reapplied
 * on every call. When a "preferences" property is set, the last approved directory is stored in
 * the preferences and becomes the next starting directory.
 */
package zalderex.transfer.client.mdesign;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileSystemView;

import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferFileFilter;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * display a JFileChooser dialog and put the selected files into the transfer queue
 */
public class FileBrowser {
	
	private static final Log log = LogFactory.getLog( FileBrowser.class );
	/**
	 * Preferences key under which the directory of the last approved selection is stored and then
	 * read back as the start directory.
	 */
	private static final String STARTDIRPREFS = "filebrowser.startdir";
	
	
	private TransferController controller = null;
	private Conf conf = null;
	/**
	 * Created on the first browse call and reused afterwards, so the .lnk file system view is
	 * decided only once.
	 */
	private JFileChooser browse = null;

	/**
	 * Built once from the list and size settings; later browse calls keep this first filter even
	 * if those properties change.
	 */
	private TransferFileFilter tff = null;
	
	/**
	 * When no parent has been set, browse creates a bare JFrame and keeps it for later calls.
	 */
	private Component parent = null;
	private JComponent accessory = null;
	
	/**
	 * Selects between showSaveDialog and showOpenDialog, and sets the matching dialog type.
	 */
	private boolean saveDialog = false;
	
	
	public FileBrowser(Conf cnf){
		this.conf = cnf;
	}
	
	public JComponent getAccessory() {
		return accessory;
	}


	public void setAccessory(JComponent accessory) {
		this.accessory = accessory;
	}


	public void setSaveDialog(boolean b){
		this.saveDialog = b;
	}
	
	/**
	 * Returns a list of absolute paths, or null when the dialog is cancelled or nothing is
	 * selected. When start is true and files were chosen, the list is also given to the controller
	 * as its source and the transfer begins.
	 */
	public List browse(boolean start) {
		ArrayList filenames = null;
		if(browse==null){
			browse = new JFileChooser();
			String followLnk = conf.getResource( "filechooser.dialog.lnk" );
			if(followLnk!=null && followLnk.equalsIgnoreCase("disabled")){
				NoLnkFileSystemView fsv = new NoLnkFileSystemView();
				browse.setFileSystemView(fsv);
			}
		}
		
		String wfilter = conf.getProperty("whitelist");
		String bfilter = conf.getProperty("blacklist");
		String maxsizeStr = conf.getProperty("maxsize");
		String minsizeStr = conf.getProperty("minsize");
		String hidden = conf.getProperty("hiddenfile");
		String startDir = conf.getProperty("startdir");
		String startFilename = conf.getProperty("startfilename");
		
		//preferences override config properties
		if(conf.getProperty("preferences")!=null){
			String startDirPref = conf.getPreferences().getProperty( STARTDIRPREFS );
			if(startDirPref!=null && startDirPref.length()>0){
				startDir = startDirPref;
			}
		}
		
		String preview = conf.getResource( "filechooser.preview.image" );
		
		long maxsize = conf.getLong(maxsizeStr);
		long minsize = conf.getLong(minsizeStr);
		
		if(startDir!=null){
			File dir = new File(startDir);
			// A start directory that is missing or unreadable is ignored, and the chooser keeps
			// its current directory.
			if(dir.isDirectory() && dir.canRead()){
				browse.setCurrentDirectory(dir);
			}
		}
	
		// After the first call with previews enabled, accessory holds the FileAccessory, so later
		// calls take this branch and reuse the same preview.
		if(accessory!=null){
			browse.setAccessory(accessory);
		}else{
			if(preview !=null && preview.equalsIgnoreCase("enabled")){
				ImagePreview imgPreview = new ImagePreview(browse, conf);
				this.accessory = new FileAccessory(conf);
				((FileAccessory)accessory).setFilePreview(imgPreview);
				browse.setAccessory(accessory);
			}
		}
		String enterKey = conf.getResource( "filechooser.dialog.enterkey" );
		// Binds Enter, for any focused component inside the chooser, to a listener that does
		// nothing.
		if(enterKey!=null && enterKey.equalsIgnoreCase("disabled")){
			ActionListener emptyActionListener = new ActionListener (){
			
				public void actionPerformed(ActionEvent e) {
					
				}
				
			};
			browse.registerKeyboardAction(
					emptyActionListener, 
					KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), 
					JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		}
		if(conf.getResource( "filechooser.dialog.title" ) !=null){
			browse.setDialogTitle( conf.getResource( "filechooser.dialog.title" ) );
		}
		if(conf.getResource("filechooser.dialog.width")!=null && conf.getResource("filechooser.dialog.height")!=null){
			int dialogWidth = (int)conf.getLong(conf.getResource("filechooser.dialog.width"));
			int dialogHeight = (int)conf.getLong(conf.getResource("filechooser.dialog.height"));
		
			// Both sizes must be positive; otherwise the chooser keeps its default preferred size.
			if(dialogWidth>0 && dialogHeight>0){
				browse.setPreferredSize(new Dimension(dialogWidth, dialogHeight));
			}
		}
		// Hidden files are shown when the hiddenfile property is absent or equals "accept"; any
		// other value hides them.
		if(hidden!=null && !hidden.equalsIgnoreCase("accept")){
			browse.setFileHidingEnabled( true );
		}else{
			browse.setFileHidingEnabled( false );
		}
		String dialogMultipleSelection = conf.getResource("filechooser.dialog.multipleselection");
		if(dialogMultipleSelection!=null && dialogMultipleSelection.equalsIgnoreCase("disabled")){
			browse.setMultiSelectionEnabled(false);
		}else{
			browse.setMultiSelectionEnabled(true);
		}
		if(saveDialog){
			browse.setDialogType( JFileChooser.SAVE_DIALOG );
		}else{
			browse.setDialogType( JFileChooser.OPEN_DIALOG );
		}
		boolean writableDirOnly=false;
		// Unrecognised values fall back to files and directories. "writabledirectoriesonly"
		// selects directories only and also makes the filter check writability.
		String dialogSelectionMode = conf.getResource("filechooser.dialog.selectionmode");
		if(dialogSelectionMode!=null){
			if(dialogSelectionMode.equalsIgnoreCase("filesonly")){
				browse.setFileSelectionMode(JFileChooser.FILES_ONLY);
			}else{
				if(dialogSelectionMode.equalsIgnoreCase("directoriesonly")){
					browse.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				}else{
					if(dialogSelectionMode.equalsIgnoreCase("writabledirectoriesonly")){
						browse.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						writableDirOnly = true;
					}else{
						browse.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
					}
				}
			}
		}else{
			// default behaviour
			browse.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		}
		if(startFilename!=null){
			File f = new File( startFilename );
			browse.setSelectedFile( f );
		}
		browse.setEnabled(true);
		// With no white list, no black list and no writability check, the plain accept-all filter
		// is enough and no TransferFileFilter is built.
		if(wfilter==null && bfilter==null && !writableDirOnly){
			browse.setAcceptAllFileFilterUsed(true);
		}else{
			if(tff==null){
				String allfilefilter = conf.getResource("filechooser.dialog.allfilefilter");
				if(allfilefilter!=null && allfilefilter.equalsIgnoreCase( "true")){
					browse.setAcceptAllFileFilterUsed(true);
				}else{
					browse.setAcceptAllFileFilterUsed(false);
				}
				tff = new TransferFileFilter( bfilter, wfilter, maxsize, minsize, hidden, writableDirOnly );
				String filefilterlabel = conf.getResource("filechooser.dialog.filefilter.label");
				if(filefilterlabel!=null){
					tff.setDescription(filefilterlabel);
				}else{
					// The blacklist resource is a MessageFormat pattern whose {0} receives the
					// filter's own description.
					if(bfilter!=null){
						// blacklist filter with label property
						String pattern = conf.getResource("filechooser.dialog.filefilter.blacklist");
						if(pattern!=null){
							Object[] args = { tff.getDescription()};
							tff.setDescription(MessageFormat.format( pattern, args ));
						}
					}
				}
				// The filter is both selected and added to the choosable list, so it appears in
				// the chooser's filter list.
				browse.setFileFilter(tff);
				browse.addChoosableFileFilter(tff);
			}			
		}
		
		if(parent==null){
			parent = new JFrame();
		}
		
		int returnVal = -1;
		if(this.saveDialog){
			returnVal = browse.showSaveDialog( parent );
		}else{
			returnVal = browse.showOpenDialog( parent );
		}
		if(returnVal==JFileChooser.APPROVE_OPTION){
			
			//preferences
			if(conf.getProperty("preferences")!=null){
				// The directory the user ended in is saved, so the next call starts there.
				String 	startDirPref = browse.getCurrentDirectory().getAbsolutePath();
				if(startDirPref!=null && startDirPref.length()>0){
					conf.getPreferences().setProperty( STARTDIRPREFS, startDirPref );
				}
			}
			
			File[] files = null;
			
			// Must match the mode set earlier: in single-selection mode the one selected file is
			// read and wrapped in a one-element array so both modes share the loop below.
			if(dialogMultipleSelection!=null && dialogMultipleSelection.equalsIgnoreCase("disabled")){
				File f  = browse.getSelectedFile();
				if(f!=null){
					files = new File[1];
					files[0] = f;
				}
			}else{
				files = browse.getSelectedFiles();
			}
			if(files!=null && files.length>0){
				filenames = new ArrayList();
				for(int f=0; f<files.length; f++){
					filenames.add(files[f].getAbsolutePath());
				}
			
				if(start){
					controller.setSource( filenames );
					controller.begin();
				}
			}
		}
		return filenames;
	}


	public Component getParent() {
		return parent;
	}


	public void setParent(Component parent) {
		this.parent = parent;
	}

	public TransferController getController() {
		return controller;
	}
	public void setController( TransferController controller ) {
		this.controller = controller;
	}
	
	
	/**
	 * file system view that does not traverse directories ending in .lnk
	 */
	class NoLnkFileSystemView extends FileSystemView {
        public NoLnkFileSystemView() {    

         }
        /**
         * Starts from the default answer and turns it off only for directories whose absolute path
         * ends in ".lnk", compared case-insensitively, so such entries cannot be opened as
         * folders.
         */
        @Override
        public Boolean isTraversable(File f) {
            Boolean b = super.isTraversable(f);
            if (f.isDirectory()) {
            	if(f.getAbsolutePath().toLowerCase().endsWith(".lnk")){
            			b = false; 
            	}
            }
            return b;
        }

        /**
         * FileSystemView leaves folder creation to subclasses, so this delegates to the platform
         * view returned by the static getFileSystemView.
         */
        @Override // Defer to OS
        public File createNewFolder(File containingDir)
                throws IOException {
            return getFileSystemView().createNewFolder(containingDir);
        }
    }
    
	
	
}

/*
 * Swing panel that turns upload events from the client core into progress-bar text, button states
 * and an optional overall-progress display, all configured from the Conf resources and properties
 * read in the constructor. The controller fires transferTriggered once with the file list, which
 * sizes the per-file percentage shares (indexes) and remaining byte counts (fsizes). Then, for
 * each file or chunk, it calls transferStarted, repeated dataRead calls and transferCompleted, and
 * finally transferDone, cancel or failure. Split, compress, filter and checksum callbacks reuse
 * the file progress bar and rewrite fsizes when a file's upload length changes. Fields such as
 * fcurrent, flength, oindex, osum and remaining carry state between these callbacks, so the
 * callbacks rely on the controller's call order.
 */
package zalderex.transfer.client.mdesign;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import zalderex.transfer.client.core.ChecksumListener;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.CompressListener;
import zalderex.transfer.client.core.FilterListener;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default implementation of Swing progress handling
 * including file browsing in order to control file upload.
 */
public class ProgressPanel extends JPanel implements TransferListener, SplitListener, CompressListener,
		FilterListener, ChecksumListener, ActionListener {

	/**
	 * Shared logger, used only to report hidden bars and bad font factors.
	 */
	private static final Log log = LogFactory.getLog(ProgressPanel.class);
	
	/**
	 * Cancelling button's action command event key.
	 */
	public static String CANCEL_AC = "CANCEL_AC";
	
	/**
	 * Selecting button's action command event key.
	 */
	public static String SELECT_AC = "SELECT_AC";
	
	/**
	 * New line separator character.
	 */
	public static String CR = "\n";
	
	/**
	 * Progress bar for current file upload progress visualization. 
	 * @see #transferStarted(java.lang.Object,long)
	 */
	private JProgressBar fileProgressBar = null;
	
	/**
	 * Progress bar for overall upload progress visualization. 
	 * @see #transferStarted(java.lang.Object,long)
	 */
	private JProgressBar overallProgressBar = null;
	
	/**
	 * Reset progress bar flag when upload is cancelled or failed.
	 */
	protected boolean resetProgressBar = false;
	
	/**
	 * Indeterminate progress bar enabling.
	 */
	protected boolean indeterminateProgressBar = true;
	
	/**
	 * Overall information label. Alternative to overall progress bar 
	 * when overall progress shows elapsed or remaining time.
	 */
	protected JLabel overallInfo = null;
	
	/**
	 * Overall progress bar visualization option. Default is compute case.
	 */
	protected String overallOption = null;
	
	/**
	 * Cancel upload button. 
	 */
	private JButton cancelButton = null;
	
	/**
	 * Start file add button. 
	 */
	private JButton selectButton = null;
	
	/**
	 * Button panel wrapper.
	 */
	protected JPanel bpanel = null;
	
	/**
	 * Button panel layout constraints.
	 */
	protected GridBagConstraints bpanelcnts = null;
	
	/**
	 * Transfer controller. 
	 */
	protected TransferController controller = null;
	
	/**
	 * Formatter of transfer speed.
	 */
	protected DecimalFormat dformat = null;
	
	/**
	 * Current filter identifier.
	 */
	protected Object filterid = null;
	
	/**
	 * Current preprocessing filter identifier.
	 */
	protected Object preprocessingfilterid = null;
	
	
	
	/**
	 * Upload label. Is read from the <code>progress.bar.upload.label</code>
	 * resource.
	 * @see #transferStarted(java.lang.Object,long)
	 */
	protected String uploadLabel = null;
	
	/**
	 * Upload done label. Is read from the <code>progress.bar.upload.done.label</code>
	 * resource.
	 * @see #transferDone(java.util.List)
	 */
	protected String uploadDoneLabel = null;
	
	/**
	 * Current file name.
	 */
	protected String fcurrentname = null;
	
	/**
	 * Current chunk file read
	 */
	protected long fcurrent = 0;
	
	/**
	 * Current chunk file length to read.
	 */
	protected long flength = 0;
	
	/**
	 * Current zip file read length.
	 */
	private long fcurrentzip = 0;
	
	/**
	 * Current zip file length to read.
	 */
	private long flengthzip = 0;
	
	/**
	 * Current file index for overall progress.
	 */
	protected int oindex = 0;
	
	/**
	 * Current overall percentage.
	 */
	protected float osum = 0;
	
	/**
	 * Overall transfer start time.
	 */
	private long tstart = 0;
	
	/**
	 * Last overall transfer update time.
	 */
	private long ttime = 0;
	
	/**
	 * Overall indexes percentage array.
	 */
	protected float[] indexes = null;
	
	/**
	 * Remaining lengths to transfer per file.
	 */
	protected long[] fsizes = null;
	
	/**
	 * Current index into the file lengths.
	 */
	protected int fsizeindex = 0;
	
	/**
	 * Current configuration.
	 */
	protected Conf conf = null;
	
	/**
	 * Current file browsing application.
	 */
	private FileBrowser fbrowser = null;
	
	/**
	 * Foreground color of the file progress bar. 
	 */
	private Color fileProgressBarColor = null;
	
	/**
	 * Remaining files.
	 */
	protected long remaining = -1;
	
	/**
	 * All files.
	 */
	protected long amount = -1;
	
	/**
	 * Progress option. File/ChunkRatio doesn't modify values.
	 */
	private String progressOption = null;
	
	/**
	 * Current chunk processing.
	 */
	protected int fchunkid = 1;
	
	/**
	 * Number of split chunks.
	 */
	protected long fchunkamount = 1;
		
	/**
	 * Flag to enable cancel button lazily.
	 */
	protected boolean lazyCancel = false;
	
	/**
	 * Default constructor to built GUI and visualization objects.
	 * @param cnf client configuration
	 */
	public ProgressPanel(Conf cnf) {
		// BorderLayout is required because every child is added with a location string from
		// getBorderLayoutLocation.
		super(new BorderLayout());
		conf = cnf;
		
		// file browser
		fbrowser = new FileBrowser(conf);
		// The browser gets this panel as its parent and later receives the same controller through
		// setController.
		fbrowser.setParent(this);
	
		// One decimal place, used to print the kB/s speed in the time label, for example 250.0.
		dformat = new DecimalFormat("0.0");
		// The file bar always runs 0 to 100, so dataRead, dataSplit and dataCompressed pass a
		// rounded percentage straight to setValue.
		fileProgressBar = new JProgressBar(0, 100);
		fileProgressBar.setValue(0);
		fileProgressBar.setStringPainted(true);
		
		Color bgPanelColor = conf.getColor(conf.getResource("progress.background"));
		if (bgPanelColor != null) {
			this.setBackground(bgPanelColor);
		}
		
		String bfactor = conf.getResource("progress.bar.font.size.factor");
		if (bfactor != null) {
			applyFontFactor(fileProgressBar, bfactor);
		}
		String bstyle = conf.getResource("progress.bar.font.style");
		if (bstyle != null) {
			applyFontStyle(fileProgressBar, bstyle);
		}
		
		
		// These message patterns are read once here and reused on every dataRead call, where their
		// placeholders are percent, file name, remaining files and total files.
		uploadLabel = conf.getResource("progress.bar.upload.label");
		uploadDoneLabel = conf.getResource("progress.bar.upload.done.label");
		// A null progressOption means progress is counted per transfer or per chunk; "chunkratio"
		// instead counts over the whole file, starting from splitTriggered.
		progressOption = conf.getResource("progress.bar.upload.option");
		
		// overall progress bar
		overallOption = conf.getResource("progress.info.option");
		// progress.info decides which overall display exists: a second progress bar, a time label,
		// or neither. The constructor creates at most one of the two.
		if (conf.getResource("progress.info") != null) {
			if (conf.getResource("progress.info").equalsIgnoreCase("overallprogressbar")) {
				overallProgressBar = new JProgressBar(0, 100);
				overallProgressBar.setValue(0);
				overallProgressBar.setStringPainted(true);
			} else if (conf.getResource("progress.info").equalsIgnoreCase("timeelapsed") ||
					conf.getResource("progress.info").equalsIgnoreCase("timeremaining")) {
				String txt = conf.getResource("progress.info.label");
				if (txt != null) {
					MessageFormat msg = new MessageFormat(txt);
					// Four zeros fill the hour, minute, second and speed placeholders that
					// dataRead later fills with live values.
					Object[] args = { "0", "0", "0", "0" };
					txt = msg.format(args);
					overallInfo = new JLabel(txt);
					overallInfo.setHorizontalAlignment(conf.getAlignment(conf.getResource("progress.info.label.align")));
					Color fgColor = conf.getColor(conf.getResource("progress.info.label.foreground"));
					if (fgColor != null) {
						overallInfo.setForeground(fgColor);
					}
					Color bgColor = conf.getColor(conf.getResource("progress.info.label.background"));
					if (bgColor != null) {
						// This colour is set on the panel itself rather than on the label.
						this.setBackground(bgColor);
					}
				}
			}
		}
		
		// reset progress bar after cancelling
		if (conf.getProperty("resetprogressbar") != null && conf.getProperty("resetprogressbar").equalsIgnoreCase("true")) {
			resetProgressBar = true;
		}
		
		// indeterminate progress bar at start
		String indStr = conf.getResource("progress.bar.upload.indeterminate"); 
		// Indeterminate mode is on unless explicitly set to "false". It is applied only while a
		// filter runs.
		if (indStr != null && indStr.equalsIgnoreCase("false")) {
			indeterminateProgressBar = false;
		}

		// cancel button lazy enabling
		String lazyStr = conf.getResource("progress.button.cancel.enabling.behavior"); 
		if (lazyStr != null && lazyStr.equalsIgnoreCase("lazy")) {
			// In lazy mode the cancel button stays enabled between files and is disabled only in
			// transferDone, transferCancelled or transferFailed.
			lazyCancel = true;
		}
		
		// set progress bars color
		Color foregroundColor = conf.getColor(conf.getProperty("progress.bar.color.foreground"));
		if (foregroundColor == null) {
			foregroundColor = conf.getColor(conf.getResource("progress.bar.color.foreground"));
		}
		Color backgroundColor = conf.getColor(conf.getProperty("progress.bar.color.background"));
		if (backgroundColor == null) {
			backgroundColor = conf.getColor(conf.getResource("progress.bar.color.background"));
		}
		if (foregroundColor != null) {
			fileProgressBar.setForeground(foregroundColor);
			if (overallProgressBar != null) {
				overallProgressBar.setForeground(foregroundColor);
			}
		}
		if (backgroundColor != null) {
			fileProgressBar.setBackground(backgroundColor);
			if (overallProgressBar != null) {
				overallProgressBar.setBackground(backgroundColor);
			}
		}
		
		// store foreground color of file progress bar to restore it later
		fileProgressBarColor = fileProgressBar.getForeground();
		
		// add progress bars
		String fileProgressBarLocation = BorderLayout.NORTH;
		if (conf.getResource("progress.bar.upload.layout") != null) {
			fileProgressBarLocation = getBorderLayoutLocation(conf.getResource("progress.bar.upload.layout"));
		}
		String hideProgressBar = conf.getResource("fileprogressbar");
		// A hidden file bar is still created and updated by every callback; it is just never added
		// to the panel.
		if (hideProgressBar != null && hideProgressBar.equalsIgnoreCase("disabled")) {
			log.debug("File progress bar bar hidden");
			// hide file progress bar, default is show
		} else {
			add(fileProgressBar, fileProgressBarLocation);
		}
		
		String overallLocation = BorderLayout.CENTER;
		if (conf.getResource("progress.info.layout") != null) {
			overallLocation = getBorderLayoutLocation(conf.getResource("progress.info.layout"));
		}
		// Only one of the two overall displays can be non-null, so at most one is placed.
		if (overallProgressBar != null) {
			add(overallProgressBar, overallLocation);
		} else if (overallInfo != null) {
			add(overallInfo, overallLocation);
		}
		
		// add button
		String cancelButtonStr = conf.getResource("progress.button.cancel");
		if (cancelButtonStr != null) {
			cancelButton = new JButton(cancelButtonStr);
			// The cancel button starts disabled and is enabled by transferStarted once bytes
			// actually begin to flow.
			cancelButton.setEnabled(false);
			cancelButton.setMargin(new Insets(5, 5, 5, 5));
			cancelButton.setActionCommand(CANCEL_AC);
			cancelButton.addActionListener(this);
			foregroundColor = conf.getColor(conf.getProperty("progress.button.cancel.color.foreground"));
			if (foregroundColor == null) {
				foregroundColor = conf.getColor(conf.getResource("progress.button.cancel.color.foreground"));
			}
			backgroundColor = conf.getColor(conf.getProperty("progress.button.cancel.color.background"));
			if (backgroundColor == null) {
				backgroundColor = conf.getColor(conf.getResource("progress.button.cancel.color.background"));
			}
			if (foregroundColor != null) {
				cancelButton.setForeground(foregroundColor);
			}
			if (backgroundColor != null) {
				cancelButton.setBackground(backgroundColor);
			}
			String factor = conf.getResource("progress.button.cancel.font.size.factor");
			if (factor != null) {
				applyFontFactor(cancelButton, factor);
			}
			String style = conf.getResource("progress.button.cancel.font.style");
			if (style != null) {
				applyFontStyle(cancelButton, style);
			}
			// Conf may replace the text with an image using the same resource key prefix.
			conf.loadImageButton(cancelButton, "progress.button.cancel");
		}
		
		String selectButtonStr = conf.getResource("progress.button.select");
		if (selectButtonStr != null) {
			selectButton = new JButton(selectButtonStr);
			// The select button starts enabled so files can be picked before any transfer.
			selectButton.setEnabled(true);
			selectButton.setMargin(new Insets(5, 5, 5, 5));
			selectButton.setActionCommand(SELECT_AC);
			selectButton.addActionListener(this);
			foregroundColor = conf.getColor(conf.getResource("progress.button.select.color.foreground"));
			backgroundColor = conf.getColor(conf.getResource("progress.button.select.color.background"));
			if (foregroundColor != null) {
				selectButton.setForeground(foregroundColor);
			}
			if (backgroundColor != null) {
				selectButton.setBackground(backgroundColor);
			}
			String factor = conf.getResource("progress.button.select.font.size.factor");
			if (factor != null) {
				applyFontFactor(selectButton, factor);
			}
			String style = conf.getResource("progress.button.select.font.style");
			if (style != null) {
				applyFontStyle(selectButton, style);
			}
			conf.loadImageButton(selectButton, "progress.button.select");
		}
		
		bpanel = new JPanel();
		// button spacing
		int xspacing = (int)conf.getLong(conf.getResource("progress.button.spacing.x")); 
		int yspacing = (int)conf.getLong(conf.getResource("progress.button.spacing.y")); 
		
		if (xspacing > 0 || yspacing > 0) {
			if (xspacing < 0) {
				xspacing = 0;
			}
			if (yspacing < 0) {
				yspacing = 0;
			}
			Color bg = conf.getColor(conf.getResource("progress.button.spacing.color"));
			if (bg != null) {
				bpanel.setBackground(bg);
			}
			bpanel.setLayout(new GridBagLayout());
			bpanelcnts = new GridBagConstraints();
			bpanelcnts.insets = new Insets(yspacing, xspacing, yspacing, xspacing);
			bpanelcnts.fill = GridBagConstraints.BOTH;
			bpanelcnts.weightx = 1.0;
			bpanelcnts.weighty = 1.0;
		}
		
		// With both buttons, select comes first by default; only a cancel alignment of "left" puts
		// cancel first.
		if (cancelButton != null && selectButton != null) {
			boolean selectFirst = true; // default
			String alignStr = conf.getResource("progress.button.cancel.align");
			if (alignStr != null) {
				if (alignStr.equalsIgnoreCase("left")) {
					selectFirst = false;
				}
			}
			if (bpanelcnts != null) {
				// gridbaglayout
				if (selectFirst) {
					bpanel.add(selectButton, bpanelcnts);
					bpanel.add(cancelButton, bpanelcnts);
				} else {
					bpanel.add(cancelButton, bpanelcnts);
					bpanel.add(selectButton, bpanelcnts);
				}
			} else {
				// Without spacing, the two buttons share a one-row grid and get equal widths.
				bpanel.setLayout(new GridLayout(1, 2));
				if (selectFirst) {
					bpanel.add(selectButton);
					bpanel.add(cancelButton);
				} else {
					bpanel.add(cancelButton);
					bpanel.add(selectButton);
				}
			}
		} else if (bpanelcnts != null) {
			if (cancelButton != null) {
				String alignStr = conf.getResource("progress.button.cancel.align");
				if (alignStr != null) {
					bpanelcnts.fill = GridBagConstraints.NONE;
					bpanelcnts.anchor = getGridBagConstraintsAnchor(alignStr);
				}
				bpanel.add(cancelButton, bpanelcnts);
			} else if (selectButton != null) {
				String alignStr = conf.getResource("progress.button.select.align");
				if (alignStr != null) {
					bpanelcnts.fill = GridBagConstraints.NONE;
					bpanelcnts.anchor = getGridBagConstraintsAnchor(alignStr);
				}
				bpanel.add(selectButton,  bpanelcnts);
			}
		} else {
			// fill
			bpanel.setLayout(new BorderLayout());
			if (cancelButton != null) {
				bpanel.add(cancelButton, BorderLayout.CENTER);
			} else if (selectButton != null) {
				bpanel.add(selectButton, BorderLayout.CENTER);
			}
		}
		String bpanelLocation = BorderLayout.SOUTH;
		if (conf.getResource("progress.button.layout") != null) {
			bpanelLocation = getBorderLayoutLocation(conf.getResource("progress.button.layout"));
		}
		add(bpanel, bpanelLocation);
	}

	/**
	 * Maps "left" to WEST and "right" to EAST; null or any other text gives CENTER.
	 */
	private int getGridBagConstraintsAnchor(String alignStr) {
		int ret = GridBagConstraints.CENTER;
		if (alignStr != null) {
			if (alignStr.equalsIgnoreCase("left")) {
				ret = GridBagConstraints.WEST;
			} else if (alignStr.equalsIgnoreCase("right")) {
				ret = GridBagConstraints.EAST;
			} else {
				ret = GridBagConstraints.CENTER;
			}
		}
		return ret;
	}

	/**
	 * Maps top, bottom, left and right to the BorderLayout edges, ignoring case; null or unknown
	 * text gives CENTER.
	 */
	private String getBorderLayoutLocation(String locationStr) {
		String ret = BorderLayout.CENTER;
		if (locationStr != null) {
			if (locationStr.equalsIgnoreCase("top")) {
				ret = BorderLayout.NORTH;
			} else if (locationStr.equalsIgnoreCase("bottom")) {
				ret = BorderLayout.SOUTH;
			} else if (locationStr.equalsIgnoreCase("left")) {
				ret = BorderLayout.WEST;
			} else if (locationStr.equalsIgnoreCase("right")) {
				ret = BorderLayout.EAST;
			} else {
				ret = BorderLayout.CENTER;
			}
		}
		return ret;
	}

	/**
	 * @return progress bar for current file upload progress visualization.
	 */
	public JProgressBar getFileProgressBar() {
		return fileProgressBar;
	}
	
	/**
	 * @return the button to start file browsing and adding.
	 */
	public JButton getSelectButton() {
		return selectButton;
	}

	/**
	 * @return the button to cancel ongoing upload.
	 */
	public JButton getCancelButton() {
		return cancelButton;
	}

	/**
	 * Null unless progress.info is "overallprogressbar".
	 */
	public JProgressBar getOverallProgressBar() {
		return overallProgressBar;
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@SuppressWarnings("unchecked")
	public void transferTriggered(List files, int type) {
		// A null list leaves all counters as they were. Otherwise the file count seeds amount and
		// remaining, and fchunkid goes back to 1 so transferStarted will count the first file.
		if (files != null) {
			amount = files.size();
			remaining = amount;
			fchunkid = 1;
			
			if (overallProgressBar != null) {
				int size = files.size();
				fcurrentname = null;
				oindex = 0;
				osum = 0;
				// Each file gets an index-aligned share of the overall 100 percent in indexes.
				// osum accumulates the shares of finished files.
				indexes = new float[size];

				// With "fileratio" every file gets the same share, and the last one takes 100
				// minus the rest to absorb float rounding. For 3 files this gives 33.333, 33.333
				// and 33.334.
				if (overallOption != null && 
						overallOption.equalsIgnoreCase("fileratio")) {
					float s = 0;
					for (int i = 0; i < size; i++) {
						// fill "equally"
						if (i == indexes.length - 1) {
							// complete to 100% if rounding made difference
							indexes[i] = 100 - s;
						} else {
							indexes[i] = 100f / indexes.length;
							s += indexes[i];
						}
					}
				} else {
					// compute indexes
					float fullsize = 0;
					// Only File entries are counted, in list order, with oindex used as a
					// temporary write cursor; other entries leave their slot at zero.
					for (Iterator it = files.iterator(); it.hasNext();) {
						Object obj = it.next();
						if (obj instanceof File) {
							indexes[oindex] = ((File)obj).length();
							fullsize += indexes[oindex];
							oindex++;
						}
					}
					// Byte lengths are converted to percentages of the total, and the last slot
					// again takes the remainder. Sizes 200, 300 and 500 give 20, 30 and 50. If the
					// total is 0, the slots keep their raw lengths.
					if (fullsize > 0) {
						float s = 0;
						for (int i = 0; i < indexes.length; i++) {
							if (i == indexes.length - 1) {
								// complete to 100% if rounding made difference
								indexes[i] = 100 - s;
							} else {
								indexes[i] = indexes[i] * 100 / fullsize;
								s += indexes[i];
							}
						}
					}
				}

				// chunk progress bar
				oindex = -1;
				fsizes = new long[size];
				fsizeindex = 0;
				
				// first set content lengths
				for (Iterator it = files.iterator(); it.hasNext();) {
					Object obj = it.next();
					if (obj instanceof File) {
						// fsizes starts as each file's byte length. transferStarted subtracts
						// chunk lengths from it, and compressCompleted or filterCompleted replace
						// it when the uploaded data changes size.
						fsizes[fsizeindex++] = ((File)obj).length();
					}
				}
				fsizeindex = 0;
			}
			
			String text = conf.getResource("progress.bar.upload.triggered.label");
			if (text != null) {
				fileProgressBar.setString(text);
			}
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@SuppressWarnings("unchecked")
	public void transferDone(List files) {
		// Restores the bar colour in case dataRead switched it to the completing colour.
		if (fileProgressBarColor != null) {
			fileProgressBar.setForeground(fileProgressBarColor);
		}
		String text = uploadDoneLabel;
		if (text != null) {
			// The done pattern gets the number of files in the list as its only argument.
			Object[] args = { new Integer(files.size()) };
			fileProgressBar.setString(MessageFormat.format(text, args));
		}
		if (selectButton != null) {
			selectButton.setEnabled(true);
		}
		// In lazy mode this is where the cancel button is finally disabled after the whole batch.
		if (cancelButton != null && lazyCancel) {
			cancelButton.setEnabled(false);
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void transferStarted(Object source, long contentlength) {
		// Clears any indeterminate mode that a filter callback turned on.
		fileProgressBar.setIndeterminate(false);
		
		if (progressOption == null) {
			fcurrent = 0;
			flength = contentlength;
			
			if (source != null && source instanceof File) {
				File file = (File)source;
				fcurrentname = file.getName();
				
				// remaining drops only on chunk 1 (or a non-split file) so later chunks of the
				// same file don't count as new files. With 3 files it shows 2 after the first
				// start.
				if (amount > 0 && remaining > 0 && fchunkid == 1) {
					// otherwise doesn't change number
					remaining--;
				}
			}
			if (fileProgressBarColor != null) {
				fileProgressBar.setForeground(fileProgressBarColor);
			}
			fileProgressBar.setValue(0);
			fileProgressBar.setString(null);
			String text = conf.getResource("progress.bar.upload.starting.label");
			if (text == null) {
				// default
				text = uploadLabel;
			}
			if (text != null) {
				// The bar value was just set to 0, so the starting label always shows 0 percent.
				Object[] args = { new Integer(fileProgressBar.getValue()), fcurrentname, new Long(remaining), new Long(amount) };
				fileProgressBar.setString(MessageFormat.format(text, args));
			}
		}
		
		if (overallProgressBar != null) {
			// For a split file each chunk start subtracts its length from the file's remaining
			// bytes, and only the chunk that uses up the rest advances to the next file. For 1000
			// bytes in 400-byte chunks, the slot goes 600, then 200, and the third chunk moves on.
			if (fsizes[fsizeindex] - contentlength > 0) {
				fsizes[fsizeindex] -= contentlength;
			} else {
				fsizeindex++;
				// On a file change the previous file's full share is added to osum. The first file
				// has no predecessor because oindex is still -1.
				if (oindex >= 0) {
					// add previous file percentage
					osum += indexes[oindex];
				}
				overallProgressBar.setValue((int)osum);
				oindex++;
			}

			String txt = conf.getResource("progress.info.label");
			if (txt != null) {
				// current percentage, current file number, overall file number, current file name
				Object[] args = { new Integer(overallProgressBar.getValue()),
					new Integer(oindex + 1), new Integer(indexes.length), fcurrentname };
				overallProgressBar.setString(MessageFormat.format(txt, args));
			}
		} else if (overallInfo != null) {
			// time elapsed/remaining
			tstart = System.currentTimeMillis();
			ttime = 0;
		}
		
		if (cancelButton != null) {
			cancelButton.setEnabled(true);
		}
		if (selectButton != null) {
			selectButton.setEnabled(false);
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void dataRead(long read) {
		if (read >= 0) {
			// A negative read leaves the count unchanged but still refreshes the bar.
			fcurrent += read;
		}
		// The percentage is taken against flength, set by transferStarted. 250 of 1000 bytes gives
		// 25.
		int percent = (int)Math.round((fcurrent * 100 / (double)flength) * 1);
		String barStr = null;
		fileProgressBar.setValue(percent);
		
		String text = uploadLabel;
		if (text != null && fcurrentname != null) {
			Object[] args = { new Integer(percent), fcurrentname, new Long(remaining), new Long(amount) };
			barStr = MessageFormat.format(text, args);
		}
		String completing = conf.getResource("progress.bar.upload.completing.label");
		// At exactly 100 percent the completing text replaces the normal label and may recolour
		// the bar; the next start, completion, cancel or failure restores the colour.
		if (completing != null && percent == 100) {
			barStr = completing;
			String completingColor = conf.getResource("progress.bar.upload.completing.color");
			if (completingColor != null) {
				fileProgressBar.setForeground(conf.getColor(completingColor));
			}
		}
		fileProgressBar.setString(barStr);
		
		// The live overall update runs only when no chunksize property is set. It adds this file's
		// share scaled by its percent to the finished shares: osum 20, share 30 and 50 percent
		// give 35.
		if (overallProgressBar != null && conf.getProperty("chunksize") == null) {
			// chunk progress bar when not split
			float opercent = 0;
			if (oindex > -1) {
				opercent = (percent * indexes[oindex]) *1 / 100;
			}
			overallProgressBar.setValue((int)(osum + opercent));
			
			String txt = conf.getResource("progress.info.label");
			if (txt != null) {
				// current percentage, current file number, overall file number, current file name
				Object[] args = { new Integer(overallProgressBar.getValue()),
					new Integer(oindex + 1), new Integer(indexes.length), fcurrentname };
				overallProgressBar.setString(MessageFormat.format(txt, args));
			}
		} else if (overallInfo != null) {
			// Time text is recomputed at most every 350 ms, measured from ttime, the last update.
			long accuracy = 350;// measuring resolution when read is called frequently
			long tstop = System.currentTimeMillis();
			if ((tstop - ttime) >= accuracy) {
				ttime = tstop;
				tstop -= tstart;
				double tspeed = 0;// speed in Bytes per second
				long tleft = 0;
				long resumeOffset = 0;
				if (controller != null) {
					// Bytes already on the server before a resume are left out of the speed so it
					// reflects only this session.
					if (controller.getResumeOffset() > 0) {
						resumeOffset = controller.getResumeOffset();
					}
				}
				
				if (tstop > 0) {
					// The speed in bytes per second is bytes over elapsed milliseconds times 1000.
					// 512000 bytes in 2000 ms gives 256000 B/s, shown as 250.0 kB/s.
					tspeed = ((double) (fcurrent - resumeOffset) * 1000) / tstop;
				}
				if (tspeed > 0) {
					// Seconds left equal the unread bytes divided by the speed. 768000 bytes left
					// at 256000 B/s gives 3.
					tleft = (Math.round(((flength - fcurrent) * 1) / tspeed));
				}
				if (conf.getResource("progress.info").equalsIgnoreCase("timeremaining")) {
					// show left seconds
					tstop = tleft;
				} else {
					// show elapsed time
					tstop /= 1000;
				}
				
				String txt = conf.getResource("progress.info.label");
				if (txt != null) {
					MessageFormat msg = new MessageFormat(txt);
					// Seconds are split into hours, minutes and seconds: 3725 gives 1, 2 and 5,
					// padded below 10 to "01", "02" and "05".
					long h = tstop / 3600;
					long m = (tstop - h * 3600) / 60;
					long s = tstop - h * 3600 - m * 60;
					
					String hStr = String.valueOf(h);
					if (h < 10) {
						hStr = "0" + hStr;
					}
					String mStr = String.valueOf(m);
					if (m < 10) {
						mStr = "0" + mStr;
					}
					String sStr = String.valueOf(s);
					if (s < 10) {
						sStr = "0" + sStr;
					}
					Object[] args = { hStr, mStr, sStr, dformat.format(tspeed / 1024) }; // hours, minutes, seconds, kB/s
					txt = msg.format(args);
					overallInfo.setText(txt);
				}
			}
		}
	}
		
	/**
	 * {@inheritDoc} 
	 */
	public void transferCompleted(Object src, byte[] response) {
		if (progressOption == null) {
			if (fileProgressBarColor != null) {
				fileProgressBar.setForeground(fileProgressBarColor);
			}
			
			String text = conf.getResource("progress.bar.upload.completed.label");
			if (text != null && src != null && src instanceof File) {
				Object[] args = { ((File)src).getName() };
				fileProgressBar.setString(MessageFormat.format(text, args));
			}
			// The name is cleared after the completed label is shown, so dataRead stops formatting
			// the per-file label until the next start.
			fcurrentname = null;// remove variable
		}
		
		if (overallProgressBar != null && oindex >= 0) {
			// The bar shows this file's full share on top of osum, but osum itself is only
			// increased at the next transferStarted.
			overallProgressBar.setValue((int)(osum + indexes[oindex]));

			String txt = conf.getResource("progress.info.label");
			if (txt != null) {
				// current percentage, current file number, overall file number, current file name
				Object[] args = { new Integer(overallProgressBar.getValue()),
					new Integer(oindex + 1), new Integer(indexes.length), fcurrentname };
				overallProgressBar.setString(MessageFormat.format(txt, args));
			}
		}
		// In non-lazy mode cancel is disabled after each file and re-enabled by the next
		// transferStarted.
		if (cancelButton != null && !lazyCancel) {
			cancelButton.setEnabled(false);
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void transferCancelled() {
		if (fileProgressBarColor != null) {
			fileProgressBar.setForeground(fileProgressBarColor);
		}
		String text = conf.getResource("progress.bar.upload.cancelled.label");
		if (text != null) {
			fileProgressBar.setString(text);
		}
		if (cancelButton != null) {
			cancelButton.setEnabled(false);
		}
		if (selectButton != null) {
			selectButton.setEnabled(true);
		}
		// Bars keep their last value unless resetprogressbar is "true".
		if (resetProgressBar) {
			if (fileProgressBar != null) {
				fileProgressBar.setValue(0);
			}
			if (overallProgressBar != null) {
				overallProgressBar.setValue(0);
			}
		}
	}

	
	/**
	 * {@inheritDoc} 
	 */
	public void transferFailed(ClientException e) {
		if (fileProgressBarColor != null) {
			fileProgressBar.setForeground(fileProgressBarColor);
		}
		String text = conf.getResource("progress.bar.upload.failed.label");
		if (text != null) {
			// A missing extended message becomes an empty string; pattern arguments are the main
			// message and the extended text.
			String ext = e.getExtMessage();
			if (ext == null) {
				ext = "";
			}
			Object[] args = { e.getMessage(), ext };
			fileProgressBar.setString(MessageFormat.format(text, args));
		}
		if (cancelButton != null) {
			cancelButton.setEnabled(false);
		}
		if (selectButton != null) {
			selectButton.setEnabled(true);
		}
		if (resetProgressBar) {
			if (fileProgressBar != null) {
				fileProgressBar.setValue(0);
			}
			if (overallProgressBar != null) {
				overallProgressBar.setValue(0);
			}
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void splitTriggered(Object source, long size, long chunksize, long amount, String chunkbase) {
		// In chunkratio mode the file bar tracks the whole file across chunks, so the counters
		// reset here once rather than per chunk. remaining is decremented here because
		// transferStarted skips that branch in this mode.
		if (progressOption != null && progressOption.equalsIgnoreCase("chunkratio")) {
			fcurrent = 0;
			flength = size;
			fileProgressBar.setValue(0);
			
			if (source != null && source instanceof File) {
				File file = (File)source;
				fcurrentname = file.getName();
				
				// Here amount is the chunk-count parameter, which hides the field of the same
				// name; the remaining field is still the one decremented.
				if (amount > 0 && remaining > 0) {
					remaining--;
				}
			}
		}
		
		// The chunk count is stored for the "chunk n of m" patterns in splitStarted and
		// splitCompleted.
		fchunkamount = amount;
		String text = conf.getResource("progress.bar.upload.split.starting");
		if (text != null) {
			fileProgressBar.setString(MessageFormat.format(text, String.valueOf(amount)));
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void splitStarted(int chunkid, long chunksize) {
		fileProgressBar.setIndeterminate(false);
		
		if (progressOption == null) {
			fcurrent = 0;
			flength = chunksize;
			fileProgressBar.setValue(0);
			if (cancelButton != null && !lazyCancel) {
				cancelButton.setEnabled(false);
			}
			// Recording the chunk id lets transferStarted tell the first chunk of a file from
			// later ones when updating remaining.
			fchunkid = chunkid;
			
			String text = conf.getResource("progress.bar.upload.split.started");
			if (text != null) {
				fileProgressBar.setString(MessageFormat.format(text, String.valueOf(chunkid), String.valueOf(fchunkamount)));
			}
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void dataSplit(long read) {
		if (progressOption == null) {
			if (read >= 0) {
				fcurrent += read;
			}
			// Same percentage rule as dataRead, against the chunk length set in splitStarted.
			int percent = (int)Math.round((fcurrent * 100 / (double)flength) * 1);
			fileProgressBar.setValue(percent);
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void splitCompleted(int chunkid) {
		if (progressOption == null) {
			fchunkid = chunkid;
			if (cancelButton != null && !lazyCancel) {
				cancelButton.setEnabled(false);
			}
			
			String text = conf.getResource("progress.bar.upload.split.completed");
			if (text != null) {
				fileProgressBar.setString(MessageFormat.format(text, String.valueOf(chunkid), String.valueOf(fchunkamount)));
			}
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void splitFailed(int chunkid, ClientException e) {
		String text = conf.getResource("progress.bar.upload.split.failed");
		if (text != null) {
			String msg = "";
			if (e != null && e.getMessage() != null) {
				msg = e.getMessage();
			}
			fileProgressBar.setString(MessageFormat.format(text, msg));
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void compressStarted(Object source, long size) {
		fileProgressBar.setIndeterminate(false);
		
		if (selectButton != null) {
			selectButton.setEnabled(false);
		}
		if (cancelButton != null) {
			cancelButton.setEnabled(false);
		}
		// Compression uses its own counters, so upload counters such as fcurrent and flength are
		// not disturbed.
		fcurrentzip = 0;
		flengthzip = size;
		fileProgressBar.setValue(0);
		
		String text = conf.getResource("progress.bar.upload.compress.started");
		if (text != null) {
			// The source is cast to File directly, unlike the instanceof checks elsewhere.
			Object[] args = { ((File)source).getName() };
			fileProgressBar.setString(MessageFormat.format(text, args));
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void dataCompressed(long read) {
		// use file progress bar
		if (read >= 0) {
			fcurrentzip += read;
		}
		// The percentage is taken against the uncompressed size from compressStarted.
		int percent = (int)Math.round((fcurrentzip * 100 / (double)flengthzip) * 1);
		fileProgressBar.setValue(percent);
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void compressCompleted(Object target, long size) {
		if (cancelButton != null) {
			cancelButton.setEnabled(false);
		}
		if (selectButton != null) {
			selectButton.setEnabled(true);
		}
		if (fsizes != null && fsizeindex >= 0) {
			// The current file's remaining length becomes the compressed size, so
			// transferStarted's chunk subtraction matches what is really uploaded.
			fsizes[fsizeindex] = size;
		}
		
		String text = conf.getResource("progress.bar.upload.compress.completed");
		if (text != null) {
			fileProgressBar.setString(text);
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void compressFailed(ClientException e) {
		if (selectButton != null) {
			selectButton.setEnabled(true);
		}
		String text = conf.getResource("progress.bar.upload.compress.failed");
		if (text != null) {
			Object[] args = { e.getMessage() };
			fileProgressBar.setString(MessageFormat.format(text, args));
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void compressCancelled() {
		if (selectButton != null) {
			selectButton.setEnabled(true);
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void checksumStarted(String type) {
		String text = conf.getResource("progress.bar.upload.checksum.started.label");
		if (text != null) {
			Object[] args = { type };
			fileProgressBar.setString(MessageFormat.format(text, args));
		}
	}

	/**
	 * {@inheritDoc} 
	 */
	public void checksumCompleted(String checksum) {
		String text = conf.getResource("progress.bar.upload.checksum.completed.label");
		if (text != null) {
			Object[] args = { checksum };
			fileProgressBar.setString(MessageFormat.format(text, args));
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void filterStarting(Object source, String custom, Object id) {
		// Filters report no byte progress, so the bar can spin in indeterminate mode until
		// filterCompleted or filterFailed.
		fileProgressBar.setIndeterminate(indeterminateProgressBar);
		if (selectButton != null) {
			selectButton.setEnabled(false);
		}
		
		// normal file filter
		String txt = conf.getResource("progress.bar.upload.filter.starting");
		if (txt != null) {
			if (source != null && source instanceof File) {
				this.filterid = id;
				// The id is compared by reference with the controller's filter, so only the main
				// filter, not the preprocessing one, writes this label.
				if (controller != null && filterid == controller.getFilter()) {
					Object[] args = { ((File)source).getName() };
					fileProgressBar.setValue(0);
					fileProgressBar.setString(MessageFormat.format(txt, args));
				}
			}
		}
		
		// preprocessing filter
		String ptxt = conf.getResource("progress.bar.upload.preprocessingfilter.starting");
		if (ptxt != null) {
			if (source != null && source instanceof List) {
				this.preprocessingfilterid = id;
				if (controller != null && preprocessingfilterid == controller.getPreProcessingFilter()) {
					// With no custom text, the preprocessing label shows the file count from
					// transferTriggered.
					if (custom == null) {
						custom = String.valueOf(amount);
					}
					Object[] args = { custom };
					fileProgressBar.setValue(0);
					fileProgressBar.setString(MessageFormat.format(ptxt, args));
				}
			}
		}
		// When indeterminate and no label is configured, text and value are cleared so only the
		// animation shows.
		if (indeterminateProgressBar && txt == null && ptxt == null) {
			fileProgressBar.setString("");
			fileProgressBar.setValue(0);
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void filterStarted(Object source, String custom, Object id) {
		fileProgressBar.setIndeterminate(indeterminateProgressBar);
		if (selectButton != null) {
			selectButton.setEnabled(false);
		}
		
		// normal file filter
		String txt = conf.getResource("progress.bar.upload.filter.started");
		if (txt != null) {
			this.filterid = id;
			if (controller != null && filterid == controller.getFilter()) {
				Object[] args = { custom };
				fileProgressBar.setValue(0);
				fileProgressBar.setString(MessageFormat.format(txt, args));
			}
		}
		
		// preprocessing filter
		String ptxt = conf.getResource("progress.bar.upload.preprocessingfilter.started");
		if (ptxt != null) {
			this.preprocessingfilterid = id;
			if (controller != null && preprocessingfilterid == controller.getPreProcessingFilter()) {
				String filename = "";
				if (source != null && source instanceof File) {
					filename = ((File)source).getName();
				}
				// Preprocessing pattern arguments are the custom text, the total file count and
				// the file name, or empty when the source is not a File.
				Object[] args = { custom, String.valueOf(amount), filename };
				fileProgressBar.setValue(0);
				fileProgressBar.setString(MessageFormat.format(ptxt, args));
			}
		}
		if (indeterminateProgressBar && txt == null && ptxt == null) {
			fileProgressBar.setString("");
			fileProgressBar.setValue(0);
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void dataFiltered(long read) {
		// progress bar untouched
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void filterCompleted(Object target, String custom) {
		// Ends the filter animation and allows selecting files again.
		fileProgressBar.setIndeterminate(false);
		if (selectButton != null) {
			selectButton.setEnabled(true);
		}
		if (fsizes != null && fsizeindex >= 0 && target != null && target instanceof File) {
			// A filter may change the file, so the remaining length to upload is reset to the
			// filtered output's length.
			fsizes[fsizeindex] = ((File)target).length();
		}
		
		// normal file filter
		String txt = conf.getResource("progress.bar.upload.filter.completed");
		if (txt != null) {
			if (controller != null && filterid == controller.getFilter()) {
				Object[] args = { custom };
				fileProgressBar.setString(MessageFormat.format(txt, args));
			}
			// The id is cleared whenever the label is configured, so a later event cannot match a
			// stale filter.
			this.filterid = null;
		}
		
		// preprocessing filter
		String ptxt = conf.getResource("progress.bar.upload.preprocessingfilter.completed");
		if (ptxt != null) {
			if (controller != null && preprocessingfilterid == controller.getPreProcessingFilter()) {
				fileProgressBar.setString(ptxt);
			}
			this.preprocessingfilterid = null;
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void filterFailed(ClientException e) {
		fileProgressBar.setIndeterminate(false);
		if (selectButton != null) {
			selectButton.setEnabled(true);
		}
		
		// normal file filter
		String txt = conf.getResource("progress.bar.upload.filter.failed");
		if (txt != null) {
			// The same reference comparisons as in filterCompleted pick which failure label
			// applies.
			if (filterid == controller.getFilter()) {
				Object[] args = { e.getMessage() };
				fileProgressBar.setString(MessageFormat.format(txt, args));
			}
			this.filterid = null;
		}
		
		// preprocessing filter
		String ptxt = conf.getResource("progress.bar.upload.preprocessingfilter.failed");
		if (ptxt != null) {
			if (preprocessingfilterid == controller.getPreProcessingFilter()) {
				Object[] args = { e.getMessage() };
				fileProgressBar.setString(MessageFormat.format(ptxt, args));
			}
			this.preprocessingfilterid = null;
		}
	}
		
	
	/**
	 * ActionListener implementation that receives action events from the buttons.
	 */
	public void actionPerformed(ActionEvent ae) {
		// Commands are matched against the constants set on the two buttons; other commands are
		// ignored.
		if (ae.getActionCommand().equals(CANCEL_AC)) {
			if (controller != null) {
				controller.cancel();
			}
		} else if (ae.getActionCommand().equals(SELECT_AC)) {
			// Opens the file browser for a new selection; the true argument is passed through as
			// is.
			fbrowser.browse(true);
		}
	}

	/**
	 * @param controller transfer controller
	 */
	public void setController(TransferController controller) {
		this.controller = controller;
		// The browser is given the same controller so files it adds go to the controller this
		// panel cancels.
		this.fbrowser.setController(controller);
	}

	/**
	 * @return current file name
	 */
	public String getCurrentname() {
		// Null before the first transferStarted and again after each transferCompleted.
		return fcurrentname;
	}

	/**
	 * @param fcurrentname current file name
	 */
	public void setCurrentname(String fcurrentname) {
		this.fcurrentname = fcurrentname;
	}

	
	/**
	 * Apply font drawing style on specified component.
	 * @param c AWT component
	 * @param newstyle new font style for specified component
	 */
	protected void applyFontStyle(Component c, String newstyle) {
		// font style
		int s = c.getFont().getStyle();
		// Known styles are bold, italic and plain, ignoring case; other text keeps the current
		// style. A null style leaves the font untouched.
		if (newstyle != null) {
			if (newstyle.equalsIgnoreCase("bold")) {
				s = Font.BOLD;
			} else if (newstyle.equalsIgnoreCase("italic")) {
				s = Font.ITALIC;
			} else if (newstyle.equalsIgnoreCase("plain")) {
				s = Font.PLAIN;
			}
			c.setFont(c.getFont().deriveFont(s));
		}
	}
	
	/**
	 * Apply font size factor on specified component.
	 * @param c AWT component
	 * @param factor new font size factor for specified component
	 */
	protected void applyFontFactor(Component c, String factor) {
		// font size factor
		try {
			// The factor is added to the point size, so "2" grows a 12-point font to 14 and "-3"
			// shrinks it to 9. Adding a float keeps deriveFont on its size overload, not its style
			// one.
			float f = Float.parseFloat(factor);// 1, 2, -3
			c.setFont(c.getFont().deriveFont(c.getFont().getSize() + f));
		} catch (NumberFormatException e) {
			// Non-numeric factors are logged and the font stays unchanged.
			log.error("Cannot apply font factor:" + factor);
		}
	}
}

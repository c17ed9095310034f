/*
 * Renders a scaled thumbnail of the image file currently selected in a JFileChooser, listening to
 * the chooser's property changes. Selection and directory events set or clear the file and drop
 * the cached thumbnail. loadImage then rebuilds it, either at once if the component is showing or
 * later from paintComponent. Thumbnails come from one of two paths chosen by scaleLevel: an
 * ImageIcon scaled with getScaledInstance, or an ImageIO reader that subsamples while decoding.
 * Both paths are sized by getScale to fit the preview area less a border. Files above maxsize, a
 * disabled preview or a disabled thumbnail yield no image.
 */
package zalderex.transfer.client.mdesign;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.color.ColorSpace;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;

import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * extend FilePreview to display an image in a thumbnail
 * 
 * image thumbnail format and size depend of filechooser.preview.image.* resources
 */
public class ImagePreview extends FilePreview implements PropertyChangeListener {
	
	private static final Log log = LogFactory.getLog( FilePreview.class );
	
	
	public static final String SUBSAMPLESCALE = "subsample";
	public static final String FASTSCALE = "fast";
	public static final String DEFAULTSCALE = "default";
	public static final String AVERAGESCALE = "average";
	public static final String SMOOTHSCALE = "smooth";
	
	/**
	 * Fallback preview size, used when the configured width or height is 10 or less.
	 */
	public static int DEFAULTWIDTH = 120;
	public static int DEFAULTHEIGHT = 120;
	/**
	 * Subtracted from each preview dimension before fitting, so a 120x120 preview fits images into
	 * 110x110.
	 */
	public static int SAFEBORDER = 10;
	/**
	 * Smallest x at which the thumbnail is drawn.
	 */
	public static int LEFTBORDER = 5;
	
	protected ImageIcon thumbnail = null;
	protected File file = null;
	
	protected String previewScale = SUBSAMPLESCALE;
	/**
	 * One of the Image.SCALE_* hints, or -1 to decode with ImageIO subsampling instead.
	 */
	protected int scaleLevel = -1;
	protected int previewWidth = DEFAULTWIDTH ;
	protected int previewHeight = DEFAULTHEIGHT;
	protected boolean enabled = true;
	
	/**
	 * Byte limit for previewing; zero or a negative value disables the limit.
	 */
	protected long maxsize = -1;
	
	/**
	 * Full pixel size of the last image read, recorded before any scaling.
	 */
	protected int imageWidth = -1;
	protected int imageHeight = -1;
	
	/**
	 * When true, the subsampling path asks the reader for an sRGB destination type if it offers
	 * one.
	 */
	protected boolean forcergb = true;
	
	
	protected boolean disabledThumbnail = false;
	
	
	public ImagePreview(){}
	
	public ImagePreview(JFileChooser fc, Conf conf){
		// Values of 10 or less are replaced by the 120-pixel defaults just below.
		previewWidth = (int)conf.getLong( conf.getResource( "filechooser.preview.image.width" ) );
		previewHeight = (int)conf.getLong( conf.getResource( "filechooser.preview.image.height" ) );
		
		if(previewWidth<=10){
			previewWidth = DEFAULTWIDTH;
		}
		if(previewHeight<=10){
			previewHeight = DEFAULTHEIGHT;
		}
		setPreferredSize( new Dimension(previewWidth, previewHeight) );
		this.setPreviewScale(conf.getResource("filechooser.preview.image.scale"));
		this.maxsize = conf.getLong( conf.getResource( "filechooser.preview.image.maxsize" ) );
		
		String forceRGBStr = conf.getResource( "filechooser.preview.image.forcergb" );
		if(forceRGBStr!=null && forceRGBStr.equalsIgnoreCase( "false")){
			this.forcergb = false;
		}
		
		if(fc!=null){
			// Registering here is what delivers selection and directory changes to propertyChange.
			fc.addPropertyChangeListener(this);
		}
		log.info("ImagePreview loaded - "+this.previewWidth+"x"+this.previewHeight+" - scaling="+previewScale);
	}
	

	
	public int getImageHeight() {
		return imageHeight;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	/**
	 * Disabling also clears the file and thumbnail and repaints if visible, so a stale image does
	 * not stay on screen. propertyChange ignores events while the preview is disabled.
	 */
	@Override
	public void setPreviewState( boolean enable){
		this.enabled = enable;
		if(!this.enabled){
			this.file = null;
			this.thumbnail = null;
			if(isShowing()){
	            repaint();
			}	
		}
	}
	
	@Override
	public boolean getPreviewState(){
		return this.enabled;
	}
	

	
	/**
	 * Maps the name case-insensitively to an Image.SCALE_* constant. Null or any unrecognised
	 * name, "subsample" included, gives -1 and so selects the ImageIO path.
	 */
	public void setPreviewScale(String scale){
		this.previewScale = scale;
		if(previewScale==null){
			previewScale = SUBSAMPLESCALE;
		}
		if(previewScale.equalsIgnoreCase( FASTSCALE)){
			this.scaleLevel = Image.SCALE_FAST;
		}else{
			if(previewScale.equalsIgnoreCase( SMOOTHSCALE)){
				this.scaleLevel = Image.SCALE_SMOOTH;
			}else{
				if(previewScale.equalsIgnoreCase( DEFAULTSCALE)){
					this.scaleLevel = Image.SCALE_DEFAULT;
				}else{
					if(previewScale.equalsIgnoreCase( AVERAGESCALE)){
						this.scaleLevel = Image.SCALE_AREA_AVERAGING;
					}else{
						this.scaleLevel = -1;// subsampling
					}
				}
			}
		}
	}
	/**
	 * change the default rendering behaviour : default a 
	 * color space conversion is done to normalize the image colors
	 * @param b
	 */
	public void setForceRGB(boolean b){
		this.forcergb = b;
	}
	
	

	public boolean isDisabledThumbnail() {
		return disabledThumbnail;
	}
	public void setDisabledThumbnail( boolean disabledThumbnail ) {
		this.disabledThumbnail = disabledThumbnail;
	}
	
	public String getPreviewScale(){
		return this.previewScale;
	}
	
	/**
	 * Leaves thumbnail null when there is no file, when thumbnails are disabled, or when the file
	 * length exceeds a positive maxsize.
	 */
	public void loadImage() {
	        if (this.file != null && !this.disabledThumbnail) {
        		if(this.maxsize>0 && this.file.length()>this.maxsize){
        			thumbnail = null;
        		}else{
        			thumbnail = getThumbnail(this.file, this.previewWidth, this.previewHeight, this.scaleLevel);
        		}
	        } else {
	            thumbnail = null;
	        }
	}

	
	/**
	 * A level of -1 selects subsampled ImageIO decoding; any other level loads the full image into
	 * an ImageIcon and scales it with that hint. Returns null when the format is unknown or
	 * reading fails.
	 */
	protected ImageIcon getThumbnail(File f, int w, int h, int level){
		ImageIcon thumb = null;
		if(level!=-1){
			ImageIcon tmpIcon = new ImageIcon(f.getPath());
			if(tmpIcon != null) {
				this.imageWidth = tmpIcon.getIconWidth();
				this.imageHeight = tmpIcon.getIconHeight();
				
				// For example, a 1000x500 image in a 120x120 preview is fitted to 110x110 with
				// scale about 0.11, giving a thumbnail of about 110x55. A scale of 1 keeps the
				// icon unscaled.
				double scale = getScale( tmpIcon.getIconWidth(), tmpIcon.getIconHeight(), w-SAFEBORDER, h-SAFEBORDER);
				if(scale!=1){
						 int nw = (int)(scale*tmpIcon.getIconWidth());
						 int nh = (int)(scale*tmpIcon.getIconHeight());
						 thumb = new ImageIcon(tmpIcon.getImage().getScaledInstance( nw, nh, level));
				}else{
					thumb = tmpIcon;
				}
			}
			
		}else{
			// subsampling
			ImageInputStream iis = null;
		    ImageReader reader = null;
		    try {
		    	iis = ImageIO.createImageInputStream( f );
		        // createImageInputStream returns null when no stream provider fits the input.
		        if(iis==null){
		        	return null;
		        }
		        
		        Iterator iter = ImageIO.getImageReaders( iis );
		        // Only the first reader that claims the format is used.
		        if(iter.hasNext()) {
		        	reader = (ImageReader) iter.next();
		        }else{
		        	// unknown format
		        	return null;
		        }
		        reader.setInput(iis);
		        ImageReadParam param = reader.getDefaultReadParam();
		        if(this.forcergb){
		            ImageTypeSpecifier typeToUse = null; 
		            // Among the reader's types for image 0, the last sRGB type wins. A gray type
		            // met before any sRGB one stops the search with none chosen.
		            for (Iterator i = reader.getImageTypes(0); i.hasNext(); ){
		                ImageTypeSpecifier type = (ImageTypeSpecifier) i.next(); 
		                ColorSpace cs = type.getColorModel().getColorSpace(); 
		                // a grayscale type before any sRGB one keeps the reader's default
		                if (typeToUse == null && cs.getType() == ColorSpace.TYPE_GRAY) { 
		                    break; 
		                } 
		                if (cs.isCS_sRGB()) {
		                    typeToUse = type;
		                }
		            }
		            if(typeToUse!=null){
		            	param.setDestinationType( typeToUse );
		            }
		        }
		        
		        int iw = reader.getWidth( 0 );
		        int ih = reader.getHeight( 0 );
		        
		        this.imageWidth = iw;
		        this.imageHeight = ih;
		        
		        double scale = getScale( iw, ih, w-SAFEBORDER, h-SAFEBORDER);
	        	// Reads every n-th pixel, where n is 1/scale rounded up. In the 1000x500 example
	        	// the scale is about 0.11, so n is 10 and the thumbnail is 100x50. Images already
	        	// small enough give scale 1 and n = 1.
	        	int subsampling = Math.max( 1, (int)Math.ceil(1/scale));
	        	param.setSourceSubsampling( subsampling, subsampling, 0, 0 );
	
		        thumb = new ImageIcon(reader.read( 0, param ));
		    } catch (IOException ex) {
		    	log.debug( "Unknown format", ex );
		    } finally {
		        if (reader != null) {
		        	reader.dispose(); 
		        	reader = null;
		        }
		        try{
		        	if (iis != null) {
			        	iis.close(); 
			        	iis = null;
			        }
		        }catch(IOException ex){
		        	log.debug( "Cannot close image stream", ex );
		        }
		    }
		}
		return thumb;
	}
	
	public void setFile(File file){
		this.file = file;
	}
	
	public File getFile(){
		return this.file;
	}

    
    /**
     * Events that arrive while the preview is disabled are dropped.
     */
    public void propertyChange( PropertyChangeEvent e) {
    	
    	if(!this.enabled){
    		return;
    	}
        boolean update = false;
        String prop = e.getPropertyName();

        //If the directory changed, don't show an image.
        if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
            file = null;
            update = true;

        //If a file became selected, find out which one.
        } else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
            file = (File) e.getNewValue();
            update = true;
        }

        //Update the preview accordingly.
        if (update) {
            thumbnail = null;
            // When the component is hidden, loading is deferred and paintComponent rebuilds the
            // missing thumbnail on the next paint.
            if (isShowing()) {
                loadImage();
                repaint();
            }
        }
    }
    
    /**
     * Returns the factor that fits w x h inside maxw x maxh; it is at most 1, so images are never
     * enlarged. Width is fitted first, then the width-scaled height is checked. For example,
     * 200x400 into 110x110 gives scalex 0.55, a height of 220 that is still too tall, then scaley
     * 0.275, and the smaller value 0.275 is used.
     */
    protected double getScale(int w, int h, int maxw, int maxh){
    	double scalex = 1.0;
    	double scaley = 1.0;
    	double scale = 1.0;
    	
    	if (w > maxw) { 
    		scalex = (maxw*1.0/w)*1.0;
    		int sh = (int)(h*scalex); // calculate new height
    		if(sh>maxh){
    			scaley = (maxh*1.0/h)*1.0;
    		}
    	} else {
    		if (h > maxh) {
    			scaley = (maxh*1.0/h)*1.0;
    		}
    	}
    	if(scalex < scaley){
    		scale = scalex;
    	}else{
    		scale = scaley;
    	}
    	return scale;
    }
    
    
    @Override
	protected void paintComponent(Graphics g) {
	        // Loading is retried on every paint while no thumbnail exists.
	        if(this.thumbnail==null){
	            loadImage();
	        }
	        if (this.thumbnail != null) { 
	            // Centres the thumbnail, then clamps it so that a thumbnail larger than the
	            // component never starts above the top edge or left of LEFTBORDER.
	            int x = getWidth()/2 - this.thumbnail.getIconWidth()/2;
	            int y = getHeight()/2 - this.thumbnail.getIconHeight()/2;
                if(y<0){
                	y = 0;
                }
                if(x<ImagePreview.LEFTBORDER){
                	x = ImagePreview.LEFTBORDER;
                }
	            this.thumbnail.paintIcon(this, g, x, y);
	        }
	}
	
}

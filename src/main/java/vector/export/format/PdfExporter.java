/*
 * Produces PDF through VectorGraphicsExport, optionally shaping pages from a PageFormat and
 * splitting a large view across several pages. createGraphics starts from A4 defaults with zero
 * margins and no fit-to-page, then applies the text mode and, if a page format is set, its size
 * and its imageable-area margins. In multi-page mode exportPages works out the printable area,
 * tiles the view into pieces of that size and paints each piece on its own PDF page. While tiling
 * it changes the view's size and view point, and it restores both afterwards even if painting
 * fails.
 */
package vector.export.format;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.print.PageFormat;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.freehep.graphics2d.AbstractVectorGraphics;
import org.freehep.graphicsio.PageConstants;
import org.freehep.graphicsbase.util.UserProperties;

import dalrarel.lib.graphics.io.pdf.VectorGraphicsExport;
import dalrarel.graph.view.ExportablePage;

public class PdfExporter extends AbstractExporter
{

  	public static final byte TEXT_OFF = 0;
  	public static final byte TEXT_EMBED_FONTS = 1;
  	public static final byte TEXT_AS_SHAPES = 2;
    
    private static final Insets ZERO_MARGINS = new Insets(0,0,0,0);
    
    /**
     * Null means the page size comes from the PAGE_SIZE property and the orientation; when set, it
     * supplies the preferred page size and the margins.
     */
    PageFormat pageFormat = null;
  	
  	byte textMode = TEXT_AS_SHAPES;
  	/**
  	 * Read both when the graphics are created and again when pages are exported.
  	 */
  	boolean multiPage = false;
  	
  	
    public String getFormatName()
    {
        return "pdf";
    }
  	
    public byte getTextMode() 
  	{
  		return textMode;
  	}
  	
  	/**
  	 * Values outside 0 to 2 throw and leave the mode as it was.
  	 */
  	public void setTextMode(byte mode)
  	{
  		switch(mode)
  		{
  			case TEXT_OFF:
  			case TEXT_EMBED_FONTS:
  			case TEXT_AS_SHAPES:
  				textMode = mode;
  				break;
  			default:
  				throw new IllegalArgumentException(Byte.toString(mode));
  		}
  	}
  	
  	public boolean isMultiPage()
  	{
  		return multiPage;
  	}
	  
  	public void setMultiPage(boolean flag)
  	{
  		multiPage = flag;
  	}
    
    public PageFormat getPageFormat()
    {
        return pageFormat;
    }
 
    public void setPageFormat(PageFormat pageFormat)
    {
        this.pageFormat = pageFormat;
    }
    
    void exportPages(AbstractVectorGraphics bg, ExportablePage page) throws IOException
    {
    	if(!isMultiPage())
    	{
    		super.exportPages(bg, page);
    	}
    	else
    	{
    		// The cast relies on the graphics having come from this class's createGraphics.
    		VectorGraphicsExport vgx = (VectorGraphicsExport)bg;
    		double[] pageSize = computePageSize(bg);
    		
    		int pageWidth = page.getWidth();
    		int pageHeight = page.getHeight();
    		
    		// The negated comparisons count a view equal to or smaller than the printable area as
    		// fitting; for example, a 500×700 printable area and a 500×650 view go to a single
    		// page.
    		if(!(pageSize[0] < pageWidth) && !(pageSize[1] < pageHeight))
    		{
    			// the whole view fits on a single page
    			vgx.setMultiPage(false);
    			// Multi-page is switched off only for this one export and then switched back on,
    			// so the graphics keep the setting they were created with.
    			super.exportPages(vgx, page);
    			vgx.setMultiPage(true);
    		}
    		else
    		{
    			Point viewPoint = page.getViewPoint();
    			int startX = viewPoint.x;
    			int startY = viewPoint.y;
    			double viewX = page.getViewX();
    			double viewY = page.getViewY();
    			double zoom = page.getZoom();
    			
    		// pagesX and pagesY give the number of pages wide and high
    			int printWidth = (int)Math.floor(pageSize[0]);
    			int printHeight = (int)Math.floor(pageSize[1]);
    			// Ceiling division: a view 1200 wide with a printable width of 500 gives 1200/500
    			// = 2, plus 1 for the remainder of 200, so 3 pages across.
    			int pagesX = pageWidth/printWidth + ((pageWidth%printWidth == 0) ? 0 : 1);
    			int pagesY = pageHeight/printHeight + ((pageHeight%printHeight == 0) ? 0 : 1);
    			
    			// Each tile is at most one printable area, and a view smaller than the area in one
    			// direction keeps its own extent in that direction.
    			Dimension printPage = new Dimension((int)Math.min(pageWidth,printWidth),
		                                          (int)Math.min(pageHeight,printHeight));
		                                     
			// the view is resized to the size of one page
    			page.setSize(printPage);
    			try {
    			
    			vgx.startExport();
    			
    			// Positions are kept in zoomed units, so each step adds one printable width or
    			// height, and they are divided by zoom when set as the view point; with zoom 2,
    			// startX 10 and a width of 500, columns start at view x 10, 260 and 510.
    			double posY = startY * zoom;
    			
    			// Pages are written row by row, left to right, from top to bottom.
    			for(int y=0; y<pagesY; y++)
    			{
    				double posX = startX * zoom;
    				
    				for(int x=0; x<pagesX; x++)
    				{
 						page.setViewPoint2D( posX/zoom, posY/zoom );
			 		
			//printWidth is the width of the PDF page
    					vgx.openPage(printPage, null);
    					// Because the view was resized to one tile, each page shows only the part
    					// visible at the current view point.
    					page.paintContent( vgx );
    					vgx.closePage();
    					
    					posX += printWidth;
    				}
    				
    				posY += printHeight;
    			}
    			
    			vgx.endExport();
    			} finally {
    			
    		// reset pixel size to earlier size
    		// reset view point to earlier view point
    			page.setSize(pageWidth, pageHeight);
    			// Doing this in the finally block leaves the view as it was even when painting or
    			// ending the export throws.
    			page.setViewPoint2D( viewX, viewY );
    			}
    		}
    	}
    }
    
    AbstractVectorGraphics createGraphics(OutputStream out, Dimension dim)
    {
    	Properties properties = buildExportProperties();
        UserProperties.setProperty(properties, VectorGraphicsExport.TEXT_AS_SHAPES,
            getTextMode() == TEXT_AS_SHAPES);
        UserProperties.setProperty(properties, VectorGraphicsExport.EMBED_FONTS,
            getTextMode() == TEXT_EMBED_FONTS);      
     
        if(pageFormat != null)
        {
    	// page dimensions are rounded up to whole points
        	int pageWidth = (int)Math.ceil(pageFormat.getWidth());
        	int pageHeight = (int)Math.ceil(pageFormat.getHeight());
        	Dimension pptDim = new Dimension(pageWidth, pageHeight);
        	UserProperties.setProperty(properties, VectorGraphicsExport.PREFERRED_PAGE_SIZE, pptDim);
        	// The size and the imageable area are already turned for landscape, so the margins
        	// must not be turned again.
        	properties.setProperty(VectorGraphicsExport.ORIENTATION, "Portrait");
   
   		// the margins are derived from the page's imageable area
        	int top = (int)Math.ceil(pageFormat.getImageableY());
        	int left = (int)Math.ceil(pageFormat.getImageableX());
        	// The bottom and right margins are what remains beside the imageable area after the
        	// top or left margin; for example, height 842, imageable height 770 and top 36 give 72
        	// - 36 = 36.
        	int bottom = (int)Math.ceil((pageFormat.getHeight()-pageFormat.getImageableHeight())) - top;
        	int right =  (int)Math.ceil((pageFormat.getWidth()-pageFormat.getImageableWidth())) - left;
        	UserProperties.setProperty(properties, VectorGraphicsExport.PAGE_MARGINS, new Insets(top,left,bottom,right));
        }
        
        
        VectorGraphicsExport pdfgr = new VectorGraphicsExport(out, dim);
        pdfgr.setProperties(properties);
          
        pdfgr.setMultiPage(isMultiPage());    
        
		return pdfgr;
    }

    private Properties buildExportProperties()
    {
        Properties defaultProperties = VectorGraphicsExport.getDefaultProperties();
        Properties pdfProperties = new Properties();
        pdfProperties.putAll(defaultProperties); 
        pdfProperties.setProperty(VectorGraphicsExport.PAGE_SIZE, "A4");
        
    	UserProperties.setProperty(pdfProperties, VectorGraphicsExport.PAGE_MARGINS, ZERO_MARGINS);
    	
    	UserProperties.setProperty(pdfProperties, VectorGraphicsExport.FIT_TO_PAGE, false);
    	
        return pdfProperties;
    }
    
    private double[] computePageSize(AbstractVectorGraphics bg)
    {
    	// With a page format this is the rounded size that createGraphics stored; otherwise it is
    	// replaced by the named page size in the given orientation.
    	Dimension preferredPageSize = bg.getPropertyDimension(VectorGraphicsExport.PREFERRED_PAGE_SIZE);
    	
    	if(pageFormat==null)
    		preferredPageSize = PageConstants.getSize(bg.getProperty(VectorGraphicsExport.PAGE_SIZE),
         		bg.getProperty(VectorGraphicsExport.ORIENTATION));
         		
         		
      	// When a page format is set, createGraphics fixes the orientation to Portrait, so the
      	// margins are not turned again here.
      	Insets margins = PageConstants.getMargins(bg.getPropertyInsets(VectorGraphicsExport.PAGE_MARGINS),
			         	                                        bg.getProperty(VectorGraphicsExport.ORIENTATION));
			 	
		// The printable size is the page size minus the margins; for example, 595×842 with
		// 36-point margins on every side gives 523×770.
		return new double[]{preferredPageSize.getWidth()-margins.left-margins.right,
	                        preferredPageSize.getHeight()-margins.top-margins.bottom};
	}                          

}

/*
 * Applies this module's option values to the background renderer of the view that shows the graph:
 * a color, an image given as a URL or as a readable local file, a display mode and an origin.
 * createOptionHandler declares the options and their defaults, and mainrun reads them back by the
 * same keys, so the key constants and enum names must match between the two. Nothing changes when
 * there is no view or when its renderer is not an ImageBackgroundRenderer.
 */
package dalrarel.graphml.postprocessor;

import java.awt.Color;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import dalrarel.lib.module.GraphModule;
import dalrarel.lib.option.ColorOptionItem;
import dalrarel.lib.option.OptionHandler;
import dalrarel.graph.view.ExportablePage;
import dalrarel.graph.view.ImageBackgroundRenderer;

/**
 * This module configures the background color, image, mode and origin
 * of the view that displays the input graph.
 * The image may be given as a URL or as a path to a readable local file.
 */
public class BackgroundConfigurator extends GraphModule
{
  private static final String KEY_MODULE = "BACKGROUND_CONFIGURATOR";

  private static final String MODE_DYNAMIC = "DYNAMIC";
  private static final String MODE_PLAIN = "PLAIN";
  private static final String MODE_CENTERED = "CENTERED";
  private static final String MODE_BRICKED = "BRICKED";
  private static final String MODE_TILED = "TILED";
  private static final String MODE_FULLSCREEN = "FULLSCREEN";
  private static final String MODE_OPTION = "MODE";
  private static final String IMAGE_URL_OPTION = "IMAGE_URL";
  private static final String COLOR_OPTION = "COLOR";
  private static final String ORIGIN_X_OPTION = "ORIGIN_X";
  private static final String ORIGIN_Y_OPTION = "ORIGIN_Y";
  
  /**
   * Creates a new BackgroundConfigurator instance.
   */
  public BackgroundConfigurator()
  {
    super(KEY_MODULE,"Module Authors","Configures the background of the Graph2DView associated with the input graph");
  }

  /**
   * Creates the option handler to configure the background.
   */
  protected OptionHandler createOptionHandler()
  {
    OptionHandler result=new OptionHandler(getModuleName());
    result.addColor(COLOR_OPTION, ColorOptionItem.DEFAULT_VALUE, false, true, true, true);
    result.addString(IMAGE_URL_OPTION,"");
    // The enum index defaults to 0, so PLAIN is the default mode; a name added here without a
    // matching branch in mainrun leaves the mode unchanged.
    result.addEnum(MODE_OPTION,
        new String[] {MODE_PLAIN, MODE_CENTERED, MODE_TILED, MODE_BRICKED, MODE_DYNAMIC, MODE_FULLSCREEN}, 
        0);
    result.addDouble(ORIGIN_X_OPTION,0.0d);
    result.addDouble(ORIGIN_Y_OPTION,0.0d);
    return result;
  }
  
  protected void mainrun()
  {
    OptionHandler options=getOptionHandler();
    ExportablePage view = getGraph2DView();
    // Both early returns leave the view untouched and skip the updateView call.
    if (view==null) return;
    if (!(view.getBackgroundRenderer() instanceof ImageBackgroundRenderer))
      return;

    ImageBackgroundRenderer renderer = (ImageBackgroundRenderer)view.getBackgroundRenderer();

    Object color=options.get(COLOR_OPTION);
    // The color is applied only when the stored value is a Color; any other value keeps the
    // renderer's current color.
    if (color instanceof Color)
    {
      renderer.setColor(((Color)color));
    }
    String imageurl=(String)options.get(IMAGE_URL_OPTION);
    URL url = null;
    try
    {
      // A string that parses as a URL is used as is. Otherwise it is treated as a file path and
      // used only if that file can be read, so an unreadable path keeps the renderer's current
      // image.
      url = new URL(imageurl);
    }
    catch (MalformedURLException E)
    {
       // not a URL, try it as a local file
       File f=new File(imageurl);
       try
      {
        if (f.canRead())
        {
          url=f.toURL();
        }
      }
      catch (MalformedURLException e)
      {
      }
    }
    if (url!=null) renderer.setImageUrl(url);
    
    Object mode=options.get(MODE_OPTION);
    // Each mode name maps to a fixed byte code for the renderer; a value that matches none of the
    // names leaves the mode as it was.
    if (mode.equals(MODE_PLAIN))
    {
      renderer.setMode((byte) 4);
    }
    else if (mode.equals(MODE_TILED))
    {
      renderer.setMode((byte) 1);
    }
    else if (mode.equals(MODE_BRICKED))
    {
      renderer.setMode((byte) 2);
    }
    else if (mode.equals(MODE_FULLSCREEN))
    {
      renderer.setMode((byte) 0);
    }
    else if (mode.equals(MODE_CENTERED))
    {
      renderer.setMode((byte) 3);
    }
    else if (mode.equals(MODE_DYNAMIC))
    {
      renderer.setMode((byte) 5);
    }
    // The origin is set on every run, with 0.0 as its default, and updateView then repaints the
    // view so the new settings show.
    renderer.setOrigin(options.getDouble(ORIGIN_X_OPTION),options.getDouble(ORIGIN_Y_OPTION));
    view.updateView();
  }
}

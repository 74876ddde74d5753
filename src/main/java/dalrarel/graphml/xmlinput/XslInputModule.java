package dalrarel.graphml.xmlinput;

import java.io.File;
import java.io.InputStream;

import javax.xml.transform.stream.StreamSource;

import dalrarel.graphml.io.GraphmlReader;
import dalrarel.graphml.io.XslTransformReader;
import dalrarel.graph.io.GraphFormat;
import dalrarel.lib.module.io.IoModule;
import dalrarel.lib.option.OptionHandler;

/**
 * Plugin for applying an arbitrary XSL transformation before
 * reading XML input.
 * A reader is created that performs the transformation and chains
 * it with a <code>GraphmlReader</code>.
 */
public class XslInputModule extends IoModule
{
  /**
   * The literal "<CUSTOM>" appears both as the first enum entry in createOptionHandler and in the
   * check in init; the two must stay identical or the custom file is never used.
   */
  private static final String XSL_FILE_OPTION = "XSL_FILE";
  private static final String CUSTOM_FILE_OPTION = "CUSTOM_FILE";

  private static final String XML2GRAPHML_INPUT_NAME = "XML2GRAPHML_INPUT";
  private static final String ANT2GRAPHML_MODE = "ANT2GRAPHML";
  private static final String OWL2GRAPHML_MODE = "OWL2GRAPHML";
  private static final String XMLTREE2GRAPHML_MODE = "XMLTREE2GRAPHML";
  
  
  /** 
   * Creates a new XslInputModule.
   */
  public XslInputModule()
  {
    super(XML2GRAPHML_INPUT_NAME,"[RW]", "XML Input");
    setMode((byte) 1);
  }

  protected GraphFormat createReader()
  {
    GraphmlReader reader = new GraphmlReader();
    // The XSL transformation runs first and its result is read as GraphML by the wrapped
    // GraphmlReader. init casts getIoHandler() to XslTransformReader, so this method must keep
    // returning that type.
    return new XslTransformReader(reader);
  }

  public OptionHandler createOptionHandler()
  {
    OptionHandler result = new OptionHandler(getModuleName());
    // Index 0 makes "<CUSTOM>" the default, so by default the stylesheet path comes from
    // CUSTOM_FILE, which starts out empty.
    result.addEnum(XSL_FILE_OPTION, 
        new String[] {"<CUSTOM>", ANT2GRAPHML_MODE, OWL2GRAPHML_MODE, XMLTREE2GRAPHML_MODE}, 
        0);
    result.addString(CUSTOM_FILE_OPTION,"");
    return result;
  }

  protected void init()
  {
    OptionHandler opts = getOptionHandler();
    XslTransformReader reader = (XslTransformReader)getIoHandler();
    if ("<CUSTOM>".equals(opts.get(XSL_FILE_OPTION))) 
    {
      File xslfile = new File(opts.getString(CUSTOM_FILE_OPTION));
      reader.setXslSource(new StreamSource(xslfile));
    }
    else
    {
      // A value matching none of the three modes is kept unchanged and loaded as a resource path,
      // as setXslFile allows.
      String mode=opts.getString(XSL_FILE_OPTION);
      if (ANT2GRAPHML_MODE.equals(mode))
      {
        mode="resource/ant2graphml.xsl";
      }
      else if (OWL2GRAPHML_MODE.equals(mode))
      {
        mode="resource/owl2graphml.xsl";
      }
      else if (XMLTREE2GRAPHML_MODE.equals(mode))
      {
        mode="resource/xmltree2graphml.xsl";
      }
      // A name without a leading slash is resolved relative to this class's package.
      InputStream in=getClass().getResourceAsStream(mode);
      reader.setXslSource(new StreamSource(in));
    }
  }
  
  /**
   * Sets the XSL file option.
   * Either one of the predefined modes such as "ANT2GRAPHML",
   * "&lt;CUSTOM&gt;" to use the custom file option, or a resource
   * path that is resolved relative to this class.
   * 
   * @param xslfileOrMode the mode or resource path
   */
  public void setXslFile(String xslfileOrMode)
  {
    OptionHandler options = getOptionHandler();
    options.set(XSL_FILE_OPTION, xslfileOrMode);
  }
  
  /**
   * @return The last XSL filename/source set with {@link #setXslFile(String)}.
   */
  public String getXslFile()
  {
    OptionHandler options = getOptionHandler();
    return options.getString(XSL_FILE_OPTION);
  }
}

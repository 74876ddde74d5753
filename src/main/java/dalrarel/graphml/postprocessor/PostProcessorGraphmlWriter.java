/*
 * Writes the post processors stored for a graph into GraphML output as a Postprocessors element.
 * It adds one Processor child per module, holding the module's class name, and one Option child
 * per option value. The modules come from the graph's data provider under PROCESSORS_KEY, which
 * may hold a single module or a list. getProcessors turns both into a list before printDataOutput
 * walks it.
 */
package dalrarel.graphml.postprocessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import dalrarel.data.output.AbstractDataPrinter;
import dalrarel.graph.base.EdgeStyle;
import dalrarel.graph.base.FlowNetwork;
import dalrarel.lib.module.GraphModule;
import dalrarel.lib.option.OptionHandler;
import dalrarel.lib.option.PropertiesWriter;
import dalrarel.lib.graphml.core.output.DataContext;
import dalrarel.lib.graphml.core.output.DataSink;

public class PostProcessorGraphmlWriter extends AbstractDataPrinter
{
  public static final Object PROCESSORS_KEY="yext.graphml.processor.PostProcessorOutputHandler#PROCESSORS_DPKEY";
  
  /**
   * Prints the declaration of a graphml key attribute.
   */
  public void printKeyAttributes(DataContext context, DataSink writer)
  {
    writer.writeAttribute("yfiles.type", "postprocessors");
  }
  
  private List getProcessors(FlowNetwork graph)
  {
    // A missing provider and a null value both give null, so printDataOutput writes nothing. Any
    // value that is neither a module nor a list throws IllegalStateException.
    EdgeStyle gdp=graph.getDataProvider(PROCESSORS_KEY);
    if (gdp!=null)
    {
      Object val=gdp.get(graph);
      if (val instanceof GraphModule)
      {
        // A single module is wrapped in a new one-element list so the caller can iterate the same
        // way in both cases.
        List result=new ArrayList();
        result.add(val);
        return result;
      }
      else if (val instanceof List)
      {
        return (List)val;
      }
      else if (val==null)
      {
        return null;
      }
      else
        throw new IllegalStateException("Value of PROCESSORS_DPKEY must be of type y.module.YModule or java.util.List");
    }
    else
      return null;
  }

  /**
   * Prints the actual graphml data element.
   * Writes each configured post processor with its class and option values.
   */
  public void printDataOutput(DataContext context, FlowNetwork obj, Object key, DataSink writer)
  {
    List processors=getProcessors(obj);
    // Only null skips output; an empty list still writes an empty Postprocessors element.
    if (processors==null)
      return;
    writer.writeStartElement("Postprocessors", "http://www.yworks.com/xml/graphml");
    for (Iterator iterator = processors.iterator(); iterator.hasNext();)
    {
      Object oproc = iterator.next();
      // List elements that are not modules are skipped without any output.
      if (oproc instanceof GraphModule)
      {
        GraphModule proc = (GraphModule)oproc;
        OptionHandler opts=proc.getOptionHandler();
        
        Properties props=new Properties();
        opts.write(new PropertiesWriter(props));
        
        writer.writeStartElement("Processor", "http://www.yworks.com/xml/graphml");
        writer.writeAttribute("class", proc.getClass().getName());
        // Properties gives no defined iteration order, so the Option elements may come out in any
        // order.
        for (Iterator it = props.keySet().iterator(); it.hasNext();)
        {
          String prop = (String)it.next();
          String value = props.getProperty(prop);
        
          // strip the option handler name and the separator
          prop=prop.substring(opts.getName().length()+1);
          
          // The cut removes the handler name plus one character from each key. For example, with a
          // handler name of 6 characters, the first 7 characters of every key are dropped.
          writer.writeStartElement("Option", "http://www.yworks.com/xml/graphml").writeAttribute("name", prop).writeAttribute("value", value).writeEndElement();
        }
        writer.writeEndElement();
      }
    }
    writer.writeEndElement();
  }

  /**
   * Prints nothing.
   */
  public void printKeyOutput(DataContext context, DataSink writer)
  {
  }

}

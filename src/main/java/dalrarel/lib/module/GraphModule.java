package dalrarel.lib.module;

import dalrarel.graph.view.ExportablePage;
import dalrarel.graph.view.GraphReaderContext;
import dalrarel.lib.option.OptionHandler;

/**
 * A unit of work on a graph and its current view, configured by options.
 * {@link #start} creates the options (once), runs {@link #init} and then {@link #mainrun}.
 */
public abstract class GraphModule {
  private final String name;
  private final String author;
  private final String description;
  private OptionHandler optionHandler;
  private GraphReaderContext graph;

  protected GraphModule(String name, String author, String description) {
    this.name = name;
    this.author = author;
    this.description = description;
  }

  public String getModuleName() {
    return name;
  }

  public String getAuthor() {
    return author;
  }

  public String getDescription() {
    return description;
  }

  protected abstract OptionHandler createOptionHandler();

  public OptionHandler getOptionHandler() {
    if (optionHandler == null) {
      optionHandler = createOptionHandler();
    }
    return optionHandler;
  }

  public GraphReaderContext getGraph2D() {
    return graph;
  }

  public ExportablePage getGraph2DView() {
    return graph == null ? null : graph.getCurrentView();
  }

  /** Runs the module on the graph. */
  public void start(GraphReaderContext graph) {
    this.graph = graph;
    getOptionHandler();
    init();
    mainrun();
  }

  protected void init() {
  }

  protected abstract void mainrun();
}

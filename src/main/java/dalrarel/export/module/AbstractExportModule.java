package dalrarel.export.module;

import dalrarel.d.c.b.k;
import dalrarel.d.f.pd;
import dalrarel.d.j.j;
import dalrarel.d.j.qb;
import vector.export.format.AbstractExporter;

public abstract class AbstractExportModule extends k  {
  protected AbstractExportModule(String moduleName) {
    super(moduleName, "Example Module Authors", "");
    b((byte)0);
  }

  protected pd createOptionHandler() {
    final pd p = new pd(getModuleName());

    p.w("VIEWPORT");
    c(p);
    return p;
  }

  protected void mainrun() {
    // oldPage is passed back to graph.b after super.mainrun, undoing the earlier graph.b(page).
    final AbstractExporter format = (AbstractExporter) e();

    j graph = getGraph2D();
    qb page = format.createView(graph);
    qb oldPage = getGraph2DView();

    graph.b(page);

    b(page, oldPage);
    super.mainrun();
    graph.d(graph.xc());
    graph.b(oldPage);
  }
}

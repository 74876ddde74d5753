package beldetia.marvin.plugin.concurrent;

import beldetia.marvin.Calculator;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.struc.Molecule;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;

/**
 * Creates work units that run a plugin on a molecule. A unit's input is {plugin, molecule}; its
 * result is the plugin, or a {@link PluginExecutionException} holding the plugin and the failure.
 */
public class ReusablePluginWorkUnitFactory implements WorkUnitFactory {

    public ReusablePluginWorkUnitFactory() {
    }

    public WorkUnit createWorkUnit() {
        return new PluginWorkUnit();
    }

    private static class PluginWorkUnit implements WorkUnit {
        private CalculatorPlugin plugin;
        private Molecule mol;

        public void setInput(Object input) {
            Object[] in = (Object[])input;
            plugin = (CalculatorPlugin)in[0];
            mol = (Molecule)in[1];
        }

        public Object call() {
            try {
                Calculator.runPlugin(plugin, mol);
                return plugin;
            } catch (Exception e) {
                return new PluginExecutionException(plugin, e);
            }
        }
    }
}

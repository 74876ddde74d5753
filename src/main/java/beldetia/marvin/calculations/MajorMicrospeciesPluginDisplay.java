/*
 * Builds a chart of how the major microspecies plugin's distribution changes over the fifteen
 * integer pH values 0 to 14. The plugin is rerun once per pH, and its sorted microspecies are
 * merged by SMILES into one series each. The series, pH labels and 2D legend structures then go to
 * the MChart module through modfunc calls.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The microspecies distribution over pH 0-14 as a line chart (module MChart): a line a
 * microspecies, its structure in the legend. The plugin (with msdistr) is run again at each pH,
 * each run behind its licence check.
 */
public class MajorMicrospeciesPluginDisplay extends CalculatorPluginDisplay {

    public boolean isMultipleDisplay() {
        return false;
    }

    public void store() {
    }

    /**
     * Costs fifteen plugin runs per call and moves the plugin's pH while looping. A failed run
     * ends the loop with a PluginException carrying the plugin's error message.
     */
    public Component getResultComponent() throws PluginException {
        MajorMicrospeciesPlugin p = (MajorMicrospeciesPlugin)getPlugin();
        double pH = p.getpH();
        // Insertion order must match the order of mols, so that each legend image belongs to the
        // line drawn from the same map entry.
        Map<String, double[]> distr = new LinkedHashMap<String, double[]>();
        List<Molecule> mols = new ArrayList<Molecule>();
        // The label array's length also sets the length of every series array, so the pH steps are
        // defined only here.
        String[] labels = new String[15];
        try {
            for (int i = 0; i < labels.length; i++) {
                labels[i] = i + ".0";
                p.setpH(i);
                if (!p.run())
                    throw new PluginException(p.getErrorMessage());
                for (int k = 0; k < p.getMicrospeciesCount(); k++) {
                    Molecule m = p.getSortedMicrospecies(k);
                    // SMILES is the identity of a microspecies across runs: species with equal
                    // SMILES at different pH share one series.
                    String key = m.toFormat("smiles");
                    if (!distr.containsKey(key)) {
                        // A species first seen at pH 5 starts as zeros, so the pH values where it
                        // is absent chart as 0.
                        distr.put(key, new double[labels.length]);
                        // A molecule without coordinates is cleaned in 2D on the copy from
                        // cloneMolecule, not on the molecule the plugin returned. This gives the
                        // legend something to draw.
                        mols.add(m.getDim() == 0 ? m.cloneMolecule() : m);
                        if (m.getDim() == 0)
                            mols.get(mols.size() - 1).clean(2, null);
                    }
                    distr.get(key)[i] = p.getSortedMsDistribution(k);
                }
            }
        } finally {
            // Puts back the pH the plugin had before the loop, also when a run throws.
            p.setpH(pH);
        }
        MarvinModule chart = (MarvinModule)MarvinModule.load("MChart", parent);
        chart.modfunc(new Object[] {"setTitle", getTitle()});
        chart.modfunc(new Object[] {"setSampleLabels", labels});
        chart.modfunc(new Object[] {"setSampleValues", distr.values().toArray(new double[0][])});
        chart.modfunc(new Object[] {"setRange", new double[] {0, 100}});
        chart.modfunc(new Object[] {"setLegendImages", mols.toArray(new Molecule[0])});
        return (Component)chart.modfunc(new Object[] {"getChartComponent"});
    }
}

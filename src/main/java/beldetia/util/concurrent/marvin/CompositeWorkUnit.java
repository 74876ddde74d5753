package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.WorkUnit;

import edu.emory.mathcs.backport.java.util.concurrent.ExecutionException;

/**
 * Runs several work units one after another on one input: an Object[] whose i-th element goes to
 * the i-th unit. The result is the Object[] of the units' results.
 */
public class CompositeWorkUnit implements WorkUnit {

    protected WorkUnit[] workUnits;

    public CompositeWorkUnit(WorkUnit[] workUnits) {
        this.workUnits = workUnits;
    }

    public void setInput(Object input) throws ExecutionException {
        Object[] inputs = (Object[])input;
        for (int i = 0; i < workUnits.length; i++)
            workUnits[i].setInput(inputs[i]);
    }

    public Object call() throws Exception {
        Object[] results = new Object[workUnits.length];
        for (int i = 0; i < workUnits.length; i++)
            results[i] = workUnits[i].call();
        return results;
    }
}

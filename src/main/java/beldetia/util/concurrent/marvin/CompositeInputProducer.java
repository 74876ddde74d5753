package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.InputProducer;

/**
 * Joins several producers: each input is an Object[] with the next input of every producer, in
 * their order. It ends when any producer ends.
 */
public class CompositeInputProducer implements InputProducer {

    protected InputProducer[] inputProducers = new InputProducer[0];

    public CompositeInputProducer() {
    }

    protected void setInputProducers(InputProducer[] producers) {
        this.inputProducers = producers;
    }

    public boolean hasNext() throws Exception {
        for (int i = 0; i < inputProducers.length; i++) {
            if (!inputProducers[i].hasNext())
                return false;
        }
        return inputProducers.length > 0;
    }

    public Object getNext() throws Exception {
        Object[] next = new Object[inputProducers.length];
        for (int i = 0; i < next.length; i++)
            next[i] = inputProducers[i].getNext();
        return next;
    }
}

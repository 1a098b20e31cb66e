/*
 * Produces string ids made of a prefix and a counter. The first generateNewId2 call yields the
 * start value, and each later call adds the step. checkIdGenerated guards against reading an id
 * before that first call.
 */
package app.signal;

import java.io.Serializable;

public final class SequentialIdGenerator {
    public final Serializable prefix;
    public int initialId;
    public int increment;
    public int counter;
    public Serializable idText;

    public SequentialIdGenerator() {
        this.initialId = 125;
        this.prefix = "";
        this.counter = Integer.MIN_VALUE;
        boolean[] values = new boolean[251];
        for (int i = 0; i < 251; i++) {
            values[i] = i < this.initialId;
        }

        this.idText = values;
    }

    public SequentialIdGenerator(int start, int step) {
        this(Integer.MIN_VALUE, start, step);
    }

    public SequentialIdGenerator(int namespace, int start, int step) {
        this.prefix = namespace != Integer.MIN_VALUE ? namespace + "/" : "";
        this.initialId = start;
        this.increment = step;
        // Integer.MIN_VALUE marks that no id exists yet, and both generateNewId2 and
        // checkIdGenerated test for it.
        this.counter = Integer.MIN_VALUE;
        this.idText = "";
    }

    public void generateNewId2() {
        // Example: namespace 3, start 10 and step 5 give "3/10" and then "3/15".
        this.counter = this.counter == Integer.MIN_VALUE ? this.initialId : this.counter + this.increment;
        this.idText = (String)this.prefix + this.counter;
    }

    public void checkIdGenerated() {
        if (this.counter == Integer.MIN_VALUE) {
            throw new IllegalStateException("generateNewId() must be called before retrieving ids.");
        }
    }
}

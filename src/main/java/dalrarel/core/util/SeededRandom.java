package dalrarel.core.util;

import java.util.Random;

/**
 * A random source that can be given a fixed seed for reproducible runs.
 */
public class SeededRandom extends Random {
  public SeededRandom() {
  }

  public SeededRandom(long seed) {
    super(seed);
  }
}

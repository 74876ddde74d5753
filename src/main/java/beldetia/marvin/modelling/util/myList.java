package beldetia.marvin.modelling.util;

import java.util.ArrayList;

/** Growable list of the clean parameters and debug records. */
public class myList extends ArrayList {
  public myList() {
    super();
  }

  public myList(int capacity) {
    super(capacity);
  }
}

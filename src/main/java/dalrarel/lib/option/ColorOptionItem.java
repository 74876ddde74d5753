package dalrarel.lib.option;

/**
 * Colour options; {@link #DEFAULT_VALUE} stands for "keep the current colour".
 */
public final class ColorOptionItem {
  public static final Object DEFAULT_VALUE = "DEFAULT";

  private ColorOptionItem() {
  }
}

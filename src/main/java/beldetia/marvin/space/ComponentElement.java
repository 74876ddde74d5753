package beldetia.marvin.space;

import java.awt.Color;

/**
 * A labelled point of a scene component, e.g. the start of a helix.
 */
public class ComponentElement {
    private final GraphicComponent owner;
    private final int type, index;
    private String description;
    private float[] coordinates;
    private Color color;

    /**
     * @param type the kind of the element in its owner
     * @param index its index among the owner's elements of that kind
     */
    public ComponentElement(GraphicComponent owner, int type, int index) {
        this.owner = owner;
        this.type = type;
        this.index = index;
    }

    public GraphicComponent getOwner() { return owner; }
    public String getDescription() { return description; }
    public void setDescription(String s) { description = s; }
    public float[] getCoordinates() { return coordinates; }
    public void setCoordinates(float[] xyz) { coordinates = xyz; }
    public Color getColor() { return color; }
    public void setColor(Color c) { color = c; }
}

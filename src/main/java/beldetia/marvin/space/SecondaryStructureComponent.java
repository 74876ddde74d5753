/*
 * Builds one ribbon renderer for each visible protein or nucleic-acid chain of a macromolecule
 * component and treats them as a single drawable group. The constructor chooses the chains, gives
 * each a running atom offset into the shared rainbow palette, and merges their bounding boxes.
 * Later calls to setGL, draw, label queries and removal are passed on to every ribbon in the order
 * they were built. setDrawProperty turns textual settings under the SecondaryStructure prefix into
 * numeric codes or parsed values and applies them to all ribbons.
 */
package beldetia.marvin.space;

import beldetia.marvin.modules.MacroMolecule.NucleicAcid;
import beldetia.marvin.modules.MacroMolecule.Polymer;
import beldetia.marvin.modules.MacroMolecule.Protein;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;

/**
 *  Graphic Component for Macromolecule Secondary Structure data.
 */
public class SecondaryStructureComponent extends GraphicComponent implements UsableObject {

    /**
     * Holds only RibbonVisualizer instances, in the order the constructor met the chains; every
     * loop below casts to that type.
     */
    ArrayList rvisualizers = new ArrayList();
    /**
     * Starts as white and is replaced when a SecondaryStructure.Color property is set; it is set
     * to null on removal.
     */
    protected Color color = new Color(255, 255, 255);


    /**
     * Only visualizers that are PolymerVisualizers and currently visible are used, and a chain
     * needs more than one C-alpha (protein) or backbone (nucleic acid) atom, so a chain of one
     * residue, a hidden chain or a non-polymer visualizer gets no ribbon.
     */
    public SecondaryStructureComponent(MacroMoleculeComponent component) {
        // Running count of atoms in the chains accepted so far; each ribbon starts its rainbow
        // colouring at this offset, so for chains with 120 and 80 atoms the offsets are 0 and 120,
        // and the next would be 200.
        int atno = 0;
        Iterator it = component.getComponentIterator();
        while (it.hasNext()) {
            MacroMoleculeComponent.MoleculeVisualizer mv = (MacroMoleculeComponent.MoleculeVisualizer)it.next();
            if (mv instanceof PolymerVisualizer && mv.isVisible()) {
                Polymer pol = ((PolymerVisualizer)mv).getPolymer();

                if (pol instanceof Protein && ((Protein)pol).getCAlphaAtomIterator().getCount() > 1) {
                    RibbonVisualizer rv = new RibbonVisualizer((Protein)pol, this);
                    rvisualizers.add(rv);
                    rv.setChainNumber(((PolymerVisualizer)mv).getChainNumber());
                    rv.setRainbowPalette(atno, component.getRainbowPalette());
                    rv.setBFactorPalette(component.getBFactorPalette());
                    // The offset is advanced only after it has been handed to this chain's
                    // palette, so the chain's own atoms are not counted in its own start.
                    atno += ((Protein)pol).getCAlphaAtomIterator().getCount();
                    // The group box grows by the box of each accepted chain only; chains that were
                    // skipped do not widen it.
                    boundingBox.setWithCondition(mv.getBoundingBox());
                } else if (pol instanceof NucleicAcid && ((NucleicAcid)pol).getBackboneAtomIterator().getCount() > 1) {
                    RibbonVisualizer rv = new RibbonVisualizer((NucleicAcid)pol, this);
                    rvisualizers.add(rv);
                    rv.setChainNumber(((PolymerVisualizer)mv).getChainNumber());
                    rv.setRainbowPalette(atno, component.getRainbowPalette());
                    rv.setBFactorPalette(component.getBFactorPalette());
                    atno += ((NucleicAcid)pol).getBackboneAtomIterator().getCount();
                    boundingBox.setWithCondition(mv.getBoundingBox());
                }
            }
        }
        // Finalises the merged box once every chain has been added; the box stays unfinalised
        // until then.
        boundingBox.ready();
    }


    /**
     * Releases each ribbon before emptying the list, so the ribbons are still reachable when their
     * onRemove runs; after this call getColor returns null.
     */
    public void onRemoveGraphicComponent() {
        super.onRemoveGraphicComponent();
        for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
            RibbonVisualizer rv = (RibbonVisualizer) it.next();
            rv.onRemove();
        }
        rvisualizers.clear();
        color = null;
    }

    public Color getColor() {
        return color;
    }

    /**
     * Concatenates each ribbon's label elements in chain order; with no ribbons it returns an
     * empty array.
     */
    public ComponentElement[] getLabelInformation(String preferedOption) {
        ArrayList list = new ArrayList();
        for (int i=0; i<rvisualizers.size(); i++) {
            list.addAll(Arrays.asList(((RibbonVisualizer)rvisualizers.get(i)).getLabelInformation(preferedOption)));
        }

        return (ComponentElement[])list.toArray(new ComponentElement[0]);
    }

    /**
     * Keeps the GL context for this component and passes both GL and GLU to every ribbon, which
     * must happen before the ribbons are drawn.
     */
    public void setGL(GL2 gl, GLU glu) {
        this.gl = gl;
        for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
            RibbonVisualizer rv = (RibbonVisualizer) it.next();
            rv.setGL(gl, glu);
        }
    }

    /**
     * Visibility applies to the whole group; when hidden, no ribbon is drawn.
     */
    public void draw() {
        if (!visible) {
            return;
        }

        for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
            RibbonVisualizer rv = (RibbonVisualizer) it.next();
            rv.draw();
        }
    }

    /**
     * Gives -1 for every screen position.
     */
    public double locateObject(int x, int y) {
        return -1;
    }


    /**
     * Settings outside the SecondaryStructure prefix are ignored without storing, apart from the
     * two redirects below. Numeric and boolean text is parsed once for each ribbon, and a
     * NumberFormatException from parsing or Color.decode leaves this method after the value has
     * already been stored.
     */
    public void setDrawProperty(String property, String value) throws Exception {

        // the general quality property is forwarded to the secondary structure quality
        if (property.equals("Quality")) {
            // Re-enters with the prefixed name, so the quality rules further down handle it.
            setDrawProperty("SecondaryStructure.Quality", value);
            return;
        }

        // refresh
        if (property.startsWith("Colors.")) {
             // Every ribbon is refreshed; a Colors. property then ends at the prefix check below
             // and is not stored here.
             for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                 RibbonVisualizer rv = (RibbonVisualizer) it.next();
                 rv.refresh();
             }
        }

        if (!property.startsWith("SecondaryStructure")) {
            return;
        }

        // The value is stored before it is checked, so an unrecognised value is still stored even
        // though no ribbon changes.
        storeDrawProperty(property, value);

        // int
        if (property.equalsIgnoreCase("SecondaryStructure.DrawType")) {

            // Both the property name and the value are compared without regard to case here; Wire
            // through Cartoon map in turn to the codes 1 to 8, and any other value changes
            // nothing.
            if (value.equalsIgnoreCase("Wire")) {
                for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                    RibbonVisualizer rv = (RibbonVisualizer) it.next();
                    rv.setDrawType(1);
                }
            } else
            if (value.equalsIgnoreCase("Trace")) {
                for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                    RibbonVisualizer rv = (RibbonVisualizer) it.next();
                    rv.setDrawType(2);
                }
            } else
            if (value.equalsIgnoreCase("Tube")) {
                for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                    RibbonVisualizer rv = (RibbonVisualizer) it.next();
                    rv.setDrawType(3);
                }
            } else
            if (value.equalsIgnoreCase("PipeAndPlank")) {
                for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                    RibbonVisualizer rv = (RibbonVisualizer) it.next();
                    rv.setDrawType(4);
                }
            } else
            if (value.equalsIgnoreCase("RibbonLines")) {
                for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                    RibbonVisualizer rv = (RibbonVisualizer) it.next();
                    rv.setDrawType(5);
                }
            } else
            if (value.equalsIgnoreCase("Ribbon")) {
                for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                    RibbonVisualizer rv = (RibbonVisualizer) it.next();
                    rv.setDrawType(6);
                }
            } else
            if (value.equalsIgnoreCase("CartoonSquare")) {
                for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                    RibbonVisualizer rv = (RibbonVisualizer) it.next();
                    rv.setDrawType(7);
                }
            } else
            if (value.equalsIgnoreCase("Cartoon")) {
                for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                    RibbonVisualizer rv = (RibbonVisualizer) it.next();
                    rv.setDrawType(8);
                }
            }

        } else

        if (property.equalsIgnoreCase("SecondaryStructure.ColorType")) {
            // The value -1 marks "no match", so an unknown colour type leaves the ribbons as they
            // are; the value names map to the codes shown.
            int ctype = -1;
            if (value.equalsIgnoreCase("Constant")) {
                ctype = 2;
            } else
                if (value.equalsIgnoreCase("Chain")) {
                    ctype = 4;
                } else
                    if (value.equalsIgnoreCase("Residue")) {
                        ctype = 3;
                    } else
                        if (value.equalsIgnoreCase("SecondaryStructure")) {
                            ctype = 5;
                        } else
                            if (value.equalsIgnoreCase("Rainbow")) {
                                ctype = 11;
                            } else
                                if (value.equalsIgnoreCase("B-factor")) {
                                    ctype = 12;
                                }
            if (ctype != -1) {
                for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                    RibbonVisualizer rv = (RibbonVisualizer) it.next();
                    rv.setColorType(ctype);
                }
            }

        } else

        // Color
        if (property.equals("SecondaryStructure.Color")) {
            // Accepts the decimal, hex or octal forms that Color.decode parses, for example
            // "#FF8000" gives red 255, green 128, blue 0.
            color = Color.decode(value);
            for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                // Each channel is halved before the byte cast, so 255 becomes 127, the largest
                // positive byte, and the cast cannot turn it negative; "#FF8000" is passed as 127,
                // 64, 0.
                rv.setConstantColor((byte) (color.getRed()/2), (byte) (color.getGreen()/2), (byte) (color.getBlue()/2));
            }

        } else


        // Quality
        if (property.equals("SecondaryStructure.Quality")) {
            // low, medium and high map to 1, 2 and 3; any other value stays -1.
            int val = -1;
            if (value.equalsIgnoreCase("medium")) {
                val = 2;
            } else
            if (value.equalsIgnoreCase("high")) {
                val = 3;
            } else
            if (value.equalsIgnoreCase("low")) {
                val = 1;
            }

            // An unknown value or the quality already in use returns early, so the ribbons are not
            // reset needlessly.
            if (val==-1 || val==renderingQuality) {
                return;
            }
            // Records the new level in the inherited field, which the check above compares with on
            // the next call.
            renderingQuality = val;
            for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.setQuality(val);
            }

        } else

        // float

        if (property.equals("SecondaryStructure.HelixWidth")) {
            for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                // Float.valueOf runs once for each ribbon; text that is not a number throws on the
                // first ribbon, and the rest are not updated.
                rv.setHelixWidth(Float.valueOf(value).floatValue());
            }
        } else
        if (property.equals("SecondaryStructure.HelixDepth")) {
            for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.setHelixDepth(Float.valueOf(value).floatValue());
            }
        } else
        if (property.equals("SecondaryStructure.HelixShift")) {
            for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.setHelixShift(Float.valueOf(value).floatValue());
            }
        } else
        if (property.equals("SecondaryStructure.HelixArrow")) {
            for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                // Boolean.valueOf gives true only for "true" in any case; any other text, even a
                // typo, sets false.
                rv.setHelixArrow(Boolean.valueOf(value).booleanValue());
            }
        } else
        if (property.equals("SecondaryStructure.HelixArrowWidth")) {
            for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.setHelixArrowWidth(Float.valueOf(value).floatValue());
            }
        } else


        if (property.equals("SecondaryStructure.SheetWidth")) {
            for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.setSheetWidth(Float.valueOf(value).floatValue());
            }
        } else
        if (property.equals("SecondaryStructure.SheetDepth")) {
            for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.setSheetDepth(Float.valueOf(value).floatValue());
            }
        } else
        if (property.equals("SecondaryStructure.SheetArrow")) {
            for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.setSheetArrow(Boolean.valueOf(value).booleanValue());
            }
        } else
        if (property.equals("SecondaryStructure.SheetArrowWidth")) {
            for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.setSheetArrowWidth(Float.valueOf(value).floatValue());
            }
        } else


        if (property.equals("SecondaryStructure.CoilWidth")) {
            for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.setCoilWidth(Float.valueOf(value).floatValue());
            }
        } else
        if (property.equals("SecondaryStructure.CoilDepth")) {
            for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.setCoilDepth(Float.valueOf(value).floatValue());
            }
        } else
        if (property.equals("SecondaryStructure.CoilUniform")) {
            for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.setCoilUniform(Boolean.valueOf(value).booleanValue());
            }
        } else


        if (property.equals("SecondaryStructure.Threads")) {
            for (Iterator it = this.rvisualizers.iterator(); it.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                // Must be an integer in text form; "2.5" throws NumberFormatException.
                rv.setThreads(Integer.valueOf(value).intValue());
            }


        } else {
            // Reached only for a SecondaryStructure property with no branch above, which is
            // reported on standard output and otherwise ignored.
            System.out.println("Undefined draw property: " + property + ", " + value);
        }
    }

}

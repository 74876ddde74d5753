/*
 * Keeps a planar polygon as an ordered list of vertices, with one normal for each fan triangle,
 * and draws it only in the transparent pass as a closed outline plus a see-through triangle fan.
 * Geometry is rebuilt through beginSlab, addVertex and endSlab, or through the set overloads that
 * wrap them. After translate, rotate or resize the vertices change and the bounding box follows;
 * rotate and resize also recompute the normals.
 */
package beldetia.marvin.space;

import beldetia.marvin.util.GeomCalc;

import java.util.ArrayList;

import com.jogamp.opengl.GL2;

//2D component
public class SlabComponent extends GraphicComponent {

    /**
     * Each element is a float[3]; set(float[][]) stores the caller's arrays themselves, so
     * translate changes those arrays in place.
     */
    ArrayList vertices = new ArrayList();

    /**
     * Holds one entry fewer than two less than the vertices; a slab with 4 vertices has 2 normals.
     */
    ArrayList normals = new ArrayList();

    /**
     * Alpha for the filled area; the outline ignores it.
     */
    float transparency = 0.5f;

    public SlabComponent(){
    }

    public SlabComponent(float[] coords){
        set(coords);
    }

    public SlabComponent(float[][] points){
        set(points);
    }

    public SlabComponent(int[] vectorIds){
        set(vectorIds);
    }

    public void onRemoveGraphicComponent(){
        vertices.clear();
        normals.clear();
    }

    /**
     * Must come before addVertex; without it new vertices would be added after the old ones and
     * the bounding box would keep the old extent.
     */
    public void beginSlab(){
        vertices.clear();
        normals.clear();
        boundingBox.clear();
    }

    /**
     * Computes normals and the box from the current vertices and must follow the last addVertex.
     */
    public void endSlab(){
        setNormals();
        setBoundingBox();
    }

    public void addVertex(float x, float y, float z){
        float[] vertex = new float[3];
        vertex[0] = x;
        vertex[1] = y;
        vertex[2] = z;
        vertices.add(vertex);
    }

    public void set(float[][] points){
        beginSlab();
        vertices = new ArrayList(points.length);
        for (int i=0; i<points.length; i++) {
            vertices.add(points[i]);
        }
        endSlab();
    }

    /**
     * Reads the array in groups of three as x, y, z; a length that is not a multiple of 3 runs
     * past the end and throws ArrayIndexOutOfBoundsException.
     */
    public void set(float[] coords){
        beginSlab();
        for (int i=0; i<coords.length; i+=3) {
            addVertex(coords[i], coords[i+1], coords[i+2]);
        }
        endSlab();
    }

    public void set(int[] vectorIds){
        beginSlab();
        vertices = new ArrayList(vectorIds.length);
        for (int i=0; i<vectorIds.length; i++) {
            vertices.add(GeomCalc.getFloatVector(vectorIds[i]));
        }
        endSlab();
    }

    /**
     * For each i the normal is (v[i+2] minus v[i+1]) crossed with (v[0] minus v[i+1]), which
     * matches fan triangle (0, i+1, i+2); with fewer than 3 vertices no normal is made. The
     * scratch vectors are deleted afterwards.
     */
    private void setNormals(){
        int v1 = GeomCalc.newVector();
        int v2 = GeomCalc.newVector();
        int n;
        for(int i=0; i<vertices.size()-2; i++) {
            GeomCalc.setVector(v1, (float[])vertices.get(i + 2));
            GeomCalc.decrease(v1, (float[])vertices.get(i + 1));
            GeomCalc.setVector(v2, (float[])vertices.get(0));
            GeomCalc.decrease(v2, (float[])vertices.get(i + 1));

            n = GeomCalc.cross(v1, v2);
            normals.add(GeomCalc.getFloatVector(n));
            GeomCalc.deleteVector(n);
        }
        GeomCalc.deleteVector(v1);
        GeomCalc.deleteVector(v2);
    }

    /**
     * Values outside 0 to 1 are ignored, so the old alpha is kept.
     */
    public void setTransparency(float value) {
        if (value>=0 && value<=1) {
            transparency = value;
        }
    }

    /**
     * draw is empty, so a visible slab shows up only through this transparent pass.
     */
    public boolean hasTransparentPart() {
        return visible;
    }

    public void draw() {
    }


    public void drawTransparentPart() {
        if (!visible) return;
        drawSlab();
    }


    private void drawSlab(){
        if (vertices==null || vertices.size()==0) {
            return;
        }

        gl.glEnable(GL2.GL_BLEND);

        if(isSelected()) {
            gl.glColor3bv(Colors.selected, 0);
        } else {
            glColor();
        }
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glBegin(GL2.GL_LINE_STRIP);
        for (int i=0; i<vertices.size(); i++) {
            gl.glVertex3fv((float[])vertices.get(i), 0);
        }
        // Repeats the first vertex so the line strip closes into a loop.
        gl.glVertex3fv((float[])vertices.get(0), 0);
        gl.glEnd();
        gl.glEnable(GL2.GL_LIGHTING);

        // With fewer than 3 vertices there are no normals, so only the outline is drawn.
        if (normals == null || normals.size()==0) {
            gl.glDisable(GL2.GL_BLEND);
            return;
        }
        // Culling is off so both sides of the fill show; depth writes stop so objects behind the
        // slab still show through it.
        gl.glDisable(GL2.GL_CULL_FACE);
        gl.glColor4f((float)color.getRed()/255f, (float)color.getGreen()/255f, (float)color.getBlue()/255f, transparency);
        gl.glDepthMask(false);

        // Fan triangles for 4 vertices are (0,1,2) and then (0,2,3), each following its own
        // normal.
        gl.glBegin(GL2.GL_TRIANGLE_FAN);
        gl.glNormal3fv((float[])normals.get(0), 0);
        gl.glVertex3fv((float[])vertices.get(0), 0);
        gl.glVertex3fv((float[])vertices.get(1), 0);
        gl.glVertex3fv((float[])vertices.get(2), 0);
        for (int i=1; i<normals.size(); i++) {
            gl.glNormal3fv((float[])normals.get(i), 0);
            gl.glVertex3fv((float[])vertices.get(i+2), 0);
        }
        gl.glEnd();
        gl.glDepthMask(true);
        
        gl.glDisable(GL2.GL_BLEND);
        gl.glEnable(GL2.GL_CULL_FACE);
    }

    /**
     * Only widens the box, so callers clear it first, as beginSlab, rotate and resize do.
     */
    private void setBoundingBox(){
        float[] xyz;
        for (int i=0; i<vertices.size(); i++) {
            xyz = (float[])vertices.get(i);
            boundingBox.setWithCondition(xyz[0], xyz[1], xyz[2]);
        }
        boundingBox.ready();
    }


    /**
     * The answer depends only on active, whatever the command is.
     */
    public boolean isControllable(String command) {
        return active;
    }


    public void translate(float[] translation){
        for (int i=0; i<vertices.size(); i++) {
            float[] xyz = (float[])vertices.get(i);
            for(int j=0; j<3; j++) {
                xyz[j] += translation[j];
            }
        }
        super.translate(translation);
    }


    /**
     * The rotate overload is applied to each vertex; normals and box are then rebuilt, because
     * both depend on where the vertices are.
     */
    public void rotate(float[] center, float[] axis){
        for (int i=0; i<vertices.size(); i++) {
            rotate((float[])vertices.get(i), center, axis);
        }
        normals.clear();
        setNormals();
        boundingBox.clear();
        setBoundingBox();
    }


    /**
     * Only the first non-zero axis is used, and scaling is uniform about the box centre; x = 2
     * gives factor 1.1, so a vertex 10 units from the centre moves to 11.
     */
    public void resize(double x, double y, double z){
        float factor = 1;
        if (x != 0) { factor += (float)x/20;
        } else if (y != 0) { factor += (float)y/20;
        } else if (z != 0) { factor += (float)z/20;
        }
        int v = GeomCalc.newVector();
        for (int i=0; i<vertices.size(); i++) {
            GeomCalc.setVector(v, (float[])vertices.get(i));
            // The centre is read from the old box while the loop runs, because the box is only
            // rebuilt after every vertex has moved.
            GeomCalc.decrease(v, boundingBox.getBoundingCenter());
            GeomCalc.scale(v, factor);
            GeomCalc.increase(v, boundingBox.getBoundingCenter());
            vertices.set(i, GeomCalc.getFloatVector(v));
        }
        GeomCalc.deleteVector(v);
        normals.clear();
        setNormals();
        boundingBox.clear();
        setBoundingBox();
        
    }
    

}

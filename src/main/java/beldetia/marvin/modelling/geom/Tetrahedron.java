package beldetia.marvin.modelling.geom;

import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.V;

/**
 *Classifies a point set by its spatial extent and picks up to four spanning vertices.
 */
public class Tetrahedron {
  /** Tetrahedron type 1: points essentially in one position. */
  public static final int   TYPE_DIMENSIONLESS = 1; 
  /** Tetrahedron type 2: points essentially on a line. */
  public static final int   TYPE_LINEAR = 2; 
  /** Tetrahedron type 3: points essentially on a plane. */
  public static final int   TYPE_PLANAR = 3; 
  /** Tetrahedron type 4: the 3D case. */
  public static final int   TYPE_3D = 4; 
  /** Cutoff used by the degeneracy checks of the constructor. */
  public static final double APPROX_CCLEN = 1.5; 
  
  /** The type, one of the TYPE_ constants. */
  private int type = 0;  

  /** First independent vertex. */
  private int vertex1 = -1;
  /** Second independent vertex. */
  private int vertex2 = -1;
  /** Third independent vertex. */
  private int vertex3 = -1;
  /** Fourth independent vertex. */
  private int vertex4 = -1;
  
  /** Signed cosine between the plane normal and the direction of the fourth vertex. */
  private double genP = 0;
  
  /** Returns the type. */
  public int getType() { return type; } //Type
   
  /** Signed cosine between the normal of the pA,pB,pC plane and the direction pA-pD. */
  public static double calcGenP(double[] pA, double[] pB, double[] pC, double[] pD) {
    //A = pB - pA
    double[] A = V.minus(pB,pA);
      // A is the pB-pA direction, and B is the unit normal of the pA,pB,pC plane.
      V.dot(1/Math.sqrt(V.dot(A)),A);
    //B = A x (pC - pA), normalized
    double[] B = V.vectProd(A,V.minus(pC,pA));
      B = V.dot(1/Math.sqrt(V.dot(B)),B);
    //C = pD - pA
    double[] C = V.minus(pD,pA);

    // Result is a cosine in [-1,1]. Its sign tells which side of the plane pD lies on; swapping pB
    // and pC flips it.
    return V.dot(B,V.dot(1/Math.sqrt(V.dot(C)),C));
  }
  
  /**
   * Only meaningful for TYPE_3D; otherwise the vertex indices are still -1. geometry must list
   * points in the same order as the one given to the constructor.
   */
  public double getGenP(double[][] geometry) {
    return calcGenP(geometry[vertex1],geometry[vertex2],geometry[vertex3],geometry[vertex4]);
  }
  
  /** Construct from the points of a geometry.
   */
  public Tetrahedron(double[][] geom) {
    //Find the a1, a2 pair
    double maxDL2 = -1;
    int i1_,i2_;
    i1_ = i2_ = -1;
    for (int i=0;i<geom.length;i++) 
      for (int j=i+1;j<geom.length;j++) {
        // Squared distance. The cutoff below is therefore on the squared length: 1.5 corresponds
        // to a distance of about 1.22. Fewer than two points leave maxDL2 at -1, which gives
        // TYPE_DIMENSIONLESS.
        double mtc = V.dot(V.minus(geom[i],geom[j]));
        if (mtc>maxDL2) {
          maxDL2 = mtc;
          i1_ = i;
          i2_ = j;
        }
      }
    
    //Check maxDL2 against cutoff.
    if (maxDL2 <APPROX_CCLEN) {
      type = TYPE_DIMENSIONLESS;
      return;
    } else {
      this.vertex1 = i1_;
      this.vertex2 = i2_;
    }

    //Find a3, the point farthest from the a1a2 line.
    double[] a1_a2 = 
      V.minus(geom[vertex2],geom[vertex1]);
    double[] a1_a2u =
        V.dot(1/Math.sqrt(V.dot(a1_a2)),a1_a2);
    double maxD2 = -1; 
    int i3_ = -1;
    double[] a1_a3 = null;
    for (int i = 0; i<geom.length; i++)
    {
      if (i==vertex1 || i==vertex2) continue;
      double[] a1_ai =
      V.minus(geom[i],geom[vertex1]);
     // Squared distance from the a1a2 line: |v|² minus the squared projection onto the unit
     // direction. For v=(1,1,0) and u=(1,0,0) this gives 2-1=1.
     double mtc = V.dot(a1_ai) - M.sqr(V.dot(a1_a2u,a1_ai));
      if (mtc>maxD2) {
        maxD2 = mtc;
        i3_ = i;
        a1_a3 = a1_ai;
      }
    }
    
    if (maxD2<APPROX_CCLEN) {
      type = TYPE_LINEAR;
      return;
    } else vertex3 = i3_;
    
    //Form the vector product of components a1a2 and a1a3.
    double[] n = V.vectProd(a1_a2,a1_a3);
      n = V.dot(1/Math.sqrt(V.dot(n)),n);

    double d1 = 0, mtc = 0, out2 = 0; 
    int i4_ = -1;

    for (int i = 0; i<geom.length; i++) {
      if (i==vertex1 || i==vertex2 || i==vertex3) continue;
      double[] a1_ai = V.minus(geom[i],geom[vertex1]);
      double ai_out2 = M.sqr(V.dot(n,a1_ai)); //Squared distance from the plane.
      // After normalizing, mtc2 is a cosine in [-1,1]. A point coinciding with vertex1 gives NaN
      // and is never chosen, since its distance from the plane is zero.
      a1_ai = V.dot(1/Math.sqrt(V.dot(a1_ai)),a1_ai);
      
      double mtc2 = V.dot(n,a1_ai); //signed.
      if (ai_out2>out2) {
        mtc = Math.abs(mtc2);
        d1 = mtc2;
        out2 = ai_out2;
	       i4_ = i;
      } 
    }

    if (out2<APPROX_CCLEN) { //No point sufficiently out of the plane.
      type = TYPE_PLANAR;
      return;
    }
    
    vertex4 = i4_;
    genP = d1;
    this.type = TYPE_3D;
  }  
  
  /** Returns index of a1. a1,a2,a3,a4 are the 4 vertices of the tetrahedron.*/
  public int getA1() { return vertex1; }
  /** Returns index of a2.*/
  public int getA2() { return vertex2; }
  /** Returns index of a3.*/
  public int getA3() { return vertex3; }
  /** Returns index of a4.*/
  public int getA4() { return vertex4; }
  
  /** Returns the signed cosine found for the fourth vertex. */
  public double getGenP() { return genP; }
}

package beldetia.marvin.modelling.geom;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modules.Clean3D;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Vector;

/**
 * Class for identifying equivalences and symmetry classes.
 */
public class Equivalences {
  /** 
   * Tests if the distances between p1-p2 and p3-p4 are equal.
   * If limitShort is set, pairs where both distances are at least 4 are always accepted.
   */ 
  static public boolean isDistancesOK(double[] p1, double[] p2, double[] p3, double[] p4, 
      boolean limitShort, StringBuffer SB2) {

    //Accept pairs differing in distance not more than 20 pips.
    //aka accept iff |d(a1,a2) - d(a3,a4)| <= 20/1000 * max(d(a1,a2), d(a3,a4))
    double d1,d2,d3,d4,d;
    d1 = p1[0]-p2[0]; d2 = p1[1]-p2[1]; d3 = p1[2]-p2[2]; 
    double d12 = Math.sqrt(d1*d1 + d2*d2 + d3*d3);
    d1 = p3[0]-p4[0]; d2 = p3[1]-p4[1]; d3 = p3[2]-p4[2];
    double d34 = Math.sqrt(d1*d1 + d2*d2 + d3*d3);
    
    // With limitShort, the ratio test runs only when at least one distance is below 4. Pairs where
    // both are 4 or more pass unchecked.
    if (!limitShort || d12<4 || d34<4) {
      // Deviation in parts per thousand of the longer distance. For example, 2.00 vs 2.05 gives
      // 1000*0.05/2.05 ≈ 24.4, which is rejected; 2.00 vs 2.03 gives ≈ 14.8, which is accepted.
      // Two zero distances give NaN, and since NaN>20 is false they are accepted.
      d = 1000*Math.abs(d12-d34) / Math.max(d12,d34);
  
      if (d>20) {
        if (SB2!=null) SB2.append("da:"+debugPrintout.formatNumber(d12)+" db:"+debugPrintout.formatNumber(d34)+" dev: "+debugPrintout.formatNumber(d));  
          return false;
      }
    }
    return true;
  }
  
  /**
   * Tests if two sets of points (equal size) are similar.
   */  
  static boolean same(double[][] geometry1, double[][] geometry2) {
    // Point i of one geometry is matched to point i of the other, so both must list their points
    // in the same order. geometry2 needs at least as many points as geometry1.
    for (int i=0;i<geometry1.length;i++)
      for (int j=i+1;j<geometry1.length;j++)
        if (!isDistancesOK(geometry1[i],geometry1[j],geometry2[i],geometry2[j],false,null))
          return false; 
    return true;
  }

  /**
   * Returns the indices of those geometries in set3 that match neither a geometry of
   * set1 or set2 nor an earlier geometry of set3, or null if there are none.
   * For 3D tetrahedrons, geometries of opposite sign are not matched.
   */
  public static int[] findDuplicates_0(double[][][] set1, Vector set2, double[][][] set3, debugPrintout DB) {
    if (DB!=null) DB.printB("Fill tetrahedrons");    
    
    // set1 and set2 are merged into a new array. Only the local set1 reference is replaced; the
    // caller's arrays are not written.
    if (set2!=null && set2.size()>0) {
      //A set of those geometries to be matched against the remainder..
      double[][][] set4 = new double[(set1==null?0:set1.length)+set2.size()][][];
      int cnt4 = 0;
      if (set1!=null) for (int i=0;i<set1.length;i++) set4[cnt4++] = set1[i];
      for (int i=0;i<set2.size();i++) set4[cnt4++] = (double[][]) set2.get(i); 
      set1 = set4;
    }
    
    //Put the points.
    Tetrahedron set5[] = new Tetrahedron[set3.length];
    BitSet B = new BitSet(set3.length); //The held-or-rejected bitfield.
    for (int lp1=0;lp1<set3.length;lp1++) {
      set5[lp1] = new Tetrahedron(set3[lp1]);
      B.set(lp1); //Not rejected.
    }
    
    if (DB!=null) DB.printB("Check");    
    //Run through each geometry in the set..
    for (int i = 0; i<set3.length; i++)
    {
      boolean geom = set5[i].getType()==Tetrahedron.TYPE_3D; //True if geometric tetra.
      double p = set5[i].getGenP(); //The P sign.
        
      if (DB!=null) DB.println("i="+i);
      //Compare against already kept geometries in set 1
      if (set1!=null)
        for (int j=0;j<set1.length;j++) {
          // Short-circuit evaluation means getGenP(set1[j]) is only called for 3D tetrahedra, the
          // only ones whose four vertices are set. For those, a candidate with the opposite genP
          // sign is never matched.
          if (!geom || !(set5[i].getGenP(set1[j])*p<0)) //Same sign, or not 3D 
            if (same(set3[i],set1[j])) {//This was in set1.
              B.clear(i);
              if (DB!=null) DB.println("Same "+i+" "+j);
              break;
            }
        }
        
      if (B.get(i)) //Still not rejected.
        for (int j=0;j<i;j++) { //Already kept, so don't compare downwards.
          if (!geom || !(set5[i].getGenP(set3[j])*p<0)) //Same sign, or not 3D
            if (same(set3[i],set3[j])) //Already kept.
            {
              B.clear(i);
              if (DB!=null) DB.println("Same in set2 "+i+" "+j);
              break;
            }
        }
    }    
    
    //Return the indices of the kept geometries.
    int cnt = 0;
    for (int i=0;i<set3.length;i++) if (B.get(i)) cnt++;
    // Returns null rather than an empty array, including when set3 is empty.
    if (cnt==0) return null; //Nothing.
    int[] R = new int[cnt];
    cnt = 0;
    for (int i=0;i<set3.length;i++) if (B.get(i)) R[cnt++] = i;
    return R;
  }

  /** 
   *Returns a list of those input geometries that are nonequivalent, i.e., do not occur
   *somewhere else in input.
   *@param set1 a set of tetra coordinates.
   *@param set2 a set of previously identified nonequivalent geometric sets.
   *@param set3 a set of tetra coordinates, equivalences within and against the first set(1)
   *and set(2) are to be identified
   *@return a set of integers, each indicating the set3 index of a geometry that is the
   *FIRST one in its equivalence class (among those not ruled out by the previous sets),
   *or null if there are none.
   */
   public static int[] findDuplicates(double[][][] set1, Vector set2, double[][][] set3) {
  //Wrap it in time stopper.
    debugPrintout DB = CleanArgs.getDebug(); if (DB!=null) DB.incLevel("findDuplicates()");
    // The stopper brackets only the search itself; the debug level change lies outside it.
    if (Clean3D.OPT_stopper_equivalences!=null) Clean3D.OPT_stopper_equivalences.start(); 

    int[] R = findDuplicates_0(set1,set2,set3, DB);    

    if (Clean3D.OPT_stopper_equivalences!=null) Clean3D.OPT_stopper_equivalences.stop(); 
    if (DB!=null) DB.decLevel();
   
    //Return.
    return R;
  }
  
  /** Returns the Morgan labels.
   */
  public static int[] getMorganLabels(myMolecule MM) {
    Molecule m = MM.getOriginalMolCopy();
    int[] I = new int[m.getAtomCount()];
    m.getGrinv(I);
    return I;
  }
}

/*
 * An ImageIcon, loaded from a URL or a file name, that also carries a name string set at
 * construction and returned by getName.
 */
package dalrarel.graphml.io;

import java.net.URL;

import javax.swing.ImageIcon;

class NamedIcon extends ImageIcon {
   String name;

   public NamedIcon(URL location, String name) {
      super(location);
      this.name = name;
   }

   public NamedIcon(String filename, String name) {
      super(filename);
      this.name = name;
   }

   /**
    * @return Returns the name.
    */
   public String getName() {
      return name;
   }
}

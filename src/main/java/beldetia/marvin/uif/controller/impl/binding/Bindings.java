/*
 * Static factory that picks a binding class and a configurer from the component type. JMenuItem
 * gets ButtonBinding with MenuItemConfigurer, and JMenu gets ButtonBinding with MenuConfigurer.
 * JRadioButtonMenuItem and JCheckBoxMenuItem get ToggleButtonBinding with MenuItemConfigurer,
 * JToggleButton gets ToggleButtonBinding with ToolBarButtonConfigurer, and any other
 * AbstractButton gets ButtonBinding with ToolBarButtonConfigurer. Overloads without a context pass
 * a fresh default ConfigurationContext, and the two-argument overloads also pass null face and
 * display. The overload is fixed at compile time, so a JCheckBoxMenuItem held in a JMenuItem
 * variable gets the plain menu-item binding.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.model.DisplayProperties;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

public final class Bindings {
  /**
   * The private constructor means the class is never instantiated; it is used only through its
   * static methods.
   */
  private Bindings () {}

  public static Binding bind (JMenuItem button, Action action,
      ActionProperties properties, DisplayProperties display) {
    // Each call without a context builds its own new default ConfigurationContext rather than
    // sharing one.
    return bind (button, action, properties, display, new ConfigurationContext ());
  }

  public static Binding bind (JMenuItem button, Action action,
      ActionProperties properties, DisplayProperties display, ConfigurationContext context) {
    return new ButtonBinding (button, action, properties, display,
                                MenuItemConfigurer.getInstance(), context);
  }

  public static Binding bind (JMenu button, Action action,
        ActionProperties properties, DisplayProperties display) {
      return bind (button, action, properties, display, new ConfigurationContext ());
    }
  public static Binding bind (JMenu button, Action action,
      ActionProperties properties, DisplayProperties display,
      ConfigurationContext context) {
    return new ButtonBinding (button, action, properties, display,
        MenuConfigurer.getInstance(), context);
  }

  public static Binding bind (JRadioButtonMenuItem button, Action action) {
    // Both the face and the display properties are passed as null.
    return bind (button, action, null, null);
  }

  public static Binding bind (JRadioButtonMenuItem button, Action action,
      ActionProperties properties, DisplayProperties display) {
    return bind (button, action, properties, display, new ConfigurationContext ());
  }

  public static Binding bind (JRadioButtonMenuItem button, Action action,
      ActionProperties properties, DisplayProperties display,
      ConfigurationContext context) {
    return new ToggleButtonBinding (button, action, properties, display,
        MenuItemConfigurer.getInstance(), context);
  }

  public static Binding bind (JCheckBoxMenuItem button, Action action) {
    return bind (button, action, null, null);
  }

  public static Binding bind (JCheckBoxMenuItem button, Action action,
      ActionProperties properties, DisplayProperties display) {
    return bind (button, action, properties, display, new ConfigurationContext ());
  }

  public static Binding bind (JCheckBoxMenuItem button, Action action,
      ActionProperties properties, DisplayProperties display,
      ConfigurationContext context) {
    return new ToggleButtonBinding (button, action, properties, display,
        MenuItemConfigurer.getInstance(), context);
  }

  public static Binding bind (JToggleButton button, Action action, ActionProperties properties,
      DisplayProperties display) {
    return bind (button, action, properties, display, new ConfigurationContext ());
  }
  public static Binding bind (JToggleButton button, Action action, ActionProperties properties,
      DisplayProperties display, ConfigurationContext context) {
    // Toggle buttons use the toolbar configurer, unlike the toggle menu items above.
    return new ToggleButtonBinding (button, action, properties, display,
        ToolBarButtonConfigurer.getInstance(), context);
  }

  public static Binding bind (AbstractButton button, Action action,
      ActionProperties properties, DisplayProperties display) {
    return bind (button, action, properties, display, new ConfigurationContext ());
  }
  public static Binding bind (AbstractButton button, Action action,
      ActionProperties properties, DisplayProperties display, ConfigurationContext context) {
   return new ButtonBinding (button, action, properties, display,
       ToolBarButtonConfigurer.getInstance(), context);
  }

  public static Binding bindNameAndVisibility(JComponent component,
      DisplayProperties display) {
    // Binds only the component's name and visibility to the display properties;
    // ToolBarControllerImpl uses this for the bar itself.
    return new ComponentNameBinding(component, display);
  }
}

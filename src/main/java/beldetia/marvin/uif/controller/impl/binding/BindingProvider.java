/*
 * Holds one item's action, its face (ActionProperties) and optional display properties, and binds
 * them to a given Swing menu or button. Each bind overload asks Bindings for the matching binding,
 * built with the manager's current context, and passes it to BindingManager.registerBinding, which
 * releases any earlier binding on that component. Java picks the overload from the argument's
 * static type: a variable declared as JToggleButton gets the toggle binding, while one declared as
 * AbstractButton gets the plain button binding.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.support.ActionAdapter;
import beldetia.marvin.uif.model.DisplayProperties;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

public class BindingProvider {
  private final BindingManager manager;
  private final Action action;
  private final DisplayProperties properties;
  private final ActionProperties face;

  BindingProvider (BindingManager manager, DisplayProperties properties) {
    this (manager, null, properties);
  }

  BindingProvider (BindingManager manager, Action action, DisplayProperties properties) {
    // When no face is supplied, an ActionAdapter over the action serves as the face.
    this (manager, action, new ActionAdapter (action), properties);
  }

  BindingProvider (BindingManager manager, Action action, ActionProperties face,
      DisplayProperties properties) {
    this.manager = manager;
    this.action = action;
    this.properties = properties;
    this.face = face;
  }
  /**
   * JMenu extends JMenuItem; this separate overload is what routes menus to MenuConfigurer instead
   * of MenuItemConfigurer.
   */
  public void bind (JMenu menu) {
    manager.registerBinding(menu,
        Bindings.bind(menu, action, face, properties, manager.getContext ()));
  }
  public void bind (JMenuItem menuItem) {
    manager.registerBinding(menuItem,
        Bindings.bind(menuItem, action, face, properties, manager.getContext ()));
  }
  /**
   * Radio and check-box menu items both get toggle-button bindings in Bindings.
   */
  public void bind (JRadioButtonMenuItem menuItem) {
    manager.registerBinding(menuItem,
        Bindings.bind(menuItem, action, face, properties, manager.getContext ()));
  }
  public void bind (JCheckBoxMenuItem menuItem) {
    manager.registerBinding(menuItem,
        Bindings.bind(menuItem, action, face, properties, manager.getContext ()));
  }
  public void bind (JToggleButton button) {
    manager.registerBinding(button,
        Bindings.bind(button, action, face, properties, manager.getContext ()));
  }
  public void bind (AbstractButton button) {
    manager.registerBinding(button,
        Bindings.bind(button, action, face, properties, manager.getContext ()));
  }
  /**
   * Delegates to the manager, which ignores any component it is not tracking.
   */
  public void release (JComponent component) {
    manager.release (component);
  }
}

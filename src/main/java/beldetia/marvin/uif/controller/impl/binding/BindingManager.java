/*
 * Tracks which Swing components currently carry a Binding and pushes one shared
 * ConfigurationContext into all of them. Each binding is stored as a client property on its
 * component, and the set of components is backed by a WeakHashMap, so components that are
 * referenced nowhere else can drop out. Providers made here look up an action's face in the
 * ActionRegistry, using this manager's face name or one given by the caller. Bindings later come
 * back through registerBinding, which releases any earlier binding on the same component before
 * storing the new one.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Action;
import javax.swing.JComponent;

public class BindingManager {
  /**
   * A private key object, so a component holds at most one binding from this manager.
   */
  private static final Object BINDING_KEY = "bindingKey";
  private final Set components;
  private final ActionRegistry registry;
  private final String faceName;
  private ConfigurationContext context;

  public BindingManager (ActionRegistry registry, String faceName) {
    this (new ConfigurationContext(), registry, faceName);
  }

  public BindingManager (ConfigurationContext context, ActionRegistry registry,
      String faceName) {
    this.context = context;
    // A set view over a WeakHashMap, so it holds its components by weak reference.
    components = Utils.newSetFromMap (new WeakHashMap());
    this.registry = registry;
    this.faceName = faceName;
  }

  public BindingProvider createProvider (Action action, String faceName) {
    return createProvider (action, faceName, null);
  }

  public BindingProvider createProvider (String actionId, DisplayProperties display) {
    // The action and its face are both looked up by id, and the face is taken under this manager's
    // face name.
    return new BindingProvider(this, registry.getAction(actionId),
        registry.getActionFace(actionId, faceName), display);
  }
  public BindingProvider createProvider (Action action, DisplayProperties display) {
    return createProvider (action, faceName, display);
  }

  private BindingProvider createProvider (Action action, String faceName,
      DisplayProperties display) {
    String id = registry.getID(action);
    // An action unknown to the registry gets no registry face, and the provider builds one from
    // the action itself.
    if (id == null) return new BindingProvider (this, action, display);
    return new BindingProvider (this, action, registry.getActionFace(id, faceName),
                display);
  }

  public void releaseAll () {
    // The loop walks a copy of the set, because release removes entries from it and removing
    // during a live iteration would throw ConcurrentModificationException.
    for (Iterator it = new ArrayList(components).iterator(); it.hasNext();) {
      JComponent component = (JComponent) it.next();
      release (component);
    }
  }

  public void release (JComponent component) {
    // Components this manager does not track are ignored, so a second release call does nothing.
    if (!components.contains(component)) return;
    components.remove(component);
    Binding binding = getBinding (component);
    if (binding != null) {
      binding.release ();
      setBinding (component, null);
    }
  }

  void registerBinding(JComponent component, Binding binding) {
    // Releasing first means that rebinding a component detaches the old binding's listeners
    // instead of leaving them attached.
    release (component);
    setBinding (component, binding);
    components.add(component);
    // Every new binding ends up with the manager's current context, whatever context it was built
    // with.
    binding.setContext(context);
  }

  public ConfigurationContext getContext() {
    return context;
  }

  public void setContext (ConfigurationContext context) {
    this.context = context;
    // Each tracked binding is handed the new context; ButtonBinding reconfigures only when the
    // context differs from the one it already holds.
    for (Iterator it = components.iterator(); it.hasNext();) {
      Binding b = getBinding ((JComponent) it.next());
      if (b != null) b.setContext (context);
    }
  }

  private static Binding getBinding(JComponent component) {
    return (Binding) component.getClientProperty(BINDING_KEY);
  }

  private static void setBinding(JComponent component, Binding binding) {
    component.putClientProperty(BINDING_KEY, binding);
  }
}

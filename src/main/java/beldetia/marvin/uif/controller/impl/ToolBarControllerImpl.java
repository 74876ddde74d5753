/*
 * Builds a JToolBar for a ToolBarGroup and keeps its buttons in step with the group's button style
 * and a large-icon flag. The bar's name and visibility follow the group's display properties
 * through a binding made together with the container. getContext turns the style and the icon flag
 * into the ConfigurationContext used for the item bindings. Changing the mode or the icon size, or
 * a "style" property event from the group, calls updateBindings. dispose releases the name binding
 * and the group listener before the base cleanup.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.controller.ToolBarController;
import beldetia.marvin.uif.controller.impl.binding.Binding;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.impl.binding.Bindings;
import beldetia.marvin.uif.controller.impl.binding.ConfigurationContext;
import beldetia.marvin.uif.controller.support.ItemController;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.ToolBarItemController;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JToolBar;

class ToolBarControllerImpl extends AbstractTopLevelController implements ToolBarController {
    private Binding binding;
    /**
     * Large icons are on until setUseLargeIcons turns them off.
     */
    private boolean useLargeIcons = true;
    private PropertyChangeListener listener;

    public ToolBarControllerImpl (ToolBarGroup group, BindingManager manager, ItemControllerFactory factory) {
        super (group, factory, manager);
        // The listener is added to the group at construction, so later style changes made through
        // the group trigger a rebind; dispose removes the same instance.
        listener = new StyleChangeHandler (this, group);
        group.addPropertyChangeListener(listener);
        updateBindings ();
    }

    @Override
    protected ItemController createController(Item item) {
        return getFactory().createToolBarController(item);
    }

    @Override
    protected void fillContainer(ItemController controller) {
        ((ToolBarItemController)controller).fill (getToolBar ());
    }

    @Override
    protected JComponent createContainer() {
        JToolBar bar = getButtonFactory().createToolBar ();
        // The binding is kept in a field so that dispose can release it.
        binding = Bindings.bindNameAndVisibility(bar,
                ((ToolBarGroup) getGroup()).getDisplayProperties());
        return bar;
    }

    @Override
    protected ConfigurationContext getContext() {
        // mode 1 hides the text, mode 0 hides the icons
        return new ConfigurationContext (getShowMenuIcons (), getShowMnemonic (),
                getToolBarMode () != 1,
                getToolBarMode () != 0,
                getUseLargeIcons ());
    }

    public JToolBar getToolBar () {
        return (JToolBar)getContainer();
    }

    private ToolBarGroup getToolBarGroup () {
        return (ToolBarGroup) getGroup ();
    }

    public int getToolBarMode () {
        // The mode is stored on the group rather than on this controller, so anything else that
        // reads the group sees the same value.
        return getToolBarGroup().getButtonStyle();
    }
    public void setToolBarMode (int mode) {
        getToolBarGroup().setButtonStyle(mode);
        // updateBindings is called directly, so the new mode takes effect even when no change
        // event reaches the listener.
        updateBindings ();
    }

    public boolean getUseLargeIcons () {
        return useLargeIcons;
    }
    public void setUseLargeIcons (boolean useLargeIcons) {
        this.useLargeIcons = useLargeIcons;
        updateBindings ();
    }

    @Override
    public void dispose() {
      // binding is still null if createContainer never ran.
      if (binding != null) {
        binding.release();
      }

      if (getToolBarGroup() != null) {
        getToolBarGroup().removePropertyChangeListener(listener);
      }
      super.dispose();
    }

    private static class StyleChangeHandler extends WeakPropertyChangeListener {
      public StyleChangeHandler (ToolBarControllerImpl impl, ToolBarGroup group) {
        super (impl, group);
      }

      @Override
      protected void propertyChanged (Object controller, Object group,
          PropertyChangeEvent event) {
        // A null property name is the JavaBeans signal that any property may have changed, so it
        // triggers a rebind just like "style" does.
        if (event.getPropertyName() == null || event.getPropertyName ().equals ("style")) {
          ((ToolBarControllerImpl)controller).updateBindings ();
        }
      }
    }
}

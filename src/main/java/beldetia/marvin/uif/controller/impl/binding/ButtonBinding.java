/*
 * Keeps an AbstractButton in step with an Action, its face properties and optional display
 * properties. init sets the enablement and the action command, configures the button, registers
 * listeners on the action, face and display properties, and adds the action as the button's
 * ActionListener. The handler classes route events back here: "enabled" updates the enablement,
 * the action command key resets the command, and any other action, face or display change calls
 * reconfigureButton. reconfigureButton rebuilds the merged ActionProperties and passes them to the
 * Configurer with the current context. release detaches the listeners and clears the fields, after
 * which isDisposed is true.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.support.DefaultActionProperties;
import beldetia.marvin.uif.action.support.PropertiesUtil;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.util.listener.ActionPropertyChangeListener;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;

class ButtonBinding implements Binding {
  private AbstractButton button;
  private Configurer configurer;
  private Action action;
  private DisplayProperties displayProperties;
  private ActionProperties face;
  private PropertyChangeListener actionPropertyChangeHandler;
  private PropertyChangeListener displayPropertyHandler;
  private ConfigurationContext context;
  /**
   * The handlers are kept in fields so that removeListeners can detach the same instances it
   * added.
   */
  private FaceHandler faceHandler;

  public ButtonBinding (AbstractButton button, Action action,
      ActionProperties face, DisplayProperties displayProperties,
      Configurer configurer) {
    this (button, action, face, displayProperties, configurer, null);
  }

  public ButtonBinding (AbstractButton button, Action action,
      ActionProperties face, DisplayProperties displayProperties,
      Configurer configurer, ConfigurationContext context) {
    this.button = button;
    this.action = action;
    this.configurer = configurer;
    this.context = context;
    this.face = face;
    this.displayProperties = displayProperties;
    init();
  }

  private void init() {
    updateEnablement();
    setActionCommand();
    // With a null context, as from the five-argument constructor, this call and the one below both
    // do nothing until setContext supplies a context.
    reconfigureButton();
    initListeners();
    registerListeners();
    reconfigureButton();
  }

  private ActionProperties createProperties() {
    DefaultActionProperties properties = new DefaultActionProperties(face);
    // The name pattern is applied only when decodeString resolves it completely; a null result
    // leaves the face's own values in place.
    if (properties.getNamePattern() != null
        && decodeString(properties.getNamePattern()) != null) {
      PropertiesUtil.configure(properties,
          decodeString(properties.getNamePattern()));
    }

    // The display properties override the face: icon, display name and help ID, each one only when
    // it is non-null.
    if (displayProperties != null) {
      if (displayProperties.getIcon() != null)
        properties.setSmallIcon(displayProperties.getIcon());
      if (displayProperties.getDisplayName() != null)
        PropertiesUtil.configure(properties, displayProperties.getDisplayName());
      if (displayProperties.getHelpID() != null)
        properties.setHelpID(displayProperties.getHelpID());
    }
    return properties;
  }

  // Replaces ${key} references with the action's values; "\${" is kept as a literal "${".
  // Returns null if a brace is unclosed or a referenced value is missing.
  private String decodeString(String s) {
    if (s == null || s.indexOf("${") == -1)
      return s;
    StringBuffer sb = new StringBuffer();
    int refn, newn, oldn = 0;
    String refstr;
    Object refobj;
    // Example: for "Open ${Name}" where the action's "Name" value is "File", refn is 5 and newn is
    // 11; the loop appends "Open ", then "File", and moves newn to 12, so the result is "Open
    // File".
    for (refn = s.indexOf("${"); refn != -1; refn = s.indexOf("${", newn)) {
      // Example: for "a\${b", refn is 2; "a" is appended without the backslash, then "${" is
      // appended, and the search resumes at 4, giving "a${b".
      if (refn > 0 && s.charAt(refn - 1) == '\\') {
        sb.append(s.substring(oldn, refn - 1));
        sb.append("${");
        newn = refn + 2;
      } else {
        newn = s.indexOf("}", refn + 2);
        if (newn == -1) {
          System.out.println("Closing brace not found in " + s);
          return null;
        }
        sb.append(s.substring(oldn, refn));
        refstr = s.substring(refn + 2, newn);
        refobj = action.getValue(refstr);
        if (refobj == null)
          return null;
        sb.append(refobj.toString());
        // Moves past the closing brace so that the brace is not copied.
        newn++;
      }
      oldn = newn;
    }
    sb.append(s.substring(oldn));
    return sb.toString();
  }

  private String getActionCommand() {
    // The cast assumes the action command value is a String or null.
    return (String) action.getValue(Action.ACTION_COMMAND_KEY);
  }

  private boolean isEnabeld() {
    return action.isEnabled();
  }

  private void initListeners() {
    actionPropertyChangeHandler = new ActionHandler(this, action);
    faceHandler = new FaceHandler(this, face);
    if (displayProperties != null)
      displayPropertyHandler = new DisplayPropertiesHandler(this,
          displayProperties);
  }

  private void registerListeners() {
    action.addPropertyChangeListener(actionPropertyChangeHandler);
    face.addPropertyChangeListener(faceHandler);
    if (displayProperties != null)
      displayProperties.addPropertyChangeListener(displayPropertyHandler);
    // The action itself is the button's ActionListener, so a click calls it directly.
    button.addActionListener(action);
  }

  private void removeListeners() {
    action.removePropertyChangeListener(actionPropertyChangeHandler);
    face.removePropertyChangeListener(faceHandler);
    if (displayProperties != null)
      displayProperties.removePropertyChangeListener(displayPropertyHandler);
    button.removeActionListener(action);
  }

  protected final boolean isDisposed() {
    return button == null;
  }

  protected final AbstractButton getButton() {
    return button;
  }

  protected final Action getAction() {
    return action;
  }

  public final void setContext(ConfigurationContext context) {
    // setContext rejects null, although the constructor accepts a null context.
    if (context == null) {
      throw new NullPointerException("Context cannot be null");
    }

    ConfigurationContext oldContext = this.context;
    this.context = context;

    // When the old context was null, equals returns false under the equals contract, so the first
    // real context always configures the button.
    if (!context.equals(oldContext)) {
      reconfigureButton();
    }
  }

  public void release() {
    // After release, button is null, so isDisposed is true and ActionHandler drops any late action
    // events.
    removeListeners();

    displayProperties = null;
    displayPropertyHandler = null;
    face = null;
    faceHandler = null;
    action = null;
    actionPropertyChangeHandler = null;
    button = null;
  }

  protected void reconfigureButton() {
    // Nothing is configured until a context exists.
    if (context != null) {
      configurer.configure(button, createProperties(), context);
    }
  }

  protected void actionPropertyChanged(PropertyChangeEvent evt) {
    // Enablement and the action command are updated directly, without rebuilding all the button's
    // properties.
    if ("enabled".equals(evt.getPropertyName())) {
      updateEnablement();
    } else if (Action.ACTION_COMMAND_KEY.equals(evt.getPropertyName())) {
      setActionCommand();
    } else {
      reconfigureButton();
    }
  }

  /**
   * addNotify and removeNotify form a pair: removeNotify detaches the listeners, and addNotify
   * reattaches them and reconfigures the button to pick up changes made while it was detached.
   */
  protected void addNotify() {
    registerListeners();
    reconfigureButton();
  }

  protected void removeNotify() {
    removeListeners();
  }

  protected void faceChanged() {
    reconfigureButton();
  }

  private void setActionCommand() {
    button.setActionCommand(getActionCommand());
  }

  private void updateEnablement() {
    button.setEnabled(isEnabeld());
  }

  static class ActionHandler extends ActionPropertyChangeListener {
    private static final long serialVersionUID = 5145742076948669839L;

    public ActionHandler(Object component, Action action) {
      super(component, action);
    }

    @Override
    protected void actionPropertyChanged(Object listener, Action action,
        final PropertyChangeEvent evt) {

      // Events that arrive after release are ignored instead of reaching a binding whose fields
      // are null.
      if (!((ButtonBinding) listener).isDisposed()) {
        ((ButtonBinding) listener).actionPropertyChanged(evt);
      }
    }
  }

  static class FaceHandler extends WeakPropertyChangeListener {
    private static final long serialVersionUID = 1L;

    public FaceHandler(ButtonBinding binding, ActionProperties face) {
      super(binding, face);
    }

    @Override
    protected void propertyChanged(Object component, Object action,
        PropertyChangeEvent evt) {
      ((ButtonBinding) component).faceChanged();
    }
  }

  private void displayPropertyChanged(PropertyChangeEvent evt) {
    reconfigureButton();
  }

  static class DisplayPropertiesHandler extends WeakPropertyChangeListener {
    private static final long serialVersionUID = 376245920711576285L;

    public DisplayPropertiesHandler(Object binding, Object displayProperties) {
      super(binding, displayProperties);
    }

    @Override
    protected void propertyChanged(Object binding, Object displayProperties,
        PropertyChangeEvent evt) {
      ((ButtonBinding) binding).displayPropertyChanged(evt);
    }
  }
}

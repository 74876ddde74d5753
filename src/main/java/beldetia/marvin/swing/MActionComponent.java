package beldetia.marvin.swing;

/**
 * A component created for an action, which can be detached from it.
 */
public interface MActionComponent
{
	void removeFromAction();
}

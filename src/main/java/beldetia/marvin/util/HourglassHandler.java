package beldetia.marvin.util;

/**
 * Shows a wait cursor between nested begin and end calls.
 */
public interface HourglassHandler
{
	void beginHourglass();
	void endHourglass();
}

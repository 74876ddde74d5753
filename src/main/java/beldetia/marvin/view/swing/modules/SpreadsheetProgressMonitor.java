/*
 * Drives a JProgressBar for one spreadsheet row and cancels that row's work once the row leaves
 * the range given by getTopRow and getBottomRow. initProgressMonitor must run first to set the
 * value range and start time; each setProgressValue then moves the bar and, when the scaled
 * progress changes, rewrites its text with a percentage and an estimated time left. The number of
 * percent decimals adapts to the update rate: updates under 100 ms apart for over 500 ms drop a
 * digit, and a gap over a second adds one. Reaching the maximum or cancelling resets the bar and
 * shows the total time.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.MProgressMonitor;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JProgressBar;

public abstract class SpreadsheetProgressMonitor implements MProgressMonitor {

    private JProgressBar progressBar;
    private int theRow;

    private int minimum = 0;
    private int maximum = 0;
    private boolean cancel = false;
    
    /**
     * Last scaled value shown; -1 after init and cleanup so the next value always counts as a
     * change.
     */
    private int prevScaledProgress;

    private long initialTime;
    private long prevTime;
    /**
     * Time at which updates were first seen arriving too fast; only meaningful while decreasePrec
     * is true.
     */
    private long firstTimeWithTooHighPrec;
    private boolean decreasePrec;

    /**
     * Scale equal to 10 to the power precision + 2, kept between 10 and 1e9: a fraction of 0.5
     * with factor 1e9 scales to 500000000, i.e. 50% with 7 decimals.
     */
    private long factor = 1000000000;
    private int precision = 7;

    private boolean started;
    /**
     * Becomes true on the first ordinary refresh; until then every call goes through the timing
     * logic even if the scaled value is unchanged.
     */
    private boolean foundFactor;

    /**
     * Constructor for the SpreadsheetProgressMonitor.
     * @param theProgressBar the swing bar to report the progress.
     */
    public SpreadsheetProgressMonitor(JProgressBar theProgressBar, int theRow) {
        this.progressBar = theProgressBar;
        this.theRow = theRow;
    }

    public abstract int getTopRow();
    
    public abstract int getBottomRow();

    /**
     * Resets all timing state, so a monitor can be reused for another run; precision and factor
     * keep their last values.
     */
    public void initProgressMonitor(String msg, final int minValue, final int maxValue) {
        prevScaledProgress = -1;
        minimum = minValue;
        maximum = maxValue;
        if (progressBar != null) {
            progressBar.setStringPainted(true);
            progressBar.setMinimum(minValue);
            progressBar.setMaximum(maxValue);
        }
        started = false;
        foundFactor = false;
        decreasePrec = false;

        initialTime = System.currentTimeMillis();
    }
    
    public boolean setProgressValue(final int iProgressValue) {
        // Cancellation is sticky: once the row leaves the visible range (e.g. row 40 with rows 0
        // to 30 visible), later calls stay cancelled even if it scrolls back.
        cancel |= (theRow < getTopRow() || theRow > getBottomRow());
        if (progressBar == null) {
            // Without a bar only the cancellation state matters.
            return !cancel;
        }
        progressBar.setValue(iProgressValue);
        
        if (!started) {
            // Until timing has started the bar shows an empty string instead of its default
            // percentage.
            progressBar.setString("");
        }
     
        // factor is a long, so the product does not overflow int. Example: value 50 in 0..200 with
        // factor 1000 gives 250. An empty range (min == max) counts as done.
        int scaledProgress = maximum == minimum ? (int)factor
            : (int)(factor * (iProgressValue - minimum) / (maximum - minimum));
            
        if (scaledProgress != prevScaledProgress || !foundFactor) {

            long now = System.currentTimeMillis();
            if (started) {
                long age = now - prevTime;
                // Updates closer than 100 ms are too frequent for the current precision, unless it
                // is already at its lowest.
                if (age < 100 && factor != 10) {
                    // too high precision
                    if (decreasePrec && now - firstTimeWithTooHighPrec > 500) {
                        // steady at that level, decrease precision
                        precision--;

                        factor /= 10;
                        // Rescales the previous value to the new factor so the next comparison
                        // uses the same units.
                        prevScaledProgress /= 10;
                        decreasePrec = false;
                    } else {
                        if (!decreasePrec) {
                            decreasePrec = true;
                            firstTimeWithTooHighPrec = now;
                        }
                        // do not change the bar
                        prevScaledProgress = scaledProgress;
                        prevTime = now;
                    }
                } else if (age > 1000 && factor != 1000000000) {
                    // increase precision and refresh bar
                    precision++;
                    factor *= 10;
                    prevScaledProgress /= 10;

                    // Scaled up instead of recomputed: with factor 1000, 250 becomes 2500 at
                    // factor 10000.
                    scaledProgress *= 10;
                    String str = message((double) scaledProgress / factor, precision, now);
                    progressBar.setString(str);
                    prevScaledProgress = scaledProgress;
                    prevTime = now;
                } else {
                    // refresh bar
                    foundFactor = true;

                    String str = message((double) scaledProgress / factor, precision, now);
                    progressBar.setString(str);
                    prevScaledProgress = scaledProgress;
                    prevTime = now;
                }
            } else {
                started = true;
                prevScaledProgress = scaledProgress;
                prevTime = now;
            }
        }

        // Cleanup on completion or cancellation: the bar returns to 0, shows "100%" with the total
        // time, then stops painting its string.
        if (iProgressValue == maximum || cancel) {
            //------ cleaning up -------
            
            progressBar.setValue(0);
            progressBar.setString(message(1, 0, System.currentTimeMillis()));
            progressBar.setStringPainted(false);
            
            prevScaledProgress = -1;
        }

        return !cancel;
    }

    public int getMaximum() {
        return maximum;
    }

    public void setMaximum(int aMax) {
        maximum = aMax;
        if (progressBar != null) {
            progressBar.setMaximum(maximum);
        }
    }

    /**
     * Same sticky visibility check as setProgressValue, so a caller polling only isCanceled also
     * sees the row scroll away.
     */
    public boolean isCanceled() {
        cancel |= (theRow < getTopRow() || theRow > getBottomRow());
        return cancel;
    }

    /**
     * No nested monitors, levels or dialogs are provided.
     */
    public MProgressMonitor getChild() {
        return null;
    }

    public int getLevel() {
        return 0;
    }

    public boolean isDialogVisible() {
        return false;
    }

    public MProgressMonitor newInstance() {
        return null;
    }

    /**
     * Get a message to be shown in the JProgressBar,
     * depending on progress fraction and time.
     */
    private String message(double fraction, int digits, long now) {

        StringBuffer buf = new StringBuffer();
        buf.append(formatPercent(100 * fraction, digits));

        int totalTime = -1;
        // Total seconds = elapsed ms / (1000 * fraction): 30000 ms at fraction 0.25 gives 120 s,
        // 90 s left, shown as "25%  ETA: 01:30  (total ~ 02:00)" with 0 digits. A zero fraction
        // keeps totalTime at -1 and no times are shown.
        long elapsed = now - initialTime;
        if (fraction != 0) {
            totalTime = (int)Math.round(elapsed / (1000 * fraction));
        }

        if (totalTime > 0) {
            if (fraction != 1) {
                buf.append("  ETA: ");
                // Once the total reaches an hour both times use h:mm:ss so they line up.
                boolean forceHours = (totalTime >= 3600);
                int timeLeft = totalTime - (int)(elapsed / 1000);
                buf.append(formatTime(timeLeft, forceHours));

                buf.append("  (total ~ ");
                buf.append(formatTime(totalTime, forceHours));
                buf.append(')');
            } else {
                buf.append(' ');
                buf.append(formatTime(totalTime, false));
            }
        }
        return buf.toString();
    }

    /**
     * Builds the pattern from the digit count: 2 digits give "##0.00", turning 12.3456 into
     * "12.35"; zero or negative digits give "##0". The separator follows the default locale.
     */
    private static String formatPercent(double percent, int digits) {
        StringBuffer format = new StringBuffer("##0");
        if (digits > 0) {
            format.append('.');
        }
        for (int i = 0; i < digits; ++i) {
            format.append('0');
        }
        DecimalFormat df = new DecimalFormat(format.toString());
        return new StringBuffer().append(df.format(percent)).append("%").toString();
    }

    /**
     * Integer formatters fixed to the US locale; seconds and minutes are padded to two digits,
     * hours are not.
     */
    private static final NumberFormat SECFMT;
    static {
        SECFMT = NumberFormat.getIntegerInstance(Locale.US);
        SECFMT.setMinimumIntegerDigits(2);
    }
    private static final NumberFormat MINFMT;
    static {
        MINFMT = NumberFormat.getIntegerInstance(Locale.US);
        MINFMT.setMinimumIntegerDigits(2);
    }
    private static final NumberFormat HOURFMT = NumberFormat.getIntegerInstance(Locale.US);
    private static final NumberFormat MINFMT_LONG = NumberFormat.getIntegerInstance(Locale.US);
    static {
        MINFMT_LONG.setMinimumIntegerDigits(2);
    }

    /*
     *   @param secs Number of seconds.
     */
    public String formatTime(int secs, boolean forceHours) {
        int min = secs / 60;
        int sec = secs - 60 * min;
        int hour = min / 60;
        if (!forceHours && secs < 3600) {
            return new StringBuffer().append(MINFMT_LONG.format(min)).append(":").
                    append(SECFMT.format(sec)).toString();
        } else {
            return new StringBuffer().append(HOURFMT.format(hour)).append(":").
                    append(MINFMT.format(min % 60)).append(":").
                    append(SECFMT.format(sec)).toString();
        }
    }
}

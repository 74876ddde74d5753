/*
 * Loads the MChart module by name and drives it entirely through modfunc commands, each an Object
 * array whose first element names the command. The test sets the title, pH labels, values, range
 * and legend, then renders a 500 by 400 image and counts pixels of each series colour, over the
 * whole image and in the rows from 350 down where the legend sits. The final command maps a
 * ChartSample to its series number.
 */
package beldetia.marvin.modules;

import static org.junit.Assert.*;

import beldetia.marvin.util.MarvinModule;

import com.objectplanet.chart.ChartSample;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class MChartTest
{
	/** Pixels of a series colour in the rows from y0 down. */
	private static int count(BufferedImage img, int rgb, int y0)
	{
		// Scans every pixel from row y0 to the bottom and counts those equal to rgb.
		int n = 0;
		for (int y=y0; y<img.getHeight(); y++)
			for (int x=0; x<img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xffffff) == rgb)
					n++;
		return n;
	}

	@Test
	public void drawsOneLineASeriesOverThePhRangeWithItsLegend()
	{
		MarvinModule c = (MarvinModule)MarvinModule.load("MChart", null);
		String[] ph = new String[15];
		double[][] v = new double[2][15];
		for (int i=0; i<15; i++) {
			ph[i] = i+".0";
			// The first series falls from about 100 toward 0 as pH rises, passing 50 at pH 4.76;
			// at pH 5 it is 100/(1+10^0.24), about 36.5.
			v[0][i] = 100/(1+Math.pow(10, i-4.76));
			// The second series is the remainder, so the two curves always sum to 100.
			v[1][i] = 100-v[0][i];
		}
		c.modfunc(new Object[] {"setTitle", "Microspecies distribution"});
		c.modfunc(new Object[] {"setSampleLabels", ph});
		c.modfunc(new Object[] {"setSampleValues", v});
		c.modfunc(new Object[] {"setRange", new double[] {0, 100}});
		c.modfunc(new Object[] {"setLegendLabels", new String[] {"acid", "acetate"}});
		BufferedImage img = (BufferedImage)c.modfunc(new Object[] {"getChartImage", Integer.valueOf(500), Integer.valueOf(400)});
		// More than 100 pixels of each colour shows each series was drawn as a line across the
		// chart.
		assertTrue(count(img, 0xff6600, 0) > 100);
		assertTrue(count(img, 0x50a07c, 0) > 100);
		// the legend, under the pH axis, in the series colours
		assertTrue(count(img, 0xff6600, 350) > 20);
		assertTrue(count(img, 0x50a07c, 350) > 20);
		// The sample given is reported as belonging to series 1.
		assertEquals(Integer.valueOf(1), c.modfunc(new Object[] {"getSeries", new ChartSample(1, 2, 30)}));
	}
}

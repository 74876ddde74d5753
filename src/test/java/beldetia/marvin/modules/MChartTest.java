package beldetia.marvin.modules;

import static org.junit.Assert.*;

import com.objectplanet.chart.ChartSample;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class MChartTest
{
	@Test
	public void drawsOneLineASeriesOverThePhLabels()
	{
		MChart c = new MChart();
		c.modfunc(new Object[] {"setTitle", "Microspecies distribution"});
		c.modfunc(new Object[] {"setSampleLabels", new String[] {"1.0", "2.0", "3.0", "4.0"}});
		c.modfunc(new Object[] {"setSampleValues", new double[][] {{10, 40, 70, 90}, {90, 60, 30, 10}}});
		c.modfunc(new Object[] {"setRange", new double[] {0, 100}});
		BufferedImage img = (BufferedImage)c.modfunc(new Object[] {"getChartImage", Integer.valueOf(400), Integer.valueOf(300)});
		int orange = 0, green = 0;
		for (int y=0; y<img.getHeight(); y++)
			for (int x=0; x<img.getWidth(); x++) {
				int rgb = img.getRGB(x, y) & 0xffffff;
				if (rgb == 0xff6600)
					orange++;
				else if (rgb == 0x50a07c)
					green++;
			}
		assertTrue(orange > 50);
		assertTrue(green > 50);
		assertEquals(Integer.valueOf(1), c.modfunc(new Object[] {"getSeries", new ChartSample(1, 2, 30)}));
	}
}

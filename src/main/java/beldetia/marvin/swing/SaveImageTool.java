package beldetia.marvin.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.HourglassHandler;

import java.awt.Component;
import java.awt.image.RenderedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Saves images of a panel: a file chooser with the image width, PNG or JPEG output by the
 * file extension, or a POST of the image to a URL.
 */
public class SaveImageTool
{
	private static final String[] FORMATS = {"png", "jpeg", "jpg", "bmp"};

	private final Component parent;
	private final HourglassHandler hourglass;
	private final CallbackIface owner;
	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
	private URL imageSaveURL = null;
	private URL imageShowURL = null;
	private String format = "png";
	private File file = null;
	private int width = 400;
	private JFileChooser chooser = null;

	/**
	 * @param owner answers <code>"getParameter"</code>, may be <code>null</code>
	 */
	public SaveImageTool(Component parent, HourglassHandler hourglass, CallbackIface owner)
	{
		this.parent = parent;
		this.hourglass = hourglass;
		this.owner = owner;
	}

	public void addPropertyChangeListener(PropertyChangeListener l)
	{
		changes.removePropertyChangeListener(l);
		changes.addPropertyChangeListener(l);
	}

	public URL getImageSaveURL()
	{
		return imageSaveURL;
	}

	public void setImageSaveURL(URL url)
	{
		URL old = imageSaveURL;
		imageSaveURL = url;
		changes.firePropertyChange("imageSaveURL", old, url);
	}

	public void setImageShowURL(URL url)
	{
		imageShowURL = url;
	}

	/**
	 * @param fmt "png", "jpeg" or "bmp"
	 */
	public void setFormat(String fmt)
	{
		String old = format;
		format = fmt.toLowerCase();
		changes.firePropertyChange("imageSaveFormat", old, format);
	}

	public String getFormat()
	{
		return format;
	}

	public File getFile()
	{
		return file;
	}

	public int getWidth()
	{
		return width;
	}

	/**
	 * Asks for the image file and width.
	 *
	 * @param w the proposed width
	 * @param name the proposed file name without extension (the molecule file's name), may be <code>null</code>
	 * @return <code>false</code> if canceled
	 */
	public boolean showFileChooser(int w, String name)
	{
		if (chooser == null) {
			chooser = new JFileChooser();
			chooser.setFileFilter(new FileNameExtensionFilter("Images (png, jpeg, bmp)", FORMATS));
		}
		SpinnerNumberModel wm = new SpinnerNumberModel(Math.max(16, w), 16, 10000, 10);
		JPanel acc = new JPanel();
		acc.add(new JLabel("Width:"));
		acc.add(new JSpinner(wm));
		chooser.setAccessory(acc);
		if (name != null) {
			int i = name.lastIndexOf('.');
			chooser.setSelectedFile(new File(chooser.getCurrentDirectory(),
				(i > 0 ? name.substring(0, i) : name)+"."+format));
		}
		if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
			return false;
		file = chooser.getSelectedFile();
		String fmt = formatOf(file.getName());
		if (fmt == null)
			file = new File(file.getPath()+"."+format);
		else
			format = fmt;
		width = wm.getNumber().intValue();
		return true;
	}

	/**
	 * @return the image format named by the file extension, <code>null</code> if not supported
	 */
	public static String formatOf(String fname)
	{
		int i = fname.lastIndexOf('.');
		String ext = i < 0 ? "" : fname.substring(i+1).toLowerCase();
		for (int k=0; k<FORMATS.length; k++)
			if (FORMATS[k].equals(ext))
				return ext.equals("jpg") ? "jpeg" : ext;
		return null;
	}

	/**
	 * Writes the image to the chosen file, or posts it to the image save URL if one is set.
	 */
	public void saveImage(RenderedImage img) throws IOException
	{
		hourglass.beginHourglass();
		try {
			if (imageSaveURL != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				if (!ImageIO.write(img, format, bos))
					throw new IOException("no writer for image format "+format);
				post(imageSaveURL, bos.toByteArray());
			} else if (!ImageIO.write(img, format, file))
				throw new IOException("no writer for image format "+format);
		} finally {
			hourglass.endHourglass();
		}
	}

	private void post(URL url, byte[] data) throws IOException
	{
		URLConnection c = url.openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "image/"+format);
		OutputStream os = c.getOutputStream();
		try {
			os.write(data);
		} finally {
			os.close();
		}
		if (c instanceof HttpURLConnection) {
			int code = ((HttpURLConnection)c).getResponseCode();
			if (code >= 300)
				throw new IOException("image post to "+url+" failed: HTTP "+code);
		}
	}
}

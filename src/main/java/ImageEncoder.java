/*
 * Gathers the pixels an ImageProducer sends into a BufferedImage and writes it to the stream as
 * PNG. encode registers this consumer with startProduction and writes the picture as soon as that
 * call returns, so setDimensions and every setPixels call must come before then. imageComplete
 * then unregisters the consumer.
 */
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import javax.imageio.ImageIO;

/**
 * Writes the picture an ImageProducer makes to a stream as PNG.
 */
public class ImageEncoder implements ImageConsumer
{
	public ImageProducer		producer;
	public OutputStream			out;
	public BufferedImage		picture;

	public ImageEncoder( ImageProducer producer, OutputStream out, int flags )
	{
		this.producer = producer;
		this.out = out;
	}

	public void encode() throws IOException
	{
		producer.startProduction( this );
		ImageIO.write( picture, "png", out );
	}

	public void setDimensions( int width, int height )
	{
		// TYPE_INT_RGB keeps no alpha, so setRGB drops any alpha the model gives.
		picture = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
	}

	public void setPixels( int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scan )
	{
		// Pixel (i, j) of the block sits at off + j * scan + i; & 0xff reads the byte as 0 to 255,
		// so it can index the model.
		for( int j = 0; j < h; j++ )
			for( int i = 0; i < w; i++ )
				picture.setRGB( x + i, y + j, model.getRGB( pixels[ off + j * scan + i ] & 0xff ) );
	}

	public void setPixels( int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scan )
	{
		for( int j = 0; j < h; j++ )
			for( int i = 0; i < w; i++ )
				picture.setRGB( x + i, y + j, model.getRGB( pixels[ off + j * scan + i ] ) );
	}

	public void imageComplete( int status )
	{
		producer.removeConsumer( this );
	}

	public void setProperties( Hashtable<?, ?> props ) { }
	public void setColorModel( ColorModel model ) { }
	public void setHints( int hints ) { }
}

package obg1.FaceBlender;

/**
 * A rectangle in image pixels; the native faceBlend library reads and writes its fields.
 */
public class FaceRect {
	public int x;
	public int y;
	public int w;
	public int h;
}

/*
 * Base for planar YUV frame formats: it keeps width and height and, every time they are set, lets
 * the subclass work out the U and V plane offsets and the byte size of one frame, which
 * getOneFrameSize then returns.
 */
package cn.garvotor.player;

/**
 * Keeps the size and plane layout of a planar YUV frame; each format works out its U and V
 * offsets and frame size in setUpYuvImage.
 */
public abstract class AbstractYuvImage implements YUVImage {
	protected int width;
	protected int height;
	protected int uIndex;
	protected int vIndex;
	protected int oneFrameSize;

	public AbstractYuvImage(int width, int height) {
		setSize(width, height);
	}

	/**
	 * Runs from the base constructor via setSize, before the subclass's field initializers and
	 * constructor body, so it can rely only on its arguments.
	 */
	protected abstract void setUpYuvImage(int width, int height);

	@Override
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		setUpYuvImage(width, height);
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getOneFrameSize() {
		return oneFrameSize;
	}

	protected void setUIndex(int uIndex) {
		this.uIndex = uIndex;
	}

	protected void setVIndex(int vIndex) {
		this.vIndex = vIndex;
	}

	protected void setOneFrameSize(int oneFrameSize) {
		this.oneFrameSize = oneFrameSize;
	}
}

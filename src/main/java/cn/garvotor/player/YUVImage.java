/*
 * Contract for a YUV frame of set size: dimensions, frame byte count, and conversion between YUV
 * bytes and int pixels.
 */
package cn.garvotor.player;

public interface YUVImage {
	public int getWidth();
	public int getHeight();
	public int getOneFrameSize();
	public void setSize(int width, int height);
	public int[]  convertYUVtoRGB(byte[] yuv);
	public byte[] convertRGBtoYUV(int[] rgb);
}

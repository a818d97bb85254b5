package cn.garvotor.player;

/**
 * Planar 4:2:2 frame: a full Y plane, then U and V planes with one sample per horizontal pixel
 * pair on every row.
 */
public class YUV422 extends AbstractYuvImage{
	/*Structure
	 * W * H :  number of Y 		(W * H bytes)
	 * W / 2 * H : number of U	(W / 2 * H bytes)
	 * W / 2 * H : number of V	(W / 2 * H bytes)
	*/
    public YUV422(int width, int height){
    	super(width, height);
    }
    
    @Override
	protected void setUpYuvImage(int width, int height) {
    	int widthUV;
		//frame size = 2 * W * H (bytes), odd width rounded up for U and V
    	if(width % 2 != 0)
    		widthUV = (width+1)/2;
    	else
    		widthUV = width/2;
    	
    	// Example 640x480: U starts at 307200, V at 460800, and the frame is 614400 bytes. For an
    	// odd width of 5, widthUV is 3 per row.
    	int newUindex = width * height;
    	int newVindex = newUindex + widthUV * ((height));
    	int newoneFrameSize = width * height + 2 * widthUV * height;
		setUIndex(newUindex);
		setVIndex(newVindex);
		setOneFrameSize(newoneFrameSize);
	}

	/* 
     1. sR = y + 1.4075 * (v - 128); 
     2. sG = y - 0.3455 * (u - 128) - 0.7169 * (v - 128); 
     3. sB = y + 1.779 * (u - 128);
	 */
	@Override
	public int[] convertYUVtoRGB(byte[] yuv422sp) {
	    	int r, g, b, y = 0, u = 0, v = 0;

	        int[] rgb = new int[width * height];  

	        for (int inu =0, p = 0; p < width * height; p++) {  
	            y = (0xff & yuv422sp[p]);  //y
	            // A new U/V pair is read at every even column of each row and reused by the odd
	            // column after it. With an odd width, the last column gets its own pair, which
	            // widthUV counts.
	            if(p % width % 2 == 0){                   
	            	u = (0xff & yuv422sp[uIndex + inu]);    // u
                    v = (0xff & yuv422sp[vIndex + inu]);    // v
                    inu++;
	            }
	            // YUV byte to RGB int  
	            r = (int)(y + 1.4075 * (v - 128));
	            if (r < 0) r = 0; else if (r > 255) r = 255;  
	            g = (int)(y - 0.3455 * (u - 128) - 0.7169 * (v - 128));  
	            if (g < 0) g = 0; else if (g > 255) g = 255;  

	            b = (int)(y + 1.7790 * (u - 128));
	            if (b < 0) b = 0; else if (b > 255) b = 255;  

	            rgb[p] = 0xff000000 | ((r & 0xff) << 16) | ((g & 0xff) << 8) | ((b & 0xff) << 0);
	            
	        }

			return rgb;
		}
		
		@Override
		public byte[] convertRGBtoYUV(int[] rgb) {
			byte[] yuv422sp = new byte[oneFrameSize];
			int R, G, B, Y, U, V;
			for(int j=0,uv=0,size = width * height ;j < size ;j++)
			{
			    
			    //recover color values of R, G, B
			    R = ((rgb[j] & 0Xff0000) >> 16 ) & 0xff;
			    G = ((rgb[j] & 0X00ff00) >> 8) & 0xff;
			    B = ((rgb[j] & 0X0000ff) >> 0) & 0xff;
			    
			    //convert RGB values to YUV values YUV=YCbCr
			    
			    Y = (int)(0.299 * R + 0.587 * G + 0.114 * B);
			    yuv422sp[j] = (byte)Y;
			    
			    // Chroma comes from the left pixel of each pair, and uv advances in the same order
			    // the decoder reads it.
			    if(j % width % 2 == 0){
			      U =(int)(-0.169 * R - 0.331 * G + 0.5 * B + 128);
			      yuv422sp[uIndex+uv] = (byte)U;

			      V = (int)(0.5 * R - 0.419 * G - 0.081 * B + 128);
			      yuv422sp[vIndex+uv] = (byte)V;
			      uv++;
			    }
			}
			return yuv422sp; 
		}
}

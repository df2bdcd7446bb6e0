/*
 * Helpers for loading images and turning them into BMP byte streams, with a memory check and
 * byte-size formatting for log output. readImageFrom wraps a path in a File for readImageFile,
 * which refuses files too large for the free heap before decoding. getAsInputStream encodes an
 * image as BMP in memory.
 */
package com.elranix.glam.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * Utility classes used for manipulating images.
 */
public class ImageUtils {
	private static final Logger logger = Logger.getLogger(ImageUtils.class);	
	
	/**
	 * Method to print the image type of the source to the given logger.
	 * 
	 * @param img BufferedImage
	 * @param logger Logger to write the type to
	 */
	public static void printImageType(BufferedImage img, Logger logger) {
		
		String strType = "RGB";
		
		switch(img.getType()) {
		 case BufferedImage.TYPE_3BYTE_BGR:
			 strType = "3BYTE-BGR";
	         break;
		 case BufferedImage.TYPE_4BYTE_ABGR:
			 strType = "TYPE_4BYTE_ABGR";
	         break;
		 case BufferedImage.TYPE_4BYTE_ABGR_PRE:
			 strType = "TYPE_4BYTE_ABGR_PRE";
	         break;
		 case BufferedImage.TYPE_BYTE_BINARY:
			 strType = "TYPE_BYTE_BINARY";
	         break;
		 case BufferedImage.TYPE_BYTE_GRAY:
			 strType = "TYPE_BYTE_GRAY";
	         break;
		 case BufferedImage.TYPE_BYTE_INDEXED:
			 strType = "TYPE_BYTE_INDEXED";
	         break;
		 case BufferedImage.TYPE_CUSTOM:
			 strType = "TYPE_CUSTOM";
	         break;
		 case BufferedImage.TYPE_INT_ARGB:
			 strType = "TYPE_INT_ARGB";
	         break;
		 case BufferedImage.TYPE_INT_ARGB_PRE:
			 strType = "TYPE_INT_ARGB_PRE";
	         break;
		 case BufferedImage.TYPE_INT_BGR:
			 strType = "TYPE_INT_BGR";
	         break;
		 case BufferedImage.TYPE_INT_RGB:
			 strType = "TYPE_INT_RGB";
	         break;
		 case BufferedImage.TYPE_USHORT_555_RGB:
			 strType = "TYPE_USHORT_555_RGB";
	         break;
		 case BufferedImage.TYPE_USHORT_565_RGB:
			 strType = "TYPE_USHORT_565_RGB";
	         break;
		 case BufferedImage.TYPE_USHORT_GRAY:
			 strType = "TYPE_USHORT_GRAY";
	         break;
		}

		// This is written at debug level, so it appears only when the given logger has debug
		// enabled.
		logger.debug("Type of Bitmap: " + strType);
		
	}
	
    public static ByteArrayInputStream getAsInputStream(BufferedImage image) throws IOException {
        
    	ByteArrayOutputStream raw_baout = new ByteArrayOutputStream();

        // ImageIO.write returns false instead of throwing when no writer handles the format, so
        // that case is turned into an IOException here.
        if (!ImageIO.write(image, "bmp", raw_baout)) {
        	throw new IOException("No writer could encode the image as bmp.");
        }
        
        // toByteArray gives the input stream its own copy of the bytes, so resetting and closing
        // the output stream afterwards does not affect the returned stream.
        ByteArrayInputStream bais = new ByteArrayInputStream(raw_baout.toByteArray());
        
        //Housekeeping
        raw_baout.reset();
        raw_baout.close();        


		return bais;
    } 	
	
	public static BufferedImage readImageFrom(String location) throws IOException {
		File imageFile = new File(location);
		return readImageFile(imageFile);
	}
	
	public static BufferedImage readImageFile(File image) throws IOException {
		Runtime runtime = Runtime.getRuntime();
		
		// The size strings are built only when debug logging is on.
		if (logger.isDebugEnabled()) {
			logger.debug("File size (MB): " + ImageUtils.toMegabytes(image.length()));
			logger.debug("Total  (MB): " + ImageUtils.toMegabytes(runtime.totalMemory()));		
			logger.debug("Free memory (MB): " + ImageUtils.toMegabytes(runtime.freeMemory()));
		}

		long freeMem = runtime.freeMemory();
		
		// The file's length on disk must be under 80% of the heap that is free right now; with 100
		// MB free, a 79 MB file is read and an 81 MB file is rejected.
		if (image.length() < (freeMem *.8)) {	

	    	BufferedImage buffedImage = ImageIO.read(image);

	    	ByteArrayOutputStream raw_baout = new ByteArrayOutputStream();

	        ImageIO.write(buffedImage, "bmp", raw_baout);

	        //Housekeeping
	        raw_baout.reset();
	        raw_baout.close();       
	        
	        return buffedImage;

		} else {
			logger.error("Image already bigger than 80% of memory.");
			throw new IOException("Image to big to process. Allocate more heap space or scale down the image.");
		}		
	}
	
	public static String toMegabytes(long value) {
		// Integer division truncates, so 1,572,864 bytes gives "1 MB".
		return Long.toString(value / 1024 / 1024) + " MB";  
	}

	public static String toKilobytes(long value) {
		// This also truncates, so 1,536 bytes gives "1 KB".
		return Long.toString(value / 1024) + " KB";  
	}	

}

/*
 * Represents an image tied to a transaction or report transaction, and provides static helpers to
 * read, write and name JPEG files. imageUrlStr holds a full file path, and the entity refers to
 * the transaction and report transaction only by their ids. Writing goes through setImageData: it
 * picks a fresh path under the application images directory when none is set, compresses the
 * bitmap there with saveImage, and then persists the entity through the shared DatabaseLayer.
 * Reading decodes the stored path with BitmapFactory, while decodeLargeBitmap samples a file down
 * so that its longer side is at most 2048 pixels.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Sync.GIDGenerator;
import com.obdetra.libmoneywiz.Utils.FSHelper;
import com.obdetra.libmoneywiz.Utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Image
{
	private Long id;
	/**
	 * Starts as the empty string, which every reader here treats as meaning no file. It holds a
	 * filesystem path, not a URL, because it is passed straight to BitmapFactory.decodeFile.
	 */
	private String imageUrlStr = "";
	private Long transactionId;
	private Long reportTransactionId;

	public Image()
	{
		
	}

	public Image(Long id)
	{
		this.id = id;
	}

	public Image(Long id, String imageUrlStr, Long transactionId, Long reportTransactionId)
	{
		this.id = id;
		this.imageUrlStr = imageUrlStr;
		this.transactionId = transactionId;
		this.reportTransactionId = reportTransactionId;
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getImageUrlStr()
	{
		return imageUrlStr;
	}

	public void setImageUrlStr(String imageUrlStr)
	{
		this.imageUrlStr = imageUrlStr;
	}

	public Long getTransactionId()
	{
		return transactionId;
	}

	public void setTransactionId(Long transactionId)
	{
		this.transactionId = transactionId;
	}

	public Long getReportTransactionId()
	{
		return reportTransactionId;
	}

	public void setReportTransactionId(Long reportTransactionId)
	{
		this.reportTransactionId = reportTransactionId;
	}

	/**
	 * Two Image objects are equal when their ids match. An Image without an id equals only itself.
	 */
	public boolean equals(Object obj)
	{
		boolean result = false;
		
		if(obj != null)
		{
			if(obj == this)
			{
				result = true;
			}
			else if ((obj instanceof Image))
			{				
				Image image = (Image) obj;
				
				if(image.getId() != null && this.getId() != null && image.getId().longValue() == this.getId().longValue())
				{
					result = true;
				}
			}
		}
		
		return result;		
	}

	/**
	 * Stores only the transaction's id, and a null transaction clears the link.
	 */
	public void setTransaction(Transaction transaction)
	{
		this.transactionId = null;

		if (transaction != null)
		{
			this.transactionId = transaction.getId();
		}
	}

	public void setImageData(Bitmap image)
	{
		if (this.imageUrlStr.equals(""))
		{
			this.imageUrlStr = Image.generateUniqueImageFileName();
		}

		// Checked again because generateUniqueImageFileName returns an empty string on any
		// exception. In that case no file is written, but updateEntity below still runs.
		if (!this.imageUrlStr.equals(""))
		{
			Image.saveImage(image, this.imageUrlStr);
		}

		DatabaseLayer.getSharedLayer().updateEntity(this);
	}

	public static Bitmap getImageFromPath(String imagePath){
		Bitmap bitmap = null;

		// An empty path returns null without touching the file system, and a file that cannot be
		// decoded also yields null.
		if (!imagePath.equals(""))
		{
			try
			{
				bitmap = BitmapFactory.decodeFile(imagePath);
			}
			catch (Exception ex)
			{
				Log.e("error", "error loading picture from " + imagePath);
			}
		}

		return bitmap;
	}
	
	public Bitmap imageData()
	{
		Bitmap bitmap = null;

		if (!this.imageUrlStr.equals(""))
		{
			try
			{
				bitmap = BitmapFactory.decodeFile(this.imageUrlStr);
			}
			catch (Exception ex)
			{
				Log.e("error", "error loading picture from " + this.imageUrlStr);
			}
		}

		return bitmap;
	}

	/**
	 * Unlike getImageFromPath, this makes no empty-path check, so the path goes to decodeFile
	 * exactly as given.
	 */
	public static Bitmap imageDataFromFile(String fileFullPath){
		Bitmap bitmap = null;
		try
		{
			bitmap = BitmapFactory.decodeFile(fileFullPath);
		}
		catch (Exception ex)
		{
			Log.e("error", "error loading picture from " + fileFullPath);
		}

		return bitmap;
	}

	public static Bitmap decodeLargeBitmap(String path)
	{
		Bitmap bitmap = null;

		//decodes image and scales it to reduce memory consumption
		try
		{
			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the dimensions into o.outWidth and o.outHeight, without
			// allocating pixels.
			o.inJustDecodeBounds = true;

			File f = new File(path);

			FileInputStream fis = new FileInputStream(f);
			try{
				BitmapFactory.decodeStream(fis, null, o);
			}
			finally {
				fis.close();
			}


			//Find the scale value that brings the longer side down to the required size
			final int REQUIRED_SIZE = 2048;
			int scale = 1;
			int maxLength = Math.max(o.outHeight,o.outWidth);

			// Finds the smallest power-of-two divisor that brings the longer side to 2048 or less.
			// For a 5000-pixel side, 5000 and 2500 exceed 2048 but 1250 does not, so scale ends at
			// 3 and inSampleSize below becomes 4.
			while(maxLength >> (scale - 1) > REQUIRED_SIZE)
			{
				scale++;
			}

			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = 1 << (scale - 1);

			FileInputStream fis2 = new FileInputStream(f);

			try{
				bitmap = BitmapFactory.decodeStream(fis2, null, o2);
			}
			finally {
				fis2.close();
			}

			return bitmap;
		}
		catch (IOException e){}

		return bitmap;
	}
	
	public static boolean saveImage(Bitmap bitmap, String path)
	{
		boolean result = false;

		try
		{
			FileOutputStream out = new FileOutputStream(path);
			try
			{
				// Writes a JPEG at quality 90, and returns true only once both compress and close
				// complete without an exception.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			finally
			{
				out.close();
			}

			result = true;
		}
		catch (Exception ex)
		{

		}
		
		return result;		
	}
	
	public static String generateUniqueImageFileName()
	{
		String resultStr = "";

		try
		{

            // Builds names of the form images-directory/image-GID.jpg until one names no existing
            // file. Any exception, including one from the directory lookup, makes the method
            // return an empty string.
            do{
			    resultStr = FSHelper.applicationImagesDirectory() + "/image-" + GIDGenerator.generateGID()+".jpg";
            } while (new File(resultStr).exists());

		}
		catch (Exception ex)
		{
			resultStr = "";
		}

		return resultStr;
	}

	/**
	 * Uses the same naming scheme as generateUniqueImageFileName, but under the temporary images
	 * directory.
	 */
	public static String generateUniqueImageTempFileName()
	{
		String resultStr= "";

		try
		{
			do{
				resultStr = FSHelper.applicationImagesTempDirectory()  + "/image-" + GIDGenerator.generateGID()+".jpg";
			} while (new File(resultStr).exists());
		}
		catch (Exception ex)
		{
			resultStr = "";
		}

		return resultStr;
	}

	/**
	 * Uses only id, which matches equals. Images without an id all hash to 59, which is allowed
	 * because they equal only themselves.
	 */
	public int hashCode() {
		int hash = 59;
		hash = hash + (null == this.id ? 0 : this.id.hashCode());
		return hash;
	}

	public String entityName()
	{
		return "Image";
	}
}

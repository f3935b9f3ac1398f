package org.garvivik.util.images;

/**
 * Interface used by the ThumbNailer service provider
 * 
 */
public interface ThumbNailerServiceInterface
{
	/**
	 * Generate thumbnails for all pages within the document destination path.
	 * 
	 * @param strSourcePath the path where the document is stored currently
	 * @param strThumbNailPath the path where a pdf copy of the document is to  be saved and
	 * 						  where all cached thumbnails are stored (the saved document name
	 * 						  is the base name for all cached thumbnails belonging to this document)
	 * @param iPageNumber page number which has to be displayed (starts with 1)
	 * 					  (if <code>iPageNumber</code> <= 0, choose first page)
	 * @param iSize maximal size of the biggest image page dimension
	 * @param strFormat image format e.g. 'jpg', 'png'
	 */
	public boolean generateThumbNails(String strSourcePath, String strThumbNailPath,
										  int iPageNumber, int iSize, String strFormat);
}

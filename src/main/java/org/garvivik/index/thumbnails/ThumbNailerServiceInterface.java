package org.garvivik.index.thumbnails;

/**
 * Unlike ThumbNailer's overload with the same parameters, this reports success as a boolean
 * instead of returning images or null.
 */
public interface ThumbNailerServiceInterface {

	/**
	 * Create page preview thumbnail images for the given source path, if it is a pdf or other convertible document.
	 * <p>
	 * Destination path must be the complete path (not only the directory) of where the thumbnail has to be put including file
	 * extension.
	 * <p>
	 * For example, to thumbnail the sourcefile named /data/case_data/casename/juicer/welovedesk.pdf to the file named
	 * /data/case_data/casename/juicer/preview/welovedesk.png, you will call generateThumbNails(
	 * "/data/case_data/casename/juicer/welovedesk.pdf", "/data/case_data/casename/juicer/preview/welovedesk.png", 1, 100, "png").
	 * 
	 * @param strSourcePath
	 * @param strDestinationPath
	 * @param iPages2Create
	 * @param iThumbNailWidth
	 * @param strImageType
	 * @return true if successful.
	 */
	public boolean generateThumbNails(String strSourcePath,
			String strDestinationPath, int iPages2Create,
			int iThumbNailWidth, String strImageType);

}

package com.company.product.services.indexing.core;

/**
 * Shared names and thresholds for file indexing; the timing threshold is package-private.
 */
public class FileIndexingConstants {

	/** Время логирования дополнительной информации превышающей данный параметр*/
	static final long LOG_TIME_MORE_MILLISECOND = 3;
	    
	/**
	 * Имя файла, содержащего метаданные индекса файловой системы
	 */
	public static final String METADATA_FILE = "metadata.txt";
	
	
	
	
	
}

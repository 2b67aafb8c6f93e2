/*
 * Callbacks that receive a FinanceDataImporter and a success flag when its data loading or its
 * import finishes.
 */
package com.obdetra.libmoneywiz.Import;

public interface FinanceDataImporterDelegate {
	void financeDataImporterDidFinishDataLoadingWithResult(FinanceDataImporter importer, boolean result);
	void financeDataImporterDidFinishImportingWithResult(FinanceDataImporter importer, boolean result);
}

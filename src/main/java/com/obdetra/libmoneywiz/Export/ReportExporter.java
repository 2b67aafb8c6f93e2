/*
 * Holds a sort attribute and direction, defines the PDF and CSV format codes that
 * ReportExporterFactory switches on, and returns null here from its MIME type, file extension and
 * export methods.
 */
package com.obdetra.libmoneywiz.Export;

import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;

import java.util.List;

public class ReportExporter {
	public class ReportExportFormatsEnum {
		public final static int ReportExportFormatPDF = 0;
		public final static int ReportExportFormatCSV = 1;
		/**
		 * Count of formats, not a format itself.
		 */
		public final static int ReportExportFormatsCount = 2;
    }
	
	private String sortAttr;
	private boolean sortIsAsc;
	
	public String getSortAttr() { return sortAttr; }
	public void setSortAttr(String sortAttr) { this.sortAttr = sortAttr; }
	
	public boolean isSortIsAsc() { return sortIsAsc; }
	public void setSortIsAsc(boolean sortIsAsc) { this.sortIsAsc = sortIsAsc; }
	
	
	public String exportMimeType() { return null; }
	public String exportFileExt() { return null; }
	
	public byte[] exportCustomReport(CustomReport report, Object chartView, List<Object> tableObjectsArray) {
		return null;
	}
}

/*
 * Maps a format code to a new exporter: PDF gives ReportExporterPDF and CSV gives
 * ReportExporterCSV. Any other code, including ReportExportFormatsCount, gives null, so callers
 * must check the result.
 */
package com.obdetra.libmoneywiz.Export;

import java.util.HashMap;

public class ReportExporterFactory {
	public static ReportExporter reportExporterForFormat(int reportExportFormat) {
		ReportExporter reportExporter = null;
		
		switch (reportExportFormat) {
	      case ReportExporter.ReportExportFormatsEnum.ReportExportFormatPDF:
	    	  reportExporter = new ReportExporterPDF();
	    	  break;
	      		      	
	      case ReportExporter.ReportExportFormatsEnum.ReportExportFormatCSV:
	    	  reportExporter = new ReportExporterCSV();
	      	break;
	
	      default:
	    	  break;
		}

		return reportExporter;
	}
	
	/**
	 * Same mapping, but only the PDF exporter receives the caption color map; the CSV exporter is
	 * built without it.
	 */
	public static ReportExporter reportExporterForFormat(int reportExportFormat, HashMap<String, Integer> chartCaptionColors) {
		ReportExporter reportExporter = null;
		
		switch (reportExportFormat) {
	      case ReportExporter.ReportExportFormatsEnum.ReportExportFormatPDF:
	    	  reportExporter = new ReportExporterPDF(chartCaptionColors);
	    	  break;
	      		      	
	      case ReportExporter.ReportExportFormatsEnum.ReportExportFormatCSV:
	    	  reportExporter = new ReportExporterCSV();
	      	break;
	
	      default:
	    	  break;
		}

		return reportExporter;
	}
}

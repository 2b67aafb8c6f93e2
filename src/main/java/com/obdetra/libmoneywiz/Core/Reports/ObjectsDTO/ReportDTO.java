/*
 * Holds a report's settings and results: its population state, currency, period, date range, a
 * list of result rows of any type, and a few Double fields. It only stores what callers set, and
 * the ReportState constants give the meaning of each state value.
 */
package com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO;

import java.util.Date;
import java.util.List;

public class ReportDTO {
	
	/**
	 * Starts at 0, which equals ReportState.ReportStateUnpopulated.
	 */
	private int state;
	private String reportCurrency;
	private int period;
	private Date fromDate;
	private Date toDate;
	private boolean dataArrayPopulated;
	/**
	 * Typed as List<Object>, so callers must cast its elements; the setter stores the list
	 * reference it is given.
	 */
	private List<Object> dataArray;
	private Double livingReport;
	private Double livingReportPeriod;
	
	/**
	 * A Double rather than a boolean, and null until it is set.
	 */
	private Double hasAllItemsSelected;
	
	/**
	 * Non-static inner class that holds only int constants; because they are compile-time
	 * constants, code can read them as ReportDTO.ReportState.ReportStatePopulateDone without any
	 * instance.
	 */
	public class ReportState {
		public static final int ReportStateUnpopulated = 0;
		public static final int ReportStatePopulating = 1;
		public static final int ReportStatePopulatingAsync = 2;
		public static final int ReportStatePopulateDone = 3;
		public static final int ReportStatePopulatingAsyncFailed = 4;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getReportCurrency() {
		return reportCurrency;
	}

	public void setReportCurrency(String reportCurrency) {
		this.reportCurrency = reportCurrency;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public boolean isDataArrayPopulated() {
		return dataArrayPopulated;
	}

	public void setDataArrayPopulated(boolean dataArrayPopulated) {
		this.dataArrayPopulated = dataArrayPopulated;
	}

	public List<Object> getDataArray() {
		return dataArray;
	}

	public void setDataArray(List<Object> dataArray) {
		this.dataArray = dataArray;
	}

	public Double getLivingReport() {
		return livingReport;
	}

	public void setLivingReport(Double livingReport) {
		this.livingReport = livingReport;
	}

	public Double getLivingReportPeriod() {
		return livingReportPeriod;
	}

	public void setLivingReportPeriod(Double livingReportPeriod) {
		this.livingReportPeriod = livingReportPeriod;
	}

	public Double getHasAllItemsSelected() {
		return hasAllItemsSelected;
	}

	public void setHasAllItemsSelected(Double hasAllItemsSelected) {
		this.hasAllItemsSelected = hasAllItemsSelected;
	}
	


}

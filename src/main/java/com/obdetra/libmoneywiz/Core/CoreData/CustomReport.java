/*
 * Holds the settings of one financial report and turns them into display data. calculateReportData
 * sets the date range, can execute due scheduled transactions, and picks a report currency from
 * the filters. It then dispatches on predefinedReportType, or on mainDataType for custom reports,
 * to one of the generate methods. Each generator decodes the filter blob in filtersArray, fetches
 * and narrows the user's transactions, groups them, and writes two shared public fields:
 * transactionsRootGroup, the grouped rows with paired value-name and value lists, and
 * chartViewData, the chart series. The filters also travel as XML through objectDataXML and
 * parseFiltersFromReportXML, and the nested classes hold the integer codes stored in the type,
 * chart, option, period and data-type fields.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import android.content.Context;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewData;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewDataSeries;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.ReportAccountDTO;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.StatisticsReportDTO;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilter;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccountBalanceDisplayMode;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccounts;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByBudgets;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByCategories;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByDatesRange;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByPayees;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByBudgets;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByCategoriesRecursive;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByDatesRanges;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByPayee;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.MWColorHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * As a SyncObject subclass it overrides entityName, syncObjectType, getGID/setGID and
 * objectDataXML. The public fields state, chartViewData, transactionsRootGroup and currencyName
 * are outputs that each calculateReportData call rewrites.
 */
public class CustomReport extends SyncObject implements Serializable {
	
	private static final long serialVersionUID = -3258277197373494897L;
	private Long id;
	private Long userId;
	/**
	 * Outcome of the last calculateReportData call: 3 when the chosen generator returns, 4 when
	 * anything in it throws. It stays null until the first calculation.
	 */
	public Integer state;
	/**
	 * Initialised to the moment the object is created; setDateGID replaces it.
	 */
	private Date dateGID = new Date();
	
	/**
	 * Replaced by every generator that finishes. The statistics report sets it to null, so readers
	 * must handle a null value after that report.
	 */
	public ChartViewData chartViewData = new ChartViewData();
    /**
     * Root of the group tree built by the last calculation, null before any generator runs. For
     * the statistics report its groupObject holds the StatisticsReportDTO and it has no subgroups.
     */
    public TransactionsGroup transactionsRootGroup;
	/**
	 * Report currency set by calculateReportCurrencyFromFilters before any generator runs. The
	 * account, category, payee and budget-bar conversions and series use it.
	 */
	public String currencyName;
	
	/**
	 * Holds a CustomReportBreakPeriodsEnum code. The single-budget bar chart can overwrite it with
	 * the period that DateHelper settles on.
	 */
	private Integer breakdownPeriod = 0;
	private String name = "";
	private Integer predefinedReportType = 0;
	private Boolean isReportSaved = false;
	private Date creationDate;
	private Integer mainDataType = 0;
    private Integer chartType = CustomReportChartType.CustomReportChartNone;
    private Integer chartOptions = CustomReportChartsOptionsEnum.CustomReportChartsOptionNone;
	/**
	 * Filter list in the byte format of convertArrayListToByteArray. It is decoded afresh each
	 * time a filter is needed; no decoded list is kept.
	 */
	private byte[] filtersArray;
	/**
	 * Drives the date range in calculateReportData. 6 derives fromDate and toDate from the data
	 * and 7 keeps them as set. Any other value is passed to DateHelper for the start and end
	 * dates.
	 */
	private Integer predefinedDatesPeriod = 0;
	private Date fromDate;
	private Date toDate;
    /**
     * When true, calculateReportData executes due scheduled transactions up to toDate. The
     * category and payee generators then skip the balance-display-mode filter, and the forecast
     * fetch uses status 3 for every account.
     */
    private Boolean includeSheduledTransactions = NumberHelper.boolNumber(false);
    private List<Object> groupersArray;

	@Override
	public boolean equals(Object other) {
		// Two reports are equal only when both ids are non-null and the same. A report without an
		// id equals only itself, which fits hashCode giving 67 for a null id.
		boolean compareResult = false;
		if (other != null) {
			if (other == this) {
				compareResult = true;
			} else if (other instanceof CustomReport) {
				CustomReport otherReport = (CustomReport)other;
				if (otherReport.getId() != null && this.getId() != null && otherReport.getId().longValue() == this.getId().longValue()) {
					compareResult = true;
				}
			}
		}
		return compareResult;
	}
	
	@Override
	public int hashCode() {
		// Depends only on id, so reports that are equal hash alike. For example, id 5 gives 67 +
		// Long.valueOf(5).hashCode() = 72.
		int hashCode = 67;
		hashCode = hashCode + ((id == null) ? 0 : id.hashCode());
		return hashCode;
	}
	
	/**
	 * Returns the index of the first report whose id matches that of object, or -1 when none
	 * matches or either argument is null. The ids are unboxed directly, so every report compared
	 * needs an id.
	 */
	public static int arrayContainsObject(List<CustomReport>array, CustomReport object) {
		int retVal = -1;
		if (array != null && object != null) {
			for (int i = 0; i < array.size(); i++ ) {
				if (array.get(i).getId().longValue() == object.getId().longValue()) {
					retVal = i;
					break;
				}
			}
		}
		return retVal;
	}
	
	@Override
	public String entityName() {
		return "CustomReport";
	}

	@Override
	public int syncObjectType() {
		// Fixed type code this class reports through its SyncObject override.
		return 10;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public String getGID() {
		return GID;
	}

	@Override
	public void setGID(String GID) {
		this.GID = GID;
	}

	public Date getDateGID() {
		return dateGID;
	}

	public void setDateGID(Date dateGID) {
		this.dateGID = dateGID;
	}

	public List<Object> getGroupersArray() {
		return groupersArray;
	}
	public void setGroupersArray(List<Object> groupersArray) {
		this.groupersArray = groupersArray;
	}

	/**
	 * Queries the shared database layer on every call, since nothing is cached here; the
	 * generators call it once and keep the result.
	 */
	public User getUser() {
		return DatabaseLayer.getSharedLayer().getUserWithId(userId);
	}

	/**
	 * Stores only the user's id. Passing null clears it, so getUser then looks up a null id.
	 */
	public void setUser(User u) {
		this.userId = null;
		if (u != null) {
			this.userId = u.getId();
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getPredefinedReportType() {
		return predefinedReportType;
	}

	public void setPredefinedReportType(Integer predefinedReportType) {
		this.predefinedReportType = predefinedReportType;
	}

	public Integer getBreakdownPeriod() {
		return breakdownPeriod;
	}

	public void setBreakdownPeriod(Integer breakdownPeriod) {
		this.breakdownPeriod = breakdownPeriod;
	}

	public Boolean isReportSaved() {
		return isReportSaved;
	}

	public void setReportSaved(Boolean isReportSaved) {
		this.isReportSaved = isReportSaved;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Integer getMainDataType() {
		return mainDataType;
	}

	public void setMainDataType(Integer mainDataType) {
		this.mainDataType = mainDataType;
	}

	public Integer getChartType() {
		return chartType;
	}

	public void setChartType(Integer chartType) {
		this.chartType = chartType;
	}

	public Integer getChartOptions() {
		return chartOptions;
	}

	public void setChartOptions(Integer chartOptions) {
		this.chartOptions = chartOptions;
	}
	
	public byte[] getFiltersArray() {
		return filtersArray;
	}

	/**
	 * Writes each filter as one writeUTF record: its simple class name, the dash separator, then
	 * its own serialized form. convertByteArrayToArrayList splits on the same separator. A filter
	 * whose record fails to write is skipped and the rest are kept; writeUTF throws for text over
	 * 65535 encoded bytes. A null list gives null and an empty list an empty array.
	 */
	public byte[] convertArrayListToByteArray(List<TransactionsFilter> list) {
        byte[] result = null;
        try {

            if (list != null) {
            
                
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(baos);
                    for (TransactionsFilter element : list) {
                
                        try {
                        	// The class name prefix lets decoding pick the matching
                        	// deserializeObject_2.
                        	out.writeUTF(element.getClass().getSimpleName() + "---------" + element.serializeObject());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    result = baos.toByteArray();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return result;
    }

	public void setFiltersArray(byte[] blobArray) {
		this.filtersArray = blobArray;
	}
	
	/**
	 * Reads writeUTF records until none are left and rebuilds each filter. A record that splits
	 * into exactly two parts is dispatched on its class name. The first error stops decoding, but
	 * filters already read are kept. Null input gives an empty list rather than null, so callers
	 * can loop over the result directly.
	 */
	public ArrayList<TransactionsFilter> convertByteArrayToArrayList(byte[] bytes) {
        ArrayList<TransactionsFilter> result = new ArrayList<TransactionsFilter>();
        try {

            if (bytes != null) {
            
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    DataInputStream in = new DataInputStream(bais);

                    try {
                        // available() on a ByteArrayInputStream is the count of unread bytes, so
                        // the loop ends exactly at the end of the blob.
                        while (in.available() > 0) {
                            String element = in.readUTF();

                            // A serialized body that itself contains the separator yields more
                            // than two parts and takes the whole-record path below.
                            String[] components = element.split("---------");
                            if (components.length == 2) {
                            	
                            	if (components[0].equals("TransactionsFilterByAccountBalanceDisplayMode")) {
                                	TransactionsFilterByAccountBalanceDisplayMode elementFilter = TransactionsFilterByAccountBalanceDisplayMode.deserializeObject_2(components[1]);
                                    result.add(elementFilter);
                            	} else if (components[0].equals("TransactionsFilterByAccounts")) {
                            		TransactionsFilterByAccounts elementFilter = TransactionsFilterByAccounts.deserializeObject_2(components[1]); 
                                    result.add(elementFilter);
                            	}  else if (components[0].equals("TransactionsFilterByBudgets")) {
                            		TransactionsFilterByBudgets elementFilter = TransactionsFilterByBudgets.deserializeObject_2(components[1]); 
                                    result.add(elementFilter);
                            	} else if (components[0].equals("TransactionsFilterByCategories")) {
                            		TransactionsFilterByCategories elementFilter = TransactionsFilterByCategories.deserializeObject_2(components[1]); 
                                    result.add(elementFilter);
                            	} else if (components[0].equals("TransactionsFilterByDatesRange")) {
                            		TransactionsFilterByDatesRange elementFilter = TransactionsFilterByDatesRange.deserializeObject_2(components[1]); 
                                    result.add(elementFilter);
                            	} else if (components[0].equals("TransactionsFilterByPayees")) {
                            		TransactionsFilterByPayees elementFilter = TransactionsFilterByPayees.deserializeObject_2(components[1]); 
                                    result.add(elementFilter);
                            	}
                            	else { //not implemented filters
                                    // Class names without their own case still lose the prefix,
                                    // and the body goes to the generic decoder.
                                    TransactionsFilter elementFilter = TransactionsFilter.deserializeObject(components[1]);
                                    result.add(elementFilter);
                                }
                            	
                                
                            } else //filters stored without class name
                            {
                                // Any record that does not split into exactly two parts is decoded
                                // whole by the generic decoder.
                                TransactionsFilter elementFilter = TransactionsFilter.deserializeObject(element);
                                result.add(elementFilter);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
         catch (Exception e1) {
            e1.printStackTrace();
        }
        return result;
    }

	public Integer getPredefinedDatesPeriod() {
		return predefinedDatesPeriod;
	}

	public void setPredefinedDatesPeriod(Integer predefinedDatesPeriod) {
		this.predefinedDatesPeriod = predefinedDatesPeriod;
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
	
	public Boolean isIncludeSheduledTransactions() {
		return includeSheduledTransactions;
	}

	public void setIncludeSheduledTransactions(Boolean includeSheduledTransactions) {
		this.includeSheduledTransactions = includeSheduledTransactions;
	}

	@Override
	public String objectDataXML()
    {
        // Scalar settings become attributes of one objectData element. Strings are escaped by
        // URLHelper, dates use one fixed pattern, and a filters element holds each decoded
        // filter's own xmlString. The Integer getters are unboxed, so none of those fields may be
        // null. breakdownPeriod passes through DateHelper before it is written, and the scheduled
        // flag is written as 1 or 0.
        StringBuilder xmlStr = new StringBuilder(String.format("<objectData objectGID='%s' name='%s' predefinedReportType='%d' creationDate='%s' currencyName='%s' mainDataType='%d' chartType='%d' chartOptions='%d' predefinedDatesPeriod='%d' fromDate='%s' toDate='%s' breakdownPeriod='%d' includeSheduledTransactions='%d'>\n",
                URLHelper.addXMLSpecialChars(getGID()),
                URLHelper.addXMLSpecialChars(getName()),
                getPredefinedReportType().intValue(),
                DateHelper.dateToString(getCreationDate(), "yyyy-MM-dd HH:mm:ss Z"),
                URLHelper.addXMLSpecialChars(currencyName),
                getMainDataType().intValue(),
                getChartType().intValue(),
                getChartOptions().intValue(),
                getPredefinedDatesPeriod().intValue(),
                DateHelper.dateToString(getFromDate(), "yyyy-MM-dd HH:mm:ss Z"),
                DateHelper.dateToString(getToDate(), "yyyy-MM-dd HH:mm:ss Z"),
                DateHelper.convertAndroidUnitToIOSUnit(breakdownPeriod.intValue()),
                (includeSheduledTransactions)?1:0));

        xmlStr.append("<filters>\n");

		// Filters are decoded from the blob at this point. If the blob fails partway, only the
		// filters read before the failure are exported.
		for (TransactionsFilter f: convertByteArrayToArrayList(this.filtersArray)) {
            xmlStr.append(String.format("%s\n", f.xmlString()));
        }

        xmlStr.append("</filters>\n");
        xmlStr.append("</objectData>\n");

        return xmlStr.toString();
    }
	
	/**
	 * Reads back the filters part of objectDataXML. It takes the text between the first <filters>
	 * and the first </filters>, then pairs each '<filter ' with the next '</filter>' after the
	 * previous match. Each slice goes to TransactionsFilter.filterFromXmlString, and null results
	 * are dropped. Without both section tags it returns an empty list.
	 */
	public static List<TransactionsFilter> parseFiltersFromReportXML(String xmlStr) {
        List<TransactionsFilter> filtersArray = new ArrayList<TransactionsFilter>();
        int start = xmlStr.indexOf("<filters>");
        int end = xmlStr.indexOf("</filters>");
        if (start != -1 && end != -1) {
            // The indexes below refer to this trimmed inner text, not to xmlStr.
            String filtersXml = xmlStr.substring(start + "<filters>".length(), end).trim();
            
            int rangeStart = 0;
            // Tags are searched on a lowercased copy, so their case does not matter. The trailing
            // space means only a tag name followed by attributes matches, not longer names that
            // begin with 'filter'.
            start = filtersXml.toLowerCase().indexOf("<filter ",rangeStart);
            end = filtersXml.toLowerCase().indexOf("</filter>", rangeStart);
            while (start != -1 && end != -1) {
                String filterXml = filtersXml.substring(start, end + "</filter>".length()).trim();
                TransactionsFilter f = TransactionsFilter.filterFromXmlString(filterXml);
                if (f != null) {
                    filtersArray.add(f);
                }
                // The next search starts just past this closing tag. With two filters, the second
                // pair is found from here, and the loop ends when either tag is no longer found.
                rangeStart = end + "</filter>".length();
                start = filtersXml.toLowerCase().indexOf("<filter ", rangeStart);
                end = filtersXml.toLowerCase().indexOf("</filter>", rangeStart);
            }
        }
        return filtersArray;
    }
	
	/**
	 * Collects the distinct currencies of the accounts and budgets named by GID in account and
	 * budget filters. Other filter types and non-String filter objects add nothing. Exactly one
	 * currency becomes the report currency; none or several fall back to the user's default. For
	 * example, two accounts in one currency give that currency, and adding a budget in another
	 * gives the default.
	 */
	private String calculateReportCurrencyFromFilters(List<TransactionsFilter> filtersArray) {
		User user = this.getUser();
		List<String> currencies = new ArrayList<String>();
		
		for (TransactionsFilter f: filtersArray) {
			for (Object object : f.getFilterObjectsArray()) {
				
				if (object instanceof String) {
					String GID = (String)object;
					if (f instanceof TransactionsFilterByAccounts) {
						Account account = null;
						// A GID with no matching account of the user adds no currency.
						for (Account acc: user.getAccounts()) {
							if (acc.getGID().equals(GID)) {
								account = acc;
								break;
							}
						}
						if (account != null) {
							if (!currencies.contains(account.getCurrencyName()))
								currencies.add(account.getCurrencyName());
						}
					} else if (f instanceof TransactionsFilterByBudgets) {
						Budget budget = null;
						for (Budget b: user.getBudgets()) {
							if (b.getGID().equals(GID)) {
								budget = b;
								break;
							}
						}
						if (budget != null) {
							if (!currencies.contains(budget.getCurrencyName()))
								currencies.add(budget.getCurrencyName());
						}
					}
				}
			}
		}
		
		// An empty filter list also ends here with no currencies and uses the default currency.
		if (currencies.size() == 1) {
			return currencies.get(0);
		}
		
		return user.getAppSettings().getDefaultCurrency();
	}
	
	/**
	 * Builds one balance line. The first point is the balance before the earliest transaction,
	 * placed at fromDate. Each transaction adds its balance-after at its own date, and the last
	 * balance is repeated at toDate. For example, 100 before and 80 after a transaction on day 3
	 * give (from,100), (day 3,80), (to,80). With no transactions the line is startBalance at
	 * fromDate and again at toDate.
	 */
	private ChartViewDataSeries buildChartViewDataSerieWithName(String name, List<TransactionDTO> transactionsArray, Double startBalance) {
		List<Object> balancesArray = new ArrayList<Object>();
		List<Object> datesArray = new ArrayList<Object>();
		
		//add balance value for report start date
		List<TransactionDTO> list = ArrayHelper.sortTransactionsDTOArray(transactionsArray, "date", true);

		// The balance before the first transaction is used instead of startBalance whenever there
		// is at least one transaction.
		if (list != null && list.size() > 0) {
			TransactionDTO tr = list.get(0);
			balancesArray.add(tr.getAccountBalanceBefore());
			datesArray.add(this.getFromDate());
		} else {
			balancesArray.add(startBalance);
			datesArray.add(this.getFromDate());
		}

		for (TransactionDTO tr: list) {
			balancesArray.add(tr.getAccountBalanceAfter());
			datesArray.add(tr.getDate());
		}
		
		//repeat last value for report end date
		if (balancesArray != null && balancesArray.size() > 0) {
			// Repeats the last balance at toDate so the line reaches the end of the range.
			balancesArray.add(balancesArray.get(balancesArray.size() - 1));
			datesArray.add(this.getToDate());
		}
		
		ChartViewDataSeries dataSeries = ChartViewDataSeries.dataSeriesWithName(name);
		dataSeries.seriesXValue = datesArray;
		dataSeries.seriesYValue = balancesArray;
		return dataSeries;
	}
	
	
	/**
	 * calculateNetworthTransactionsFromDate returns every account's transactions with running
	 * net-worth totals and writes the total before the range into startBalance. The root group
	 * holds all of them flat, and the chart is one series in predefined colour 0 built from those
	 * totals in the report currency's name.
	 */
	private void generatePredefinedNetworthReport() {
		// A one-element list serves as an out parameter; the callee writes it only when the size
		// is exactly 1.
		ArrayList<Double> startBalance = new ArrayList<Double>();
		startBalance.add(0.0d);
		List<TransactionDTO> transactionsArray = this.calculateNetworthTransactionsFromDate(this.getFromDate(), this.getToDate(), startBalance );
		
		// A null subgroup list marks the root as the only group.
		this.transactionsRootGroup = TransactionsGroup.groupWithName(null, transactionsArray);
		this.transactionsRootGroup.setSubGroupesArray(null);
		this.transactionsRootGroup.setGroupColor(MWColorHelper.predefinedColor(0));
		
		ChartViewDataSeries dataSeries = buildChartViewDataSerieWithName(null, transactionsArray, startBalance.get(0));
		dataSeries.currencyName = this.currencyName;
		dataSeries.seriesColor = MWColorHelper.predefinedColor(0);
		List<ChartViewDataSeries> listDataSeries = new ArrayList<ChartViewDataSeries>();
		listDataSeries.add(dataSeries);
		
		this.chartViewData = ChartViewData.chartViewDataWithSeries(listDataSeries);	
	}


	/**
	 * Decodes the filter blob and returns the first filter that is an instance of filterClass,
	 * subclasses included, or null when none is.
	 */
	private TransactionsFilter getTransactionFilterOfClass(Class<?> filterClass) {
		List<TransactionsFilter> filters = this.convertByteArrayToArrayList(this.getFiltersArray());
		TransactionsFilter filter;
		for (TransactionsFilter f: filters) {
			if (filterClass.isInstance(f))
			{
				filter = f;
				return filter;
			}
		}

		filter = null;
		return filter;
	}
	
	
	/**
	 * Keeps the user's accounts whose GID is in the account filter, and throws when there is no
	 * filter or no match; calculateReportData turns that into state 4. A graph chart gets one
	 * group and one balance line per account. A bar chart groups transactions into date periods
	 * with expense, income and transfer-difference totals. Any other chart type leaves both output
	 * fields as they were.
	 */
	private void generateReportForMainDataTypeAccounts() throws Exception {	
		User user = this.getUser();	
		TransactionsFilterByAccounts accountsFilter = (TransactionsFilterByAccounts)getTransactionFilterOfClass(TransactionsFilterByAccounts.class);
		List<Account> accounts = new ArrayList<Account>();
		for (Account account: user.getAccounts()) {
			// Accounts keep the order of user.getAccounts(), and that order sets the predefined
			// colour of each account.
			if (accountsFilter != null && accountsFilter.filterObjectsArray.contains(account.getGID())) {
				accounts.add( account );
			}
		}
		
		if (accountsFilter == null || accounts.size() == 0) {
			throw new Exception("Account array is empty.");
		} else {
			if (accountsFilter != null) {
				accountsFilter.setUser(user);
			}
		}
		
		if (this.chartType == CustomReportChartType.CustomReportChartGraph)
		{
			// Each ReportAccountDTO carries the account's transactions with running balances in
			// the report currency, plus the start balance at fromDate.
			List<ReportAccountDTO> forecastedAccountsDTO = calculateForecastTransactions(accounts, this.fromDate, this.toDate);

			List<TransactionsGroup> groupsArray = new ArrayList<TransactionsGroup>(forecastedAccountsDTO.size());
			for (ReportAccountDTO accountDTO : forecastedAccountsDTO) {
				List<TransactionDTO> transactionsArray = ArrayHelper.sortTransactionsDTOArray(accountDTO.getTransactionsDTOArray(), "date", true);

				TransactionsGroup group = TransactionsGroup.groupWithName(accountDTO.getName(), transactionsArray);							
				// The colour index is the DTO's position in the list, and the same index is used
				// for its chart series below, so group and line match.
				group.setGroupColor(MWColorHelper.predefinedColor( forecastedAccountsDTO.indexOf(accountDTO) )); //predefined colors
				
				// Value names and values are parallel lists: the name at index i labels the value
				// at index i.
				List<Object> groupValuesNamesArray = new ArrayList<Object>();
				groupValuesNamesArray.add("ACCOUNT_BALANCE");
				groupValuesNamesArray.add("CURRENCY_NAME");						
				group.setGroupValuesNamesArray(groupValuesNamesArray);
				List<Object> groupValuesArray = new ArrayList<Object>();
				groupValuesArray.add(accountDTO.getBalance());
				groupValuesArray.add(accountDTO.getCurrencyName());						
				group.setGroupValuesArray(groupValuesArray);
				groupsArray.add(group);
			}

			// The root has no transactions of its own; the per-account groups hang below it.
			this.transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
			this.transactionsRootGroup.setSubGroupesArray(groupsArray);

			List<ChartViewDataSeries> chartDataSeriesArray = new ArrayList<ChartViewDataSeries>();
			for (ReportAccountDTO accountDTO : forecastedAccountsDTO) {
				ChartViewDataSeries dataSeries =  buildChartViewDataSerieWithName(accountDTO.getName(), accountDTO.getTransactionsDTOArray(), accountDTO.getReportStartBalance());
				dataSeries.seriesColor = MWColorHelper.predefinedColor( forecastedAccountsDTO.indexOf(accountDTO) );
				dataSeries.currencyName = this.currencyName;
				chartDataSeriesArray.add(dataSeries);
			}

			this.chartViewData = ChartViewData.chartViewDataWithSeries(chartDataSeriesArray);
		}
		else if (this.chartType == CustomReportChartType.CustomReportChartBar)
		{
			// Bar branch: transactions of the filtered accounts, narrowed to fromDate through
			// toDate.
			List<Transaction> filteredTransactions = accountsFilter.filterTransactions();
			TransactionsFilterByDatesRange datesRangeFilter = TransactionsFilterByDatesRange.transactionFilterForUser_2(user, null);
			datesRangeFilter.setFromDate(this.fromDate);
			datesRangeFilter.setToDate(this.toDate);
			filteredTransactions = datesRangeFilter.filterTransactionsFromArray(filteredTransactions);

			StringBuilder periodDateFormat = new StringBuilder("");
			// Period start dates for breakdownPeriod. periodDateFormat is passed in empty and
			// gives the label pattern used for the group names below.
			List<Date> datesArray = DateHelper.calculateApropriateDatesFromDate(this.fromDate, this.toDate, this.breakdownPeriod, periodDateFormat);

			TransactionsGrouperByDatesRanges datesGrouper = new TransactionsGrouperByDatesRanges();
			datesGrouper.groupByObjects = new ArrayList<Object>(datesArray);

			this.transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
			// One subgroup per period, each holding the filtered transactions that fall in it.
			List<TransactionsGroup> subgroupesAuxTransformed = datesGrouper.groupTransactions(filteredTransactions);

			this.transactionsRootGroup.setSubGroupesArray(subgroupesAuxTransformed);              

			// Collects both legs of each transfer between two reported accounts. It is shared
			// across all periods, so a pair is handled once even when its legs fall in different
			// periods.
			List<Object> transactionsToRemove = new ArrayList<Object>();
			for (TransactionsGroup group: this.transactionsRootGroup.getSubGroupesArray()) {
				double losses = 0.0f;
                group.setGroupAmount(0.0);

				for (Object object: group.getTransactionsArray()) {
					Transaction tr = (Transaction)object;
					if (!transactionsToRemove.contains(tr)) {

						Account toAccount = null; Transaction toTransaction = null; Number toExchangeRate = null;

						// Only a transfer's withdraw leg is examined. It supplies the receiving
						// account, the matching deposit and the inverse exchange rate; for
						// example, a rate of 2.0 gives 0.5.
						if (tr.getTransactionType().equals("TransferWithdrawTransaction")) {
							toAccount = tr.getRecipientAccount();
							toTransaction = tr.getRecipientTransaction();
							toExchangeRate = 1.0 / tr.getExchangeRate();							
						}
						
						// The transfer counts as internal only when the receiving account is
						// reported and its deposit survived the filtering.
						if (Account.arrayContainsObject(accounts, toAccount) != -1 && Transaction.arrayContainsObject(filteredTransactions, toTransaction) != -1) {
							// Same-currency transfers add nothing to losses; they are only marked
							// for removal.
							if (!tr.getAccount().getCurrencyName().equals(toAccount.getCurrencyName())) {
								
								double convertedAmount1 = toTransaction.getAmount() * toExchangeRate.doubleValue();
								Number convertedAmount2 = CurrencyConverter.convertCurrency(tr.getAccount().getCurrencyName(), toTransaction.getAccount().getCurrencyName(), toTransaction.getAmount());


								// The deposit amount converted back at the transfer's own rate is
								// compared with the converter's conversion of it. The difference
								// is turned into the report currency and subtracted from losses.
								// For example, a deposit of 100 at inverse rate 0.5 gives 50; if
								// the converter gives 48, losses become -2 before conversion.
								losses -= CurrencyConverter.convertCurrency(this.currencyName, tr.getAccount().getCurrencyName(), convertedAmount1 - convertedAmount2.doubleValue()).doubleValue();
							}
							// Both legs are marked so they leave the period lists below and count
							// as neither expense nor income.
							transactionsToRemove.add(tr);
							transactionsToRemove.add(toTransaction);
						}
					}
				}
				
				// The group amount holds only the transfer difference until the sums below use it.
				group.setGroupAmount(losses);
			}

			for (TransactionsGroup group: this.transactionsRootGroup.getSubGroupesArray()) {
				// Removes the internal transfer legs from every period before the conversion to
				// DTOs.
				group.getTransactionsArray().removeAll(transactionsToRemove);
				group.setTransactionsArray(group.getTransactionsArray());
			}

			// Replaces each group's transactions with DTOs that carry report-currency amounts; the
			// loop below casts to TransactionDTO and relies on that.
			transactionsRootGroup.convertTransactionsToDTOUsingBlockComputeCurrency(this.currencyName);

			for (TransactionsGroup group: this.transactionsRootGroup.getSubGroupesArray()) {
				double expenses = 0.0f;
				double incomes = 0.0f;

				for (Object object: group.getTransactionsArray()) {
					TransactionDTO tr = (TransactionDTO)object;

					double amount = tr.getReportCurrencyAmount();

					// Withdrawals count as expenses, deposits and refunds as incomes, and
					// transfers by the sign of their amount. Any other type, such as a reconcile,
					// is left out of both sums.
					if (tr.getType().equals("WithdrawTransaction")) {
						expenses += amount;
					} else if (tr.getType().equals("DepositTransaction") || tr.getType().equals("RefundTransaction")) {
						incomes += amount;
					} else if (tr.getType().equals("TransferDepositTransaction") || tr.getType().equals("TransferWithdrawTransaction")) {
						if (tr.getAmount() < 0.0) {
							expenses += amount;
						} else {
							incomes += amount;
						}
					}
				}

				// A negative transfer result adds to expenses; a zero or positive one is
				// added to incomes.
				if (group.getGroupAmount() < 0.0) {
					expenses += group.getGroupAmount();
				} else {
					incomes += group.getGroupAmount();
				}

				// The label is the period's start date in the pattern that DateHelper returned.
				group.setGroupName(DateHelper.dateToString((Date)group.getGroupObject(), periodDateFormat.toString()));								
				group.setGroupTableViewCellStyle(2);
				
				List<Object> groupValuesNamesArray = new ArrayList<Object>();
				groupValuesNamesArray.add("EXPENSES");
				groupValuesNamesArray.add("CURRENCY_NAME");
				groupValuesNamesArray.add("INCOMES");
				groupValuesNamesArray.add("CURRENCY_NAME");
				groupValuesNamesArray.add("TRANSFERS_LOOSES");
				groupValuesNamesArray.add("CURRENCY_NAME");						
				group.setGroupValuesNamesArray(groupValuesNamesArray);
				List<Object> groupValuesArray = new ArrayList<Object>();
				groupValuesArray.add(expenses);
				groupValuesArray.add(this.currencyName);
				groupValuesArray.add(incomes);
				groupValuesArray.add(this.currencyName);
				groupValuesArray.add(group.getGroupAmount());
				groupValuesArray.add(this.currencyName);						
				group.setGroupValuesArray(groupValuesArray);
			}

			List<ChartViewDataSeries> chartDataSeriesArray = new ArrayList<ChartViewDataSeries>();

			// One series per name, with one value per period looked up by name in each group's
			// value list. The x values are the period dates. INCOMES uses predefined colour 1 and
			// EXPENSES colour 0.
			for (String serieName: new String[] { "INCOMES", "EXPENSES"}) {
				List<Object> valuesYArray = new ArrayList<Object>();
				for (TransactionsGroup group: this.transactionsRootGroup.getSubGroupesArray()) {
					int idx = group.getGroupValuesNamesArray().indexOf(serieName);
					valuesYArray.add( group.getGroupValuesArray().get(idx) );
				}

				ChartViewDataSeries dataSeries = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(serieName, this.currencyName);
				dataSeries.seriesXValue = datesArray;
				dataSeries.seriesYValue = valuesYArray;
				dataSeries.seriesColor = MWColorHelper.predefinedColor( serieName.equals("INCOMES")?1:0 ); //predefined colors
				chartDataSeriesArray.add(dataSeries);
			}

			// Runs after the series have read the full list. It rewrites each group's values to
			// the entries at indexes 0 and 2, the expense and income sums in that order, each
			// followed by the report currency, and drops the transfer entry.
			for (TransactionsGroup group: this.transactionsRootGroup.getSubGroupesArray()) {
                Double incomes = (Double)group.getGroupValuesArray().get(0);
				Double expenses = (Double)group.getGroupValuesArray().get(2);
                List<Object> groupValuesArray = new ArrayList<Object>();
				groupValuesArray.add(incomes);
				groupValuesArray.add(this.currencyName);
				groupValuesArray.add(expenses);
				groupValuesArray.add(this.currencyName);
				group.setGroupValuesArray(groupValuesArray);
			}

			this.chartViewData = ChartViewData.chartViewDataWithSeries(chartDataSeriesArray);
		}
	}
	
	/**
	 * Sums expenses and incomes of all the user's accounts over the range in the default currency
	 * and counts transactions by type. It derives daily, 30-day and 365-day averages and runs four
	 * nested compare reports for the top expense and income categories and payees. It also records
	 * current, highest and lowest net worth. The results fill a StatisticsReportDTO stored as the
	 * root group's groupObject.
	 */
	private void generatePredefinedStatisticsReport() {
		StatisticsReportDTO reportDTO = new StatisticsReportDTO();
		reportDTO.setFromDate(this.fromDate);
		reportDTO.setToDate(this.toDate);
		reportDTO.setPeriod(this.predefinedDatesPeriod);

		ObdeTraManager mwm = ObdeTraManager.sharedManager();
		StatisticsReportDTO stReport = reportDTO;

		User user = this.getUser();
		String localCurrency = user.getAppSettings().getDefaultCurrency();

		double totalExpense = 0.0d;
		double totalIncomes = 0.0d;
		
		// The fetch status depends on the account's balance display mode: 2 for mode 0, 3 for any
		// other.
		for (Account account: user.getAccounts()) {
			int trStatus;
			if (account.getBalanceDisplayMode().intValue() == 0) {
				trStatus = 2;
			} else {
                trStatus = 3;
            }
			List<Transaction> resultAllTransactionsInDate = DatabaseLayer.getSharedLayer().fetchTransactionsFromAccount(account, this.fromDate, this.toDate, trStatus);
			double expenseAmount = 0.0d;
			for (Transaction trAux: resultAllTransactionsInDate) {
				if (trAux.getTransactionType().equals("WithdrawTransaction")) {
					stReport.setTotalExpenseTransactionsCount(stReport.getTotalExpenseTransactionsCount()+1);
					expenseAmount += trAux.getAmount();
				}
			}

			double expenseReconcileAmount = 0.0d;
			for (Transaction trAux: resultAllTransactionsInDate) {
				// Negative reconcile amounts join the expense sum and non-negative ones the income
				// sum; both raise the same reconcile counter.
				if (trAux.getTransactionType().equals("ReconcileTransaction") && trAux.getAmount() < 0) {
					stReport.setTotalReconcileTransactionsCount(stReport.getTotalReconcileTransactionsCount()+1);
					expenseReconcileAmount += trAux.getAmount();
				}
			}
			
			// Each account's sums are converted from its own currency into the default currency
			// before being added, so accounts in several currencies can be totalled.
			Double amount = CurrencyConverter.convertCurrency(localCurrency, account.getCurrencyName(), expenseAmount + expenseReconcileAmount);

			totalExpense += amount;

			double refundsAmount = 0.0d;
			for (Transaction trAux: resultAllTransactionsInDate) {
				if (trAux.getTransactionType().equals("RefundTransaction")) {
					stReport.setTotalRefundTransactionsCount(stReport.getTotalRefundTransactionsCount()+1);
					refundsAmount += trAux.getAmount();
				}
			}
			// Refunds are added to the expense total, not to incomes.
			totalExpense += CurrencyConverter.convertCurrency(localCurrency, account.getCurrencyName(), refundsAmount);

			double incomesAmount = 0.0f;
			double incomesReconcileAmount = 0.0f;
			for (Transaction trAux: resultAllTransactionsInDate) {
				if (trAux.getTransactionType().equals("DepositTransaction")) {
					stReport.setTotalIncomeTransactionsCount(stReport.getTotalIncomeTransactionsCount()+1);
					incomesAmount += trAux.getAmount();
				}
			}
			
			for (Transaction trAux: resultAllTransactionsInDate) {
				if (trAux.getTransactionType().equals("ReconcileTransaction") && trAux.getAmount() >= 0) {
					stReport.setTotalReconcileTransactionsCount(stReport.getTotalReconcileTransactionsCount()+1);
					incomesReconcileAmount += trAux.getAmount();
				}
			}

			totalIncomes += CurrencyConverter.convertCurrency(localCurrency, account.getCurrencyName(), incomesAmount + incomesReconcileAmount);

			for (Transaction trAux: resultAllTransactionsInDate) {
                // Transfers are only counted; their amounts stay out of both totals.
                if (trAux.getTransactionType().equals("TransferDepositTransaction") || trAux.getTransactionType().equals("TransferWithdrawTransaction")) {
					stReport.setTotalTransferTransactionsCount(stReport.getTotalTransferTransactionsCount()+1);
				}
			}
		}

		// Counts the days between the two dates, a part day as a whole one. An empty range gives 0,
		// which is raised to 1 so the averages below never divide by zero.
		int daysCount = (int) Math.ceil((reportDTO.getToDate().getTime() - reportDTO.getFromDate().getTime()) / 86400000.0);
		daysCount = (daysCount < 1) ? 1 : daysCount;

		stReport.setExpensesAllTimeTotal(totalExpense);
		// For example, a total of 300 over 10 days gives a daily 30, a monthly 900 and a yearly
		// 10950.
		stReport.setExpensesDailyAvarage(totalExpense / daysCount);
		stReport.setExpensesMonthlyAvarage(totalExpense / daysCount * 30);
		stReport.setExpensesYearlyAvarage(totalExpense / daysCount * 365);
		stReport.setExpensesCurrencyName(localCurrency);

		stReport.setIncomesAllTimeTotal(totalIncomes);
		stReport.setIncomesDailyAvarage(totalIncomes / daysCount);
		stReport.setIncomesMonthlyAvarage(totalIncomes / daysCount * 30);
		stReport.setIncomesYearlyAvarage(totalIncomes / daysCount * 365);
		stReport.setIncomesCurrencyName(localCurrency);

		// Nested expense-category report over all accounts and all type-1 categories for the same
		// range. Period code 7 makes its calculateReportData keep these dates instead of
		// recomputing them.
		CustomReport reportNested = mwm.createCompareCategoriesReportForUser(user, true /*isExpense*/, user.getAccounts(), mwm.getAllCategoriesWithType(1), 7, reportDTO.getFromDate(), reportDTO.getToDate());
		// Registers the nested report's GID with the shared manager as auxiliary to this report
		// generation, as is done for scheduled transactions executed for a report.
		mwm.addAuxiliaryGIDToReportGeneration(reportNested.getGID());
		reportNested.calculateReportData();

		List<TransactionsGroup> sortedCategoriesGroups = new ArrayList<TransactionsGroup>();
		ArrayList<TransactionsGroup> tgArray = new ArrayList<TransactionsGroup>();
		// Without categories of the kind the nested report fails and leaves no groups: the top list stays empty.
		if (reportNested.transactionsRootGroup != null) reportNested.transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(tgArray);
		// Only leaf groups are ranked, so a parent category is not counted next to its own
		// subcategories.
		for (TransactionsGroup group: tgArray) {
			if (group.getSubGroupesArray() == null || group.getSubGroupesArray().size() == 0) {
				sortedCategoriesGroups.add(group);
			}
		}
		
		// Expense groups sort ascending and income groups below sort descending; the loops then
		// take the first five expense entries and the first income entry.
		Collections.sort(sortedCategoriesGroups, new Comparator<TransactionsGroup>() {
			@Override
			public int compare(TransactionsGroup gr1, TransactionsGroup gr2){
	             return Double.valueOf(gr1.getGroupAmount().doubleValue()).compareTo(Double.valueOf(gr2.getGroupAmount().doubleValue()));
	         }
		});
		
		List<String> namesArray = new ArrayList<String>();
		List<Double> amountsArray = new ArrayList<Double>();
		List<Double> percentsArray = new ArrayList<Double>();

		for (int i = 0; i < 5 && i < sortedCategoriesGroups.size(); i++) {
			TransactionsGroup group = sortedCategoriesGroups.get(i);
			String name = "";
			if (group.getGroupObject() != null) {
				// The groupObject of a category group is its Category; a group without one gets an
				// empty name.
				name = ((Category)group.getGroupObject()).fullName();
			}
			Double amount = group.getGroupAmount().doubleValue();
			Double percent = group.getGroupAmountPercent().doubleValue();

			namesArray.add(name);
			amountsArray.add(amount);
			percentsArray.add(percent);
		}

		stReport.setTopExpenseCategoriesNamesArray(namesArray);
		stReport.setTopExpenseCategoriesAmountsArray(amountsArray);
		stReport.setTopExpenseCategoriesPercentsArray(percentsArray);
		stReport.setTopExpenseCategoriesCurrencyName(reportNested.currencyName);
		
		// Same pattern for income categories, using the categories of type 2.
		reportNested = mwm.createCompareCategoriesReportForUser(user, false /*isExpense*/, user.getAccounts(), mwm.getAllCategoriesWithType(2), 7, reportDTO.getFromDate(), reportDTO.getToDate());
		mwm.addAuxiliaryGIDToReportGeneration(reportNested.getGID());
		reportNested.calculateReportData();

		sortedCategoriesGroups = new ArrayList<TransactionsGroup>();
		ArrayList<TransactionsGroup> tgArray1 = new ArrayList<TransactionsGroup>();
		// Without categories of the kind the nested report fails and leaves no groups: the top list stays empty.
		if (reportNested.transactionsRootGroup != null) reportNested.transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(tgArray1);
		for (TransactionsGroup group: tgArray1) {
			if (group.getSubGroupesArray() == null || group.getSubGroupesArray().size() == 0) {
				sortedCategoriesGroups.add(group);
			}
		}
		
		Collections.sort(sortedCategoriesGroups, new Comparator<TransactionsGroup>() {
			@Override
			public int compare(TransactionsGroup gr1, TransactionsGroup gr2){
	             return Double.valueOf(gr2.getGroupAmount().doubleValue()).compareTo(Double.valueOf(gr1.getGroupAmount().doubleValue()));
	         }
		});

		namesArray = new ArrayList<String>();
		amountsArray = new ArrayList<Double>();
		percentsArray = new ArrayList<Double>();

		for (int i = 0; i < 1 && i < sortedCategoriesGroups.size(); i++) {
			TransactionsGroup group = sortedCategoriesGroups.get(i);
			String name = "";
			if (group.getGroupObject() != null) {
				name = ((Category)group.getGroupObject()).fullName();
			}
			Double amount = group.getGroupAmount().doubleValue();
			Double percent = group.getGroupAmountPercent().doubleValue();

			namesArray.add(name);
			amountsArray.add(amount);
			percentsArray.add(percent);
		}

		stReport.setTopIncomeCategoriesNamesArray(namesArray);
		stReport.setTopIncomeCategoriesAmountsArray(amountsArray);
		stReport.setTopIncomeCategoriesPercentsArray(percentsArray);
		stReport.setTopIncomeCategoriesCurrencyName(reportNested.currencyName);

		// The payee reports rank only the root's direct subgroups, without the recursive leaf walk
		// used for categories.
		reportNested = mwm.createComparePayeesReportForUser(user, true, user.getPayees(), 7, reportDTO.getFromDate(), reportDTO.getToDate());
		mwm.addAuxiliaryGIDToReportGeneration(reportNested.getGID());
		reportNested.calculateReportData();
		
		sortedCategoriesGroups.clear();
		List<TransactionsGroup> sortedPayeesGroups = new ArrayList<TransactionsGroup>();
		sortedPayeesGroups.addAll(reportNested.transactionsRootGroup.getSubGroupesArray());
		
		Collections.sort(sortedPayeesGroups, new Comparator<TransactionsGroup>() {
			@Override
			public int compare(TransactionsGroup gr1, TransactionsGroup gr2){
	             return Double.valueOf(gr1.getGroupAmount().doubleValue()).compareTo(Double.valueOf(gr2.getGroupAmount().doubleValue()));
	         }
		});
		
		namesArray = new ArrayList<String>();
		amountsArray = new ArrayList<Double>();
		percentsArray = new ArrayList<Double>();

		// Up to five expense payees; fewer groups give shorter lists.
		for (int i = 0; i < 5 && i < sortedPayeesGroups.size(); i++) {
			TransactionsGroup group = sortedPayeesGroups.get(i);
			String name = group.getGroupName();
			Double amount = group.getGroupAmount().doubleValue();
			Double percent = group.getGroupAmountPercent().doubleValue();

			namesArray.add(name);
			amountsArray.add(amount);
			percentsArray.add(percent);
		}
		
		stReport.setTopExpensePayeesNamesArray(namesArray);
		stReport.setTopExpensePayeesAmountsArray(amountsArray);
		stReport.setTopExpensePayeesPercentsArray(percentsArray);
		stReport.setTopExpensePayeesCurrencyName(reportNested.currencyName);

		reportNested = mwm.createComparePayeesReportForUser(user, false, user.getPayees(), 7, reportDTO.getFromDate(), reportDTO.getToDate());
		mwm.addAuxiliaryGIDToReportGeneration(reportNested.getGID());
		reportNested.calculateReportData();
		
		sortedPayeesGroups.clear();
		sortedPayeesGroups.addAll(reportNested.transactionsRootGroup.getSubGroupesArray());
		
		Collections.sort(sortedPayeesGroups, new Comparator<TransactionsGroup>() {
			@Override
			public int compare(TransactionsGroup gr1, TransactionsGroup gr2){
	             return Double.valueOf(gr2.getGroupAmount().doubleValue()).compareTo(Double.valueOf(gr1.getGroupAmount().doubleValue()));
	         }
		});
		
		namesArray = new ArrayList<String>();
		amountsArray = new ArrayList<Double>();
		percentsArray = new ArrayList<Double>();

		for (int i = 0; i < 1 && i < sortedPayeesGroups.size(); i++) {
			TransactionsGroup group = sortedPayeesGroups.get(i);
			String name = group.getGroupName();
			Double amount = group.getGroupAmount().doubleValue();
			Double percent = group.getGroupAmountPercent().doubleValue();

			namesArray.add(name);
			amountsArray.add(amount);
			percentsArray.add(percent);
		}

		stReport.setTopIncomePayeeNamesArray(namesArray);
		stReport.setTopIncomePayeeAmountsArray(amountsArray);
		stReport.setTopIncomePayeePercentsArray(percentsArray);
		stReport.setTopIncomePayeeCurrencyName(reportNested.currencyName);

		// Current net worth comes from the shared manager at the present moment, not from the
		// report range.
		Date networthDate = new Date();
		stReport.setCurrentNetWorthDate(networthDate);
		stReport.setCurrentNetWorthAmount(mwm.calculateNetWorthNew());

		ArrayList<Double> startBalance = new ArrayList<Double>();
		startBalance.add(0.0d);
		
		stReport.setNetWorthCurrencyName(this.currencyName);
		// Running net-worth totals over the range; the highest and lowest values are read from
		// them below.
		List<TransactionDTO> transactionsArray = calculateNetworthTransactionsFromDate(reportDTO.getFromDate(), reportDTO.getToDate(), startBalance);

		//set highest / lowest Networth
		if (transactionsArray.size() > 0) {
		
			// Two descending sorts: by balance after and by balance before, the first on a copy.
			// For example, transactions 100→150 and 150→90 give a highest after of 150 and a
			// highest before of 150. After does not beat before, so before's 150 wins with its
			// date. The lowest comes from the tails the same way, giving 90 from the after side.
			List<TransactionDTO> transactionsAfterArray = ArrayHelper.sortTransactionsDTOArray(new ArrayList<TransactionDTO>(transactionsArray), "accountBalanceAfter", false);
			List<TransactionDTO> transactionsBeforeArray = ArrayHelper.sortTransactionsDTOArray(transactionsArray, "accountBalanceBefore", false);
			
			TransactionDTO higestTransaction1 = transactionsAfterArray.get(0);
			TransactionDTO higestTransaction2 = transactionsBeforeArray.get(0);
			
			if (higestTransaction1.getAccountBalanceAfter() > higestTransaction2.getAccountBalanceBefore()) {
				stReport.setHigestNetWorthDate(higestTransaction1.getDate());
				stReport.setHigestNetWorthAmount(higestTransaction1.getAccountBalanceAfter());					
			} else {
				stReport.setHigestNetWorthDate(higestTransaction2.getDate());
				stReport.setHigestNetWorthAmount(higestTransaction2.getAccountBalanceBefore());
			}
			
			TransactionDTO lowestTransaction1 = transactionsAfterArray.get(transactionsAfterArray.size() - 1);
			TransactionDTO lowestTransaction2 = transactionsBeforeArray.get(transactionsBeforeArray.size() - 1);
			
			if (lowestTransaction1.getAccountBalanceAfter() < lowestTransaction2.getAccountBalanceBefore()) {
				stReport.setLowestNetWorthDate(lowestTransaction1.getDate());
				stReport.setLowestNetWorthAmount(lowestTransaction1.getAccountBalanceAfter());
			} else {
				stReport.setLowestNetWorthDate(lowestTransaction2.getDate());
				stReport.setLowestNetWorthAmount(lowestTransaction2.getAccountBalanceBefore());
			}
		}
		//set millionaire date
		
		stReport.setMillionaireDate(null);
		// The millionaire fields are given fixed values: no date, flags 1 and no data array,
		// marked as populated.
		stReport.setMillionaireFlags(1);
		stReport.setDataArray(null);
		stReport.setDataArrayPopulated(true);
		
		// The root carries the DTO as its groupObject instead of transactions.
		this.transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
		this.transactionsRootGroup.setGroupObject(reportDTO);

		this.chartViewData = null;
	}

	/**
	 * Returns the period boundary dates for a single budget. A range ending before the budget
	 * starts gives just fromDate and toDate. A non-repeating budget with range Jan 1 to Dec 31 and
	 * budget Mar 1 to Jun 30 gives Jan 1, Mar 1, Jun 30, Dec 31. A repeating budget gives
	 * fromDate, each period start within the range and toDate, with duplicates removed and the
	 * list sorted. A null budget gives an empty list.
	 */
	private ArrayList<Date> datesArrayForBudgetPeriods(Budget budget) {
		ArrayList<Date> datesArray = new ArrayList<Date>();

		if (budget != null) {
			if (DateHelper.isDateEarlierThanDate(this.toDate, budget.getStartDate())) {
				datesArray.add(this.fromDate);
				datesArray.add(this.toDate);
			} else {
				
				// Non-repeating budget: fromDate, then the budget start, or fromDate again when
				// the range starts on or after it, then toDate, or the budget end followed by
				// toDate.
				if (!budget.getIsRepeatable()) { //add beginning of budget and end of budget
					if (DateHelper.isDateLaterOrSameAsDate(this.fromDate, budget.getStartDate())) {
						datesArray.add(this.fromDate);
						datesArray.add(this.fromDate);	
					} else {
						datesArray.add(this.fromDate);
						datesArray.add(budget.getStartDate());
					}
					
					if (DateHelper.isDateEarlierThanDate(this.toDate, budget.getEndDate())) {
						datesArray.add(this.toDate);
					} else {
						datesArray.add(budget.getEndDate());
						datesArray.add(this.toDate);
					}
					
				} else {

					datesArray.add(this.fromDate);

					// Number of budget periods from the budget start up to fromDate. It is
					// multiplied by the duration to jump straight to a period start near the
					// range.
					int periodsCount = DateHelper.numberOfPeriodsFromStartDate(budget.getStartDate(), this.fromDate, budget.getDurationUnits(), budget.getDuration());

					int dc_years = 0; int dc_months = 0; int dc_days = 0;
					// Units 1, 2 and 5 match the Calendar field numbers for year, month and day of
					// month, and the step is added on that field.
					if (budget.getDurationUnits().intValue() == 1) {
						dc_years = budget.getDuration().intValue();
					} else if (budget.getDurationUnits().intValue() == 2) {
						dc_months = budget.getDuration().intValue();
					} else if (budget.getDurationUnits().intValue() == 5) {
						dc_days = budget.getDuration().intValue();
					}
					int dcPeriods_years = 0; int dcPeriods_months = 0; int dcPeriods_days = 0;
					if (budget.getDurationUnits().intValue() == 1) {
						dcPeriods_years = periodsCount * budget.getDuration();
					} else if (budget.getDurationUnits().intValue() == 2) {
						dcPeriods_months = periodsCount * budget.getDuration();
					} else if (budget.getDurationUnits().intValue() == 5) {
						dcPeriods_days = periodsCount * budget.getDuration();
					}

					// First candidate: the budget start moved forward by periodsCount whole
					// durations.
					Calendar dcAux = Calendar.getInstance();
					dcAux.setTime(budget.getStartDate());
					dcAux.add(Calendar.YEAR, dcPeriods_years);
					dcAux.add(Calendar.MONTH, dcPeriods_months);
					dcAux.add(Calendar.DAY_OF_MONTH, dcPeriods_days);
					Date date = dcAux.getTime();

					// Records each period start, raised to fromDate when earlier, then moves one
					// duration forward. The loop runs at least once and stops when the date is no
					// longer before toDate.
					do {
						if (DateHelper.isDateLaterOrSameAsDate(date, this.fromDate)) {
							datesArray.add(date);
						} else {
							datesArray.add(this.fromDate);
						}

						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						int numberOfDaysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
						int proposedDay = cal.get(Calendar.DAY_OF_MONTH);
						int dif = numberOfDaysInMonth - proposedDay;
						if (dif <= 3 && dif != 0) {
							if (!DateHelper.isDateEarlierThanDate(date, this.toDate)) {
								date = new Date(date.getTime() + 86400000 * dif);
							} else {
								dcAux = Calendar.getInstance();
								dcAux.setTime(date);
								dcAux.add(Calendar.YEAR, dc_years);
								dcAux.add(Calendar.MONTH, dc_months);
								dcAux.add(Calendar.DAY_OF_MONTH, dc_days);
								date = dcAux.getTime();
							}
						} else {
							Calendar dcAux1 = Calendar.getInstance();
							dcAux1.setTime(date);
							dcAux1.add(Calendar.YEAR, dc_years);
							dcAux1.add(Calendar.MONTH, dc_months);
							dcAux1.add(Calendar.DAY_OF_MONTH, dc_days);
							date = dcAux1.getTime();
						}

					} while (DateHelper.isDateEarlierThanDate(date, this.toDate));

					// toDate closes the last period.
					datesArray.add(this.toDate);

					// A LinkedHashSet drops repeated dates, such as fromDate added both directly
					// and as a raised period start, and the list is then sorted ascending.
					List<Date> datesSet = new ArrayList<Date>(new LinkedHashSet<Date>(datesArray));
					Collections.sort(datesSet);
					datesArray = new ArrayList<Date>(datesSet);
				}
			}
		}

		return datesArray;
	}
	
	/**
	 * Budget balance as of a date. It is 0 before the budget starts and the current balance from
	 * activeEndDate on. In between, it is the stored balance of the past period whose
	 * start-inclusive, end-exclusive span holds the date, or the current balance when no past
	 * period matches.
	 */
	private Double budgetBalance(Budget budget, Date date) {
		if (DateHelper.isDateEarlierThanDate(date, budget.getStartDate())) {
			return 0.0d;
		} else if (DateHelper.isDateLaterOrSameAsDate(date, budget.activeEndDate())) {
			return budget.getBalance();
		} else {
			// Past-period balances come from the budget's serialized array, indexed by period
			// number.
			for (int i = 0; i < budget.currentPeriodNumber(); i++) {
				Date periodStart = budget.startDateForPeriodNum(i);
				Date periodEnd = budget.endDateForPeriodNum(i);
				if (DateHelper.isDateLaterOrSameAsDate(date, periodStart) && DateHelper.isDateEarlierThanDate(date, periodEnd))
				{
					return Budget.convertByteArrayToArrayList(budget.getPastPeriodsBalanceArray()).get(i).doubleValue();
				}
			}
				
 			return budget.getBalance();
		}
	}
	
	/**
	 * With exactly one budget in the filter and a bar chart, transactions are grouped into date
	 * periods, each showing spending next to the budget balance. Otherwise they are grouped per
	 * budget and shown as a pie. It throws when the filter is missing or matches none of the
	 * user's budgets, which calculateReportData records as state 4.
	 */
	private void generateReportForMainDataTypeBudgets() throws Exception {
		User user = this.getUser();				
		TransactionsFilterByBudgets budgetsFilter = (TransactionsFilterByBudgets)getTransactionFilterOfClass(TransactionsFilterByBudgets.class);
		budgetsFilter.setUser(user);
		List<String> budgetsArray = new ArrayList<String>();
		for (Budget budg: user.getBudgets()) {
			if (budgetsFilter != null && budgetsFilter.filterObjectsArray.contains(budg.getGID())) {
				budgetsArray.add(budg.getGID());
			}
		}
		
		if (budgetsFilter == null || budgetsArray.size() == 0) {
			throw new Exception("Filters array is empty");
		}

		// The single-budget bar layout needs exactly one entry in the filter and chart type bar;
		// every other combination takes the per-budget branch.
		if (budgetsFilter.getFilterObjectsArray() != null && budgetsFilter.getFilterObjectsArray().size() == 1 && this.chartType == CustomReportChartType.CustomReportChartBar)
		{
			Budget budget = null;
			for(Budget b: user.getBudgets()) {
				if (budgetsFilter.getFilterObjectsArray().contains(b.getGID())) {
					budget = b;
					break;
				}
			}

			TransactionsFilterByDatesRange datesRangeFilter = TransactionsFilterByDatesRange.transactionFilterForUser_2(user, null);
			datesRangeFilter.setFromDate(this.fromDate);
			datesRangeFilter.setToDate(this.toDate);
			List<Transaction> allBudgetTransactions = budgetsFilter.filterTransactions();
			allBudgetTransactions = datesRangeFilter.filterTransactionsFromArray(allBudgetTransactions);

			// Period labels show calendar dates only for a budget with duration 1 that starts on
			// day 1; any other budget is labelled by period number from 1.
			boolean calendarTitles =  true;
			if (budget.getDuration() != 1) {
				calendarTitles = false;
			} else if (DateHelper.dayFromDate(budget.getStartDate()) != 1) {
				calendarTitles = false;
			}

			// Default label pattern, which the call below can change through the StringBuilder.
			StringBuilder periodDateFormat = new StringBuilder("dd/MM/yyyy");

			// The returned dates are ignored here; this call is made for periodDateFormat, which
			// is passed by reference.
			DateHelper.calculateApropriateDatesFromDate(this.fromDate, this.toDate, budget.getDurationUnits(), periodDateFormat);

			List<Date> _datesArray;
			// Code 15 splits the range at the budget's own period starts. Other codes ask
			// DateHelper for calendar periods.
			if (this.breakdownPeriod == CustomReportBreakPeriodsEnum.CustomReportBreakPeriodBudgetPeriods) {
				_datesArray = datesArrayForBudgetPeriods(budget);
			}
			else {
				StringBuilder breakdownPeriodStr = new StringBuilder(Integer.valueOf(this.breakdownPeriod).toString());
				_datesArray = DateHelper.calculateApropriateDatesPeriodsFromDate(this.fromDate, this.toDate, breakdownPeriodStr, periodDateFormat);
				// DateHelper can change the period held in breakdownPeriodStr, and the field takes
				// that value back, so the next calculation starts from it.
				this.breakdownPeriod = Integer.parseInt((breakdownPeriodStr).toString());
			}

			// With no boundaries, the whole range becomes one period.
			if (_datesArray == null || _datesArray.size() <= 0) {
				_datesArray = Arrays.asList(new Date[] { this.fromDate, this.toDate });
			}

			TransactionsGrouperByDatesRanges groupByDates = new TransactionsGrouperByDatesRanges();
			groupByDates.groupByObjects = new ArrayList<Object>(_datesArray);

			List<TransactionsGroup> groupsArray = groupByDates.groupTransactions(allBudgetTransactions);

			this.transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
			this.transactionsRootGroup.setSubGroupesArray(groupsArray);

			this.transactionsRootGroup.convertTransactionsToDTOUsingBlockComputeBudgetsBarChart(this.currencyName, budget );

			this.transactionsRootGroup.calculateTransactionsDTOAmountsAndPercents();

			// Negative period totals are shown as 0; for example, a net of -20 displays as 0.
			for (TransactionsGroup auxGroup: this.transactionsRootGroup.getSubGroupesArray()) {
				if (auxGroup.getGroupAmount() < 0.0) {
                    auxGroup.setGroupAmount(0.0);
                }
			}

			ArrayList<TransactionsGroup> tgArray = new ArrayList<TransactionsGroup>();
			this.transactionsRootGroup.enumerateGroupsRecursiveUsingBlock( tgArray);
			for (TransactionsGroup group: tgArray) {
				// The root carries no date, so only period groups are labelled.
				if (!group.equals(this.transactionsRootGroup)) {
					Date date = (Date)group.getGroupObject();
					Double budgetBalance = budgetBalance(budget, date);

					group.setGroupTableViewCellStyle(2);
					List<Object> groupValuesNamesArray = new ArrayList<Object>();
					groupValuesNamesArray.add("EXPENSES");
					groupValuesNamesArray.add("CURRENCY_NAME");
					groupValuesNamesArray.add("BUDGET_BALANCE");
					groupValuesNamesArray.add("CURRENCY_NAME");						
					group.setGroupValuesNamesArray(groupValuesNamesArray);
					List<Object> groupValuesArray = new ArrayList<Object>();
					groupValuesArray.add(group.getGroupAmount());
					groupValuesArray.add(this.currencyName);
					// A null balance is shown as 0.
					groupValuesArray.add((budgetBalance!=null)?budgetBalance:0.0d);
					groupValuesArray.add(this.currencyName);
					group.setGroupValuesArray(groupValuesArray);

					// Periods before the budget starts, or from the end date on for a
					// non-repeating budget, get an empty label.
					if ( DateHelper.isDateLaterOrSameAsDate(date, budget.getStartDate()) && DateHelper.isDateEarlierThanDate(date, (budget.getIsRepeatable()) ? DateHelper.distantFuture() : budget.getEndDate() ) )
					{				
						if (calendarTitles) {
							group.setGroupName(DateHelper.dateToString(date, periodDateFormat.toString()));
						}
						else {
							// periodNumberForDate is offset by 1 so labels start at "1".
							group.setGroupName(Integer.valueOf(budget.periodNumberForDate(date) + 1).toString());
						}
					} else {
						group.setGroupName("");
					}
				}
			}

			ArrayList<Double> expensesArray = new ArrayList<Double>();
			ArrayList<Double> balancesArray = new ArrayList<Double>();
			ArrayList<Date> datesArray = new ArrayList<Date>();

			for (TransactionsGroup auxGroup: this.transactionsRootGroup.getSubGroupesArray()) {
				datesArray.add((Date)auxGroup.getGroupObject());
				expensesArray.add(auxGroup.getGroupAmount());

				int idx = auxGroup.getGroupValuesNamesArray().indexOf("BUDGET_BALANCE");
				balancesArray.add( (Double)auxGroup.getGroupValuesArray().get(idx) );
			}

			// toDate is appended, so the x values hold one more entry than each y list: every
			// period start plus the range end.
			datesArray.add(this.toDate);

			// Three series share the x dates: spending, budget balance, and the period labels
			// carried as y values.
			ChartViewDataSeries series = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(budget.getName(), budget.getCurrencyName());
			series.seriesXValue = datesArray;
			series.seriesYValue = expensesArray;
			series.seriesColor = MWColorHelper.predefinedColor(0); //predefined colors
			series.currencyName = this.currencyName;

			ChartViewDataSeries limitsSeries = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(budget.getName(), budget.getCurrencyName());
			limitsSeries.seriesColor = MWColorHelper.predefinedColor(0); //predefined colors
			limitsSeries.seriesXValue = datesArray;
			limitsSeries.seriesYValue = balancesArray;

			ChartViewDataSeries periodsSeries = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(budget.getName(), budget.getCurrencyName());
			periodsSeries.seriesColor = MWColorHelper.predefinedColor(0); //predefined colors
			periodsSeries.seriesXValue = datesArray;
			List<String> groupNames = new ArrayList<String>();

			for (TransactionsGroup group: this.transactionsRootGroup.getSubGroupesArray()) {
				groupNames.add(group.getGroupName());
			}

			periodsSeries.seriesYValue = groupNames;

			this.chartViewData = ChartViewData.chartViewDataWithSeries(Arrays.asList(new ChartViewDataSeries[] {series, limitsSeries, periodsSeries }));

			// After the series are built, each group's values shrink to the entries at indexes 0
			// and 2, the spending and the budget balance, each followed by the report currency.
			for (TransactionsGroup auxGroup: this.transactionsRootGroup.getSubGroupesArray()) {
				Double incomes = (Double)auxGroup.getGroupValuesArray().get(0);
				Double expenses = (Double)auxGroup.getGroupValuesArray().get(2);
				List<Object> groupValuesAux = new ArrayList<Object>();
                groupValuesAux.add(incomes);
                groupValuesAux.add(this.currencyName);
				groupValuesAux.add(expenses);
                groupValuesAux.add(this.currencyName);
                auxGroup.setGroupValuesArray(groupValuesAux);
			}

			// Periods starting before the budget drop out of the table rows, while the chart
			// series built above keep them.
			List<TransactionsGroup> auxGroups = new ArrayList<TransactionsGroup>();
			for (TransactionsGroup auxGroup: this.transactionsRootGroup.getSubGroupesArray()) {
				Date date = (Date)auxGroup.getGroupObject();
				if (DateHelper.isDateLaterOrSameAsDate(date, budget.getStartDate())) {
					auxGroups.add(auxGroup);
				}
			}
			this.transactionsRootGroup.setSubGroupesArray(auxGroups);
		}
		else

		{
			// Per-budget branch: budgets from budgetsArray() whose GID is in the filter, in that
			// order, one group each.
			List<Budget> budgets = new ArrayList<Budget>();
			for (Budget b: user.budgetsArray()) {
				if (budgetsFilter.getFilterObjectsArray().contains(b.getGID())) {
					budgets.add(b);
				}
			}

			TransactionsFilterByDatesRange datesRangeFilter = TransactionsFilterByDatesRange.transactionFilterForUser_2(user, null);
			datesRangeFilter.setFromDate(this.fromDate);
			datesRangeFilter.setToDate(this.toDate);
			List<Transaction> allBudgetTransactions = budgetsFilter.filterTransactions();
			allBudgetTransactions = datesRangeFilter.filterTransactionsFromArray(allBudgetTransactions);

			TransactionsGrouperByBudgets groupByBudgets = new TransactionsGrouperByBudgets();
			groupByBudgets.groupByObjects = new ArrayList<Object>(budgets);

			List<Transaction> transactionsArray = ArrayHelper.sortTransactionArray(allBudgetTransactions, "date", true);
			List<TransactionsGroup> groupsArray = groupByBudgets.groupTransactions(transactionsArray);

			this.transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
			this.transactionsRootGroup.setSubGroupesArray(groupsArray);
			
			//1 convertTransactions to DTOs
			
			this.transactionsRootGroup.convertTransactionsToDTOUsingBlockComputeBudgetsPieChart(user.getAppSettings().getDefaultCurrency());
			// A budget with a negative total shows 0 and contributes 0 to the slice angles.
			for (TransactionsGroup auxGroup: this.transactionsRootGroup.getSubGroupesArray()) {
				if (auxGroup.getGroupAmount() < 0.0) {
					auxGroup.setGroupAmount(0.0);
				}
			}
			//2 calculate groups amounts and percents
			this.transactionsRootGroup.calculateTransactionsDTOAmountsAndPercents();

			//3 assign colors
			this.transactionsRootGroup.assignColors();

			//4 set group type style + values list
			
			List<Object> groupValuesNamesArray = new ArrayList<Object>();
			// The root row shows the total of all budgets.
			groupValuesNamesArray.add("EXPENSES_TOTAL");
			groupValuesNamesArray.add("CURRENCY_NAME");							
			this.transactionsRootGroup.setGroupValuesNamesArray(groupValuesNamesArray);
			
			List<Object> groupValuesArray = new ArrayList<Object>();
			groupValuesArray.add(this.transactionsRootGroup.getGroupAmount());
			groupValuesArray.add(this.currencyName);
			this.transactionsRootGroup.setGroupValuesArray(groupValuesArray);

			for (TransactionsGroup group: this.transactionsRootGroup.getSubGroupesArray()) {
				List<Object> groupValuesNamesArray1 = new ArrayList<Object>();
				groupValuesNamesArray1.add("EXPENSES");
				groupValuesNamesArray1.add("CURRENCY_NAME");	
				groupValuesNamesArray1.add("/");
				groupValuesNamesArray1.add("AMOUNT_PERCENTS");
				groupValuesNamesArray1.add("%");							
				group.setGroupValuesNamesArray(groupValuesNamesArray1);
				
				List<Object> groupValuesArray1 = new ArrayList<Object>();
				groupValuesArray1.add(group.getGroupAmount());
				groupValuesArray1.add(this.currencyName);	
				groupValuesArray1.add("/");
				groupValuesArray1.add(group.getGroupAmountPercent());
				groupValuesArray1.add("%");
				group.setGroupValuesArray(groupValuesArray1);

				group.setGroupTableViewCellStyle(1);
			}
			
			//5 assign series array to charts
			
			List<ChartViewDataSeries> dataSeries = new ArrayList<ChartViewDataSeries>();
			//enumerate groups
			
			double absTotalAmount = 0.0;
			
			// Total of the absolute leaf amounts, used as the divisor for the slice angles.
			ArrayList<TransactionsGroup> tgArray = new ArrayList<TransactionsGroup>();
			this.transactionsRootGroup.enumerateGroupsRecursiveUsingBlock( tgArray);
			for (TransactionsGroup group: tgArray) {
				//check if it is a leaf group

				if ((group.getSubGroupesArray() == null || group.getSubGroupesArray().size() == 0)) {
					absTotalAmount += Math.abs(group.getGroupAmount());
				}
			}
			
			List<String> balancesNamesArray = new ArrayList<String>();
			List<Double> balancesArray = new ArrayList<Double>();
			for (TransactionsGroup group: this.transactionsRootGroup.getSubGroupesArray()) {
				balancesNamesArray.add(group.getGroupName());
				balancesArray.add(group.getGroupAmount());
			}

			// Each budget becomes one slice with angle 2π × |amount| / total. For example, amounts
			// 30 and 10 give 1.5π and 0.5π. When the total is 0, every slice gets a full 2π.
			for (int i =0; i < balancesArray.size(); i++) {
				TransactionsGroup group = this.transactionsRootGroup.getSubGroupesArray().get(i);

				ChartViewDataSeries series = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(balancesNamesArray.get(i), this.currencyName);
				series.seriesXValue = Arrays.asList(new String[] { balancesNamesArray.get(i) });

				double absAmount = Math.abs(balancesArray.get(i));
				series.seriesXValue = (absTotalAmount != 0.0) ? Arrays.asList(new Double[] { Double.valueOf(2 * Math.PI * absAmount / absTotalAmount) }) : Arrays.asList(new Double[] { Double.valueOf(2 * Math.PI) });
				series.seriesYValue = Arrays.asList(new Double[] { balancesArray.get(i) });
				series.seriesColor = group.getGroupColor();
				dataSeries.add(series);
			}

			this.chartViewData = ChartViewData.chartViewDataWithSeries(dataSeries);
		}
	}

	/**
	 * Takes the filtered accounts' transactions, narrows them by category and date range, and
	 * groups them recursively by category. Each group gets a pie series whose angle is its share
	 * of its parent's angle, and the root series' subseries become the chart. It throws when the
	 * account or category filter selects nothing.
	 */
	private void generateReportForMainDataTypeCategories() throws Exception {
		User user = this.getUser();
		TransactionsFilterByAccounts accountsFilter = (TransactionsFilterByAccounts)this.getTransactionFilterOfClass(TransactionsFilterByAccounts.class);
		accountsFilter.setUser(user);
		
		List<String> filterAccounts = new ArrayList<String>();
		for (Account budg: user.getAccounts()) {
			if (accountsFilter != null && accountsFilter.filterObjectsArray.contains(budg.getGID()))
			{
				filterAccounts.add(budg.getGID());
			}
		}
		if (filterAccounts == null || filterAccounts.size() == 0)
		{
			throw new Exception("Filters array is empty");
		}

		List<Transaction> filteredTransactions;
		// Without scheduled transactions, an account-balance-display-mode filter over the same
		// accounts supplies the transactions instead of the plain account filter.
		if (!this.includeSheduledTransactions)
		{
			TransactionsFilter accountStatusFilter = TransactionsFilterByAccountBalanceDisplayMode.transactionFilterForUser_2(user, accountsFilter.getFilterObjectsArray());
			filteredTransactions = accountStatusFilter.filterTransactions();
		}
		else
		{
			filteredTransactions = accountsFilter.filterTransactions();
		}

		TransactionsFilterByCategories categoriesFilter = (TransactionsFilterByCategories)this.getTransactionFilterOfClass(TransactionsFilterByCategories.class);
		categoriesFilter.setUser(user);
		
		List<String> categoriesArray = new ArrayList<String>();
		for (Category obj: user.getCategories()) {
			if (categoriesFilter != null && categoriesFilter.filterObjectsArray.contains(obj.getGID())) {
				categoriesArray.add(obj.getGID());
			}
		}
		if (categoriesFilter == null || categoriesArray.size() == 0)
		{
			throw new Exception("Filters array is empty");
		}

		// Filters run in order: accounts, then categories, then dates, each narrowing the previous
		// list.
		filteredTransactions = categoriesFilter.filterTransactionsFromArray(filteredTransactions);

		TransactionsFilterByDatesRange datesRangeFilter = TransactionsFilterByDatesRange.transactionFilterForUser_2(user, null);
		datesRangeFilter.setFromDate(this.fromDate);
		datesRangeFilter.setToDate(this.toDate);
		filteredTransactions = datesRangeFilter.filterTransactionsFromArray(filteredTransactions);

		TransactionsGrouperByCategoriesRecursive groupByCategories = new TransactionsGrouperByCategoriesRecursive();
		// Grouping categories follow categoriesFlatArray order, limited to those in the filter.
		for (SyncObject obj: user.categoriesFlatArray()) {
			if (categoriesFilter.filterObjectsArray.contains(obj.getGID())) {
				groupByCategories.groupByObjects.add(obj);
			}
		}

		List<Transaction> transactionsArray = ArrayHelper.sortTransactionArray(filteredTransactions, "date", true);
		List<TransactionsGroup> groupsArray = groupByCategories.groupTransactions(transactionsArray);

		this.transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
		this.transactionsRootGroup.setSubGroupesArray(groupsArray);

		//1 convertTransactions to DTOs
		this.transactionsRootGroup.convertTransactionsToDTOUsingBlockComputeCategories(this.currencyName);

		//2 assign colors
		this.transactionsRootGroup.assignColors();

		//3 calculate groups amounts and percents
		this.transactionsRootGroup.calculateTransactionsDTOAmountsAndPercents();

		ArrayList<TransactionsGroup> tgArray = new ArrayList<TransactionsGroup>();
		this.transactionsRootGroup.enumerateGroupsRecursiveUsingBlock( tgArray);
		// Every group, the root included, gets the amount and percent row.
		for (TransactionsGroup group: tgArray) {						
			List<Object> groupValuesAux = new ArrayList<Object>();
			groupValuesAux.add("AMOUNT");
			groupValuesAux.add("CURRENCY_NAME");	
			groupValuesAux.add("/");
			groupValuesAux.add("AMOUNT_PERCENTS");
			groupValuesAux.add("%");	
			group.setGroupValuesNamesArray(groupValuesAux);
			
			List<Object> groupValuesAux1 = new ArrayList<Object>();
			groupValuesAux1.add(group.getGroupAmount());
			groupValuesAux1.add(this.currencyName);
			groupValuesAux1.add("/");
			groupValuesAux1.add(group.getGroupAmountPercent());
			groupValuesAux1.add("%");
			group.setGroupValuesArray(groupValuesAux1);						
			group.setGroupTableViewCellStyle(1);
		}

		/*	4 assign series array to charts
			each group gets a series whose angle is its share of the parent series' angle;
			the series is attached to the parent series' subSeries
			*/
		String kSeriesDictKey = "CHART_SERIES";

		// Each group reads its parent's series from the parent's userDict under kSeriesDictKey, so
		// a parent must be visited before its children for the angles to nest.
		ArrayList<TransactionsGroup> tgArray1 = new ArrayList<TransactionsGroup>();
		this.transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(tgArray1);
		for (TransactionsGroup group: tgArray1) {

			double absParentTotalAmount = 0.0d;
			double parentTotalAbsAmount = 0.0d;
			// Two sibling totals: the signed sum, made absolute below and used only to test for
			// zero, and the sum of absolute amounts, used as the divisor.
			if (group.getParentGroup() != null && group.getParentGroup().getSubGroupesArray() != null) {
				for (TransactionsGroup groupAux: group.getParentGroup().getSubGroupesArray()) {
					absParentTotalAmount += groupAux.getGroupAmount();
					parentTotalAbsAmount += Math.abs(groupAux.getGroupAmount());
				}
			}

			// Siblings whose amounts cancel, such as +10 and -10, give 0 here and the child angles
			// fall to 0.
			absParentTotalAmount = Math.abs(absParentTotalAmount);

			ChartViewDataSeries parentSeries = null;

			if (group.getParentGroup() != null && group.getParentGroup().getUserDict() != null) {
				parentSeries = (ChartViewDataSeries)group.getParentGroup().getUserDict().get(kSeriesDictKey);
			}
			
			double paretSectionAngle = 0;
			if (parentSeries != null) {
				paretSectionAngle = (Double)new ArrayList<Object>(parentSeries.seriesXValue).get(0);
			}
			
			// k is the parent's share of a full circle. For example, a parent angle of π gives k =
			// 0.5, so a child holding 30 of its siblings' 60 gets 2π × 30/60 × 0.5 = π/2.
			double k = paretSectionAngle / (2 * Math.PI);

			ChartViewDataSeries series = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName((group.getGroupObject() != null)? ((Category)group.getGroupObject()).getName() : null, this.currencyName);

			if (group.getParentGroup() != null) {
                double absAmount = Math.abs(group.getGroupAmount());
				series.seriesXValue = (absParentTotalAmount != 0.0) ? Arrays.asList(new Double[] { Double.valueOf(2 * Math.PI * absAmount / parentTotalAbsAmount * k) })  : Arrays.asList(new Double[] { Double.valueOf(0.0) });
				series.seriesYValue = Arrays.asList(new Double[] { group.getGroupAmount() });
			}
			else {
				// A group without a parent, the root, spans the full circle.
				series.seriesXValue = Arrays.asList(new Double[] { 2 * Math.PI });
				series.seriesYValue = Arrays.asList(new Double[] { group.getGroupAmount() });				
			}

			series.seriesColor = group.getGroupColor();
			// Stored so the children of this group can find it as their parent series.
			group.getUserDict().put(kSeriesDictKey, series);

			if (parentSeries != null) {
				if (parentSeries.subSeries != null) {
					parentSeries.subSeries.add(series);
				} else {
					parentSeries.subSeries = new ArrayList<ChartViewDataSeries>(Arrays.asList(new ChartViewDataSeries[] { series }));
				}
			}
		}

		// The chart shows the root's subseries, the top-level categories with their nested
		// subcategory slices.
		ChartViewDataSeries rootDataSeries = (ChartViewDataSeries)this.transactionsRootGroup.getUserDict().get(kSeriesDictKey);
		this.chartViewData = ChartViewData.chartViewDataWithSeries(rootDataSeries.subSeries);
	}

	/**
	 * Uses the payee filter, switched to expense or income by mainDataType, and the
	 * balance-display-mode filter over all accounts unless scheduled transactions are included.
	 * After the date range it groups by payee, in payeesSortedArray order for payees in the
	 * filter, and gives each payee a flat pie slice.
	 */
	private void generateReportForMainDataTypePayees() throws Exception {
		User user = this.getUser();

		TransactionsFilterByPayees payeesFilter = (TransactionsFilterByPayees)this.getTransactionFilterOfClass(TransactionsFilterByPayees.class);
		payeesFilter.setUser(user);

		// Only the payees-expenses type marks the filter as expense; every other type, including
		// payees-incomes, marks it as income.
		payeesFilter.setIsExpense(this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses);

		List<String> payeesArray = new ArrayList<String>();
		for (Payee obj: user.getPayees()) {
			if (payeesFilter != null && payeesFilter.filterObjectsArray.contains(obj.getGID())) {
				payeesArray.add(obj.getGID());
			}
		}

		List<Transaction> filteredTransactions = payeesFilter.filterTransactions();

		// Here the display-mode filter covers all the user's accounts, since a payee report has no
		// account filter.
		if (!this.includeSheduledTransactions) {
			List<String> params = new ArrayList<String>();
			for (Account acc: user.accountsArray()) {
				params.add(acc.getGID());
			}
			TransactionsFilterByAccountBalanceDisplayMode accountStatusFilter = TransactionsFilterByAccountBalanceDisplayMode.transactionFilterForUser_2(user, params);
			filteredTransactions = accountStatusFilter.filterTransactionsFromArray(filteredTransactions);
		}

		TransactionsFilterByDatesRange datesRangeFilter = TransactionsFilterByDatesRange.transactionFilterForUser_2(user, null);
		datesRangeFilter.setFromDate(this.fromDate);
		datesRangeFilter.setToDate(this.toDate);
		filteredTransactions = datesRangeFilter.filterTransactionsFromArray(filteredTransactions);

		// Grouper by payee; the groups follow the order of its groupByObjects.
		TransactionsGrouperByPayee groupByBudgets = new TransactionsGrouperByPayee();
		groupByBudgets.groupByObjects = new ArrayList<Object>();
		for(Payee pay: user.payeesSortedArray()) {
			if (payeesFilter.filterObjectsArray.contains(pay.getGID())) { 
				groupByBudgets.groupByObjects.add(pay);
			}
		}

		List<Transaction> transactionsArray = ArrayHelper.sortTransactionArray(filteredTransactions, "date", true);
		List<TransactionsGroup> groupsArray = groupByBudgets.groupTransactions(transactionsArray);

		this.transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
		this.transactionsRootGroup.setSubGroupesArray(groupsArray);

		//1 convertTransactions to DTOs
		this.transactionsRootGroup.convertTransactionsToDTOUsingBlockComputePayee(this.currencyName);
		//2 assign colors
		this.transactionsRootGroup.assignColors();

		//3 calculate groups amounts and percents

		this.transactionsRootGroup.calculateTransactionsDTOAmountsAndPercents();

		ArrayList<TransactionsGroup> tgArray = new ArrayList<TransactionsGroup>();
		this.transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(tgArray);
		for (TransactionsGroup group: tgArray) {
			List<Object> groupValuesAux = new ArrayList<Object>();
			groupValuesAux.add("AMOUNT");
			groupValuesAux.add("CURRENCY_NAME");	
			groupValuesAux.add("/");
			groupValuesAux.add("AMOUNT_PERCENTS");
			groupValuesAux.add("%");						
			group.setGroupValuesNamesArray(groupValuesAux);
			
			List<Object> groupValuesAux1 = new ArrayList<Object>();
			groupValuesAux1.add( group.getGroupAmount());
			groupValuesAux1.add(this.currencyName);
			groupValuesAux1.add("/");
			groupValuesAux1.add(group.getGroupAmountPercent());
			groupValuesAux1.add("%");		
			group.setGroupValuesArray(groupValuesAux1);						
			group.setGroupTableViewCellStyle(1);
		}

		List<ChartViewDataSeries> dataSeries = new ArrayList<ChartViewDataSeries>();

		double absTotalAmount = 0.0;
		for (TransactionsGroup group: this.transactionsRootGroup.getSubGroupesArray()) {
			absTotalAmount += Math.abs(group.getGroupAmount());
		}

		// Slice angles as in the budget pie: 2π × |amount| / total, or a full 2π for every slice
		// when the total is 0.
		for (TransactionsGroup group: this.transactionsRootGroup.getSubGroupesArray()) {
			ChartViewDataSeries series = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(group.getGroupName(), this.currencyName);

			double absAmount = Math.abs(group.getGroupAmount());
			series.seriesXValue = new ArrayList<Object>((absTotalAmount != 0.0) ? Arrays.asList(new Double[] { Double.valueOf(2 * Math.PI * absAmount / absTotalAmount) }) : Arrays.asList(new Double[] { Double.valueOf(2 * Math.PI) }));
			series.seriesYValue = new ArrayList<Object>(Arrays.asList(new Double[] { group.getGroupAmount() }));
			series.seriesColor = group.getGroupColor();
			dataSeries.add(series);
		}
		this.chartViewData = ChartViewData.chartViewDataWithSeries(dataSeries);
	}

	/**
	 * Executes each pending run of every scheduled transaction of the user's accounts up to
	 * toDate. It counts from the first waiting execute date, or the first execute date when none
	 * is waiting.
	 */
	private void autoExecuteSTUntilDate(Date toDate) {	
		User user = this.getUser();
		ObdeTraManager mwm = ObdeTraManager.sharedManager();

		for (Account account : user.accountsArray()) {							
			for (ScheduledTransactionHandler schTr: account.scheduledTransactions()) {

				Date date;
				if (schTr.firstWaitingExecuteDate() != null) {
					date = schTr.firstWaitingExecuteDate();
				} else {
					date = schTr.getFirstExecuteDate();
				}
				
				// s and f are the numbers of the first and last runs up to toDate; -1 from either
				// means nothing is due. For example, s = 2 and f = 4 give f - s + 1 = 3
				// executions.
				int s = schTr.firstExecuteDateNumFromDate(date, toDate);
				int f = schTr.lastExecuteDateNumFromDate(date, toDate);

				if (s != -1 && f != -1)
				{
					for (int i = 0; i < f - s + 1; i++) {
						// The schedule is backed up before each execution, and each created
						// transaction's GID, both legs for a scheduled transfer, is registered
						// with the manager as auxiliary to this report generation.
						mwm.backupScheduledTransaction(schTr);
						Transaction tr = mwm.executeScheduledTransaction(schTr);
						if (tr != null) {
							mwm.addAuxiliaryGIDToReportGeneration(tr.getGID());
							if (schTr.getTransactionHandlerType().equals("ScheduledTransferTransactionHandler")) {
								if (tr.getRecipientTransactionId() != null) {
									mwm.addAuxiliaryGIDToReportGeneration(tr.getRecipientTransaction().getGID());
								}
								if (tr.getSenderTransactionId() != null) {
									mwm.addAuxiliaryGIDToReportGeneration(tr.getSenderTransaction().getGID());
								}
							}

							// Each executed transaction is then marked uncleared.
							mwm.unclearTransaction(tr);
						}
					}
				}
			}
		}
	}
	
	//Calculate reportDates for reports with all period calculation mode (calculate from oldest trasaction in all containing accounts/budgets/categories/payees objects to newest transaction)
	private List<Date> calculateMinMaxDatesForAllTimeAllFiltersObjects()
	{
		// Resolves each GID in the decoded filters to the user's account, budget, category or
		// payee, then asks the shared manager for min and max dates per kind. The earliest minimum
		// and the latest maximum win, and a missing result falls back to the current time. The
		// result always has two entries.
		List<Account> accounts = new ArrayList<Account>();	
		List<Budget> budgets = new ArrayList<Budget>();
		List<Category> categories = new ArrayList<Category>();
		List<Payee> payees = new ArrayList<Payee>();	
		
		List<TransactionsFilter> filters = convertByteArrayToArrayList(this.getFiltersArray());
		
		for (TransactionsFilter f: filters) {
			for (Object object : f.getFilterObjectsArray()) {
				if (object instanceof String) {
					String GID = (String)object;
					
					int currentSelectedArrayIndex = -1;
					// Account-balance-display-mode filters count as account filters. Date-range
					// and other filters select nothing.
					if (f instanceof TransactionsFilterByAccounts || f instanceof TransactionsFilterByAccountBalanceDisplayMode) {
						currentSelectedArrayIndex = 1;
					} else if (f instanceof TransactionsFilterByBudgets) {
						currentSelectedArrayIndex = 2;
					} else if (f instanceof TransactionsFilterByCategories) {
						currentSelectedArrayIndex = 3;
					} else if (f instanceof TransactionsFilterByPayees) {
						currentSelectedArrayIndex = 4;
					} else {
						boolean b = f instanceof TransactionsFilterByDatesRange;
					}
					
					if(currentSelectedArrayIndex > -1) {	
				        if(currentSelectedArrayIndex == 1)
				        {				        	
				        	for (Account auxObj: this.getUser().getAccounts()) {
			        			if (auxObj.getGID().equals(GID)) {
			        				accounts.add(auxObj);
			        				break;
			        			}
			        		} 
				        } 
				        else if(currentSelectedArrayIndex == 2)
				        {
				        	for (Budget auxObj: this.getUser().getBudgets()) {
			        			if (auxObj.getGID().equals(GID)) {
			        				budgets.add(auxObj);
			        				break;
			        			}
			        		} 
				        }
				        else if(currentSelectedArrayIndex == 3)
				        {
				        	for (Category auxObj: this.getUser().getCategories()) {
			        			if (auxObj.getGID().equals(GID)) {
			        				categories.add(auxObj);
			        				break;
			        			}
			        		} 
				        }
				        else if(currentSelectedArrayIndex == 4)
				        {
				        	for (Payee auxObj: this.getUser().getPayees()) {
			        			if (auxObj.getGID().equals(GID)) {
			        				payees.add(auxObj);
			        				break;
			        			}
			        		} 
				        }
					}
				}
			}
		}
		
		List<Date> minDates = new ArrayList<Date>();
		List<Date> maxDates = new ArrayList<Date>();
		List<Date> minMaxDates;

    	// A kind with no resolved objects is not queried; a reply with fewer than two dates is
    	// ignored.
    	if (accounts.size()>0) {
    		minMaxDates = ObdeTraManager.sharedManager().getMinMaxDatesFromAccounts( accounts);
    		if (minMaxDates != null && minMaxDates.size() >= 2) {
        		minDates.add(minMaxDates.get(0));
        		maxDates.add(minMaxDates.get(1));
    		}
    	}

    	if (budgets.size()>0) {
			minMaxDates = ObdeTraManager.sharedManager().getMinMaxDatesFromBudgets(budgets);
    		if (minMaxDates != null && minMaxDates.size() >= 2) {
        		minDates.add(minMaxDates.get(0));
        		maxDates.add(minMaxDates.get(1));
    		}
    	}

		if (payees.size()>0) {
			minMaxDates = ObdeTraManager.sharedManager().getMinMaxDatesFromPayees( payees, this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses/*isExpense*/);
    		if (minMaxDates != null && minMaxDates.size() >= 2) {
        		minDates.add(minMaxDates.get(0));
        		maxDates.add(minMaxDates.get(1));
    		}
    	}

		if (categories.size()>0) {
			// The category query also receives the resolved accounts and whether the report is the
			// expense-category type.
			minMaxDates = ObdeTraManager.sharedManager().getMinMaxDatesFromCategories(accounts, categories, this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses/*isExpense*/);
    		if (minMaxDates != null && minMaxDates.size() >= 2) {
        		minDates.add(minMaxDates.get(0));
        		maxDates.add(minMaxDates.get(1));
    		}
    	}
    	
    	/**calculate sorted min/max dates and return*/
		Date date = new Date();
		if (minDates.size() > 0) {
			Collections.sort(minDates, new Comparator<Date>() {
				@Override
					public int compare(Date m1, Date m2) {
						return m1.compareTo(m2);
					}
			});				
			date = minDates.get(0);
		}
		Date date1 = new Date();
		if (maxDates.size() > 0) {
			Collections.sort(maxDates, new Comparator<Date>() {
				@Override
					public int compare(Date m1, Date m2) {
						return m1.compareTo(m2);
					}
			});
			date1 = maxDates.get(maxDates.size() - 1);
		}
		List<Date> results = new ArrayList<Date>();
		// A null date from the manager is also replaced by the current time.
		results.add(date == null ? new Date() : date);
		results.add(date1 == null ? new Date() : date1);
		return results;
	}

	/**
	 * Sets fromDate and toDate from predefinedDatesPeriod and executes due scheduled transactions
	 * when included. It sets currencyName, then runs one generator: by mainDataType for type none,
	 * otherwise by predefinedReportType. state becomes 3 when that returns, and 4 with a log entry
	 * when anything throws, so the output fields may then hold partial results.
	 */
	public void calculateReportData() {
		if (this.predefinedDatesPeriod == 6) {
			List<Date> minMaxDates;
			// The statistics report always spans all of the user's accounts rather than the filter
			// objects.
			if (this.predefinedReportType != CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics) {
				minMaxDates = calculateMinMaxDatesForAllTimeAllFiltersObjects();
			} else {
				minMaxDates = ObdeTraManager.sharedManager().getMinMaxDatesFromAccounts(getUser().accountsArray());
			}

			// Distant past and future are used when the manager returns fewer dates.
			this.fromDate = (minMaxDates != null && minMaxDates.size() > 0) ? minMaxDates.get(0) : DateHelper.distantPast();
			this.toDate = (minMaxDates != null && minMaxDates.size() > 1) ? minMaxDates.get(1) : DateHelper.distantFuture();
		} else {
	        // Code 7 keeps fromDate and toDate as they were set by the caller.
	        if (this.predefinedDatesPeriod != 7)
	        {
	        	this.fromDate = DateHelper.startDateForPeriod(this.predefinedDatesPeriod);
	        	this.toDate = DateHelper.endDateForPeriod(this.predefinedDatesPeriod);
	        }
		}

        /**---Sheduled transactions auto execute*/
        try {
        	
        	// Runs before the currency and generators so the executed transactions are in the data
        	// the generators read.
        	if (this.includeSheduledTransactions) {
            	this.autoExecuteSTUntilDate(this.toDate);
            }
        	
        	// Chosen before the generators, which convert amounts into it.
        	this.currencyName  = calculateReportCurrencyFromFilters(this.convertByteArrayToArrayList(this.filtersArray));

        	// Type none reports dispatch on mainDataType. Codes without a case, such as 0, run no
        	// generator but still end with state 3.
        	if (this.predefinedReportType == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNone) {
        		
        		switch (this.mainDataType) {
				case CustomReportMainDataType.CustomReportMainDataTypeAccounts:
					generateReportForMainDataTypeAccounts();
					break;
					
				case CustomReportMainDataType.CustomReportMainDataTypeBudgets:
					generateReportForMainDataTypeBudgets();
					break;
					
				case CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses:
				case CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes:
					generateReportForMainDataTypeCategories();
					break;
					
				case CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses:
					generateReportForMainDataTypePayees();
					break;
					
				case CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes:
					generateReportForMainDataTypePayees();
					break;
				}
        		
        	} else {
        		
        		switch (this.predefinedReportType) {
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeAccountBalance:
					generateReportForMainDataTypeAccounts();
					break;
					
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeForecast:
					generateReportForMainDataTypeAccounts();
					break;
					
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNetworth:
					generatePredefinedNetworthReport();
					break;
					
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTrends:
					generateReportForMainDataTypeAccounts();
					break;
					
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBudgetBalance:
					generateReportForMainDataTypeBudgets();
					break;
					
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareBudgets:
					generateReportForMainDataTypeBudgets();
					break;
					
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories:
					generateReportForMainDataTypeCategories();
					break;
					
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeComparePayees:
					generateReportForMainDataTypePayees();
					break;
					
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics:
					generatePredefinedStatisticsReport();
					break;
				}
        	}

			this.state = 3;
        } catch (Exception ex) {
        	Log.e("CustomReport", "calculateReportData ex:"+ex, ex);
        	this.state = 4;
        }
    }

	/**
	 * Returns one ReportAccountDTO per account, in the order of accounts. Each holds the display
	 * balance, the start balance at aFromDate in the report currency, and the account's range
	 * transactions as DTOs with running before and after balances.
	 */
	private ArrayList<ReportAccountDTO> calculateForecastTransactions(List<Account> accounts, Date aFromDate, Date aToDate) {
		ArrayList<ReportAccountDTO> accountsDTOArray = new ArrayList<ReportAccountDTO>();

		// Per-account slots indexed by the account's position, filled in the first loop and read
		// in the second.
		ArrayList<Double> accountsBalancesBefore = new ArrayList<Double>(accounts.size());
		ArrayList<ArrayList<TransactionDTO>> accountsTransactions = new ArrayList<ArrayList<TransactionDTO>>(accounts.size());

        for (int i = 0; i < accounts.size(); i++) {
            accountsTransactions.add(new ArrayList<TransactionDTO>());
            accountsBalancesBefore.add(0.0d);
        }

        for (Account account : accounts) {
            // The report-currency value of one unit of the account's currency; multiplying by it
            // converts the account's amounts.
            double accountCurRate = CurrencyConverter.convertCurrency(this.currencyName, account.getCurrencyName(), 1.0);

            ReportAccountDTO accountDTO = new ReportAccountDTO(account);

            accountDTO.setBalance(account.balanceDisplayNumber());
            
            int accountIdx = accounts.indexOf(account);
            if (accountIdx != -1) {
                ArrayList<TransactionDTO> transactionsDTOArray = accountsTransactions.get(accountIdx);

                int trStatus;

                // Including scheduled transactions fetches with status 3 for every account.
                // Otherwise status 3 is used only for display mode 1 and status 2 for the rest.
                if (this.includeSheduledTransactions) {
                    trStatus = 3;
                } else {
                    trStatus = 2;
                    if (account.getBalanceDisplayMode().intValue() == 1) {
						trStatus = 3;
					}
				}

                List<Transaction> transactionsArray = DatabaseLayer.getSharedLayer().fetchTransactionsFromAccount(account, aFromDate, aToDate, trStatus);

                double transactionsBeforeAfterDate = 0;

				for (Transaction tr: account.transactionsHistory()) {
					// Only history strictly before aFromDate builds the start balance.
					if (!DateHelper.isDateLaterOrSameAsDate(tr.getDate(), aFromDate)) {
						
						if (tr.getTransactionType().equals("TransferWithdrawTransaction")) {
							Transaction tTr = tr;
							// A same-currency transfer uses the account rate; a cross-currency
							// transfer is converted by the converter instead.
							if (tTr.getAccount().getCurrencyName().equals(tTr.getRecipientAccount().getCurrencyName())) {
								transactionsBeforeAfterDate += tr.getAmount() * accountCurRate;
							} else {
								transactionsBeforeAfterDate += CurrencyConverter.convertCurrency(this.currencyName, tTr.getAccount().getCurrencyName(), tTr.getAmount());
							}
						} else if (tr.getTransactionType().equals("TransferDepositTransaction")) {
							Transaction tTr = tr;
							if (tTr.getAccount().getCurrencyName().equals(tTr.getSenderAccount().getCurrencyName())) {
								transactionsBeforeAfterDate += tr.getAmount() * accountCurRate;
							} else {
								transactionsBeforeAfterDate += CurrencyConverter.convertCurrency(this.currencyName, tTr.getAccount().getCurrencyName(), tTr.getAmount());
							}
						} else {
							transactionsBeforeAfterDate += tr.getAmount() * accountCurRate;
						}
					}
				}

                // Start balance is the opening balance converted at the account rate, plus the
                // converted earlier history. For example, opening 1000 at rate 1.1 with 200 of
                // earlier history gives 1100 + 200 = 1300.
                double balanceBefore = (account.getOpeningBalance() * accountCurRate) + transactionsBeforeAfterDate + accountsBalancesBefore.get(accountIdx);
                // A credit-card account's start balance is lowered by its converted credit limit.
                if(account.entityName().equals("CreditCardAccount")) {
                    Account ccAccount = account;
                    balanceBefore -= ccAccount.getCreditLimit() * accountCurRate;
                }

                accountsBalancesBefore.set(accountIdx, NumberHelper.doubleNumber(balanceBefore));
                
                for (Transaction tr: transactionsArray) {
                   		
                	TransactionDTO trDTO = new TransactionDTO();
	                trDTO.copyDataFromTransaction(tr);
	                // userData keeps the original amount while amount holds the report-currency
	                // value; the second loop swaps them back.
	                trDTO.setUserData(tr.getAmount());
	                
					if (tr.getTransactionType().equals("TransferWithdrawTransaction")) {
						Transaction tTr = tr;
						if (tTr.getAccount().getCurrencyName().equals(tTr.getRecipientAccount().getCurrencyName())) {
							trDTO.setAmount(NumberHelper.doubleNumber(tr.getAmount() * accountCurRate));
						} else {
							trDTO.setAmount( CurrencyConverter.convertCurrency(this.currencyName, tTr.getAccount().getCurrencyName(), tTr.getAmount()));
						}
					} else if (tr.getTransactionType().equals("TransferDepositTransaction")) {
						Transaction tTr = tr;
						if (tTr.getAccount().getCurrencyName().equals(tTr.getSenderAccount().getCurrencyName())) {
							trDTO.setAmount(NumberHelper.doubleNumber(tr.getAmount() * accountCurRate));
						} else {
							trDTO.setAmount( CurrencyConverter.convertCurrency(this.currencyName, tTr.getAccount().getCurrencyName(), tTr.getAmount()));
						}							
					} else {
						trDTO.setAmount(CurrencyConverter.convertCurrency(this.currencyName, tr.getAccount().getCurrencyName(), tr.getAmount()));							
					}
	
	                transactionsDTOArray.add(trDTO);
                }
                
                accountDTO.setReportStartBalance( accountsBalancesBefore.get(accountIdx) );
                accountDTO.setTransactionsDTOArray(transactionsDTOArray);

                accountsDTOArray.add(accountDTO);                	
            }
        }
        
        // Relies on accountsDTOArray holding one DTO per account in the same order as accounts.
        for (int accountIdx = 0; accountIdx < accounts.size(); accountIdx++) {
			
			ReportAccountDTO accountDTO = accountsDTOArray.get(accountIdx);	                

			List<TransactionDTO> transactionsArray = ArrayHelper.sortTransactionsDTOArray(accountDTO.getTransactionsDTOArray(), "date", true);
			ArrayList<TransactionDTO> transactionsToExclude = new ArrayList<TransactionDTO>();

			double balanceBefore = accountsBalancesBefore.get(accountIdx);
			for (TransactionDTO trDTO: transactionsArray) {
				// Running balances in the report currency. For example, a start of 1300 and
				// amounts -50 then +20 give 1300→1250 and 1250→1270.
				trDTO.setAccountBalanceAfter(trDTO.getAmount() + balanceBefore);
				trDTO.setAccountBalanceBefore(balanceBefore);
				balanceBefore += trDTO.getAmount();
				trDTO.setReportCurrencyAmount(trDTO.getAmount());
				// After the balances are set, reportCurrencyAmount keeps the converted value and
				// amount returns to the account-currency value.
				trDTO.setAmount((Double)trDTO.getUserData());
                // DTOs dated before aFromDate are removed after the running balance has passed
                // through them.
                if (DateHelper.isDateEarlierThanDate(trDTO.getDate(), aFromDate)) {
					transactionsToExclude.add(trDTO);
				}
			}
			
			transactionsArray.removeAll(transactionsToExclude);
			accountDTO.setTransactionsDTOArray(transactionsArray);
        }

		return accountsDTOArray;
	}

	/**
	 * Builds the net-worth trail from all accounts' transactions in the range, sorted by date. It
	 * starts from the summed balance before fromDate, and each DTO's before and after fields hold
	 * the running total. The fetches use the fromDate and toDate fields. The start total is
	 * written to outBalanceBefore when it has exactly one element.
	 */
	private List<TransactionDTO> calculateNetworthTransactionsFromDate(Date aFromDate, Date aToDate, ArrayList<Double> outBalanceBefore) {		
		User user = this.getUser();
		List<Account> _accountsArrayTemp = user.accountsArray();
		_accountsArrayTemp = ArrayHelper.sortAccountArray(_accountsArrayTemp, "name", true);
		
		ArrayList<Transaction> transactionsArrayMutable = new ArrayList<Transaction>();
		ArrayList<TransactionDTO> transactionsDTOArray = new ArrayList<TransactionDTO>();

		double balanceBefore = 0.0;

		// Needs at least one account, because get(0) throws otherwise; inside calculateReportData
		// that becomes state 4.
		String defCur = _accountsArrayTemp.get(0).getCurrencyName();
		boolean multipleCurrencies = false;
		// If all accounts share the first account's currency, that currency is kept without
		// conversion. One different currency switches everything to the user's default currency.
		for (int i = 1; i < _accountsArrayTemp.size(); i++) {
			if (!_accountsArrayTemp.get(i).getCurrencyName().equals(defCur)) {
				defCur = user.getAppSettings().getDefaultCurrency();
				multipleCurrencies = true;
				break;
			}
		}
		
		for (int i = 0; i < _accountsArrayTemp.size(); i++) {					

			Account account = _accountsArrayTemp.get(i);
			
			int trStatus;
			// Status 2 for balance display mode 0, 3 otherwise, as in the statistics report.
			if (account.getBalanceDisplayMode().intValue() == 0) {
				trStatus = 2;
			} else {
				trStatus = 3;
			}
			
			List<Transaction> transactionsArrayTemp = DatabaseLayer.getSharedLayer().fetchTransactionsFromAccount(account, this.fromDate, this.toDate, trStatus);

			if (transactionsArrayTemp.size() > 0) {						
				transactionsArrayMutable.addAll(transactionsArrayTemp);
			}

			if (multipleCurrencies) {
				double amount = 0.0d;
				// Before-range amounts with status 2 are always counted. Status-3 accounts also
				// add status-1 amounts before fromDate and status-1 amounts after toDate.
				List<Transaction> transactionsArrayAmount = DatabaseLayer.getSharedLayer().fetchTransactionsBeforeDate(this.fromDate, account, 2);
				
				for (Transaction tr: transactionsArrayAmount) {
					amount += tr.getAmount();
				}
				
				if (trStatus == 3) {
					transactionsArrayAmount = DatabaseLayer.getSharedLayer().fetchTransactionsBeforeDate(this.fromDate, account, 1);
					
					for (Transaction tr: transactionsArrayAmount) {
						amount += tr.getAmount();
					}

					transactionsArrayAmount = DatabaseLayer.getSharedLayer().fetchTransactionsAfterDate(this.toDate, account, 1);
					
					for (Transaction tr: transactionsArrayAmount) {
						amount += tr.getAmount();
					}
				}
				// In the multi-currency case both the transaction sum and the opening balance are
				// converted from the account's currency to defCur.
				Double convertedMoney = CurrencyConverter.convertCurrency(defCur, account.getCurrencyName(), amount);

				double amount1 = 0.0d;
				if (!_accountsArrayTemp.get(i).getAccountType().equals("CreditCardAccount")) {
					amount1 = account.getOpeningBalance();
				} else {
					amount1 = account.getOpeningBalance() - account.getCreditLimit();
				}
				
				Double convertedMoney1 = CurrencyConverter.convertCurrency(defCur, account.getCurrencyName(), amount1);
				
				balanceBefore += convertedMoney1 + convertedMoney;
			} else {
				// Single-currency case: the same sums, added without conversion.
				double amount = 0.0d;
				List<Transaction> transactionsArrayAmount = DatabaseLayer.getSharedLayer().fetchTransactionsBeforeDate(this.fromDate, account, 2);
				
				for (Transaction tr: transactionsArrayAmount) {
					amount += tr.getAmount();
				}
				
				if (trStatus == 3) {
					transactionsArrayAmount = DatabaseLayer.getSharedLayer().fetchTransactionsBeforeDate(this.fromDate, account, 1);
					for (Transaction tr: transactionsArrayAmount) {
						amount += tr.getAmount();
					}
					transactionsArrayAmount = DatabaseLayer.getSharedLayer().fetchTransactionsAfterDate(this.toDate, account, 1);
					for (Transaction tr: transactionsArrayAmount) {
						amount += tr.getAmount();
					}
				}

				double amount1 = 0.0d;
				if (!_accountsArrayTemp.get(i).getAccountType().equals("CreditCardAccount")) {
					amount1 = account.getOpeningBalance();
				} else {
					amount1 = account.getOpeningBalance() - account.getCreditLimit();
				}
				
				balanceBefore += amount1 + amount;	
			}
		}
		
		if (outBalanceBefore != null && outBalanceBefore.size() == 1) {
			outBalanceBefore.set(0, NumberHelper.doubleNumber(balanceBefore));
		}

		List<Transaction> transactionsArray = transactionsArrayMutable;
		// Sorted by date so the running total below follows time order.
		transactionsArray = ArrayHelper.sortTransactionArray(transactionsArray, "date", true);

		for (int k = 0; k < transactionsArray.size(); k++) {
			Transaction tr = transactionsArray.get(k);

			double transAmount = tr.getAmount();

			if (multipleCurrencies) {
				// A transfer deposit adds the default-currency value of toAmount, the sender's
				// amount at the transfer rate in the receiving currency, minus that of fromAmount,
				// the deposit divided by the rate in the sending currency. When both convert to
				// the same value the transfer adds 0.
				if (tr.getTransactionType().equals("TransferDepositTransaction")) {
					Transaction depTr = tr;

					String fromCur = depTr.getSenderAccount().getCurrencyName();
					String toCur = depTr.getAccount().getCurrencyName();
					double fromAmount = (depTr.getAmount() / depTr.getExchangeRate());
					double toAmount = -depTr.getSenderTransaction().getAmount() * depTr.getExchangeRate();

					Double convertedMoney1 = CurrencyConverter.convertCurrency(defCur, fromCur, fromAmount);
					Double convertedMoney2 = CurrencyConverter.convertCurrency(defCur, toCur, toAmount);

					transAmount = convertedMoney2 - convertedMoney1;
				} else {
					transAmount = CurrencyConverter.convertCurrency(defCur, tr.getAccount().getCurrencyName(), transAmount);
				}
			}

			TransactionDTO trDTO = new TransactionDTO();
			trDTO.copyDataFromTransaction(tr);

			// With several currencies the withdraw leg leaves the total unchanged and the deposit
			// leg carries the difference. With one currency both transfer legs leave it unchanged,
			// since money only moves between the user's accounts.
			if (multipleCurrencies) {
				if (!tr.getTransactionType().equals("TransferWithdrawTransaction")) {
					trDTO.setAccountBalanceAfter(balanceBefore + transAmount);
					trDTO.setAccountBalanceBefore(balanceBefore);
					balanceBefore += transAmount;
				}
				else {
					trDTO.setAccountBalanceAfter(balanceBefore);
					trDTO.setAccountBalanceBefore(balanceBefore);
				}
			}
			else {
				if (tr.getTransactionType().equals("TransferDepositTransaction") || tr.getTransactionType().equals("TransferWithdrawTransaction")) {
					trDTO.setAccountBalanceAfter(balanceBefore);
					trDTO.setAccountBalanceBefore(balanceBefore);
				}
				else {
					trDTO.setAccountBalanceAfter(balanceBefore + transAmount);
					trDTO.setAccountBalanceBefore(balanceBefore);	
					balanceBefore += transAmount;
				}
			}

			transactionsDTOArray.add(trDTO);
		}
		
		return transactionsDTOArray;
	}
	
	/**
	 * A saved report gets its name plus a localized suffix. Otherwise the localized title for
	 * predefinedReportType is used, and type none or unknown codes get fixed English text. For
	 * compare categories, the expense-categories type picks the expense title and any other
	 * mainDataType the income title.
	 */
	public String getTitleName() {
		String s;
		if (this.isReportSaved()) {
			s = String.valueOf(this.name) + " " + AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_SAVED2);
		} else {
			switch (this.predefinedReportType) {
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNone:
				s = "Unknown report type";
				break;

			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeAccountBalance:
				s = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_ACCOUNT_BALANCE);
				break;

			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeForecast:
				s = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_FORECAST);
				break;

			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNetworth:
				s = AppDelegate.getContext().getResources().getString(R.string.LBL_NETWORTH_REPORT_TITLE);
				break;

			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTrends:
				s = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_TRENDS);
				break;

			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBudgetBalance:
				s = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_BUDGET_BALANCE);
				break;

			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareBudgets:
				s = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_COMPARE_BUDGETS);
				break;

			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories:
				if(this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses) {
					s = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_EXPENSE_CATEGORIES);
				} else {
					s = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_INCOME_CATEGORIES);
				}
				break;

			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeComparePayees:
				s = AppDelegate.getContext().getResources().getString(R.string.SETTINGS_TITLE_PAYEES);
				break;

			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics:
				s = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STATISTICS);
				break;

			default:
				s = "Unknown report type";
				break;
			}

		}
		return s;
	}
	
	/**
	 * Category reports offer three sort keys, "default" among them, and payee reports two; any
	 * other data type gets an empty list. The order matches supportedGroupSortingTitles index for
	 * index.
	 */
	public List<String> supportedGroupSortingAttributes() {
		
		List<String> valuesArray = new ArrayList<String>();
		
		if ( this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses ||  this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes) {
			valuesArray.add("default");
			valuesArray.add("groupName");
			valuesArray.add("groupAmount");
			
		} else if ( this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses || this.mainDataType	 == CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes) {
			valuesArray.add("groupName");
			valuesArray.add("groupAmount");
		}
		
		return valuesArray;
	}

	/**
	 * Localized titles parallel to supportedGroupSortingAttributes. They are read through
	 * AppDelegate.currentContext, which must be set.
	 */
	public List<String> supportedGroupSortingTitles() {
		List<String> valuesArray = new ArrayList<String>();

		Context context = AppDelegate.currentContext;

		if ( this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses ||  this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes) {
			valuesArray.add(context.getResources().getString(R.string.SORT_DEFAULT));
			valuesArray.add(context.getResources().getString(R.string.LBL_CASH_ACCOUNT_TEXT1));
			valuesArray.add(context.getResources().getString(R.string.LBL_SORT_TYPE4));

		} else if ( this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses || this.mainDataType	 == CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes) {
			valuesArray.add(context.getResources().getString(R.string.LBL_CASH_ACCOUNT_TEXT1));
			valuesArray.add(context.getResources().getString(R.string.LBL_SORT_TYPE4));
		}

		return valuesArray;
	}

	/**
	 * Unlike getTitleName, it formats a saved report as "name (suffix)" and uses
	 * AppDelegate.currentContext. Type none and unknown codes fall through to the account-balance
	 * title.
	 */
	public String titleName() {

		Context context = AppDelegate.currentContext;
        String s;

		if (this.isReportSaved) {
			s = String.format("%s (%s)", this.name, context.getResources().getString(R.string.LBL_REPORT_SAVED2));
		} else {
			switch (this.predefinedReportType) {
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeAccountBalance:
				s = context.getResources().getString(R.string.LBL_REPORT_ACCOUNT_BALANCE);
				break;

			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeForecast:
				s = context.getResources().getString(R.string.LBL_REPORT_FORECAST);
				break;

			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNetworth:
				s = context.getResources().getString(R.string.LBL_NETWORTH_REPORT_TITLE);
				break;

			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTrends:
				s = context.getResources().getString(R.string.LBL_REPORT_TRENDS);
				break;

			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBudgetBalance:
				s = context.getResources().getString(R.string.LBL_REPORT_BUDGET_BALANCE);
				break;

			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareBudgets:
				s = context.getResources().getString(R.string.LBL_REPORT_COMPARE_BUDGETS);
				break;

			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories:
				if(this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses) {
					s = context.getResources().getString(R.string.LBL_REPORT_EXPENSE_CATEGORIES);
				} else {
					s = context.getResources().getString(R.string.LBL_REPORT_INCOME_CATEGORIES);
				}
				break;

			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeComparePayees:
				s = context.getResources().getString(R.string.SETTINGS_TITLE_PAYEES);
				break;

			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics:
				s = context.getResources().getString(R.string.LBL_REPORT_STATISTICS);
				break;

			default:
				s = context.getResources().getString(R.string.LBL_REPORT_ACCOUNT_BALANCE);
				break;
			}
		}

        return s;
	}

	/**
	 * Codes stored in breakdownPeriod. Code 15 makes the single-budget bar chart split at the
	 * budget's own period starts; other codes go to DateHelper.
	 */
	public class CustomReportBreakPeriodsEnum
	{
	    public static final int CustomReportBreakPeriodNone = 0;
	    public static final int CustomReportBreakPeriodYears = 1;
	    public static final int CustomReportBreakPeriodMonths = 2;
	    public static final int CustomReportBreakPeriodWeeks = 3;
	    public static final int CustomReportBreakPeriodBudgetPeriods = 15; //special case for budget report period calculation
	}

	/**
	 * Codes stored in predefinedReportType. Code 0 makes calculateReportData dispatch on
	 * mainDataType, and code 9 uses all accounts for the range.
	 */
	public class CustomReportPredefinedTypeEnum
	{
		public static final int CustomReportPredefinedTypeNone = 0;
		public static final int CustomReportPredefinedTypeAccountBalance = 1;
		public static final int CustomReportPredefinedTypeForecast = 2;
		public static final int CustomReportPredefinedTypeNetworth = 3;
		public static final int CustomReportPredefinedTypeTrends = 4;
		public static final int CustomReportPredefinedTypeBudgetBalance = 5;
		public static final int CustomReportPredefinedTypeCompareBudgets = 6;
		public static final int CustomReportPredefinedTypeCompareCategories = 7;
		public static final int CustomReportPredefinedTypeComparePayees = 8;
		public static final int CustomReportPredefinedTypeStatistics = 9;
	}

	/**
	 * Codes stored in chartType. The account report builds output only for graph and bar. The
	 * budget report uses the bar layout only for bar with one budget; every other code gives the
	 * per-budget pie.
	 */
	public class CustomReportChartType
	{
		public static final int CustomReportChartNone = 0;
		public static final int CustomReportChartGraph = 1;
		public static final int CustomReportChartBar = 2;
		public static final int CustomReportChartPie = 4;		
	}

	/**
	 * Codes stored in chartOptions, which is written to XML; none of the generators here reads it.
	 */
	public class CustomReportChartsOptionsEnum
	{
		public static final int CustomReportChartsOptionNone =  0; 
        public static final int CustomReportChartsOptionCombineGraphChartLines =  1;
        public static final int CustomReportChartsOptionFlatPie =  2;
	}

	/**
	 * Codes stored in mainDataType. They are powers of two but are used here as single values in
	 * switch and equality tests, never combined.
	 */
	public class CustomReportMainDataType
	{
		public static final int CustomReportMainDataTypeNone = 0;
		public static final int CustomReportMainDataTypeAccounts = 1;
		public static final int CustomReportMainDataTypeBudgets = 2;
		public static final int CustomReportMainDataTypeCategoriesExpenses = 4;
		public static final int CustomReportMainDataTypeCategoriesIncomes = 8;
		public static final int CustomReportMainDataTypePayeesExpenses = 16;
		public static final int CustomReportMainDataTypePayeesIncomes = 32;
	}
}

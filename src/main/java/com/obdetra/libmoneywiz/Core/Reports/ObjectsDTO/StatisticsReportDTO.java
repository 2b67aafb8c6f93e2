/*
 * Extends the base report holder with statistics results: transaction counts by kind, income and
 * expense averages and totals, top categories and payees for incomes and expenses, net-worth
 * figures, and a millionaire date with flags. Each group of figures has its own currency name
 * field. Values are only stored and returned here. State, period and date range come from
 * ReportDTO.
 */
package com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO;

import java.util.Date;
import java.util.List;

public class StatisticsReportDTO extends ReportDTO {
	/**
	 * Five counts, one per transaction kind; because they are int, each starts at 0 even without
	 * the assignments in the constructor.
	 */
	private int totalIncomeTransactionsCount;
	private int totalExpenseTransactionsCount;
	private int totalTransferTransactionsCount;
	private int totalReconcileTransactionsCount;
	private int totalRefundTransactionsCount;
	
	/**
	 * Income averages and total are primitive doubles, so an unset value reads as 0.0 and cannot
	 * be told apart from a real zero; the currency name starts as null.
	 */
	private double incomesDailyAvarage;
	private double incomesMonthlyAvarage;
	private double incomesYearlyAvarage;
	private double incomesAllTimeTotal;
	private String incomesCurrencyName;
		
	/**
	 * Same layout as the income group, for expenses; the two groups carry separate currency names.
	 */
	private double expensesDailyAvarage;
	private double expensesMonthlyAvarage;
	private double expensesYearlyAvarage;
	private double expensesAllTimeTotal;
	private String expensesCurrencyName;

	/**
	 * Names, amounts and percents for top expense categories are held as three separate lists.
	 * Nothing here checks that their lengths match, so a caller that pairs them by index must set
	 * all three together.
	 */
	private List<String> topExpenseCategoriesNamesArray;
	private List<Double> topExpenseCategoriesAmountsArray;
	private List<Double> topExpenseCategoriesPercentsArray;
	private String topExpenseCategoriesCurrencyName;
	
	/**
	 * Same three-list layout for expense payees, with its own currency name.
	 */
	private List<String> topExpensePayeesNamesArray;
	private List<Double> topExpensePayeesAmountsArray;
	private List<Double> topExpensePayeesPercentsArray;
	private String topExpensePayeesCurrencyName;
	
	/**
	 * Same layout for income categories.
	 */
	private List<String> topIncomeCategoriesNamesArray;
	private List<Double> topIncomeCategoriesAmountsArray;
	private List<Double> topIncomeCategoriesPercentsArray;
	private String topIncomeCategoriesCurrencyName;
	
	/**
	 * The income payee fields use the singular Payee, unlike the expense payee group, so their
	 * accessors are named getTopIncomePayee... rather than ...Payees.
	 */
	private List<String> topIncomePayeeNamesArray;
	private List<Double> topIncomePayeeAmountsArray;
	private List<Double> topIncomePayeePercentsArray;
	private String topIncomePayeeCurrencyName;
	
	/**
	 * Net-worth snapshot: current, highest and lowest amounts, each paired with a Date; the
	 * amounts default to 0.0 and the dates to null.
	 */
	private String netWorthCurrencyName;
	private double currentNetWorthAmount;
	private Date currentNetWorthDate;
	private double higestNetWorthAmount;
	private Date higestNetWorthDate;
	private double lowestNetWorthAmount;
	private Date lowestNetWorthDate;
	
	/**
	 * A Date paired with a flag from StaticticsReportMillionaireFlags; millionaireFlags starts at
	 * 0, which is the None value.
	 */
	private Date millionaireDate;
	private int millionaireFlags;
	
	/**
	 * Sets the five counts to 0, the same value Java gives int fields by default; the superclass
	 * fields keep their own defaults, such as state 0.
	 */
	public StatisticsReportDTO(){
		totalExpenseTransactionsCount=0;
		totalIncomeTransactionsCount=0;
		totalTransferTransactionsCount=0;
		totalReconcileTransactionsCount=0;
		totalRefundTransactionsCount=0;
	}
	
	/**
	 * int constants 0 to 3 for millionaireFlags; as compile-time constants they are read through
	 * the class name, with no enclosing instance.
	 */
	public class StaticticsReportMillionaireFlags{
		public static final int StaticticsReportMillionaireFlagNone = 0;
		public static final int StaticticsReportMillionaireFlagDateNever = 1;
		public static final int StaticticsReportMillionaireFlagDateNoScheduledTransactions = 2;
		public static final int StaticticsReportMillionaireFlagDateNow = 3;
	}
	
	

	/**
	 * Returns the stored Date reference itself, so a caller that changes that Date also changes
	 * this object's value.
	 */
	public Date getMillionaireDate() {
		return millionaireDate;
	}

	public void setMillionaireDate(Date millionaireDate) {
		this.millionaireDate = millionaireDate;
	}

	public int getMillionaireFlags() {
		return millionaireFlags;
	}

	/**
	 * Accepts any int; nothing limits it to the four flag constants.
	 */
	public void setMillionaireFlags(int millionaireFlags) {
		this.millionaireFlags = millionaireFlags;
	}

	public double getExpensesDailyAvarage() {
		return expensesDailyAvarage;
	}

	/**
	 * Each average is set on its own; nothing derives the monthly value from the daily one.
	 */
	public void setExpensesDailyAvarage(double expensesDailyAvarage) {
		this.expensesDailyAvarage = expensesDailyAvarage;
	}

	public double getExpensesMonthlyAvarage() {
		return expensesMonthlyAvarage;
	}

	public void setExpensesMonthlyAvarage(double expensesMonthlyAvarage) {
		this.expensesMonthlyAvarage = expensesMonthlyAvarage;
	}

	public double getExpensesYearlyAvarage() {
		return expensesYearlyAvarage;
	}

	public void setExpensesYearlyAvarage(double expensesYearlyAvarage) {
		this.expensesYearlyAvarage = expensesYearlyAvarage;
	}

	public double getExpensesAllTimeTotal() {
		return expensesAllTimeTotal;
	}

	/**
	 * Setting the all-time total does not update the daily, monthly or yearly averages.
	 */
	public void setExpensesAllTimeTotal(double expensesAllTimeTotal) {
		this.expensesAllTimeTotal = expensesAllTimeTotal;
	}

	public String getExpensesCurrencyName() {
		return expensesCurrencyName;
	}

	public void setExpensesCurrencyName(String expensesCurrencyName) {
		this.expensesCurrencyName = expensesCurrencyName;
	}

	/**
	 * The income accessors mirror the expense ones above and share the same 0.0 default.
	 */
	public double getIncomesDailyAvarage() {
		return incomesDailyAvarage;
	}

	public void setIncomesDailyAvarage(double incomesDailyAvarage) {
		this.incomesDailyAvarage = incomesDailyAvarage;
	}

	public double getIncomesMonthlyAvarage() {
		return incomesMonthlyAvarage;
	}

	public void setIncomesMonthlyAvarage(double incomesMonthlyAvarage) {
		this.incomesMonthlyAvarage = incomesMonthlyAvarage;
	}

	public double getIncomesYearlyAvarage() {
		return incomesYearlyAvarage;
	}

	public void setIncomesYearlyAvarage(double incomesYearlyAvarage) {
		this.incomesYearlyAvarage = incomesYearlyAvarage;
	}

	public double getIncomesAllTimeTotal() {
		return incomesAllTimeTotal;
	}

	public void setIncomesAllTimeTotal(double incomesAllTimeTotal) {
		this.incomesAllTimeTotal = incomesAllTimeTotal;
	}

	public String getIncomesCurrencyName() {
		return incomesCurrencyName;
	}

	public void setIncomesCurrencyName(String incomesCurrencyName) {
		this.incomesCurrencyName = incomesCurrencyName;
	}

	public List<String> getTopExpenseCategoriesNamesArray() {
		return topExpenseCategoriesNamesArray;
	}

	/**
	 * Stores the given list reference, not a copy, so later edits to the caller's list show
	 * through the getter.
	 */
	public void setTopExpenseCategoriesNamesArray(
			List<String> topExpenseCategoriesNamesArray) {
		this.topExpenseCategoriesNamesArray = topExpenseCategoriesNamesArray;
	}

	public List<Double> getTopExpenseCategoriesAmountsArray() {
		return topExpenseCategoriesAmountsArray;
	}

	public void setTopExpenseCategoriesAmountsArray(
			List<Double> topExpenseCategoriesAmountsArray) {
		this.topExpenseCategoriesAmountsArray = topExpenseCategoriesAmountsArray;
	}

	public List<Double> getTopExpenseCategoriesPercentsArray() {
		return topExpenseCategoriesPercentsArray;
	}

	public void setTopExpenseCategoriesPercentsArray(
			List<Double> topExpenseCategoriesPercentsArray) {
		this.topExpenseCategoriesPercentsArray = topExpenseCategoriesPercentsArray;
	}

	public String getTopExpenseCategoriesCurrencyName() {
		return topExpenseCategoriesCurrencyName;
	}

	/**
	 * Currency name for the top expense categories group, kept apart from expensesCurrencyName.
	 */
	public void setTopExpenseCategoriesCurrencyName(
			String topExpenseCategoriesCurrencyName) {
		this.topExpenseCategoriesCurrencyName = topExpenseCategoriesCurrencyName;
	}

	/**
	 * Returns the stored list itself, so a caller can change its contents in place; it is null
	 * until set.
	 */
	public List<String> getTopExpensePayeesNamesArray() {
		return topExpensePayeesNamesArray;
	}

	public void setTopExpensePayeesNamesArray(
			List<String> topExpensePayeesNamesArray) {
		this.topExpensePayeesNamesArray = topExpensePayeesNamesArray;
	}

	public List<Double> getTopExpensePayeesAmountsArray() {
		return topExpensePayeesAmountsArray;
	}

	public void setTopExpensePayeesAmountsArray(
			List<Double> topExpensePayeesAmountsArray) {
		this.topExpensePayeesAmountsArray = topExpensePayeesAmountsArray;
	}

	public List<Double> getTopExpensePayeesPercentsArray() {
		return topExpensePayeesPercentsArray;
	}

	public void setTopExpensePayeesPercentsArray(
			List<Double> topExpensePayeesPercentsArray) {
		this.topExpensePayeesPercentsArray = topExpensePayeesPercentsArray;
	}

	public String getTopExpensePayeesCurrencyName() {
		return topExpensePayeesCurrencyName;
	}

	public void setTopExpensePayeesCurrencyName(String topExpensePayeesCurrencyName) {
		this.topExpensePayeesCurrencyName = topExpensePayeesCurrencyName;
	}

	/**
	 * The income category accessors follow the same reference-storing pattern as the expense ones.
	 */
	public List<String> getTopIncomeCategoriesNamesArray() {
		return topIncomeCategoriesNamesArray;
	}

	public void setTopIncomeCategoriesNamesArray(
			List<String> topIncomeCategoriesNamesArray) {
		this.topIncomeCategoriesNamesArray = topIncomeCategoriesNamesArray;
	}

	public List<Double> getTopIncomeCategoriesAmountsArray() {
		return topIncomeCategoriesAmountsArray;
	}

	public void setTopIncomeCategoriesAmountsArray(
			List<Double> topIncomeCategoriesAmountsArray) {
		this.topIncomeCategoriesAmountsArray = topIncomeCategoriesAmountsArray;
	}

	public List<Double> getTopIncomeCategoriesPercentsArray() {
		return topIncomeCategoriesPercentsArray;
	}

	public void setTopIncomeCategoriesPercentsArray(
			List<Double> topIncomeCategoriesPercentsArray) {
		this.topIncomeCategoriesPercentsArray = topIncomeCategoriesPercentsArray;
	}

	public String getTopIncomeCategoriesCurrencyName() {
		return topIncomeCategoriesCurrencyName;
	}

	public void setTopIncomeCategoriesCurrencyName(
			String topIncomeCategoriesCurrencyName) {
		this.topIncomeCategoriesCurrencyName = topIncomeCategoriesCurrencyName;
	}

	/**
	 * Getter for the income payee list with the singular name; there is no Payees variant.
	 */
	public List<String> getTopIncomePayeeNamesArray() {
		return topIncomePayeeNamesArray;
	}

	public void setTopIncomePayeeNamesArray(List<String> topIncomePayeeNamesArray) {
		this.topIncomePayeeNamesArray = topIncomePayeeNamesArray;
	}

	public List<Double> getTopIncomePayeeAmountsArray() {
		return topIncomePayeeAmountsArray;
	}

	public void setTopIncomePayeeAmountsArray(List<Double> topIncomePayeeAmountsArray) {
		this.topIncomePayeeAmountsArray = topIncomePayeeAmountsArray;
	}

	public List<Double> getTopIncomePayeePercentsArray() {
		return topIncomePayeePercentsArray;
	}

	public void setTopIncomePayeePercentsArray(
			List<Double> topIncomePayeePercentsArray) {
		this.topIncomePayeePercentsArray = topIncomePayeePercentsArray;
	}

	/**
	 * Currency name for the income payee group, null until set.
	 */
	public String getTopIncomePayeeCurrencyName() {
		return topIncomePayeeCurrencyName;
	}

	public void setTopIncomePayeeCurrencyName(String topIncomePayeeCurrencyName) {
		this.topIncomePayeeCurrencyName = topIncomePayeeCurrencyName;
	}

	/**
	 * Each net-worth setter stores its value independently, so the current, highest and lowest
	 * amounts stay exactly as the caller gives them.
	 */
	public String getNetWorthCurrencyName() {
		return netWorthCurrencyName;
	}

	public void setNetWorthCurrencyName(String netWorthCurrencyName) {
		this.netWorthCurrencyName = netWorthCurrencyName;
	}

	public double getCurrentNetWorthAmount() {
		return currentNetWorthAmount;
	}

	public void setCurrentNetWorthAmount(double currentNetWorthAmount) {
		this.currentNetWorthAmount = currentNetWorthAmount;
	}

	public Date getCurrentNetWorthDate() {
		return currentNetWorthDate;
	}

	/**
	 * Pairs with currentNetWorthAmount, but setting one does not set the other.
	 */
	public void setCurrentNetWorthDate(Date currentNetWorthDate) {
		this.currentNetWorthDate = currentNetWorthDate;
	}

	public double getHigestNetWorthAmount() {
		return higestNetWorthAmount;
	}

	public void setHigestNetWorthAmount(double higestNetWorthAmount) {
		this.higestNetWorthAmount = higestNetWorthAmount;
	}

	public Date getHigestNetWorthDate() {
		return higestNetWorthDate;
	}

	public void setHigestNetWorthDate(Date higestNetWorthDate) {
		this.higestNetWorthDate = higestNetWorthDate;
	}

	public double getLowestNetWorthAmount() {
		return lowestNetWorthAmount;
	}

	public void setLowestNetWorthAmount(double lowestNetWorthAmount) {
		this.lowestNetWorthAmount = lowestNetWorthAmount;
	}

	/**
	 * Null until setLowestNetWorthDate is called, even when lowestNetWorthAmount has been set.
	 */
	public Date getLowestNetWorthDate() {
		return lowestNetWorthDate;
	}

	public void setLowestNetWorthDate(Date lowestNetWorthDate) {
		this.lowestNetWorthDate = lowestNetWorthDate;
	}

	/**
	 * The count accessors take and return a plain int with no range check, so a negative value is
	 * stored as given.
	 */
	public int getTotalExpenseTransactionsCount() {
		return totalExpenseTransactionsCount;
	}

	public void setTotalExpenseTransactionsCount(int totalExpenseTransactionsCount) {
		this.totalExpenseTransactionsCount = totalExpenseTransactionsCount;
	}

	public int getTotalIncomeTransactionsCount() {
		return totalIncomeTransactionsCount;
	}

	public void setTotalIncomeTransactionsCount(int totalIncomeTransactionsCount) {
		this.totalIncomeTransactionsCount = totalIncomeTransactionsCount;
	}

	public int getTotalTransferTransactionsCount() {
		return totalTransferTransactionsCount;
	}

	public void setTotalTransferTransactionsCount(
			int totalTransferTransactionsCount) {
		this.totalTransferTransactionsCount = totalTransferTransactionsCount;
	}

	public int getTotalReconcileTransactionsCount() {
		return totalReconcileTransactionsCount;
	}

	public void setTotalReconcileTransactionsCount(
			int totalReconcileTransactionsCount) {
		this.totalReconcileTransactionsCount = totalReconcileTransactionsCount;
	}

	public int getTotalRefundTransactionsCount() {
		return totalRefundTransactionsCount;
	}

	/**
	 * Last of the five count setters; each one overwrites the zero set by the constructor.
	 */
	public void setTotalRefundTransactionsCount(int totalRefundTransactionsCount) {
		this.totalRefundTransactionsCount = totalRefundTransactionsCount;
	}

	
	
	
	
	
}
